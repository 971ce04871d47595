/*
 * Lists squad members for picking and marks each one from two separate sources the caller passes
 * in: a Hashtable of lineup players and a list of selected ids. Both are held by reference, so the
 * caller's changes show on the next redraw. A matching lineup player adds a "(selected)" suffix to
 * the name, and an id in the list shows the check icon.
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
import java.util.Enumeration;
import java.util.Hashtable;

import app.model.LineupPlayer;
import app.model.SquadMember;
import bradazo.live.scoring.app.R;

public class FollowerPickerAdapter extends ArrayAdapter {
	private Hashtable selectedPlayers;
	private ArrayList selectedIds;
	
	public FollowerPickerAdapter(Context context, ArrayList users, Hashtable selectedPlayersHash, ArrayList selectedIdsArr) {
		super(context, 0, users);
		selectedPlayers = selectedPlayersHash;
		selectedIds = selectedIdsArr;
	}
	
	/**
	 * Scans every value of the table, ignoring keys, and returns the first lineup player whose
	 * player id equals the given id. It returns null when nothing matches.
	 */
	private LineupPlayer findSelectedById(String objectId) {
		LineupPlayer tempPlayer = null;		
	    Enumeration keys = selectedPlayers.keys();
		while (keys.hasMoreElements()) {
		    String key = (String) keys.nextElement();
		    tempPlayer = (LineupPlayer)selectedPlayers.get(key);
		    if (tempPlayer != null) { 
		    	if (tempPlayer.getPlayerId().equals(objectId)) {
		    		return tempPlayer;
		    	}
		    }    
		}
	
		return null; 
	}	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.followers_interchange_listview_item, parent, false);
		}

		SquadMember user = (SquadMember) getItem(position);
		
		TextView playerName = convertView.findViewById(R.id.playerName);
		playerName.setText(user.getName());

		ImageView checkIcon = (ImageView) convertView.findViewById(R.id.checkIcon);
		// Reset first because rows are recycled, so an icon left visible for another member is
		// cleared before the id test.
		checkIcon.setVisibility(View.GONE);		
		
		// Display selected flag if player is already selected
		LineupPlayer tempPlayer = findSelectedById(user.getObjectId());
		if (tempPlayer != null) {
			playerName.setText(user.getName()+" (selected)");
		}
		
		// Display check icon for selected members
		if (selectedIds.contains(user.getObjectId())) {
			checkIcon.setVisibility(View.VISIBLE);
		}
				
		return convertView;		
	}
}
