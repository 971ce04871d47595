/*
 * Lists squad members for a timer screen. Each row shows the player's name and three buttons that
 * report the action code "G", "B" or "?", together with the row position and player, to one
 * registered TimerActionListener. Clicks made while no listener is set are ignored.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import java.util.ArrayList;

import me.grantland.widget.AutofitTextView;

import app.model.SquadMember;

import bradazo.live.scoring.app.R;

public class TimerAdapter extends ArrayAdapter {

    /**
     * The field is null until setActionListener is called. The click handlers read it at click
     * time, so a listener set after rows were drawn still receives their clicks.
     */
    TimerActionListener listener;
    public interface TimerActionListener {
        /**
         * The position is the adapter index at the time the row was bound, and the action is one
         * of "G", "B" or "?".
         */
        public void onItemAction(int position, SquadMember player, String action);
        }

    public TimerAdapter(Context context, ArrayList items) {
       super(context, 0, items);
    }

    public void setActionListener(TimerActionListener _listener) {
        this.listener  = _listener;
    }

    @Override
       public View getView(int position, View convertView, ViewGroup parent) {
           // Check if an existing view is being reused, otherwise inflate the view
           if (convertView == null) {
               convertView = LayoutInflater.from(getContext()).inflate(R.layout.timer_listview_item, parent, false);
           }

           // get view
           final SquadMember player = (SquadMember) getItem(position);
           final AutofitTextView playerNameView = (AutofitTextView) convertView.findViewById(R.id.playerName);
           playerNameView.setText(player.getName());

           // set actions
           Button gButton = (Button)convertView.findViewById(R.id.GButton);
           // Each bind replaces the click listeners on a recycled row, so a click reports the
           // player now shown in it rather than one from an earlier use of the view.
           gButton.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                   if (listener != null) {
                       listener.onItemAction(position, player, "G");
                   }
               }
           });

           Button bButton = (Button)convertView.findViewById(R.id.BButton);
           bButton.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                   if (listener != null) {
                       listener.onItemAction(position, player, "B");
                   }
               }
           });

           Button quesButton = (Button)convertView.findViewById(R.id.questionButton);
           quesButton.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                   if (listener != null) {
                       listener.onItemAction(position, player, "?");
                   }
               }
           });

           return convertView;
       }
   }
