/*
 * Lists a team's squad and lets players be added, edited and deleted. Each change is written to
 * the Parse "Player" class and then mirrored in the local players list that backs the adapter.
 * Tapping a row opens the shared dialog filled in from that player, while the add button opens it
 * empty, and selectedPlayer tells the OK handler whether to update or create. The dialog is built
 * on its first show, and its input, label and hint views are looked up then and reused, so any
 * code touching those fields needs that first show to have happened. Floating labels and hints are
 * switched by numeric view tags, not ids.
 */
package bradazo.live.scoring.app.following;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.adapters.PlayerAdapter;
import app.adapters.PlayerAdapter.OnPlayerDeleteListener;
import app.model.SquadMember;
import app.model.Team;

import bradazo.live.scoring.app.BaseActivity;
import bradazo.live.scoring.app.R;

public class AddPlayerActivity extends BaseActivity {

	private TextView titleView;

	private Team team;
	private ListView listView;
	private PlayerAdapter playerAdapter;
	/**
	 * Backs the adapter. loadPlayers swaps in a new list, while the add, edit and delete callbacks
	 * change it in place and then notify the adapter.
	 */
	private ArrayList<SquadMember> players;

	private TextView nameLabel;
	private TextView nameHint;
	private EditText nameInput;

	private TextView numberLabel;
	private TextView numberHint;
	private EditText numberInput;

	private TextView positionHint;
	private TextView positionSelected;
	private TextView positionInput;

	/**
	 * Null while adding, the tapped player while editing. The OK handler branches on it and clears
	 * it after a successful save.
	 */
	private SquadMember selectedPlayer;

	/**
	 * Index of selectedPlayer in players, used to replace that row after an update. It is reset to
	 * -1 after a save.
	 */
	private int selectedPosition;

	/**
	 * Kept in a field so the save callback can build the SquadMember from the object that was just
	 * saved.
	 */
	ParseObject editingPlayer;

