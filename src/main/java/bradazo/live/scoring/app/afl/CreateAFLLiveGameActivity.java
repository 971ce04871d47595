/*
 * Collects the details of an AFL live game on a form and saves them as a Parse "LiveGame" object,
 * either as a new game or as an update to a Match passed in the intent. onCreate binds the views,
 * reads the Team from the intent and, when a Match is supplied, fills the form from it. The date
 * and time pickers both write into one shared Calendar and the kickOffDate field, so the two picks
 * combine into a single instant. submitClicked validates the form, fills the LiveGame fields
 * (starting scores only for a new game) and saves in the background. After a successful save, an
 * edit deletes the old "info" LiveFeed entry on a worker thread; then, on the UI thread, a new
 * info entry is posted and a "LiveGameHadEdited" broadcast is sent, after which an edit finishes
 * and a new game updates its Team and opens AFLTimerActivity.
 */
package bradazo.live.scoring.app.afl;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.Match;
import app.model.Team;

import bradazo.live.scoring.app.BaseActivity;
import bradazo.live.scoring.app.R;

public class CreateAFLLiveGameActivity extends BaseActivity {
    private TextView kickOffDateText;
    private TextView kickOffTimeText;
    private TextView timePerHalfText;
    private EditText teamNameInput;
    private EditText matchLocationInput;
    private EditText otherInfoInput;
    private CheckBox awayCheckBox;
    private ParseObject liveGameObject;
    /**
     * Shared by both picker handlers: the date handler sets only year, month and day, and the time
     * handler sets only hour, minute and second. Whichever order the user picks in, kickOffDate
     * ends up holding the combined date and time.
     */
    private Calendar calendar;
    private DatePickerDialog datePickerDialog;
    private TimePickerDialog timePickerDialog;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;
    private SimpleDateFormat feedDateFormat;
    /**
     * Null until a picker sets it or an edited game is loaded; submitClicked rejects the form
     * while it is null.
     */
    private Date kickOffDate;
    /**
     * Non-null means edit mode; submitClicked uses it to choose between updating an existing row
     * and creating a new one.
     */
    private Match currentLiveGame;
    private Team currentTeam;
    private TextView titleText;

    /**
     * Each option starts with a number followed by a space; submitClicked stores the first token
     * as an Integer, so "25 minutes" is saved as 25. New options must keep that shape.
     */
    private String[] timePerHalfOptions = new String[]{
            "15 minutes", "20 minutes", "25 minutes",
            "30 minutes", "35 minutes", "40 minutes"
    };

