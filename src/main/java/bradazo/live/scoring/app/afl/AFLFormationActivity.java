/*
 * Edits and saves one team's AFL line-up for a live game, with lineUps mapping slot tag strings to
 * LineupPlayer entries: tags 1–15 are field slots, 21–23 followers and 31–34 interchange. onCreate
 * reads the team and game from the intent, then loads the game's LineUp rows and the team's
 * players from Parse in the background. Tapping a field slot opens a single-choice player list,
 * and the followers and interchange buttons open a reused multi-select dialog whose OK handler
 * rewrites its slot range. After edits, renumberSlots packs the two ranges and updateSelectedIds
 * rebuilds the id lists and labels. Saved rows dropped locally collect in removedLineUpIds and are
 * deleted before everything left in lineUps is saved on a worker thread.
 */
package bradazo.live.scoring.app.afl;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import me.grantland.widget.AutofitTextView;

import app.adapters.FollowersInterchangeAdapter;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import app.model.Match;
import app.model.LineupPlayer;
import app.model.SquadMember;
import app.model.Team;

import bradazo.live.scoring.app.BaseActivity;
import bradazo.live.scoring.app.R;

public class AFLFormationActivity extends BaseActivity {
	/**
	 * Holds every slot label, found by its tag string; while null, loadLineUps returns at once and
	 * resetPlayerLabels does nothing.
	 */
	private View formationLayout;

	/**
	 * Slot tag to LineupPlayer; the edit paths remove a player's other entry before placing it, so
	 * a player normally holds one tag.
	 */
	private Hashtable lineUps;

	/**
	 * The team's SquadMember list sorted by name; null until the first query result, and both
	 * dialogs do nothing while it is null.
	 */
	private ArrayList players;
	private Match currentLiveGame;
	private Team currentTeam;
	private ArrayList playerLabels;
	/**
	 * Set by playerTapped and read later by the choice callback, since the dialog answers after
	 * playerTapped has returned.
	 */
	private String selectedTag;
	private int selectedSlot;

	/**
	 * Player ids checked in the followers/interchange dialog; itemClickListener caps them at 3 and
	 * 4, and updateSelectedIds rebuilds both from lineUps.
	 */
	private ArrayList followerIds;
	private ArrayList interchangeIds;
	/**
	 * objectIds of stored LineUp rows no longer in lineUps; they are deleted on the next save and
	 * cleared only when that delete succeeds, so a failed delete is retried.
	 */
	private ArrayList removedLineUpIds;

	private ListView dialogListView;
	MaterialDialog dialog;
	FollowersInterchangeAdapter adapter;
	/**
	 * Chooses which range the dialog edits: followersMode for tags 21–23, interchangeMode for
	 * 31–34.
	 */
	private int mode;
	private final int followersMode = 1;
	private final int interchangeMode = 2;

	/**
	 * Packs each range down to its lowest tags while keeping tag order; for example, followers at
	 * 21 and 23 become 21 and 22, and interchanges at 32 and 34 become 31 and 32. Entries are
	 * taken out first and put back afterwards, so an entry re-put at a lower tag never overwrites
	 * one still waiting to move.
	 */
	private void renumberSlots() {
		ArrayList followers = new ArrayList<>();
		for (int slotIndex = 21; slotIndex <= 23; slotIndex++) {
			String tag = "" + slotIndex;
			LineupPlayer lineupPlayer = (LineupPlayer) lineUps.get(tag);
			if (lineupPlayer != null) {
				followers.add(lineupPlayer);
				lineUps.remove(tag);
			}
		}
		for (int i = 0; i < followers.size(); i++) {
			LineupPlayer lineupPlayer = (LineupPlayer) followers.get(i);
			String newTag = "" + (i + 21);
			// The entry's own tag is kept equal to its key because saveLineUps writes
			// getTagPosition as tag_position.
			lineupPlayer.setTagPosition(newTag);
			lineUps.put(newTag, lineupPlayer);
		}

		ArrayList interchanges = new ArrayList<>();
		for (int slotIndex = 31; slotIndex <= 34; slotIndex++) {
			String tag = "" + slotIndex;
			LineupPlayer lineupPlayer = (LineupPlayer) lineUps.get(tag);
			if (lineupPlayer != null) {
				interchanges.add(lineupPlayer);
				lineUps.remove(tag);
			}
		}
		for (int i = 0; i < interchanges.size(); i++) {
			LineupPlayer lineupPlayer = (LineupPlayer) interchanges.get(i);
			String newTag = "" + (i + 31);
			lineupPlayer.setTagPosition(newTag);
			lineUps.put(newTag, lineupPlayer);
		}

		// Labels are blanked before the lists are rebuilt, so a slot vacated by packing, such as
		// the old 23, loses its name.
		interchangeIds.clear();
		followerIds.clear();

		resetPlayerLabels();

		updateSelectedIds();

	}

