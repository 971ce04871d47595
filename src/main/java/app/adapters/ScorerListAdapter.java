/*
 * Shows two user lists in one list view: an optional assigned-scorer section, then a followers
 * section, each led by a header row. getRowType and toFollowerIndex map positions onto the two
 * lists by arithmetic, not through getItem. getView picks a header or user layout per position and
 * re-inflates when a recycled view holds the other layout.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import app.model.AppUser;
import bradazo.live.scoring.app.R;

public class ScorerListAdapter extends BaseAdapter {
    ArrayList followers, assignedScorers;
    LayoutInflater inflater;
    SimpleDateFormat dateFormat;

    public ScorerListAdapter(Context context, ArrayList assignedScorers, ArrayList followers) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        this.assignedScorers = assignedScorers;
        this.followers = followers;

        dateFormat = new SimpleDateFormat("dd/MMM/yyyy");
    }

    /**
     * Maps a list position to an index in the list that row belongs to. With 2 assigned scorers,
     * positions 1 and 2 give 0 and 1, position 3 is the followers header, and positions 4, 5 and 6
     * give 0, 1 and 2. With no assigned scorers only the leading header is skipped, so the result
     * is position minus one.
     */
    public int toFollowerIndex(int index){
        if (assignedScorers.size() > 0 && index > assignedScorers.size() + 1)
            return index - (assignedScorers.size() + 2);

        return index - 1;
    }

    /**
     * Returns 0 for the assigned header, 1 for the followers header, 2 for an assigned scorer and
     * 3 for a follower; with no assigned scorers, position 0 is the followers header.
     */
    public int getRowType(int index){
        //Assigned scorer header
        if (index == 0){
            if (assignedScorers.size() > 0) return 0;
            return 1;
        }

        //Assigned scorer row
        if (assignedScorers.size() > 0 && index <= assignedScorers.size()){
            return 2;
        }

        //Follower header
        if (assignedScorers.size() > 0 && index == assignedScorers.size() + 1){
            return 1;
        }

        return 3;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Every position reports type 0, so the list may hand any recycled row to any position;
     * getView checks the recycled view's contents instead.
     */
    @Override
    public int getItemViewType (int position) {
        return 0;
    };

    /**
     * A header is counted only for a non-empty list, so 2 scorers and 3 followers give 1 + 1 + 2 +
     * 3 = 7 rows, and two empty lists give none.
     */
    @Override
    public int getCount() {
        int size = 0;
        if (assignedScorers.size() > 0) size++; //for assigned scorer header
        if (followers.size() > 0) size++; //for follower header
        size += assignedScorers.size() + followers.size();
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
    public View getView(int position, View convertView, ViewGroup parent) {
        int rowType = getRowType(position);

        //Inflate a new header or follower row
        if (convertView == null){
            if (rowType == 0 || rowType == 0) {
                convertView = inflater.inflate(R.layout.following_listview_header, parent, false);
            }
            else{
                convertView = inflater.inflate(R.layout.followers_listview_item, parent, false);
            }
        }

        if (rowType == 0 || rowType == 1){ //header
            // A recycled view without the header title came from a user row, so a header layout
            // replaces it; the user branch does the reverse check on an item-layout view.
            if (convertView.findViewById(R.id.headerTitle) == null) //for recycled views
                convertView = inflater.inflate(R.layout.following_listview_header, parent, false);

            String headerTitle = "";
            String headerCount = "";

            if (rowType == 0){
                headerTitle = "Assigned Scorer :";
            }
            else{
                headerTitle = "Followers :";
                // Only the followers header shows a count, with a plural only above one.
                headerCount = followers.size() + " follower" + (followers.size() > 1 ? "s" : "");
            }

            TextView title = convertView.findViewById(R.id.headerTitle);
            title.setText(headerTitle);

            TextView count = convertView.findViewById(R.id.headerCount);
            count.setText(headerCount);
        }
        else{ //A follower data
            //For recycled views
            if (convertView.findViewById(R.id.teamImageView) == null)
                convertView = inflater.inflate(R.layout.followers_listview_item, parent, false);

            int followerIndex = toFollowerIndex(position);
            // Type 2 rows read the assigned-scorer list and type 3 rows the followers list, both
            // through the same index mapping.
            final AppUser follower = (rowType == 2) ? (AppUser) assignedScorers.get(followerIndex) : (AppUser) followers.get(followerIndex);

            TextView fullName = (TextView) convertView.findViewById(R.id.fullName);
            fullName.setText(follower.getName());

            TextView username = (TextView) convertView.findViewById(R.id.username);
            username.setText(follower.getUserName());

            Button btnDelete = convertView.findViewById(R.id.btnDelete);
            ImageButton btnYes = convertView.findViewById(R.id.btnYes);
            ImageButton btnNo = convertView.findViewById(R.id.btnNo);

            // The delete and yes/no buttons of the item layout are hidden on every user row here.
            btnDelete.setVisibility(View.GONE);
            btnYes.setVisibility(View.GONE);
            btnNo.setVisibility(View.GONE);
        }

        return convertView;
    }
}