    /**
     * Seeds the picker from the current kick-off date, or else from the calendar's current value,
     * which is the moment it was created or the last pick made.
     */
    public void kickOffDateClicked(View view) {
        if (kickOffDate != null) {
            calendar.setTime(kickOffDate);
        }

        int year = calendar.get(Calendar.YEAR);
        int monthOfYear = calendar.get(Calendar.MONTH);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker v, int year, int monthOfYear, int dayOfMonth) {
                // This three-argument set leaves the hour and minute already in the calendar
                // alone, so a time chosen before the date is kept.
                calendar.set(year, monthOfYear, dayOfMonth);
                kickOffDate = calendar.getTime();
                kickOffDateText.setText(dateFormat.format(kickOffDate));
                // Black text marks the field as filled in, matching what the edit prefill and the
                // other pickers do.
                kickOffDateText.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.black));
            }
        }, year, monthOfYear, dayOfMonth); //active date in picker's month comes based 0, e.g. August is 7 not 8.
        datePickerDialog.show();
    }

    public void kickOffTimeClicked(View view) {
        if (kickOffDate != null) {
            calendar.setTime(kickOffDate);
        }

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        // The false argument asks for a 12-hour picker with AM/PM, which matches the "hh:mm a"
        // label format.
        timePickerDialog = new TimePickerDialog(CreateAFLLiveGameActivity.this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                // Seconds are cleared so the stored kick-off lands on the chosen minute; the date
                // part of the calendar is left as it was.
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
        setContentView(R.layout.activity_create_afllive_game);

        // A "currentTeam" extra is required: its name is read a few lines below and its object id
        // is used on submit, so a missing extra throws a NullPointerException here.
        currentTeam = (Team) getIntent().getSerializableExtra("currentTeam");
        //find by id start here
        teamNameInput = (EditText) findViewById(R.id.teamName);
        teamNameInput.requestFocus();

        titleText = (TextView) findViewById(R.id.title);
        titleText.setText(currentTeam.getTeamName());
        kickOffDateText = (TextView) findViewById(R.id.kickOffDate);
        kickOffTimeText = (TextView) findViewById(R.id.kickOffTime);
        awayCheckBox = (CheckBox) findViewById(R.id.areAway);
        matchLocationInput = (EditText) findViewById(R.id.matchLocation);
        otherInfoInput = (EditText) findViewById(R.id.otherInformation);
        timePerHalfText = (TextView) findViewById(R.id.timePerHalf);

        //calendar, dateformat start here
        calendar = Calendar.getInstance();
        dateFormat = new SimpleDateFormat("dd MMM yyyy");
        timeFormat = new SimpleDateFormat("hh:mm a");
        // The doubled quote writes a literal apostrophe after the two-digit year, giving text like
        // "Sat 05 Aug 23' @ 03:30 PM"; this is the date shown in the kick-off feed message.
        feedDateFormat = new SimpleDateFormat("EEE dd MMM yy'' @ hh:mm a");

        // Edit mode: every form field is filled from the Match so that an untouched submit writes
        // the same values back.
        if (getIntent().getSerializableExtra("currentLiveGame") != null) {
            currentLiveGame = (Match) getIntent().getSerializableExtra("currentLiveGame");
            teamNameInput.setText(currentLiveGame.getTeamName());
            kickOffDate = currentLiveGame.getKickoffTime();
            kickOffDateText.setText(dateFormat.format(kickOffDate));
            kickOffDateText.setTextColor(ContextCompat.getColor(getApplicationContext(),
                    android.R.color.black));

            kickOffTimeText.setText(timeFormat.format(kickOffDate));
            kickOffTimeText.setTextColor(ContextCompat.getColor(getApplicationContext(),
                    android.R.color.black));

            // The away box starts unchecked, so it is ticked only when the game is not played at
            // home.
            if (!currentLiveGame.getPlayAsHome()) {
                awayCheckBox.setChecked(true);
            }
            matchLocationInput.setText(currentLiveGame.getMatchLocation());
            otherInfoInput.setText(currentLiveGame.getOtherInformation());
            // Rebuilds the same "N minutes" text that the options use, so that submit's
            // split-and-parse works on prefilled values too; for example, 20 becomes "20 minutes".
            timePerHalfText.setText(currentLiveGame.getTimePerHalf().intValue() + " minutes");
            timePerHalfText.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.black));
        }
    }

    /**
     * A preselected index of -1 means no item starts selected; the callback changes the label only
     * when an actual item index arrives.
     */
    public void selectTimeClicked(View view) {
        new MaterialDialog.Builder(this)

                .title("Select Time per Quarter")
                .items(timePerHalfOptions)
                .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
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

    /**
     * Every failed check adds its own line to one message, so the user sees all missing fields at
     * once. The method then returns before any network work is done.
     */
    public void submitClicked(View view) {
        final String teamName = teamNameInput.getText().toString().trim();
        final String matchLocation = matchLocationInput.getText().toString().trim();

//      validation start here
        String errorMessage = "";

        if (isBlank(teamName)) {
            errorMessage += "Team Name is required\n";
        }
        // The date and time labels get text only from the pickers or the edit prefill here; the
        // time check also requires kickOffDate, which the Parse field is set from.
        if (kickOffDateText.getText().toString().equals("")) {
            errorMessage += "Kick Off Date is required\n";
        }
        if (kickOffTimeText.getText().toString().equals("") || kickOffDate == null) {
            errorMessage += "Kick Off Time is required\n";
        }
        if (timePerHalfText.getText().toString().trim().equals("")) {
            errorMessage += "Time per Quarter is required\n";
        }
        if (isBlank(matchLocation)) {
            errorMessage += "Match Location is required\n";
        }

        if (!errorMessage.equals("")) {
            showErrorAlert("Field Required", errorMessage);
            return;
        }

        liveGameObject = new ParseObject("LiveGame");
        if (currentLiveGame != null) {
            // Replaces the fresh object with a reference to the existing row by id, so the save
            // writes only the fields put below and leaves the rest of the stored game untouched.
            liveGameObject = ParseObject.createWithoutData("LiveGame", currentLiveGame.getObjectId());
            showProgress("Updating Live Game...");
        } else {
            showProgress("Creating a Live Game...");
        }

        liveGameObject.put("team_object", ParseObject.createWithoutData("Team", currentTeam.getObjectId()));
        liveGameObject.put("team_name", teamName);
        liveGameObject.put("kickoff_time", kickOffDate);
        liveGameObject.put("match_location", matchLocation);
        liveGameObject.put("use_timer", new Boolean(true));
        // an edit that clears it clears the stored one too
        if (isNotBlank(otherInfoInput.getText().toString()) || currentLiveGame != null) {
            liveGameObject.put("other_information", otherInfoInput.getText().toString().trim());
        }

        // Starting scores and flags are written only on create, so editing a game already in
        // progress does not reset it.
        if (currentLiveGame == null) {
            liveGameObject.put("home_team_score", new Integer(0));
            liveGameObject.put("away_team_score", new Integer(0));
            liveGameObject.put("has_started", new Boolean(false));
            liveGameObject.put("has_ended", new Boolean(false));
            liveGameObject.put("is_game_over", new Boolean(false));
            liveGameObject.put("current_period", new Integer(0));
        }


        // The team plays at home unless the away box is checked.
        final Boolean playAsHome = !awayCheckBox.isChecked();

        liveGameObject.put("play_as_home", new Boolean(playAsHome));

        // Takes the number before the first space of the label; new Integer(String) would throw if
        // that token were not numeric, but the label is only set from the options or the prefill.
        String timePerHalf = timePerHalfText.getText().toString().split(" ")[0];
        liveGameObject.put("time_per_half", new Integer(timePerHalf));
        liveGameObject.put("created_by", getUserId2());
        // A game being edited keeps its goals, behinds and quarter scores
        if (currentLiveGame == null) {
            liveGameObject.put("home_goals", new Integer(0));
            liveGameObject.put("away_goals", new Integer(0));
            liveGameObject.put("home_behinds", new Integer(0));
            liveGameObject.put("away_behinds", new Integer(0));
            // Each side's quarter slots start as "-". A JSONException is caught and printed, and
            // the object is stored either way.
            JSONObject aflObj = new JSONObject();
            try{
                aflObj.put("HomeQ1","-");
                aflObj.put("HomeQ2","-");
                aflObj.put("HomeQ3","-");
                aflObj.put("HomeQ4","-");
                aflObj.put("AwayQ1","-");
                aflObj.put("AwayQ2","-");
                aflObj.put("AwayQ3","-");
                aflObj.put("AwayQ4","-");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            liveGameObject.put("afl_object",aflObj);
        }
        // The Parse save callback runs on the main thread; on failure the progress dialog is
        // closed and the form stays open so the user can resubmit.
        liveGameObject.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException err) {
                if (err != null) {
                    dismissProgressDialog();
                    showErrorAlert(
                            "Oopps!",
                            "There is a problem while creating a live game.\n" +
                                    "Please try again later.");
                    err.printStackTrace();
                    return;
                }

                // The old kick-off feed is looked up and deleted off the main thread
                new Thread(() -> {
                    if (currentLiveGame != null) {
                        // Matches the feed row that points at this game and has type "info";
                        // getFirst throws OBJECT_NOT_FOUND when there is none, and the handler
                        // below treats that as nothing to delete.
                        ParseQuery<ParseObject> liveFeedQuery = new ParseQuery("LiveFeed");
                        liveFeedQuery.whereEqualTo("live_game_object", liveGameObject);
                        liveFeedQuery.whereEqualTo("feed_type", "info");
                        try {
                            ParseObject feed = liveFeedQuery.getFirst();
                            feed.delete();
                        } catch (ParseException e) {
                            e.printStackTrace();
                            // no kick-off feed to replace: carry on and post the new one
                            if (e.getCode() != ParseException.OBJECT_NOT_FOUND) {
                                // Any other query or delete error stops the flow here, after the
                                // LiveGame itself has already been saved.
                                runOnUiThread(() -> {
                                    dismissProgressDialog();
                                    showErrorAlert(
                                            "Oopps!",
                                            "There is a problem while creating a live game.\n" +
                                                    "Please try again later.");
                                });
                                return;
                            }
                        }
                    }

                    // The rest runs on the UI thread because it reads the form views, shows
                    // dialogs and starts activities.
                    runOnUiThread(() -> {
                        dismissProgressDialog();
                        // Creating a new live feed info
                        ParseObject liveFeedObject = new ParseObject("LiveFeed");
                        liveFeedObject.put("live_game_object", liveGameObject);

                        String otherInfo = otherInfoInput.getText().toString().trim();
                        // The three %s slots before "from" take the first team, the second team
                        // and the bold kick-off text; the team name typed on the form is the
                        // second team for a home game.
                        String homeFormat = "%s V %s begins <b>%s</b> from %s. %s";
                        String awayFormat = "%s V %s begins <b>%s</b> from %s. %s";
                        String homeTeamName = currentTeam.getTeamName();
                        String awayTeamName = teamName;

                        String message = String.format(homeFormat, homeTeamName, awayTeamName,
                                feedDateFormat.format(kickOffDate), matchLocation, otherInfo);
                        // For an away game the names swap, so the typed team is named first, as in
                        // "Lions V Tigers begins <b>...</b> from Oval. ".
                        if (!playAsHome) {
                            message = String.format(awayFormat, awayTeamName, homeTeamName,
                                    feedDateFormat.format(kickOffDate), matchLocation, otherInfo);
                        }

                        liveFeedObject.put("updated_date", new Date());
                        liveFeedObject.put("message", message);
                        liveFeedObject.put("feed_type", "info");
                        // saveEventually queues the feed entry to be saved once the network
                        // allows; nothing waits for its result.
                        liveFeedObject.saveEventually();

                        // Edit path: the saved values are copied back into the Match, so receivers
                        // of the broadcast get the updated copy; other_information is copied only
                        // when the key was written.
                        if (currentLiveGame != null) {
                            currentLiveGame.setTeamName(liveGameObject.getString("team_name"));
                            currentLiveGame.setKickoffTime(liveGameObject.getDate("kickoff_time"));
                            currentLiveGame.setTeamName(liveGameObject.getString("team_name"));
                            currentLiveGame.setMatchLocation(liveGameObject.getString("match_location"));
                            currentLiveGame.setUseTimer(liveGameObject.getBoolean("use_timer"));
                            currentLiveGame.setPlayAsHome(liveGameObject.getBoolean("play_as_home"));
                            currentLiveGame.setTimePerHalf(liveGameObject.getNumber("time_per_half"));

                            if (liveGameObject.has("other_information")) {
                                currentLiveGame.setOtherInformation(liveGameObject.getString("other_information"));
                            }

                            // Listeners registered for "LiveGameHadEdited" receive the updated
                            // Match; the activity then closes with the slide-right transition, and
                            // the create steps below are skipped.
                            Intent intent = new Intent("LiveGameHadEdited");
                            intent.putExtra("currentLiveGame", currentLiveGame);
                            LocalBroadcastManager.getInstance(CreateAFLLiveGameActivity.this).sendBroadcast(intent);
                            finish();
                            overridePendingTransition(R.anim.push_to_right_in,
                                    R.anim.push_to_right_out);
                            return;
                        }

                        // Attach the live game to the team
                        ParseObject teamObject = ParseObject.createWithoutData("Team", currentTeam.getObjectId());
                        teamObject.put("game_status", "created");
                        teamObject.put("last_game_object", liveGameObject);
                        teamObject.put("team_status", "Active");
                        teamObject.saveEventually();

                        // The Match is built from the object just saved, which now carries its
                        // server object id.
                        currentLiveGame = new Match(liveGameObject);
                        Intent intent = new Intent("LiveGameHadEdited");
                        intent.putExtra("currentLiveGame", currentLiveGame);
                        LocalBroadcastManager.getInstance(CreateAFLLiveGameActivity.this).sendBroadcast(intent);
                        // The same broadcast is sent for a new game, and then the timer screen
                        // opens with the team and match. Finishing keeps this form off the back
                        // stack.
                        Intent timerIntent = new Intent(CreateAFLLiveGameActivity.this, AFLTimerActivity.class);
                        timerIntent.putExtra("currentTeam", currentTeam);
                        timerIntent.putExtra("currentLiveGame", currentLiveGame);
                        startActivity(timerIntent);
                        overridePendingTransition(R.anim.push_to_left_in, R.anim.push_to_left_out);
                        finish();
                    });
                }).start();
            }
        });
    }

    /**
     * The back button reuses the system back behaviour.
     */
    public void btnBackClicked(View view) {
        onBackPressed();
    }
}