	/**
	 * Each tag in the three ranges is expected to have a label in the layout; field slots show a
	 * prompt, follower and interchange slots go blank.
	 */
	private void resetPlayerLabels() {
		if (formationLayout != null) {
			for (int i = 1; i <= 15; i++) {
				String tag = String.valueOf(i);
				AutofitTextView playerLabel = (AutofitTextView) formationLayout
						.findViewWithTag(tag);
				playerLabel.setText("Select Player");
			}
			for (int i = 21; i <= 23; i++) {
				String tag = String.valueOf(i);
				AutofitTextView playerLabel = (AutofitTextView) formationLayout
						.findViewWithTag(tag);
				playerLabel.setText("");
			}
			for (int i = 31; i <= 34; i++) {
				String tag = String.valueOf(i);
				AutofitTextView playerLabel = (AutofitTextView) formationLayout
						.findViewWithTag(tag);
				playerLabel.setText("");
			}
		}

	}

	/**
	 * The alert is shown only after a successful save; saveLineUpsInBackground shows the error
	 * alert on failure.
	 */
	private void saveFormation() {
		showProgress("Saving");
		saveLineUpsInBackground(() -> showSuccessAlert("Formation", "Saved"));
	}

	/** Saves the line-ups off the main thread; back on it, closes the progress and runs saved, or shows the failure. */
	private void saveLineUpsInBackground(final Runnable saved) {
		new Thread(() -> {
			// saveLineUps makes blocking Parse calls, so it runs here; the progress dialog and
			// alerts are Android views, hence the hop back with runOnUiThread.
			boolean succeeded = saveLineUps();
			runOnUiThread(() -> {
				dismissProgressDialog();
				if (succeeded)
					saved.run();
				else
					showErrorAlert("Oopps!", "There is a problem while saving the formation.\nPlease try again later.");
			});
		}).start();
	}

	@SuppressWarnings("unchecked")
	private boolean saveLineUps() {
		// Deletes queued rows first, then saves every entry; the result is false if either step
		// throws.
		boolean saved = true;
		if (removedLineUpIds != null && removedLineUpIds.size() > 0) {
			ArrayList lineUpRemoves = new ArrayList<>();
			for (String removedLineUpId : (ArrayList<String>) removedLineUpIds) {
				// createWithoutData makes a pointer from an id alone, which is all deleteAll and
				// the later pointer fields need.
				ParseObject lineUp = ParseObject.createWithoutData("LineUp",
						removedLineUpId);
				lineUpRemoves.add(lineUp);
			}
			try {
				ParseObject.deleteAll(lineUpRemoves);
				removedLineUpIds.clear();
			} catch (ParseException e) {
				e.printStackTrace();
				saved = false;
			}
		}

		Set tags = lineUps.keySet();
		if (tags.size() > 0) {
			ArrayList lineUpArray = new ArrayList();
			Iterator it = tags.iterator();
			while (it.hasNext()) {
				String tag = (String) it.next();
				LineupPlayer lineupPlayer = (LineupPlayer) lineUps.get(tag);
				// Entries with no objectId, created locally by the pickers, become new LineUp rows
				// linking the game, the slot and the player.
				if (lineupPlayer.getObjectId() == null
						|| lineupPlayer.getObjectId().equals("")) {
					ParseObject lineUp = new ParseObject("LineUp");
					lineUp.put(
							"live_game_object",
							ParseObject.createWithoutData("LiveGame",
									currentLiveGame.getObjectId()));
					lineUp.put("tag_position", lineupPlayer.getTagPosition());
					lineUp.put("player_object", ParseObject.createWithoutData(
							"Player", lineupPlayer.getPlayerId()));
					lineUpArray.add(lineUp);
				} else {
					// saved rows keep the slot renumberSlots gave them
					ParseObject lineUp = ParseObject.createWithoutData("LineUp", lineupPlayer.getObjectId());
					lineUp.put("tag_position", lineupPlayer.getTagPosition());
					lineUpArray.add(lineUp);
				}
			}
			try {
				ParseObject.saveAll(lineUpArray);
			} catch (ParseException e) {
				e.printStackTrace();
				saved = false;
			}
			// Runs whether or not saveAll succeeded; re-querying puts server rows, with their
			// objectIds, back into lineUps, so entries saved just now are no longer treated as
			// new.
			loadLineUps();
		}
		return saved;
	}

