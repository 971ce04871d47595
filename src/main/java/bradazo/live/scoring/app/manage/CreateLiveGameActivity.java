/*
 * Lets the user create a live game for a team, or edit one passed in through the intent, by
 * filling a form and saving it as a Parse "LiveGame" object. The date and time pickers write into
 * one shared Calendar and kickOffDate, and the list dialogs fill read-only text views.
 * submitClicked validates the form, builds the object and saves it in the background. After the
 * save it posts a kick-off "info" LiveFeed entry, replacing the old one when editing. An edit then
 * updates the passed Match, broadcasts locally and closes, while a new game updates the team
 * record and opens TimerActivity.
 */
package bradazo.live.scoring.app.manage;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.content.ContextCompat;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.model.Match;
import app.model.Team;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.MaterialDialog;

import bradazo.live.scoring.app.BaseActivity;
import bradazo.live.scoring.app.R;

public class CreateLiveGameActivity extends BaseActivity {
	private EditText teamNameEdit, matchLocationEdit, otherInfoEdit;
	private CheckBox awayCheckBox, extraTimeCheckBox;
	private TextView timePerHalfText, kickOffDateText, kickOffTimeText, extraTimePeriodText;
	private Calendar calendar;
	private DatePickerDialog datePickerDialog;
	private TimePickerDialog timePickerDialog;
	/**
	 * dateFormat and timeFormat fill the form's kick-off views; feedDateFormat only builds the
	 * LiveFeed message.
	 */
	private SimpleDateFormat dateFormat, timeFormat, feedDateFormat;
	private Team currentTeam;
	private Match currentLiveGame;
	/**
	 * Stays null until a picker sets it or an edited game supplies it, and holds both the date and
	 * the time of kick-off; submitClicked reports the time as missing while it is null.
	 */
	private Date kickOffDate;
	private TextView titleText;
	/**
	 * submitClicked reads the number before the first space of the chosen label, so each option
	 * must keep the "N mins" shape; the extra time options follow the same rule.
	 */
	private String[] timePerHalfOptions = {"15 mins", "20 mins", "25 mins", "30 mins",
			"35 mins", "40 mins", "45 mins", "50 mins", "55 mins"};
	private String[] extraTimePeriodOptions = {"5 mins", "10 mins", "15 mins",
			"20 mins", "25 mins", "30 mins"};

	/**
	 * Kept as a field so the save callback and its feed query refer to the same object that was
	 * saved.
	 */
	private ParseObject liveGameObject;
	
	/**
	 * Used only on the new-game path, after currentLiveGame has been built from the saved object.
	 * The team update is queued with saveEventually, so the timer screen opens without waiting for
	 * it, and finish removes the form from the back stack.
	 */
	private void startTimer(ParseObject teamObject) {
		teamObject.saveEventually();

		Intent intent = new Intent(CreateLiveGameActivity.this,
				TimerActivity.class);
		intent.putExtra("currentTeam", currentTeam);
		intent.putExtra("currentLiveGame", currentLiveGame);
		dismissProgressDialog();
		startActivity(intent);
		overridePendingTransition(R.anim.push_to_left_in,
				R.anim.push_to_left_out);
		
		finish();
	}