	/**
	 * Created by showAddPlayerDialog on first use and reused afterwards. It stays null until then,
	 * which the focus listener checks.
	 */
	MaterialDialog addPlayerDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_player);

		// The team passed in by the caller scopes every query and save on this screen.
		team = (Team) getIntent().getSerializableExtra("currentTeam");

		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(team.getTeamName());

		listView = (ListView) findViewById(R.id.listView);
		listView.setOnItemClickListener(itemClickListener);

		// An empty squad until the load answers, so that a player can be added even if it fails
		players = new ArrayList<>();
		playerAdapter = new PlayerAdapter(getApplicationContext(), players);
		playerAdapter.setOnDeleteListener(deleteListener);
		listView.setAdapter(playerAdapter);

		loadPlayers();
	}

	private void loadPlayers() {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Player");
		// Matches players by a pointer to the team, built from its id alone without fetching the
		// team.
		query.whereEqualTo("team_object",
				ParseObject.createWithoutData("Team", team.getObjectId()));
		query.orderByAscending("player_number");
		// With cache-then-network the callback can run twice, first with cached rows and then with
		// fresh ones. Each run rebuilds the list and the adapter.
		query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
		query.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(List<ParseObject> objects, ParseException e) {
				if (e == null) {
					players = new ArrayList<>();
					for (int i = 0; i < objects.size(); i++) {
						ParseObject object = objects.get(i);
						players.add(new SquadMember(object));
					}

                    // Sorted again with the model's comparator after the server's ordering on
                    // player_number.
                    Collections.sort(players, SquadMember.numberComparator);

					// A new adapter is made for the new list, so the delete listener has to be
					// attached to it again.
					playerAdapter = new PlayerAdapter(getApplicationContext(),
							players);
					playerAdapter.setOnDeleteListener(deleteListener);
					listView.setAdapter(playerAdapter);
				} else {
					e.printStackTrace();
					// the cache's miss is no failure: the network's answer follows
					if (e.getCode() != ParseException.CACHE_MISS) {
						showErrorAlert("Oopps!", "There is a problem while loading players.\nPlease try again later.");
					}
				}

			}
		});
	}

	/**
	 * Empties the fields and brings back the position placeholder, so the next opening of the
	 * dialog starts blank. It needs the dialog's views to have been looked up already.
	 */
	private void clearInputs() {
		nameInput.setText("");
		setHintVisible(nameInput, "1", false);

		positionInput.setText("");
		positionHint.setVisibility(View.VISIBLE);
		positionSelected.setVisibility(View.INVISIBLE);

		numberInput.setText("");
		setHintVisible(nameInput, "3", false);
	}

	private OnItemClickListener itemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			showAddPlayerDialog();
			nameInput.requestFocus();

			// The index is kept as well as the player so the save callback can replace the same
			// row. For example, tapping the third row gives selectedPosition 2.
			selectedPlayer = players.get(position);
			selectedPosition = position;
			nameInput.setText(selectedPlayer.getName());
			// A player with no number is stored as "999", so that value is kept out of the field
			// instead of being shown.
			if (selectedPlayer.getPlayerNumber() != null
					&& !selectedPlayer.getPlayerNumber().equals("999")) {
				numberInput.setText(selectedPlayer.getPlayerNumber());
			}
			if (selectedPlayer.getPosition() != null
					&& !selectedPlayer.getPosition().trim().equals("")) {
				positionInput.setText(selectedPlayer.getPosition());
				positionInput.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.black)); 
				positionHint.setVisibility(View.INVISIBLE);
				positionSelected.setVisibility(View.VISIBLE);
			}
			// Calling once with focus and then without it leaves the hint shown when the prefilled
			// text is not blank, and shows the label instead when it is blank.
			setHintVisible(nameInput, "1", true);
			setHintVisible(nameInput, "1", false);
			setHintVisible(numberInput, "3", true);
			setHintVisible(numberInput, "3", false);
		}
	};

	private OnPlayerDeleteListener deleteListener = new OnPlayerDeleteListener() {

		@Override
		public void onDelete(final int position, SquadMember player) {
			showLoading();
			// Deletes by id without fetching the object first. The row is removed only after the
			// server confirms, using the position captured when delete was tapped.
			ParseObject.createWithoutData("Player", player.getObjectId()).deleteInBackground(new DeleteCallback() {

				@Override
				public void done(ParseException e) {
					dismissProgressDialog();
					if (e != null) {
						showErrorAlert(
								"Oopps!",
								"There is a problem while deleting a player\nPlease try again later.");
					} else {
						players.remove(position);
						playerAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	};

	private OnClickListener cancelClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			if (addPlayerDialog.isShowing()) {
				addPlayerDialog.dismiss();
			}
			clearInputs();
		}
	};

	private OnClickListener okClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			final String name = nameInput.getText().toString().trim();
			String position = positionInput.getText().toString().trim();
			String number = numberInput.getText().toString().trim();

			if (name.equals("")) {
				showErrorAlert("Field Required", "Player's name is required");
				return;
			}
			// A new Player object is made for an add. When a player is selected, it is replaced by
			// a pointer carrying that player's id, so the save updates the existing row instead of
			// creating one.
			editingPlayer = new ParseObject("Player");
			String msg = "Adding player...";
			if (selectedPlayer != null) {
				editingPlayer = ParseObject.createWithoutData("Player", selectedPlayer.getObjectId());
				msg = "Updating player...";
			}
			showProgress(msg);
			editingPlayer.put("name", name);
			String pos = position;
			// The placeholder text "Position" counts as no choice and is stored as an empty
			// string.
			if (position == null || position.equals("Position")) {
				pos = "";
			}
			editingPlayer.put("position", pos);
			// A blank number is stored as "999", the same value the edit path hides when filling
			// in the field.
			if (number.equals("")) {
				editingPlayer.put("player_number", "999");
			} else {
				editingPlayer.put("player_number", number);
			}

			editingPlayer.put("team_object", ParseObject.createWithoutData("Team", team.getObjectId()));
			editingPlayer.saveInBackground(new SaveCallback() {

				@Override
				public void done(ParseException e) {
					dismissProgressDialog();

					if (e == null) {
						clearInputs();
						SquadMember player = new SquadMember(editingPlayer);
						// Replaces the edited row or appends the new one. An appended player goes
						// to the end and only reaches its sorted place on the next load.
						if (selectedPlayer != null) {
							players.set(selectedPosition, player);
						} else {
							players.add(player);
						}

						playerAdapter.notifyDataSetChanged();

						if (addPlayerDialog.isShowing()) {
							addPlayerDialog.dismiss();
						}

						// Clearing the selection makes the next OK create a player unless a row is
						// tapped again.
						selectedPlayer = null;
						selectedPosition = -1;
					} else {
						showErrorAlert(
								"Oopps!",
								"There is a problem while adding new player\nPlease try again later.");
					}
				}
			});
		}
	};

	private OnFocusChangeListener focusChangeListener = new OnFocusChangeListener() {

		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			// setHintVisible reads the dialog's custom view, so nothing happens before the dialog
			// exists. The field's tag is read as its id for the label and hint lookup.
			if(addPlayerDialog != null){
                EditText editText = (EditText) view;
                setHintVisible(editText, editText.getTag().toString(), hasFocus);
            }

		}
	};

    /**
     * Builds the dialog on the first call and only shows it again on later calls. Field references
     * are looked up once, while the focus and button listeners are set again on every call.
     */
    private void showAddPlayerDialog(){
        if(addPlayerDialog == null){
            addPlayerDialog = new MaterialDialog.Builder(this)
                    .customView(R.layout.addplayer_dialog, false)
                    .show();
        }
        else{
            addPlayerDialog.show();
        }
        View root = addPlayerDialog.getCustomView();
        if(nameInput == null || positionInput == null || numberInput == null){
            nameInput = (EditText) root.findViewById(R.id.playerName);
            positionInput = (TextView) root.findViewById(R.id.playerPosition);
            numberInput = (EditText) root.findViewById(R.id.playerNumber);
        }

        nameInput.setOnFocusChangeListener(focusChangeListener);
        numberInput.setOnFocusChangeListener(focusChangeListener);

        if(nameLabel == null || nameHint == null){
            // Labels and hints are found by tag: 101 and 201 for the name, 103 and 203 for the
            // number, and 102 and 202 for the position's placeholder and selected marker.
            nameLabel = (TextView) findViewByTag((ViewGroup)root, "101");
            nameHint = (TextView) findViewByTag((ViewGroup)root, "201");
        }

        if(numberLabel == null || numberHint == null){
            numberLabel = (TextView) findViewByTag((ViewGroup)root, "103");
            numberHint = (TextView) findViewByTag((ViewGroup)root, "203");
        }

        if(positionHint == null || positionSelected == null){
            positionHint = (TextView) findViewByTag((ViewGroup)root, "102");
            positionSelected = (TextView) findViewByTag((ViewGroup)root, "202");
        }

        Button btnCancel = (Button) root.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(cancelClickListener);
        Button btnOK = (Button) root.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(okClickListener);
    }

	// The label and hint views of a field are tagged with its id plus 100 and plus 200.
	private void setHintVisible(EditText editText, String id, boolean hasFocus) {
        // For example, id "3" looks up tags "103" for the label and "203" for the hint.
        int intId = Integer.valueOf(id);
        ViewGroup root = (ViewGroup) addPlayerDialog.getCustomView();
        View label = findViewByTag(root, "" + (intId + 100));
        View hint = findViewByTag(root, "" + (intId + 200));
        if(label == null || hint == null){
            return;
        }
        // While the field is focused the hint shows. After focus leaves, a blank field (whitespace
        // only, which is then cleared) shows the label instead.
        if (hasFocus) {
            label.setVisibility(View.INVISIBLE);
            hint.setVisibility(View.VISIBLE);
        } else {
            if (editText.getText().toString().trim().equals("")) {
                editText.setText("");
                label.setVisibility(View.VISIBLE);
                hint.setVisibility(View.INVISIBLE);
            } else {
                label.setVisibility(View.INVISIBLE);
                hint.setVisibility(View.VISIBLE);
            }
        }
	}

	public void btnBackClicked(View v) {
		onBackPressed();
	}
	
	public void addPlayerClicked(View v) {
		// Clearing selectedPlayer makes the OK handler create a new player instead of updating the
		// last one tapped.
		selectedPlayer = null;
        if(addPlayerDialog == null) {
            showAddPlayerDialog();
        }
        else{
            addPlayerDialog.show();
        }

		// nameInput is set once the dialog has been shown, which the branch above ensures.
		nameInput.requestFocus();
		setHintVisible(nameInput, "1", true);
	}

    private String[] positionOptions = new String[] {"Goal Keeper", "Defender", "Midfielder", "Forward"};

	/**
	 * Writes the chosen position into positionInput and swaps the placeholder for the selected
	 * marker. It relies on the dialog's views having been looked up already.
	 */
	public void positionClicked(View v) {
		new MaterialDialog.Builder(this)
			.title("Select Positions")
				.items(positionOptions)
				.itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
					@Override
					public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text){
						// -1 means nothing was chosen, so the fields are left unchanged.
						if(which != -1){
							positionInput.setText(text);
							positionInput.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.black));
							positionHint.setVisibility(View.INVISIBLE);
							positionSelected.setVisibility(View.VISIBLE);
						}
						return true;
					}
				})
				.positiveText("Choose")
				.negativeText("Cancel")
				.show();
	}
}