	private void loadPlayers() {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Player");
		query.orderByAscending("name");
		query.whereEqualTo(
				"team_object",
				ParseObject.createWithoutData("Team",
						currentTeam.getObjectId()));
		// With CACHE_THEN_NETWORK the callback can run twice, once from the cache and once from
		// the network, and each successful run replaces players; on error players is left as it
		// was.
		query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
		query.findInBackground(new FindCallback<ParseObject>() {

			public void done(List<ParseObject> parseObjects, ParseException e) {
				if (e == null) {
					players = new ArrayList();
					for (int i = 0; i < parseObjects.size(); i++) {
						ParseObject parseObject = parseObjects
								.get(i);
						SquadMember squadMember = new SquadMember(parseObject);
						players.add(squadMember);
					}
				}
			}
		});

	}

	/**
	 * Drops leading words until the rest is under 13 characters: "John Michael Smithson" (21)
	 * gives "Michael Smithson" (16), then "Smithson" (8). If even the last word has 13 or more
	 * characters it is returned whole.
	 */
	private String shortenName(String sname) {
		if (sname == null || sname.trim().equals(""))
			return "";
		int nCnt = 0;
		boolean bChop = false;
		String[] strArr = sname.split(" ");

		while (bChop == false && nCnt < strArr.length) {
			String text = "";
			for (int i = nCnt; i < strArr.length; i++)
				text += " " + strArr[i];

			sname = text.trim();
			nCnt++;

			if (sname.length() < 13)
				bChop = true;
		}
		return sname;
	}

