/*
 * Lists squad members for picking interchange players in home or away mode. Each row shows the
 * member's name, with "(selected)" added when the member's lineup tag position counts for the
 * current mode. A check icon appears when the member's objectId is in that mode's selection list.
 * setMode switches which ranges and which list apply on the next redraw.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;

import app.model.LineupPlayer;
import app.model.SquadMember;

import bradazo.live.scoring.app.R;

public class FollowersInterchangeAdapter extends ArrayAdapter {

   private final int homeMode = 1;
   private final int awayMode = 2;
   /**
    * Values are LineupPlayer objects; the keys are never read, since lookups go by each player's
    * playerId.
    */
   private Hashtable playerMap;
   private int mode;
   private ArrayList homeSelected;
   private ArrayList awaySelected;

   public FollowersInterchangeAdapter(Context context, ArrayList players, Hashtable playerMap,
                                      int mode, ArrayList homeSelected, ArrayList awaySelected) {
      super(context, 0, players);
      this.playerMap = playerMap;
      this.mode = mode;
      this.homeSelected = homeSelected;
      this.awaySelected = awaySelected;
   }

   /**
    * Scans every value linearly and returns the first player whose id matches, or null when none
    * does.
    */
   private LineupPlayer findPlayerById(String playerId) {
      Set<String> keys = playerMap.keySet();
      for(String key : keys) {
         LineupPlayer lineupPlayer = (LineupPlayer)playerMap.get(key);
         if(lineupPlayer.getPlayerId().equals(playerId)) {
            return lineupPlayer;
         }
      }
      return null;
   }

   public View getView(int position, View view, ViewGroup parent) {
      if(view == null)
         view = LayoutInflater.from(getContext()).inflate(R.layout.followers_interchange_listview_item, parent, false);

      SquadMember memberItem = (SquadMember)getItem(position);
      TextView playerName = view.findViewById(R.id.playerName);
      playerName.setText(memberItem.getName());
      ImageView checkIcon = (ImageView)view.findViewById(R.id.checkIcon);
      // Name and icon are reset each time because the row view may be recycled.
      checkIcon.setVisibility(View.GONE);

      //Append selected tag on player who is already in the starting lineup
      LineupPlayer currentPlayer = findPlayerById(memberItem.getObjectId());
      if(currentPlayer != null) {
         // Tag positions up to 15 are marked in both modes, 31–34 only in home mode and 21–23 only
         // in away mode. A tag that is not numeric throws NumberFormatException here.
         int tagPosition = Integer.valueOf(currentPlayer.getTagPosition());
         if(tagPosition <= 15) {
            playerName.setText(memberItem.getName() + " (selected)");
         }
         else if(mode == homeMode && (tagPosition >= 31 && tagPosition <= 34)) {
            //Home player
            playerName.setText(memberItem.getName() + " (selected)");
         }
         else if(mode == awayMode && (tagPosition >= 21 && tagPosition <= 23)) {
            //Away player
            playerName.setText(memberItem.getName() + " (selected)");
         }
      }

      // The check icon depends only on the selection list for the current mode, not on the tag
      // position.
      if(mode == homeMode && homeSelected.contains(memberItem.getObjectId())) {
         checkIcon.setVisibility(View.VISIBLE);
      }
      else if(mode == awayMode && awaySelected.contains(memberItem.getObjectId())) {
         checkIcon.setVisibility(View.VISIBLE);
      }
      return view;
   }

   public void setMode(int mode) {
      this.mode = mode;
   }

}