	/**
	 * Unchecking extra time clears the period and greys its view, so a hidden old choice can
	 * neither pass validation nor be saved; checking the box sets nothing, and the user must then
	 * pick a period.
	 */
	private CompoundButton.OnCheckedChangeListener extraTimeCheckedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (!isChecked) {
				extraTimePeriodText.setText("");
				extraTimePeriodText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.grey_153));
			}
		}
	};

	public void extraTimePeriodClicked(View view) {
		// The period can only be chosen while extra time is checked.
		if (!extraTimeCheckBox.isChecked()) {
			return;
		}

		new MaterialDialog.Builder(this)
		    .title("Extra Time Period")
		    .items(extraTimePeriodOptions)
		    .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
		        @Override
		        public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
		            // which is -1 when Choose is pressed with no item selected, and the text is
		            // then left as it was; returning true lets the dialog close either way.
		            if (which != -1) {
		            	extraTimePeriodText.setText(text);
		            	extraTimePeriodText.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.black));
		            }
		            return true;
		        }
		    })
		    .positiveText("Choose")
		    .negativeText("Cancel")
		    .show();
	}

	public void kickOffDateClicked(View view) {
		// Seeds the shared calendar with the current choice, so the picker opens on it; the hour
		// and minute kept in the calendar survive the date change below.
		if(kickOffDate != null) {
			calendar.setTime(kickOffDate);
		}

		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		datePickerDialog = new DatePickerDialog(CreateLiveGameActivity.this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// Only the year, month and day are changed here, so a time picked earlier is kept
				// in kickOffDate.
				calendar.set(year, monthOfYear, dayOfMonth);

				kickOffDate = calendar.getTime();
		        kickOffDateText.setText(dateFormat.format(kickOffDate));
		        kickOffDateText.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.black));
			}
		}, year, month, day);
		datePickerDialog.show();
	}

	public void kickOffTimeClicked(View view) {
		// Same seeding as for the date, so a date picked earlier is kept when only the hour and
		// minute change.
		if(kickOffDate != null) {
			calendar.setTime(kickOffDate);
		}

		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);

		timePickerDialog = new TimePickerDialog(CreateLiveGameActivity.this, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
				calendar.set(Calendar.MINUTE, minute);
				calendar.set(Calendar.SECOND, 0);
				
                kickOffDate = calendar.getTime();
                kickOffTimeText.setText(timeFormat.format(kickOffDate));
                kickOffTimeText.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.black));
			}
		}, hour, minute, false);
		timePickerDialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_create_live_game);

		// The team extra must be present, since its name is read a few lines below.
		currentTeam = (Team) getIntent().getSerializableExtra("currentTeam");
		
		teamNameEdit = (EditText) findViewById(R.id.teamName);
		teamNameEdit.requestFocus();
		titleText = (TextView) findViewById(R.id.title);
		titleText.setText(currentTeam.getTeamName());

		kickOffDateText = (TextView) findViewById(R.id.kickOffDate);
		kickOffTimeText = (TextView) findViewById(R.id.kickOffTime);
		awayCheckBox = (CheckBox) findViewById(R.id.areAway);
		extraTimeCheckBox = (CheckBox) findViewById(R.id.extraTime);
		matchLocationEdit = (EditText) findViewById(R.id.matchLocation);
		otherInfoEdit = (EditText) findViewById(R.id.otherInformation);
		timePerHalfText = (TextView) findViewById(R.id.timePerHalf);
		extraTimePeriodText = (TextView) findViewById(R.id.extraTimePeriod);

		extraTimeCheckBox.setOnCheckedChangeListener(extraTimeCheckedListener);
		
		calendar = Calendar.getInstance();
		dateFormat = new SimpleDateFormat("dd MMM yyyy");
		timeFormat = new SimpleDateFormat("hh:mm a");
		// The doubled quote inserts a literal apostrophe after the two-digit year.
		feedDateFormat = new SimpleDateFormat("EEE dd MMM yy'' @ hh:mm a");
		
		// The game extra puts the screen in edit mode; currentLiveGame stays null otherwise, and
		// submitClicked uses that null check to choose between creating and updating.
		if(getIntent().getSerializableExtra("currentLiveGame") != null) {
			currentLiveGame = (Match) getIntent().getSerializableExtra("currentLiveGame");
			
			teamNameEdit.setText(currentLiveGame.getTeamName());
			
			kickOffDate = currentLiveGame.getKickoffTime();
			
			kickOffDateText.setText(dateFormat.format(kickOffDate));
            kickOffDateText.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.black));
            
    		kickOffTimeText.setText(timeFormat.format(kickOffDate));
    		kickOffTimeText.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.black));
    		
    		if(!currentLiveGame.getPlayAsHome())
    			awayCheckBox.setChecked(true);
    		
    		matchLocationEdit.setText(currentLiveGame.getMatchLocation());
    		
    		otherInfoEdit.setText(currentLiveGame.getOtherInformation());
    		
    		// Time per half is shown as "N mins", the same form as the list options, so
    		// submitClicked can parse it back; for example 45 shows as "45 mins".
    		timePerHalfText.setText(currentLiveGame.getTimePerHalf().intValue() + " mins");
    		timePerHalfText.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.black));
    		
    		if(currentLiveGame.getHasExtraTime()) {
    			extraTimeCheckBox.setChecked(true);
    			extraTimePeriodText.setText(currentLiveGame.getExtraTimePeriod().intValue() + " mins");
    		}
		}		
	}

	public void selectTimeClicked(View view) {
		new MaterialDialog.Builder(this)
		    .title("Select Time per Half")
		    .items(timePerHalfOptions)
		    .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
		        @Override
		        public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
		            if (which != -1) {
		            	timePerHalfText.setText(text);
		            	timePerHalfText.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.black));
		            }
		            return true;
		        }
		    })
		    .positiveText("Choose")
		    .negativeText("Cancel")
		    .show();
	}

	public void submitClicked(View view) {
		final String teamName = teamNameEdit.getText().toString().trim();
		final String matchAddress= matchLocationEdit.getText().toString().trim();
	
		// Every check appends its own line, so one alert lists all the missing fields at once.
		String errorMessage = "";
		if (isBlank(teamName)) {
			errorMessage += "Team Name is required\n";
		}
		if (kickOffDateText.getText().toString().equals("")) {
			errorMessage += "Kick Off Date is required\n";
		}
		// Picking only a date sets kickOffDate but leaves the time text empty, so the text check
		// is what catches a missing time.
		if (kickOffTimeText.getText().toString().equals("") || kickOffDate == null) {
			errorMessage += "Kick Off Time is required\n";
		}
		if (timePerHalfText.getText().toString().trim().equals("")) {
			errorMessage += "Time per Half is required\n";
		}
		if (isBlank(matchAddress)) {
			errorMessage += "Match Location is required\n";
		}

		final boolean canAddExtraTime = extraTimeCheckBox.isChecked();
		if (canAddExtraTime && extraTimePeriodText.getText().toString().equals("")) {
			errorMessage += "Extra Time Period is required\n";
		}

		if (!errorMessage.equals("")) {
			showErrorAlert("Field Required", errorMessage);
			return;
		}
		
		// For an edit the new object is replaced by a pointer to the existing row with the same
		// objectId, so the save updates that row and sends only the fields put below.
		liveGameObject = new ParseObject("LiveGame");
		if(currentLiveGame != null) {
			liveGameObject =  ParseObject.createWithoutData("LiveGame", currentLiveGame.getObjectId());
			showProgress("Updating Live Game...");
		}
		else
			showProgress("Create a Live Game...");
		
		liveGameObject.put("team_object", ParseObject.createWithoutData("Team", currentTeam.getObjectId()));
		liveGameObject.put("team_name", teamName);
		liveGameObject.put("kickoff_time", kickOffDate);
		liveGameObject.put("match_location", matchAddress);
		// an edit that clears it clears the stored one too
		if(isNotBlank(otherInfoEdit.getText().toString()) || currentLiveGame != null) {
			liveGameObject.put("other_information",
					otherInfoEdit.getText().toString().trim());
		}
		// Scores and game-state flags are set only on create, so editing a game never resets its
		// progress.
		if(currentLiveGame == null) {
			liveGameObject.put("home_team_score", new Integer(0));
			liveGameObject.put("away_team_score", new Integer(0));
			liveGameObject.put("has_started", new Boolean(false));
			liveGameObject.put("has_ended", new Boolean(false));
			liveGameObject.put("is_game_over", new Boolean(false));
			liveGameObject.put("current_period", new Integer(0));
		}
		liveGameObject.put("use_timer", new Boolean(true));
		final Boolean isHome = new Boolean(!awayCheckBox.isChecked());
		liveGameObject.put("play_as_home", new Boolean(isHome));

		// For example "25 mins" splits into "25" and "mins", and the Integer built from the first
		// part stores 25.
		String time = timePerHalfText.getText().toString().split(" ")[0];
		liveGameObject.put("time_per_half", new Integer(time));
		liveGameObject.put("has_extra_time", new Boolean(canAddExtraTime));
		if (canAddExtraTime) {
			String extraTimePeriod = extraTimePeriodText.getText().toString().split(" ")[0];
			liveGameObject.put("extra_time_period", new Integer(extraTimePeriod));
		}

		// Records the value from getUserId2 as the creator on every save, edits included.
		liveGameObject.put("created_by", getUserId2());
		
		liveGameObject.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				// On failure nothing further is sent; the form stays open so the user can submit
				// again.
				if (e != null) {
					dismissProgressDialog();
					showErrorAlert("Oopps!", "There is a problem while creating a live game.\nPlease try again later.");

					e.printStackTrace();
					return;
				}
				
				if(currentLiveGame != null) {
					// At this point the edited game is already saved; this finds its earlier
					// "info" feed entry so it can be deleted and replaced by the message built
					// below.
					ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("LiveFeed");
					query.whereEqualTo("live_game_object", liveGameObject);
					query.whereEqualTo("feed_type", "info");
					
					try {
						query.getFirst().delete();
					} catch(ParseException ex) {
						ex.printStackTrace();
						// no kick-off feed to replace: carry on and post the new one
						if (ex.getCode() != ParseException.OBJECT_NOT_FOUND) {
						dismissProgressDialog();
						showErrorAlert("Oopps!", "There is a problem while creating a live game.\nPlease try again later.");
						return;
						}
					}
				}

				ParseObject liveFeedObject = new ParseObject("LiveFeed");
				liveFeedObject.put("live_game_object", liveGameObject);

				final String otherInfo = otherInfoEdit.getText().toString().trim();
				
				String homeTeam = currentTeam.getTeamName();
				String awayTeam = teamName;
				
				// The user's team is named first; when playing away the two names swap. otherInfo
				// may be empty, which leaves a trailing ". " in the message.
				String message = String.format("%s V %s Kicks Off <b>%s</b> from %s. %s", homeTeam, awayTeam,
						feedDateFormat.format(kickOffDate), matchAddress, otherInfo);
				
				if(!isHome) {
					message = String.format("%s V %s Kicks Off <b>%s</b> from %s. %s", awayTeam, homeTeam, 
							feedDateFormat.format(kickOffDate), matchAddress, otherInfo);
				}
				
				liveFeedObject.put("updated_date", new Date());
				liveFeedObject.put("message", message);
				liveFeedObject.put("feed_type", "info");
				liveFeedObject.saveEventually();
				
				// Copies the saved values back into the Match that came in, so the
				// LiveGameHadEdited listeners get the edited game; other_information and
				// extra_time_period are copied only when present on the saved object.
				if(currentLiveGame != null) {
					currentLiveGame.setTeamName(liveGameObject.getString("team_name"));
					currentLiveGame.setKickoffTime(liveGameObject.getDate("kickoff_time"));
					currentLiveGame.setTeamName(liveGameObject.getString("team_name"));
					currentLiveGame.setMatchLocation(liveGameObject.getString("match_location"));
					currentLiveGame.setUseTimer(liveGameObject.getBoolean("use_timer"));
					currentLiveGame.setPlayAsHome(liveGameObject.getBoolean("play_as_home"));
					currentLiveGame.setTimePerHalf(liveGameObject.getNumber("time_per_half"));
					if(liveGameObject.has("other_information"))
						currentLiveGame.setOtherInformation(liveGameObject.getString("other_information"));
					currentLiveGame.setHasExtraTime(liveGameObject.getBoolean("has_extra_time"));
					if(liveGameObject.has("extra_time_period"))
						currentLiveGame.setExtraTimePeriod(liveGameObject.getNumber("extra_time_period"));
					
					Intent intent = new Intent("LiveGameHadEdited");
					intent.putExtra("currentLiveGame", currentLiveGame);
					LocalBroadcastManager.getInstance(CreateLiveGameActivity.this).sendBroadcast(intent);

					// Premium users also get a FixturesHadChanged broadcast so fixture lists can
					// refresh.
					if (isPremiumUser()) {
						Intent fixturesIntent = new Intent("FixturesHadChanged");
						LocalBroadcastManager.getInstance(CreateLiveGameActivity.this).sendBroadcast(fixturesIntent);
					}

					dismissProgressDialog();
					finish();
					overridePendingTransition(R.anim.push_to_right_in, R.anim.push_to_right_out);
				} else {
					currentLiveGame = new Match(liveGameObject);

					// A pointer to the team row; only the fields put here are saved, through
					// startTimer.
					final ParseObject teamObject = ParseObject.createWithoutData("Team", currentTeam.getObjectId());
					teamObject.put("game_status", "created");
					teamObject.put("last_game_object", liveGameObject);
					teamObject.put("team_status", "Active");
					
					// For premium users last_game_object is reworked from all of the team's games
					// that are not marked deleted, rather than always being the new game.
					if(isPremiumUser()) {
						Intent intent = new Intent("FixturesHadChanged");
						LocalBroadcastManager.getInstance(CreateLiveGameActivity.this).sendBroadcast(intent);

						ParseQuery<ParseObject> query = ParseQuery.getQuery("LiveGame");
						query.whereEqualTo("team_object", teamObject);
						query.whereNotEqualTo("is_deleted", new Boolean(true));
						query.addDescendingOrder("kickoff_time");
						query.findInBackground(new FindCallback<ParseObject>() {
							@Override
							public void done(List<ParseObject> liveGameObjects, ParseException e) {
								// A failed query (null list) or an empty one falls to the else
								// branch; the error itself is not reported.
								if (liveGameObjects != null && liveGameObjects.size() > 0) {
									List<Match> liveGames = new ArrayList<Match>();
									// Prefer a game that is not over yet, otherwise fall back to the latest one
									Match existingMatch = null;
									// The list is in descending kick-off order and existingMatch
									// is overwritten at each game not yet over, so the last one
									// found, the earliest such kick-off, wins. For example, with
									// games at 3pm (not over), 2pm (over) and 1pm (not over), the
									// 1pm game is chosen.
									for(int x = 0; x < liveGameObjects.size(); x++) {
										ParseObject liveGameObject = liveGameObjects.get(x);

										Match liveGame = new Match(liveGameObject);
										if(liveGame.getIsGameOver() == null || !liveGame.getIsGameOver()) {
											existingMatch = liveGame;
										}
										liveGames.add(liveGame);
									}
									
									// When every game is over, the first in the list, the latest
									// kick-off, is used.
									if(existingMatch == null)
										existingMatch = liveGames.get(0);
									
									teamObject.put("last_game_object", ParseObject.createWithoutData("LiveGame", existingMatch.getObjectId()));
									startTimer(teamObject);
								} else {
									// the games could not be read: the new game stays the team's last game
									startTimer(teamObject);
								}
							}
						});
					} else {
						// Without premium the new game is announced through LiveGameHadEdited
						// before the timer opens.
						Intent intent = new Intent("LiveGameHadEdited");
						intent.putExtra("currentLiveGame", currentLiveGame);
						LocalBroadcastManager.getInstance(CreateLiveGameActivity.this).sendBroadcast(intent);

						startTimer(teamObject);
					}
				}
			}
		});
	}

	public void btnBackClicked(View view) {
		// Leaves the form through the normal back handling, without saving.
		onBackPressed();
	}
}