	private void loadLineUps() {
		if (formationLayout == null)
			return;
		ParseQuery<ParseObject> query = ParseQuery.getQuery("LineUp");
		query.include("player_object");
		query.whereEqualTo("live_game_object", ParseObject.createWithoutData(
				"LiveGame", currentLiveGame.getObjectId()));
		// As in loadPlayers, this callback can run for the cache and again for the network.
		query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
		query.findInBackground(new FindCallback<ParseObject>() {

			public void done(List<ParseObject> parseObjects, ParseException e) {

				if (e == null) {
					// Each successful result clears lineUps first, so entries held only locally
					// are replaced by the rows returned.
					lineUps.clear();
					for (int i = 0; i < parseObjects.size(); i++) {
						ParseObject parseObject = parseObjects
								.get(i);
						LineupPlayer lineupPlayer = new LineupPlayer(
								parseObject);
						lineUps.put(lineupPlayer.getTagPosition(), lineupPlayer);
					}

					resetPlayerLabels();

					updateSelectedIds();

				} else {
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * Rebuilds both id lists from lineUps and writes each entry's shortened name onto its label;
	 * field tags 1–15 join neither list but still get a label.
	 */
	private void updateSelectedIds() {
		followerIds.clear();
		int slotNo = 0;
		interchangeIds.clear();
		Set tags = lineUps.keySet();
		Iterator it = tags.iterator();
		while (it.hasNext()) {
			String tag = (String) it.next();
			LineupPlayer lineupPlayer = (LineupPlayer) lineUps.get(tag);

			// Tags are parsed as integers, so every tag_position is expected to be numeric.
			slotNo = Integer.valueOf(lineupPlayer.getTagPosition());

			if (slotNo >= 21 && slotNo <= 23)
				followerIds.add(lineupPlayer.getPlayerId());
			else if (slotNo >= 31 && slotNo <= 34)
				interchangeIds.add(lineupPlayer.getPlayerId());

			AutofitTextView playerLabel = (AutofitTextView) formationLayout
					.findViewWithTag(lineupPlayer.getTagPosition());

			playerLabel.setText(shortenName(lineupPlayer.getPlayerName()));

		}
	}

	/**
	 * Applies the dialog's checked ids to the current range in three passes: drop range entries no
	 * longer checked, place newly checked players in free tags, then pack. Example with followers
	 * 21=A, 22=B and B and C checked: A is removed and queued, B is kept, C takes free tag 21, and
	 * packing leaves 21=C, 22=B.
	 */
	private View.OnClickListener okClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if (lineUps == null)
				lineUps = new Hashtable();

			int startingSlot = 0;
			int endingSlot = 0;

			// Defaults to the interchange ids and is replaced in followers mode; both are copies,
			// so the removals below do not change the lists the dialog uses.
			ArrayList selectedPlayerIds = new ArrayList<>(interchangeIds);

			if (mode == followersMode) {
				selectedPlayerIds = new ArrayList<>(followerIds);
				startingSlot = 21;
				endingSlot = 23;
			} else {
				startingSlot = 31;
				endingSlot = 34;
			}
			// Remove player including slot
			for (int i = startingSlot; i <= endingSlot; i++) {
				String tag = "" + i;
				LineupPlayer selectedPlayer = (LineupPlayer) lineUps.get(tag);
				if (selectedPlayer != null
						&& !selectedPlayerIds
								.contains(selectedPlayer.getPlayerId())) {
					if (selectedPlayer.getObjectId() != null)
						removedLineUpIds.add(selectedPlayer.getObjectId());
					lineUps.remove(tag);
					// Delete the line up object later on, and then refresh from
					// online.
				}
			}

			// A checked player found elsewhere, on the field or in the other range, is moved: that
			// entry is removed and its stored row queued for deletion.
			for (int i = 0; i < selectedPlayerIds.size(); i++) {
				String playerId = (String) selectedPlayerIds.get(i);
				boolean bExists = false;

				Set tags = lineUps.keySet();
				Iterator it = tags.iterator();
				while (it.hasNext()) {
					String tag = (String) it.next();
					LineupPlayer selectedPlayer = (LineupPlayer) lineUps
							.get(tag);

					if (selectedPlayer.getPlayerId().equals(playerId)) {
						int nTag = Integer.valueOf(tag);
						if (nTag >= startingSlot && nTag <= endingSlot) {
							bExists = true;
						} else {
							if (selectedPlayer.getObjectId() != null)
								removedLineUpIds.add(selectedPlayer
										.getObjectId());
							lineUps.remove(tag);
						}

						break;
					}
				}
				// Player is not in this slot range yet, so add player
				if (bExists == false) {
					SquadMember selectedSquadMember = null;
					String playerPosition = "";
					// The name and number for the new entry come from players; an id not found
					// there leaves the range unchanged.
					for (int j = 0; j < players.size(); j++) {
						SquadMember squadMember = (SquadMember) players
								.get(j);
						if (playerId.equals(squadMember.getObjectId())) {
							selectedSquadMember = squadMember;
							break;
						}
					}
					// the first slot of the range no kept player holds
					int freeSlot = startingSlot;
					while (lineUps.containsKey("" + freeSlot))
						freeSlot++;
					playerPosition = "" + freeSlot;
					if (selectedSquadMember != null) {
						// Create lineupplayer
						LineupPlayer lineupPlayer = new LineupPlayer();
						lineupPlayer.setTagPosition(playerPosition);
						lineupPlayer.setPlayerId(selectedSquadMember
								.getObjectId());
						lineupPlayer.setPlayerName(selectedSquadMember.getName());
						lineupPlayer.setPlayerNumber(selectedSquadMember
								.getPlayerNumber());
						lineUps.put(playerPosition, lineupPlayer);
					}
				}
			}

			// renumberSlots also clears and rebuilds followerIds and interchangeIds from lineUps,
			// so they match what was applied.
			renumberSlots();
			if (dialog.isShowing())
				dialog.dismiss();

		}
	};

	/**
	 * A row counts as selected when its check icon is visible; taps that would select past 3
	 * followers or 4 interchanges are ignored, and the list is redrawn either way.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {

			SquadMember squadMember = (SquadMember) players.get(position);

			ImageView checkIcon = (ImageView) view
					.findViewById(R.id.checkIcon);
			if (checkIcon.getVisibility() == View.VISIBLE) {
				// Deselect
				if (mode == followersMode)
					followerIds.remove(squadMember.getObjectId());
				else if (mode == interchangeMode)
					interchangeIds.remove(squadMember.getObjectId());
			} else {
				// Select
				if (mode == followersMode && followerIds.size() < 3) {
					followerIds.add(squadMember.getObjectId());
				} else if (mode == interchangeMode && interchangeIds.size() < 4) {

					interchangeIds.add(squadMember.getObjectId());
				}
			}

			adapter.notifyDataSetChanged();

		}
	};

	/**
	 * Needs the game, the team and the loaded players. The dialog and adapter are built once and
	 * reused, so later openings only switch the adapter's mode and redraw; the list, title and
	 * buttons are bound again each time.
	 */
	private void showInterchangeDialog() {

		if (currentLiveGame != null && currentTeam != null && players != null) {

			if (dialog == null)
				dialog = new MaterialDialog.Builder(AFLFormationActivity.this)
						.customView(R.layout.followers_interchange_dialog, false)
						.show();
			else
				dialog.show();

			View interchangeView = dialog.getCustomView();

			dialogListView = (ListView) interchangeView
					.findViewById(R.id.listView);

			if (adapter == null)
				adapter = new FollowersInterchangeAdapter(
						AFLFormationActivity.this, players, lineUps, mode,
						followerIds, interchangeIds);
			else {
				adapter.setMode(mode);
				adapter.notifyDataSetChanged();
			}

			dialogListView.setAdapter(adapter);
			dialogListView.setOnItemClickListener(itemClickListener);

			TextView title = (TextView) interchangeView
					.findViewById(R.id.title);
			if (mode == followersMode) {
				title.setText("FOLLOWERS");
			} else if (mode == interchangeMode) {
				title.setText("INTERCHANGE");
			}

			Button btnCancel = (Button) interchangeView
					.findViewById(R.id.btnCancel);

			btnCancel.setOnClickListener(cancelClickListener);

			Button btnOK = (Button) interchangeView.findViewById(R.id.btnOK);
			btnOK.setOnClickListener(okClickListener);

		}
	}

	/**
	 * The dialog never changes lineUps, so cancelling just rebuilds the checked lists and labels
	 * from it, throwing away unapplied checks.
	 */
	private View.OnClickListener cancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			interchangeIds.clear();
			followerIds.clear();
			resetPlayerLabels();
			updateSelectedIds();
			if (dialog.isShowing())
				dialog.dismiss();
		}
	};

	/**
	 * Asks about saving only when rows are queued for deletion or some entry has no objectId yet;
	 * otherwise it goes straight back.
	 */
	public void btnBackClicked(View view) {
		// Removals and moves leave ids to delete
		boolean bProceed = removedLineUpIds.size() > 0;
		// Check if updates were made;
		Set tags = lineUps.keySet();
		Iterator it = tags.iterator();
		while (it.hasNext()) {
			String tag = (String) it.next();
			LineupPlayer lineupPlayer = (LineupPlayer) lineUps.get(tag);
			if (lineupPlayer.getObjectId() == null
					|| lineupPlayer.getObjectId().equals("")) {
				bProceed = true;
				break;
			}
		}

		if (bProceed) {
			// Display confirmation
			new MaterialDialog.Builder(this)
					.title("Save Changes")
					.content("You have made change(s), do you want to save the change(s)?")
					.positiveText("Yes")
					.onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which) {
							dialog.dismiss();
							showProgress("Saving...");
							// On success the activity goes back; on failure the error alert shows
							// and the user stays on the formation.
							saveLineUpsInBackground(AFLFormationActivity.this::onBackPressed);

						}
					}).negativeText("No")
					.onNegative(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which) {
							dialog.dismiss();
							onBackPressed();
						}
					}).build().show();
		} else {
			onBackPressed();
		}

	}

	public void followersClicked(View view) {
		// The mode is set before the dialog opens because showInterchangeDialog reads it for the
		// adapter and the title.
		mode = followersMode;
		showInterchangeDialog();
	}

	public void interchangeClicked(View view) {
		mode = interchangeMode;
		showInterchangeDialog();
	}

	/**
	 * First try to get the data from local storage, then from online
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aflformation);

		followerIds = new ArrayList();
		interchangeIds = new ArrayList();
		removedLineUpIds = new ArrayList();
		lineUps = new Hashtable();

		currentTeam = (Team) getIntent().getSerializableExtra("currentTeam");
		currentLiveGame = (Match) getIntent().getSerializableExtra(
				"currentLiveGame");

		formationLayout = findViewById(R.id.formationLayout);

		loadLineUps();
		loadPlayers();
	}

	/**
	 * The tapped view's tag names the slot. Every player is listed, marked "(selected)" if any tag
	 * holds them, and the slot's current player is preselected; defaultIndex stays -1 when the
	 * slot is empty.
	 */
	public void playerTapped(View view) {
		// Display dialog box to choose player.
		if (players == null)
			return;
		String tag = view.getTag().toString();
		selectedTag = tag;
		selectedSlot = Integer.valueOf(tag);

		LineupPlayer selectedPlayer = (LineupPlayer) lineUps.get(selectedTag);
		playerLabels = new ArrayList();

		int defaultIndex = -1;

		for (int i = 0; i < players.size(); i++) {
			SquadMember squadMember = (SquadMember) players.get(i);
			if (selectedPlayer != null
					&& selectedPlayer.getPlayerId().equals(
							squadMember.getObjectId()))
				defaultIndex = i;

			boolean bUsed = false;
			Set tags = lineUps.keySet();
			Iterator it = tags.iterator();
			while (it.hasNext()) {
				tag = (String) it.next();
				LineupPlayer lineupPlayer = (LineupPlayer) lineUps.get(tag);
				if (lineupPlayer.getPlayerId().equals(squadMember.getObjectId())) {
					bUsed = true;
					break;
				}
			}
			if (bUsed)
				playerLabels.add(squadMember.getName() + " (selected)");
			else
				playerLabels.add(squadMember.getName());
		}
		new MaterialDialog.Builder(this).title("Choose Player").items(playerLabels)
				.itemsCallbackSingleChoice(defaultIndex, new MaterialDialog.ListCallbackSingleChoice() {
					@Override
					public boolean onSelection(MaterialDialog materialDialog,
							View view, int index, CharSequence charSequence) {

						// Index -1 means nothing was chosen, so nothing changes.
						if (index != -1) {
							if (charSequence != null
									&& !charSequence.toString().trim()
											.equals("")) {
								SquadMember squadMember = (SquadMember) players
										.get(index);

								LineupPlayer selectedPlayer = (LineupPlayer) lineUps
										.get(selectedTag);
								// Choosing the slot's own player makes no new entry; choosing
								// someone else queues the old occupant's stored row for deletion.
								boolean bProceed = true;
								if (selectedPlayer != null
										&& selectedPlayer.getPlayerId() != null
										&& selectedPlayer.getPlayerId().equals(
												squadMember.getObjectId())) {
									bProceed = false;
								} else {
									if (selectedPlayer != null
											&& selectedPlayer.getObjectId() != null
											&& !selectedPlayer.getPlayerId()
													.equals(squadMember
															.getObjectId()))
										removedLineUpIds.add(selectedPlayer
												.getObjectId());
								}

								// Remove use player.
								if (lineUps != null) {
									// If the chosen player already sits in another tag, that entry
									// is removed, its label cleared and its stored row queued, so
									// the player is in one slot only.
									Set tags = lineUps.keySet();
									Iterator it = tags.iterator();
									while (it.hasNext()) {
										String tag = (String) it.next();
										LineupPlayer lineupPlayer = (LineupPlayer) lineUps
												.get(tag);
										if (lineupPlayer.getPlayerId().equals(
												squadMember.getObjectId())
												&& !tag.equals(selectedTag)) {
											AutofitTextView playerLabel = (AutofitTextView) formationLayout
													.findViewWithTag(tag);
											if (selectedSlot <= 15)
												playerLabel
														.setText("Select Player");
											else
												playerLabel.setText("");

											lineUps.remove(tag);

											if (lineupPlayer.getObjectId() != null)
												if (!lineupPlayer.getObjectId()
														.trim().equals(""))
													// Delete later from
													// database
													removedLineUpIds
															.add(lineupPlayer
																	.getObjectId());
											break;
										}
									}
								}

								if (bProceed) {
									// The new entry has no objectId, so the next save creates a
									// LineUp row for it.
									LineupPlayer lineupPlayer = new LineupPlayer();
									lineupPlayer.setTagPosition(selectedTag);
									lineupPlayer.setPlayerId(squadMember
											.getObjectId());
									lineupPlayer.setPlayerName(squadMember
											.getName());
									lineupPlayer.setPlayerNumber(squadMember
											.getPlayerNumber());
									lineUps.put(selectedTag, lineupPlayer);
								}

								AutofitTextView playerLabel = (AutofitTextView) formationLayout
										.findViewWithTag(selectedTag);
								playerLabel.setText(shortenName(squadMember
										.getName()));

								// Packs the ranges in case the player came from, or went into, a
								// follower or interchange slot.
								renumberSlots();
							}
						}

						return true;
					}
				}).positiveText("Choose").negativeText("Cancel").show();
	}

	/**
	 * Saving happens only after the user confirms; "No" just closes the prompt.
	 */
	public void saveClicked(View view) {
		new MaterialDialog.Builder(this).title("Save Formation")
				.content("Do you want to save the line up?").positiveText("Yes")
				.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						dialog.dismiss();

						saveFormation();
					}
				}).negativeText("No").onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						dialog.dismiss();
					}
				}).build().show();

	}

}
