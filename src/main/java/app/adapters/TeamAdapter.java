/*
 * Shows teams in one list view, split into a verified and an unverified section, each under a
 * header row with a team count. getRowType and toTeamIndex turn a position into a row type and an
 * index within the matching list. getCount sizes the view from both lists. Team rows load a
 * circular logo with Picasso or fall back to a grey circle with initials. They report deletes to
 * an optional listener.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.daimajia.swipe.SwipeLayout;

import java.util.ArrayList;

import me.grantland.widget.AutofitTextView;

import app.model.Team;
import app.util2.CircleTransform;
import bradazo.live.scoring.app.R;

public class TeamAdapter extends BaseAdapter {

    /**
     * Receives the list position, the team, its index within its own list and the row type, 2 for
     * verified or 3 for unverified, so the caller can find it in the right list.
     */
    public interface OnTeamDeleteListener{
        void onDelete(int index, Team model, int actualModelPosition, int type);
    }

    Context context;
    ArrayList verifiedTeams, unverifiedTeams;
    LayoutInflater inflater;
    OnTeamDeleteListener deleteListener;

    public TeamAdapter(Context context, ArrayList verifiedTeams, ArrayList unverifiedTeams) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.verifiedTeams = verifiedTeams;
        this.unverifiedTeams = unverifiedTeams;
    }

    /**
     * First letter of each non-empty space-separated word, upper-cased: "north  city fc" gives
     * "NCF".
     */
    private String toInitials(String name){
        String initials = "";
        String[] parts = name.split(" ");

        for (String part: parts) {
            if (part.isEmpty()) continue; //consecutive or leading spaces
            initials += part.substring(0, 1).toUpperCase();
        }
        return initials;
    }

    /**
     * With 3 verified teams, positions 1 to 3 map to 0 to 2, position 4 is the unverified header,
     * and position 5 maps to 0 in the unverified list. With no verified teams, every position maps
     * to itself minus one.
     */
    public int toTeamIndex(int index){
        if (verifiedTeams.size() > 0 && index > verifiedTeams.size() + 1)
            return index - (verifiedTeams.size() + 2);

        return index - 1;
    }

    /**
     * Returns 0 for the verified header, 1 for the unverified header, 2 for a verified team and 3
     * for an unverified team; position 0 is the unverified header when no team is verified.
     */
    public int getRowType(int index){
        //Verified header
        if (index == 0){
            if (verifiedTeams.size() > 0) return 0;
            return 1;
        }

        //Verified team row
        if (verifiedTeams.size() > 0 && index <= verifiedTeams.size()){
            return 2;
        }

        //Unverified header
        if (verifiedTeams.size() > 0 && index == verifiedTeams.size() + 1){
            return 1;
        }

        return 3;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Every position reports type 0, so a recycled view of either layout may arrive for any row,
     * and getView checks which one it holds.
     */
    @Override
    public int getItemViewType (int position) {
        return 0;
    };

    /**
     * Headers count only for non-empty lists: 3 verified and 2 unverified teams give 1 + 3 + 1 + 2
     * = 7 rows.
     */
    @Override
    public int getCount() {
        int size = 0;
        if (verifiedTeams.size() > 0) size++; //for verified header
        if (unverifiedTeams.size() > 0) size++; //for unverified header
        size += verifiedTeams.size() + unverifiedTeams.size();
        return size;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int rowType = getRowType(position);

        //Inflate a new header or team row
        if (convertView == null){
            if (rowType == 0 || rowType == 1) {
                convertView = inflater.inflate(R.layout.following_listview_header, parent, false);
            }
            else{
                convertView = inflater.inflate(R.layout.administrator_listview_item, parent, false);
            }
        }

        if (rowType == 0 || rowType == 1){ //header
            // A recycled team row lacks the header title, so a header is inflated to replace it;
            // the team branch checks for the logo view the same way.
            if (convertView.findViewById(R.id.headerTitle) == null) //for recycled views
                convertView = inflater.inflate(R.layout.following_listview_header, parent, false);

            String headerTitle = "";
            String headerCount = "";

            if (rowType == 0){
               headerTitle = "Verified Team(s) :";
               headerCount = verifiedTeams.size() + " team" + (verifiedTeams.size() > 1 ? "s" : "");
            }
            else{
                headerTitle = "Unverified Team(s) :";
                headerCount = unverifiedTeams.size() + " team" + (unverifiedTeams.size() > 1 ? "s" : "");
            }

            TextView title = convertView.findViewById(R.id.headerTitle);
            title.setText(headerTitle);

            TextView count = convertView.findViewById(R.id.headerCount);
            count.setText(headerCount);
        }
        else{ //A team data
            //For recycled views
            if (convertView.findViewById(R.id.teamImageView) == null)
                convertView = inflater.inflate(R.layout.administrator_listview_item, parent, false);

            final int teamIndex = toTeamIndex(position);
            // teamIndex is kept for the click handler so the listener gets the index within the
            // list the team came from.
            final Team team = (rowType == 2) ? (Team) verifiedTeams.get(teamIndex) : (Team) unverifiedTeams.get(teamIndex);

            ImageView teamImage = (ImageView) convertView.findViewById(R.id.teamImageView);
            AutofitTextView teamInitial = (AutofitTextView) convertView.findViewById(R.id.teamInitial);

            // Without a logo URL, any pending Picasso load into this recycled ImageView is
            // cancelled so it cannot later replace the grey circle.
            if (team.getImageUrl() == null || team.getImageUrl().equals("")) {
                com.squareup.picasso.Picasso.get().cancelRequest(teamImage);
                teamImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.circle_grey));

                teamInitial.setText(toInitials(team.getTeamName()));
            }
            else{
                // The logo is resized to 100 by 100 and made circular, with the app logo as
                // placeholder and on error. The initials are then cleared so a recycled row's
                // letters do not sit over the image.
                com.squareup.picasso.Picasso.get().load(team.getImageUrl())
                        .placeholder(R.drawable.logohead)
                        .error(R.drawable.logohead)
                        .resize(100, 100)
                        .transform(new CircleTransform())
                        .into(teamImage);

                teamInitial.setText("");
            }

            AutofitTextView teamName = (AutofitTextView) convertView.findViewById(R.id.teamName);
            teamName.setText(team.getTeamName());

            AutofitTextView teamCountry = (AutofitTextView) convertView.findViewById(R.id.teamCountry);
            teamCountry.setText(team.getCountry());

            AutofitTextView teamMembers = (AutofitTextView)convertView.findViewById(R.id.teamMembers);

            // The member count is pluralised only above one, and " - sport" is added when the
            // sport is non-blank: 3 members playing hockey give "3 members - hockey".
            String footer = team.getMemberIds().size() + " member" + (team.getMemberIds().size() > 1 ? "s" : "");
            if (team.getSport() != null){
                if (!team.getSport().trim().equals("")) footer = footer + " - " + team.getSport();
            }

            teamMembers.setText(footer);

            ImageView verifyIcon = (ImageView) convertView.findViewById(R.id.verifyIcon);
            // Hidden first so a row recycled from a verified team does not keep the icon.
            verifyIcon.setVisibility(View.GONE);
            if (team.isVerified()) verifyIcon.setVisibility(View.VISIBLE);


            final SwipeLayout swipeLayout = convertView.findViewById(R.id.swipeLayout);

            Button btnDelete = convertView.findViewById(R.id.btnDelete);
            //set delete listener
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    swipeLayout.close();

                    // Read at click time, so a listener set after binding still receives the
                    // delete.
                    OnTeamDeleteListener listener = TeamAdapter.this.deleteListener;
                    if (listener != null){
                        listener.onDelete(position, team, teamIndex, rowType);
                    }
                }
            });

            //hide the delete button for this context
            btnDelete.setVisibility(View.GONE);
        }

        return convertView;
    }

    public void setOnDeleteListener(OnTeamDeleteListener listener){
        this.deleteListener = listener;
    }
}
