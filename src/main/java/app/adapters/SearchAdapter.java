/*
 * Shows team search results as rows with a circular logo, the team name, a follower count with an
 * optional country, and a verified badge. Each row caches its child views in a SearchViewHolder
 * stored as the view's tag, so a recycled row skips findViewById. getItem is overridden to read
 * from the same list handed to the super constructor and return it typed as Team.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import me.grantland.widget.AutofitTextView;

import app.model.Team;
import app.util2.GameResults;
import app.util2.CircleTransform;

import bradazo.live.scoring.app.R;

public class SearchAdapter extends ArrayAdapter {

    /**
     * This is the same list instance passed to ArrayAdapter, so changes made through the adapter
     * and reads in getItem see one list.
     */
    private ArrayList items = null;

    public SearchAdapter(Context context, ArrayList teamList) {
        super(context, R.layout.search_listview_item, teamList);
        items = teamList;
    }

    @Override
    public Team getItem(int position) {
        return (Team) items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Team item = getItem(position);
        SearchViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new SearchViewHolder();

            convertView = LayoutInflater.from(getContext()).inflate(R.layout.search_listview_item, parent, false);

            viewHolder.logoView = (ImageView) convertView.findViewById(R.id.teamImageView);
            viewHolder.nameView = (AutofitTextView) convertView.findViewById(R.id.teamName);
            viewHolder.membersView = (AutofitTextView) convertView.findViewById(R.id.teamMembers);
            viewHolder.verifyIcon = (ImageView) convertView.findViewById(R.id.verifyIcon);

            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (SearchViewHolder) convertView.getTag();
        }

        // A missing or blank URL cancels any pending load on the recycled ImageView before the
        // default drawable is set, so an image from an earlier row cannot arrive later and replace
        // it.
        if (item.getImageUrl() == null || item.getImageUrl().trim().equals("")) {
            Picasso.get().cancelRequest(viewHolder.logoView);
            viewHolder.logoView.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.logohead));
        } else
            Picasso.get()
                .load(item.getImageUrl())
                .placeholder(R.drawable.logohead)
                .error(R.drawable.logohead)
                .resize(100, 100)
                .transform(new CircleTransform())
                .into(viewHolder.logoView);

        viewHolder.nameView.setText(item.getTeamName());

        // The follower count is the number of member ids minus one, so 3 ids gives "2 followers"
        // and 2 ids gives "1 follower".
        String members = (item.getMemberIds().size() - 1) + " follower" + (((item.getMemberIds().size() - 1) > 1)? "s" : "");

        // A non-null country is appended after a bar separator, e.g. "2 followers | Spain".
        if (item.getCountry() != null)
            members += " | " + item.getCountry();

        viewHolder.membersView.setText(members);

        GameResults.highlight(viewHolder.membersView, "|", "#999999");

        // INVISIBLE rather than GONE keeps the icon's space, so unverified rows keep the same
        // layout.
        if (item.isVerified())
            viewHolder.verifyIcon.setVisibility(View.VISIBLE);
        else
            viewHolder.verifyIcon.setVisibility(View.INVISIBLE);

        return convertView;
    }

    /**
     * The fields are filled once, when a row is inflated, and read back from the view's tag on
     * reuse.
     */
    private static class SearchViewHolder {
        ImageView logoView;
        AutofitTextView nameView;
        AutofitTextView membersView;
        ImageView verifyIcon;
    }
}
