/*
 * Binds each SquadMember in the backing list to a squad row. The row shows an optional shirt
 * number before the name, the position shortened to initials, and a swipe-revealed delete button.
 * Its clicks go to an optional OnPlayerDeleteListener with the row position and member.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;

import java.util.ArrayList;

import me.grantland.widget.AutofitTextView;

import app.model.SquadMember;
import bradazo.live.scoring.app.R;

public class PlayerAdapter extends ArrayAdapter {
    public interface OnPlayerDeleteListener{
        void onDelete(int index, SquadMember model);
    }

    /**
     * Takes the first letter of each space-separated word, upper-cased. "centre  back" gives "CB",
     * because splitting on one space leaves an empty part between the two spaces, and that part is
     * skipped.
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

    OnPlayerDeleteListener listener;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.addplayer_listview_item, parent, false);
        }

        //Get model from ArrayList
        SquadMember user = (SquadMember) getItem(position);

        String name = user.getName();
        // The number is prefixed only when it is non-null, not blank after trimming and not
        // exactly "999"; number "7" and name "Sam" give "7 Sam".
        if (user.getPlayerNumber() != null && !user.getPlayerNumber().trim().equals("") && !user.getPlayerNumber().equals("999")) name = user.getPlayerNumber() + " " + user.getName();

        AutofitTextView playerName = convertView.findViewById(R.id.playerName);
        playerName.setText(name);

        TextView playerPosition = convertView.findViewById(R.id.playerPosition);

        // A null or blank position clears the field so a recycled row does not keep the previous
        // player's initials.
        if (user.getPosition() == null || user.getPosition().trim().equals("")){
            playerPosition.setText("");
        }
        else
            playerPosition.setText(toInitials(user.getPosition()));

        final SwipeLayout swipeLayout = convertView.findViewById(R.id.swipeLayout);

        Button btnDelete = convertView.findViewById(R.id.btnDelete);
        //set delete listener
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                swipeLayout.close();

                // The listener is read when clicked, not when bound, so setOnDeleteListener can be
                // called after rows exist.
                OnPlayerDeleteListener listener = PlayerAdapter.this.listener;
                if (listener != null){
                    listener.onDelete(position, user);
                }
            }
        });

        // Return the completed view to render on screen
        return convertView;
    }

    public PlayerAdapter(Context context, ArrayList users) {
        super(context, 0, users);
    }

    public void setOnDeleteListener(OnPlayerDeleteListener listener){
        this.listener = listener;
    }
}
