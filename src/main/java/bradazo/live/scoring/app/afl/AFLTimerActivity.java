/*
 * Runs the live scoring screen for one AFL-style match: totals and quarter scores for both sides,
 * starting and ending quarters, goal, behind and statement posts to the live feed, hand correction
 * of quarter scores, best on ground, photo upload and image sharing. The Team and Match arrive as
 * intent extras, and currentLiveGame is the one in-memory copy of the match that every handler
 * reads and replaces. Changes are written to the LiveGame Parse row first and copied into
 * currentLiveGame only in the save callback; then the views are redrawn and a local broadcast
 * informs other screens. Quarter scores travel as a JSON string of HomeQn/AwayQn "goals.behinds"
 * values.
 */
package bradazo.live.scoring.app.afl;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.makeramen.roundedimageview.RoundedImageView;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.theartofdev.edmodo.cropper.CropImageView;

import org.joda.time.DateTime;
import org.joda.time.Days;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.model.Match;
import app.model.SquadMember;
import app.model.Team;
import app.util2.GameResults;
import app.util2.ImagePicker;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import me.grantland.widget.AutofitTextView;

import org.json.JSONException;
import org.json.JSONObject;

import bradazo.live.scoring.app.BaseActivity;
import bradazo.live.scoring.app.R;
import bradazo.live.scoring.app.following.FollowingActivity;
import bradazo.live.scoring.app.following.GroupChatActivity;
import bradazo.live.scoring.app.following.ViewAFLLiveFeedActivity;

/**
 * Most methods dereference currentTeam and currentLiveGame without a check, so both must be set
 * from the intent extras in onCreate before any handler runs; only a few navigation handlers test
 * them for null. The public handlers that take a single View have the shape that android:onClick
 * layout attributes require.
 */
public class AFLTimerActivity extends BaseActivity {
    private CropImageView cropImageView;
    private LinearLayout cropView, mainView;
    private ImageView homeTeamImage, awayTeamImage;
    private AutofitTextView titleText, homeTeamName, homeButtonsTeamName, homeQuartersTeamName, awayTeamName, awayButtonsTeamName, awayQuartersTeamName,kickOffDateText,
            homeTeamInitial, awayTeamInitial, teamFollowersText, teamLeagueText, badgeCountText;
    private TextView homeTeamScore, homeTeamSubscore, awayTeamScore, awayTeamSubscore, gameIndicator, gameTimeText;
    private Button startStopButton, saveButton;
    private LinearLayout btnLineUpLayout, btnMotmLayout;
    private LinearLayout motmShareLayout;
    private AutofitTextView motmPlayerNameText;

    private EditText homeQ1Input, homeQ2Input, homeQ3Input, homeQ4Input;
    private EditText awayQ1Input, awayQ2Input, awayQ3Input, awayQ4Input;

    private ImageButton editButton;
    private MaterialDialog startStopDialog;

    /**
     * Pattern "dd MMM" is used for the kick-off date in the header and for the pre-game clock text
     * when kick-off is already past.
     */
    private SimpleDateFormat dayMonthFormat;

    /**
     * playerNames and players are filled together by loadPlayers in the same order, so an index
     * chosen from playerNames in the best-on-ground dialog selects the matching SquadMember in
     * players. Both stay null until the first query result arrives.
     */
    private String [] playerNames;
    private ArrayList players;
    /**
     * Set when a name is chosen in the best-on-ground list and read again by the confirmation
     * handler to build the feed message.
     */
    private SquadMember bestOnGroundPlayer;

    /**
     * Created by startGameTimer and cancelled by endGame and onDestroy; updateGameStatus starts a
     * new one only when this field is null.
     */
    private Timer gameTimer;

    private RoundedImageView teamImageView;

    private Team currentTeam;
    private Match currentLiveGame;

    private LinearLayout goalShareLayout;
    private AutofitTextView goalShareHomeTeamNameText;
    private TextView goalShareScoreText;
    private AutofitTextView goalShareAwayTeamNameText;
    private ImageView goalShareTeamImage;
    private TextView goalSharePlayerNameText;

    private LinearLayout matchShareLayout;
    private AutofitTextView matchShareTitleText;
    private AutofitTextView matchShareHomeTeamNameText;
    private TextView matchShareScoreText;
    private AutofitTextView matchShareAwayTeamNameText;
    private ImageView matchShareTeamImage;

    private MaterialDialog shareDialog;
    private Bitmap shareBitmap;

    /**
     * Number of Chat rows for this game as returned by countChats, never above the query limit of
     * 1000; updateBadge subtracts the stored read count from it.
     */
    private int chatCount;
    private RelativeLayout badgeView;

    private SimpleDateFormat dateFormat;

    /**
     * Replaces the model with the copy carried in the broadcast and redraws the whole screen. This
     * activity sends LiveGameHadEdited itself from startGame and onPeriodEnded, so its own
     * broadcasts also arrive here.
     */
    private BroadcastReceiver gameEditedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            currentLiveGame = (Match) intent.getSerializableExtra("currentLiveGame");
            refreshGameViews();
        }
    };

    /**
     * Recomputes the unread badge from the current chatCount and the read count kept in
     * preferences; no chat query is run again.
     */
    private BroadcastReceiver chatReadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateBadge();
        }
    };

    /**
     * Swaps in the broadcast copy of the match without redrawing. commentOkListener sends
     * GameInfoDidChanged only after it has already updated the score views, so that case needs no
     * redraw here.
     */
    private BroadcastReceiver gameInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            currentLiveGame = (Match) intent.getSerializableExtra("currentLiveGame");
        }
    };

    // Chat Dialog
    private EditText commentInput;

    /**
     * Built on first use by showCommentDialog and then reused; its views and button listeners are
     * looked up and bound again each time it is shown.
     */
    private MaterialDialog commentDialog;
    private View.OnClickListener commentCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(commentDialog.isShowing()) commentDialog.dismiss();
        }
    };

    // FEED TYPE
    private final String homeGoalType = "HOMEGOALS";
    /**
     * Feed types set by the goal and behind buttons. Only these four values make commentOkListener
     * update the score before posting; any other value, such as "info" from the statement buttons,
     * posts the text alone. Comparisons always go through these constants.
     */
    private final String awayGoalType = "AWAYGOAL";
    private final String  homeBehindType = "HOMEBEHIND";
    private final String  awayBehindType = "AWAYBEHIND";

    /**
     * Set by the click handler that opened the comment dialog and read again in postFeed's save
     * callback to choose the notification type, so it has to keep its value until that post has
     * finished.
     */
    private String feedType;
    /**
     * True when the post concerns the opponent side; stored in the feed row as is_opposition.
     */
    private boolean isOpposition;
    private String gameMinutes;
    /**
     * Set in endGame before the LiveGame save and read in its callback; true only when the period
     * being ended is above 3.
     */
    private boolean gameOver;


    private MaterialDialog uploadDialog;
    private EditText photoDescInput;
    /**
     * The image shown in the upload dialog and compressed to JPEG by uploadListener.
     */
    private Bitmap pendingBitmap;
    /**
     * Kept as a field because the nested LiveFeed save attaches this file after its own upload
     * completes.
     */
    private ParseFile uploadedFile;
    private final int firstPeriod = 1;
    /**
     * Integer mirror of the match's period: updateGameStatus copies it from currentLiveGame, and
     * startGame sets the next value before saving it as current_period.
     */
    private  Integer currentPeriod;

    /**
     * Quarter JSON built in commentOkListener and copied into currentLiveGame in the save
     * callback; null when buildScoreJson could not parse the stored JSON.
     */
    private JSONObject aflObject;

    /**
     * For goal and behind posts the score is saved first and the feed is posted only after that
     * save succeeds, so a failed score update never produces a feed entry. Statement posts go
     * straight to postFeed. Text that is blank after trimming does nothing and leaves the dialog
     * open.
     */
    private View.OnClickListener commentOkListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if(isNotBlank(commentInput.getText().toString().trim())){
                showProgress("Posting your message...");
                // The filtered text is what goes into both the feed row and the push notification.
                String message = filterBadWords(commentInput.getText().toString().trim());
                if (feedType.equals(homeGoalType) || feedType.equals(awayGoalType) || feedType.equals(homeBehindType)|| feedType.equals(awayBehindType)){
                    // createWithoutData refers to the existing LiveGame row by id, so saving it
                    // sends only the fields put below rather than the whole match.
                    final ParseObject liveGame = ParseObject.createWithoutData("LiveGame", currentLiveGame.getObjectId());
                    aflObject = null;
                    if (feedType.equals(homeGoalType)) {
                        // A goal is worth 6 and a behind 1. With home at 3 goals 4 behinds (22), a
                        // home goal gives newGoals 4 and newScore 4 * 6 + 4 = 28; only the home
                        // fields are put, so the away figures on the server are untouched.
                        int newGoals = currentLiveGame.getHomeGoals() + 1;
                        int newScore = (newGoals * 6)  + currentLiveGame.getHomeBehinds();
                        liveGame.put("home_goals",newGoals);
                        liveGame.put("home_team_score", newScore);
                        aflObject = buildScoreJson(newGoals, currentLiveGame.getAwayGoals(), currentLiveGame.getHomeBehinds() , currentLiveGame.getAwayBehinds());
                    } else if(feedType.equals(awayGoalType)){
                        int newGoals = currentLiveGame.getAwayGoals() + 1;
                        int newScore = (newGoals * 6)  + currentLiveGame.getAwayBehinds();
                        liveGame.put("away_goals",newGoals);
                        liveGame.put("away_team_score", newScore);
                        aflObject = buildScoreJson(currentLiveGame.getHomeGoals(), newGoals, currentLiveGame.getHomeBehinds() , currentLiveGame.getAwayBehinds());
                    } else if (feedType.equals(homeBehindType)) {
                        // Example: from 3.4 a home behind gives newBehinds 5 and newScore 3 * 6 +
                        // 5 = 23, and buildScoreJson receives the new count so the current
                        // quarter's entry becomes "3.5".
                        int newBehinds = currentLiveGame.getHomeBehinds() + 1;
                        int newScore = currentLiveGame.getHomeGoals() * 6  + newBehinds;
                        liveGame.put("home_behinds",newBehinds);
                        liveGame.put("home_team_score", newScore);
                        aflObject = buildScoreJson(currentLiveGame.getHomeGoals(), currentLiveGame.getAwayGoals(), newBehinds , currentLiveGame.getAwayBehinds());
                    } else if(feedType.equals(awayBehindType)){
                        int newBehinds = currentLiveGame.getAwayBehinds() + 1;
                        int newScore = currentLiveGame.getAwayGoals() * 6  + newBehinds;
                        liveGame.put("away_behinds",newBehinds);
                        liveGame.put("away_team_score", newScore);
                        aflObject = buildScoreJson(currentLiveGame.getHomeGoals(), currentLiveGame.getAwayGoals(), currentLiveGame.getHomeBehinds() , newBehinds);
                    }

                    // The JSON holds every quarter, but buildScoreJson changed only the current
                    // period's pair; the earlier quarters are written back unchanged.
                    liveGame.put("afl_object", aflObject);
                    // currentLiveGame is changed only here, after the server accepted the write,
                    // so a failed save leaves the local score as it was and shows an error instead
                    // of posting the feed.
                    liveGame.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if(e == null){
                                currentLiveGame.setAflJson(aflObject.toString());
                                // Each setter runs only when the saved object carries that key,
                                // and each click puts one count plus one total, so only the side
                                // and count changed by this click are copied back into the local
                                // Match.
                                if(liveGame.has("home_team_score")&&liveGame.get("home_team_score")!=null) currentLiveGame.setHomeScore(liveGame.getNumber("home_team_score"));
                                if(liveGame.has("away_team_score")&&liveGame.get("away_team_score")!=null) currentLiveGame.setAwayScore(liveGame.getNumber("away_team_score"));
                                if(liveGame.has("home_goals") && liveGame.get("home_goals")!=null) currentLiveGame.setHomeGoals(liveGame.getInt("home_goals"));
                                if(liveGame.has("away_goals") && liveGame.get("away_goals")!=null) currentLiveGame.setAwayGoals(liveGame.getInt("away_goals"));
                                if(liveGame.has("home_behinds") && liveGame.get("home_behinds")!=null) currentLiveGame.setHomeBehinds(liveGame.getInt("home_behinds"));
                                if(liveGame.has("away_behinds") && liveGame.get("away_team_score")!=null) currentLiveGame.setAwayBehinds(liveGame.getInt("away_behinds"));
                                updateScoreViews();

                                // GameInfoDidChanged also reaches gameInfoReceiver in this
                                // activity as well as any other screen registered for it.
                                Intent gameIntent = new Intent("GameInfoDidChanged");
                                gameIntent.putExtra("currentLiveGame", currentLiveGame);
                                LocalBroadcastManager.getInstance(AFLTimerActivity.this).sendBroadcast(gameIntent);

                                // postFeed runs after the local totals are updated, so the score
                                // string it builds already includes this goal or behind.
                                postFeed(message);
                            } else {
                                dismissProgressDialog();
                                showErrorAlert("Oopps!", "There is an error while updating score.\nPlease try again later.");
                            }
                        }
                    });
                } else {
                    // Statement posts skip the LiveGame write entirely and go straight to the
                    // feed.
                    postFeed(message);
                }


            }

        }
    };

    /**
     * Closes the photo dialog without uploading; pendingBitmap is left as it is.
     */
    private View.OnClickListener uploadCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(uploadDialog.isShowing()) uploadDialog.dismiss();
        }
    };

    /**
     * Runs two saves in sequence: the photo file first, then a LiveFeed row of type picture that
     * points at it. The row is created only after the file upload succeeds, and a failure at
     * either step stops the chain, hides the progress dialog and shows the same error.
     */
    private View.OnClickListener uploadListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(uploadDialog.isShowing()) uploadDialog.dismiss();
            showProgress("Uploading Photo...");
            uploadedFile = null;

            // JPEG at quality 100; the whole compressed image is held in memory as a byte array
            // before the upload starts.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            pendingBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            uploadedFile = new ParseFile("photo.jpg", byteArray);

            uploadedFile.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if(e != null){
                        dismissProgressDialog();
                        e.printStackTrace();
                        showErrorAlert("Oopps!", "There is a problem while uploading photo.\nPlease try again later");
                        return;
                    }

                    // The caption is read from photoDescInput when the file upload finishes, not
                    // when the Upload button was tapped.
                    ParseObject liveFeed = new ParseObject("LiveFeed");
                    liveFeed.put("live_game_object", ParseObject.createWithoutData("LiveGame", currentLiveGame.getObjectId()));
                    liveFeed.put("feed_file", uploadedFile);
                    liveFeed.put("feed_type", "picture");
                    liveFeed.put("updated_date", new Date());
                    liveFeed.put("message", photoDescInput.getText().toString());

                    liveFeed.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            dismissProgressDialog();
                            if(e != null){
                                e.printStackTrace();
                                showErrorAlert("Oopps!", "There is a problem while uploading photo.\nPlease try again later");
                                return;
                            }
                            showSuccessAlert("Upload Photo", "Succeeded");
                        }
                    });
                }
            });
        }
    };

    /**
     * Does nothing when the team has live chat switched off, leaving chatCount at 0 and the badge
     * untouched. With CACHE_THEN_NETWORK the callback can run twice, first with the cached rows
     * and then with the network result, and each run overwrites chatCount and redraws the badge.
     * Because of the limit the count never exceeds 1000.
     */
    private void countChats(){
        if (currentTeam.isEnableLiveChat()) {
            ParseQuery countQuery = ParseQuery.getQuery("Chat");
            countQuery.whereEqualTo("live_game_object", ParseObject.createWithoutData("LiveGame", currentLiveGame.getObjectId()));
            countQuery.setLimit(1000);
            countQuery.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
            countQuery.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> list, ParseException e) {
                    if (e == null) {
                        chatCount = list.size();
                        updateBadge();
                    } else {
                        e.printStackTrace();
                    }
                }
            });
        }
    }


    /**
     * Ends the current quarter, or the whole match when the period is above 3. The LiveGame row
     * gets has_started false, has_ended true, ended_time, is_game_over and the current quarter
     * JSON; current_period is not changed, so the next startGame advances from it.
     */
    private void endGame(){
        // Reset on every call because the field is shared with the save callback below, where it
        // decides between the game-over path and a plain quarter break.
        gameOver = false;
        int tmpPeriod = currentLiveGame.getCurrentPeriod();
        if (tmpPeriod == 1) {
            showProgress("Ending 1st Quarter...");
        } else if (tmpPeriod == 2) {
            showProgress("Ending 2nd Quarter...");
        } else if (tmpPeriod == 3) {
            showProgress("Ending 3rd Quarter...");
        } else {
            showProgress("Ending Game...");
        }

        // Built from the local running totals before the save, so the quarter being closed records
        // the score as it stands when End is confirmed.
        final JSONObject jsonScore = buildScoreJson(currentLiveGame.getHomeGoals(),  currentLiveGame.getAwayGoals(), currentLiveGame.getHomeBehinds(), currentLiveGame.getAwayBehinds());
        // Period 4, or any higher value, marks the match as over; periods 1 to 3 only pause
        // between quarters. Example: ending Q3 keeps gameOver false, ending Q4 sets it true.
        if(tmpPeriod > 3){
            gameOver = true;
        }

        final Date endedTime = new Date();
        // Only the fields put below are sent; the goals, behinds and totals already on the row
        // stay as they are.
        final ParseObject liveGame = ParseObject.createWithoutData("LiveGame", currentLiveGame.getObjectId());
        liveGame.put("has_started", new Boolean(false));
        liveGame.put("has_ended", new Boolean(true));
        liveGame.put("ended_time", endedTime);
        liveGame.put("is_game_over", new Boolean(gameOver));
        liveGame.put("afl_object", jsonScore);

        // Update match data
        liveGame.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if(e==null){
                    // The local flags mirror exactly what was written, and only after the server
                    // accepted it; a failed save leaves the quarter running locally.
                    currentLiveGame.setHasEnded(new Boolean(true));
                    currentLiveGame.setHasStarted(new Boolean(false));
                    currentLiveGame.setEndedTime(endedTime);
                    currentLiveGame.setIsGameOver(gameOver);
                    currentLiveGame.setAflJson(jsonScore.toString());

                    // With isEnded now true the button becomes "Start" plus the next quarter, or a
                    // dimmed, disabled "End Game" after period 4.
                    updateStartStopButton();

                    // With isEnded now true, postPeriodHighlight saves the quarter-end highlight
                    // with the score and sends the push notification.
                    postPeriodHighlight();

                    // Stops further clock ticks so the clock text no longer changes while the game
                    // is between quarters or over.
                    if(gameTimer!=null)gameTimer.cancel();
                    if(gameOver) {
                        // Game is over: recalculate the team's game results and mark the team as no longer live
                        new Thread(() -> {

                            // Runs on a new thread together with the blocking team.save; the Team
                            // row is marked not live and ended and receives the recalculated
                            // results from GameResults.getTeamResults.
                            ArrayList team_results = GameResults.getTeamResults(currentTeam.getObjectId());
                            final ParseObject team = ParseObject.createWithoutData("Team", currentTeam.getObjectId());
                            team.put("is_live", new Boolean(false));
                            team.put("game_status", "ended");
                            team.put("team_status", "Active");
                            team.put("games_result_array", team_results);
                            try {
                                team.save();
                            } catch (ParseException teamSaveError) {
                                teamSaveError.printStackTrace();
                                // When the direct save throws, saveEventually queues the same
                                // changes to be sent later, and the ending carries on either way.
                                team.saveEventually();
                            }

                            // Switches back to the UI thread before onPeriodEnded updates text
                            // views and hides the progress dialog.
                            runOnUiThread(()-> finishEnding());

                        }).start();
                    } else {
                        // A quarter break needs no team changes, so the views are updated straight
                        // away.
                        onPeriodEnded();
                    }
                } else {
                    e.printStackTrace();
                    dismissProgressDialog();
                    showErrorAlert("Oopps!", "Failed to start the game.\nPlease try again later.");
                }
            }

            // Reached only through runOnUiThread once the team update has finished or been queued.
            private void finishEnding() {
                onPeriodEnded();
            }
        });

    }

    /**
     * Writes one LiveFeed row for the comment dialog's text. Goal and behind posts also carry a
     * score string and feed_type scored or behind; every other feedType is stored as info. On
     * success the dialog is cleared and closed and a push notification is sent, with
     * goal_notification for goals and feed_notification for everything else.
     */
    private void postFeed(String message){
        final ParseObject liveFeed = new ParseObject("LiveFeed");
        liveFeed.put("live_game_object", ParseObject.createWithoutData("LiveGame", currentLiveGame.getObjectId()));
        liveFeed.put("message", message);
        if(feedType.equals(homeGoalType) || feedType.equals(awayGoalType) || feedType.equals(homeBehindType) || feedType.equals(awayBehindType)){
            String scoreStr;
            // Each side is goals.behinds.total. Example with home 4.4.28 and away 2.1.13: isHome
            // true gives "4.4.28 - 2.1.13", while isHome false puts the away figures first,
            // "2.1.13 - 4.4.28".
            if (!currentLiveGame.getPlayAsHome()) {
                scoreStr = currentLiveGame.getAwayGoals() + "." + currentLiveGame.getAwayBehinds() + "." + currentLiveGame.getAwayScore().intValue() +  " - "  + currentLiveGame.getHomeGoals() + "." + currentLiveGame.getHomeBehinds() + "." + currentLiveGame.getHomeScore().intValue();
            } else {
                scoreStr = currentLiveGame.getHomeGoals() + "." + currentLiveGame.getHomeBehinds() + "." + currentLiveGame.getHomeScore().intValue() +  " - "  + currentLiveGame.getAwayGoals() + "." + currentLiveGame.getAwayBehinds() + "." + currentLiveGame.getAwayScore().intValue();
            }
            liveFeed.put("score", scoreStr);
            // Behinds share the score string with goals but are stored as feed_type behind, and
            // later get feed_notification rather than goal_notification.
            if(feedType.equals(homeGoalType) || feedType.equals(awayGoalType)) {
                liveFeed.put("feed_type", "scored");
            } else {
                liveFeed.put("feed_type", "behind");
            }

        } else {
            liveFeed.put("feed_type", "info");
        }

        liveFeed.put("is_opposition", new Boolean(isOpposition));

        // Formatted from the match at post time; when the text holds a "+" only the part before it
        // is stored, so "20+3" becomes "20". A blank result leaves minutes unset.
        gameMinutes = getMatchTimeText(currentLiveGame);
        if(isNotBlank(gameMinutes)){
            liveFeed.put("minutes", gameMinutes.split("\\+")[0]);
        }
        liveFeed.put("updated_date", new Date());
        liveFeed.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // The progress dialog is hidden on both outcomes. For a goal or behind the score
                // has already been saved by this point, so a failed post leaves the new score in
                // place without a feed entry, which is what the goal error message asks the user
                // to act on.
                dismissProgressDialog();
                if(e == null){
                    commentInput.setText("");
                    if(commentDialog.isShowing()) commentDialog.dismiss();
                    if(feedType.equals(homeGoalType) || feedType.equals(awayGoalType)) {
                        sendNotification(message, "goal_notification");
                    } else {
                        sendNotification(message, "feed_notification");
                    }
                    showSuccessAlert("Post Feed", "Success");

                } else {
                    if(commentDialog.isShowing()) commentDialog.dismiss();
                    e.printStackTrace();
                    if(feedType.equals(homeGoalType) || feedType.equals(awayGoalType)) {
                        showErrorAlert("Oopps!", "Failed to post Goal feed.\nPlease UPDATE the score or contact the administrator for update it.");
                    }else {
                        showErrorAlert("Oopps!", "Failed to post feed\nPlease try again later.");
                    }
                }

            }
        });
    }

    /**
     * Starts the next quarter: period 0 becomes 1 and each later value steps up by one, saving
     * has_started true, has_ended false, started_time, current_period and the quarter JSON. A user
     * who is not the match owner must still be the score keeper of a freshly fetched row before
     * anything is written. On success the team is marked live, the clock starts and the first
     * quarter also gets a "Ball Up!" info feed.
     */
    private void startGame(){
        try {
            // A malformed stored JSON string throws here and the catch at the end only prints it,
            // so nothing is saved and no progress dialog has been shown yet.
            JSONObject jsonScore = new JSONObject(currentLiveGame.getAflJson());
            String message = "";
            int tmpPeriod = currentLiveGame.getCurrentPeriod();
            // Quarter values are running totals, so each new quarter starts from the previous
            // one's figures. Example: ending Q1 at HomeQ1 "3.2" and then starting Q2 writes HomeQ2
            // "3.2"; later goals overwrite HomeQ2 through buildScoreJson, while HomeQ1 keeps the
            // Q1 figure.
            if (tmpPeriod == 0) {
                message = "Starting 1st Quarter...";
                currentPeriod = 1;
                jsonScore.put("HomeQ1", "0.0");
                jsonScore.put("AwayQ1", "0.0");
            } else if(tmpPeriod == 1){
                message = "Starting 2nd Quarter...";
                currentPeriod = 2;
                String homeScore = jsonScore.getString("HomeQ1");
                String awayScore = jsonScore.getString("AwayQ1");
                jsonScore.put("HomeQ2", homeScore);
                jsonScore.put("AwayQ2", awayScore);
            } else if(tmpPeriod == 2){
                message = "Starting 3rd Quarter...";
                currentPeriod = 3;
                String homeScore;
                homeScore = jsonScore.getString("HomeQ2");
                String awayScore = jsonScore.getString("AwayQ2");
                jsonScore.put("HomeQ3", homeScore);
                jsonScore.put("AwayQ3", awayScore);
            } else if(tmpPeriod == 3){
                message = "Starting 4th Quarter...";
                currentPeriod = 4;
                String homeScore = jsonScore.getString("HomeQ3");
                String awayScore = jsonScore.getString("AwayQ3");
                jsonScore.put("HomeQ4", homeScore);
                jsonScore.put("AwayQ4", awayScore);
            }

            // A separate copy made through toString, so the save callback works from a fixed
            // snapshot. If the period was already 4 or more none of the branches above ran,
            // leaving message empty and currentPeriod at the value updateGameStatus last gave it.
            final JSONObject savedScore = new JSONObject(jsonScore.toString());
            showProgress(message);

            // The owner skips this check. For anyone else fetch blocks until the row arrives, and
            // the fetched row replaces currentLiveGame before the checks below.
            if(!getUserId2().equals(currentLiveGame.getCreatedBy())){
                // load score keeper status to check authorisation
                ParseObject liveGame = ParseObject
                        .createWithoutData("LiveGame", currentLiveGame.getObjectId());

                try {
                    liveGame = liveGame.fetch();
                    currentLiveGame = new Match(liveGame);
                    // was this user discharged from scoring this match?
                    if(currentLiveGame.getScorerId() == null || !currentLiveGame.getScorerId().equals(getUserId2())){
                        dismissProgressDialog();
                        showErrorAlert("Access is revoked", "You had been discharged from scoring.");
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(AFLTimerActivity.this, FollowingActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                                finish();
                            }
                        }, 2000);
                        return;
                    }

                } catch (ParseException pe) {
                    pe.printStackTrace();
                    dismissProgressDialog();
                    showErrorAlert("Oopps!", "Failed to start the game.\nPlease try again later.");
                    return;
                }
            }

            // started_time is written fresh at the start of every quarter, not only the first.
            final Date startedTime = new Date();
            final ParseObject liveGame = ParseObject.createWithoutData("LiveGame", currentLiveGame.getObjectId());
            liveGame.put("has_started", new Boolean(true));
            liveGame.put("has_ended", new Boolean(false));
            liveGame.put("started_time", startedTime);

            // currentPeriod already holds the new value from the branches above; it is copied into
            // the local model only after the save succeeds.
            liveGame.put("current_period", currentPeriod);
            liveGame.put("afl_object", savedScore);


            // Update match data
            liveGame.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {

                    if(e==null){

                        // update team status
                        final ParseObject team = ParseObject.createWithoutData("Team", currentTeam.getObjectId());
                        // The team save is made inside the callback; a failure is only printed and
                        // the rest of the start still goes ahead.
                        team.put("is_live", new Boolean(true));
                        team.put("game_status", "live");
                        team.put("team_status", "Active");

                        try {
                            team.save();
                        } catch (ParseException teamSaveError) {
                            teamSaveError.printStackTrace();
                        }

                        // update local data
                        currentLiveGame.setHasStarted(new Boolean(true));
                        // The local model takes the new period and flags only after the LiveGame
                        // save succeeded, so a failed start leaves currentLiveGame on the old
                        // period.
                        currentLiveGame.setStartedTime(startedTime);
                        currentLiveGame.setHasEnded(new Boolean(false));
                        currentLiveGame.setCurrentPeriod(currentPeriod);
                        currentLiveGame.setAflJson(savedScore.toString());
                        // These calls must follow the model update because they all read the new
                        // period and flags. postPeriodHighlight sees isEnded false here, so it
                        // sends the "just started" notification without saving a highlight row.
                        startGameTimer();
                        updateStartStopButton();
                        updateGameStatus();
                        postPeriodHighlight();

                        // firstPeriod is 1, so the Ball Up feed is added only when the first
                        // quarter starts; it is saved in the background with no callback.
                        if (currentLiveGame.getCurrentPeriod() == firstPeriod){
                            // add game start feed to ball up
                            final ParseObject liveFeed = ParseObject.create("LiveFeed");
                            liveFeed.put("live_game_object", ParseObject.createWithoutData("LiveGame", currentLiveGame.getObjectId()));
                            liveFeed.put("updated_date", new Date());
                            liveFeed.put("message", "Ball Up!");
                            liveFeed.put("feed_type", "info");
                            liveFeed.saveInBackground();
                        }

                        dismissProgressDialog();
                        // This activity is registered for LiveGameHadEdited, so the broadcast also
                        // redraws this screen through gameEditedReceiver.
                        Intent gameIntent = new Intent("LiveGameHadEdited");
                        gameIntent.putExtra("currentLiveGame", currentLiveGame);
                        LocalBroadcastManager.getInstance(AFLTimerActivity.this).sendBroadcast(gameIntent);
                    } else {
                        e.printStackTrace();
                        dismissProgressDialog();
                        showErrorAlert("Oopps!", "Failed to start the game.\nPlease try again later.");
                    }
                }
            });

        } catch (JSONException e) {
            // JSON failures end here with only a log; no alert reaches the user.
            e.printStackTrace();
        }
    }

    /**
     * Behaves exactly like the system back action.
     */
    public void btnBackClicked(View view){
        onBackPressed();
    }


    /**
     * The only caller is btnEditClicked when the period is still 0; both models are passed to
     * CreateAFLLiveGameActivity as serializable extras.
     */
    private void openEditGame(){
        Intent intent = new Intent(this, CreateAFLLiveGameActivity.class);
        intent.putExtra("currentTeam", currentTeam);
        intent.putExtra("currentLiveGame", currentLiveGame);
        startActivity(intent);
        overridePendingTransition(R.anim.push_to_left_in, R.anim.push_to_left_out );
    }

    /**
     * Unlocks the quarter inputs up to and including the current period, swaps the edit button for
     * Save and focuses the current quarter's home input. Example: in period 3 the Q1 to Q3 inputs
     * become editable and Q4 stays locked. refreshGameViews locks them all again.
     */
    private void enableScoreEditing(){
        // Period 0 or below means no quarter has been played, so there is nothing to edit yet.
        if(currentLiveGame.getCurrentPeriod() <= 0){
            showErrorAlert("The Game hasn't started yet", "Please start the game first");
            return;
        }

        editButton.setVisibility(View.GONE);
        saveButton.setVisibility(View.VISIBLE);
        int tmpPeriod = currentLiveGame.getCurrentPeriod();
        if(tmpPeriod >= firstPeriod) {
            homeQ1Input.setEnabled(true);
            awayQ1Input.setEnabled(true);
        }
        if(tmpPeriod >= 2) {
            homeQ2Input.setEnabled(true);
            awayQ2Input.setEnabled(true);
        }
        if(tmpPeriod >= 3) {
            homeQ3Input.setEnabled(true);
            awayQ3Input.setEnabled(true);
        }
        if(tmpPeriod >= 4) {
            homeQ4Input.setEnabled(true);
            awayQ4Input.setEnabled(true);
        }

        if (tmpPeriod == firstPeriod) {
            homeQ1Input.requestFocus();
        } else if(tmpPeriod == 2){
            homeQ2Input.requestFocus();
        }else if(tmpPeriod == 3){
            homeQ3Input.requestFocus();
        } else if(tmpPeriod == 4){
            homeQ4Input.requestFocus();
        }
    }

    /**
     * Called once an ending has been saved, after a quarter break or after the match is over. The
     * label written below replaces the one updateGameStatus just set, so a break after period 2
     * shows "Q2" and any period above 3 shows "Q4".
     */
    private void onPeriodEnded(){
        updateGameStatus();
        int tmpPeriod = currentLiveGame.getCurrentPeriod();
        if(tmpPeriod == 1){
            gameTimeText.setText("Q1");
        } else if(tmpPeriod == 2){
            gameTimeText.setText("Q2");
        } else if(tmpPeriod == 3){
            gameTimeText.setText("Q3");
        } else {
            gameTimeText.setText("Q4");
        }

        // Hides the progress dialog shown by endGame, then announces the ended state to other
        // screens and, through gameEditedReceiver, to this one.
        dismissProgressDialog();
        Intent gameIntent = new Intent("LiveGameHadEdited");
        gameIntent.putExtra("currentLiveGame", currentLiveGame);
        LocalBroadcastManager.getInstance(AFLTimerActivity.this).sendBroadcast(gameIntent);
        if(currentTeam.isSharingEnabled()) showMatchShare();
    }

    /**
     * Fills the match share card with the names and score as shown on screen, captures it and
     * offers it in the share dialog (btnYesClicked / btnNoClicked).
     */
    private void showMatchShare(){
        boolean home = currentLiveGame.getPlayAsHome();
        matchShareTitleText.setText(currentLiveGame.getIsGameOver() ? "FULL TIME!" : "END OF Q" + currentLiveGame.getCurrentPeriod());
        matchShareHomeTeamNameText.setText(home ? currentTeam.getTeamName() : currentLiveGame.getTeamName());
        matchShareAwayTeamNameText.setText(home ? currentLiveGame.getTeamName() : currentTeam.getTeamName());
        int teamScore = currentLiveGame.getHomeScore().intValue(), opponentScore = currentLiveGame.getAwayScore().intValue();
        matchShareScoreText.setText(home ? teamScore + " - " + opponentScore : opponentScore + " - " + teamScore);
        matchShareLayout.setDrawingCacheEnabled(true);
        matchShareLayout.buildDrawingCache();
        shareBitmap = Bitmap.createBitmap(matchShareLayout.getDrawingCache());
        shareDialog = new MaterialDialog.Builder(this).customView(R.layout.share_dialog, false).show();
        ((ImageView) shareDialog.getCustomView().findViewById(R.id.shareImageView)).setImageBitmap(shareBitmap);
    }

    /**
     * Returns a fresh copy of the stored quarter JSON with only the current period's pair replaced
     * by "goals.behinds" strings; currentLiveGame itself is not changed until the caller stores
     * the result. Any period other than 1, 2 or 3 writes the Q4 keys. Returns null when the stored
     * string is not valid JSON.
     */
    private JSONObject buildScoreJson(int homeGoal, int awayGoal, int homeBehind, int awayBehind){
        JSONObject updatedScore = null;
        try {
            JSONObject jsonScore = new JSONObject(currentLiveGame.getAflJson());

            // Example: homeGoal 4 and homeBehind 5 give "4.5"; quarter entries never hold the
            // point total, which is always 6 * goals + behinds.
            String homeScore = homeGoal + "." + homeBehind;
            String awayScore = awayGoal + "." + awayBehind;

            if(currentLiveGame.getCurrentPeriod() == 1){
                jsonScore.put("HomeQ1", homeScore);
                jsonScore.put("AwayQ1", awayScore);
            } else if(currentLiveGame.getCurrentPeriod() == 2){
                jsonScore.put("HomeQ2", homeScore);
                jsonScore.put("AwayQ2", awayScore);
            } else if (currentLiveGame.getCurrentPeriod() == 3){
                jsonScore.put("HomeQ3", homeScore);
                jsonScore.put("AwayQ3", awayScore);
            }else {
                jsonScore.put("HomeQ4", homeScore);
                jsonScore.put("AwayQ4", awayScore);
            }

            updatedScore = jsonScore;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return updatedScore;
    }

    /**
     * Loads the team's Player rows sorted by name into players and playerNames. With
     * CACHE_THEN_NETWORK the callback can run twice, and each run rebuilds both lists from
     * scratch, so the network result replaces the cached one. On error the previous lists are
     * kept.
     */
    private void loadPlayers(){
        playerLoadCount = 0;
        ParseQuery query = ParseQuery.getQuery("Player");
        query.whereEqualTo("team_object", ParseObject.createWithoutData("Team", currentTeam.getObjectId()));
        query.orderByAscending("name");
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                // Counts every callback run, successful or not.
                playerLoadCount++;
                if(e == null){
                    players = new ArrayList();
                    // Sized from the result list, so a team with no players gives two empty lists
                    // rather than null.
                    playerNames = new String[list.size()];
                    for(int i = 0; i < list.size(); i++){
                        ParseObject obj = list.get(i);

                        // build the player object
                        SquadMember squadMember = new SquadMember(obj);
                        players.add(squadMember);
                        playerNames[i] = squadMember.getName();

                    }

                } else {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Validates every unlocked quarter first and stops at the first bad one, so nothing is written
     * unless all are valid. It then writes each quarter into the JSON, takes the totals from the
     * current quarter's inputs, and saves the JSON plus all totals in one LiveGame write. When the
     * match is already over and the result changes, the team's results are recalculated on a
     * worker thread.
     */
    public void saveClicked(View view){
        int tmpPeriod = currentLiveGame.getCurrentPeriod();
        // Example: in period 2 with Q1 "3.4" and Q2 "5" the Q1 check passes and the Q2 check shows
        // the Q2 message, before any progress dialog or write.
        if(tmpPeriod >= firstPeriod && !isValidScore(homeQ1Input, awayQ1Input)){
            showErrorAlert("Invalid Score", "Please enter a valid score for Q1");
            return;
        }

        if(tmpPeriod >= 2 && !isValidScore(homeQ2Input, awayQ2Input)){
            showErrorAlert("Invalid Score", "Please enter a valid score for Q2");
            return;
        }

        if(tmpPeriod >= 3 && !isValidScore(homeQ3Input, awayQ3Input)){
            showErrorAlert("Invalid Score", "Please enter a valid score for Q3");
            return;
        }

        if(tmpPeriod >= 4 && !isValidScore(homeQ4Input, awayQ4Input)){
            showErrorAlert("Invalid Score", "Please enter a valid score for Q4");
            return;
        }

        showProgress("Updating Score...");
        // Taken before saveQuarterScore changes the totals, so comparing it with the value after
        // the edit tells whether GameResults.getMatchResult returns something different.
        final String oldResult = GameResults.getMatchResult(currentLiveGame);
        // Quarters are written in order; only the call for the current period also replaces the
        // totals, so changing an earlier quarter alters just its JSON entry.
        if(tmpPeriod >= firstPeriod) saveQuarterScore(homeQ1Input, awayQ1Input, 1);
        if(tmpPeriod >= 2) saveQuarterScore(homeQ2Input, awayQ2Input, 2);
        if(tmpPeriod >= 3) saveQuarterScore(homeQ3Input, awayQ3Input, 3);
        if(tmpPeriod >= 4) saveQuarterScore(homeQ4Input, awayQ4Input, 4);

        try {
            // All values come from currentLiveGame after saveQuarterScore has updated it, so the
            // local model holds the edit before the server confirms it.
            final ParseObject liveGame = ParseObject.createWithoutData("LiveGame", currentLiveGame.getObjectId());
            liveGame.put("afl_object", new JSONObject(currentLiveGame.getAflJson()));
            liveGame.put("home_goals", currentLiveGame.getHomeGoals());
            liveGame.put("away_goals", currentLiveGame.getAwayGoals());
            liveGame.put("home_behinds", currentLiveGame.getHomeBehinds());
            liveGame.put("away_behinds", currentLiveGame.getAwayBehinds());
            liveGame.put("home_team_score", currentLiveGame.getHomeScore());
            liveGame.put("away_team_score", currentLiveGame.getAwayScore());


            liveGame.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if(e == null){
                        // if live game is ended, check if the score does not mach with previous result
                        if(currentLiveGame.getIsGameOver() != null && currentLiveGame.getIsGameOver()==true){
                            // The recalculation runs off the UI thread; the views are redrawn and
                            // the progress dialog hidden back on the UI thread whether or not the
                            // result changed.
                            new Thread(() -> {
                                // calculate the result
                                String newResult = GameResults.getMatchResult(currentLiveGame);
                                // When the edit leaves getMatchResult returning the same string,
                                // the team write is skipped entirely.
                                if(!newResult.equals(oldResult)){
                                    // recalculate the team's game results
                                    ArrayList team_results = GameResults.getTeamResults(currentTeam.getObjectId());

                                    final ParseObject team = ParseObject.createWithoutData("Team", currentTeam.getObjectId());
                                    team.put("games_result_array", team_results);

                                    // save the new results to the team
                                    try {
                                        team.save();
                                    } catch (ParseException teamSaveError) {
                                        teamSaveError.printStackTrace();
                                        // Queues the team update for later when the direct save
                                        // throws.
                                        team.saveEventually();
                                    }

                                }

                                runOnUiThread(() -> {
                                    refreshGameViews();
                                    dismissProgressDialog();
                                });

                            }).start();

                        } else {
                            refreshGameViews();
                            dismissProgressDialog();
                        }


                    } else {
                        dismissProgressDialog();
                        showErrorAlert("Oopps!", "Failed to update score, please try again later.");
                        // The local model was already changed before this save, so loadGame
                        // reloads the row from the server and redraws, discarding the edit that
                        // failed to save.
                        loadGame(currentLiveGame.getObjectId());
                    }
                }
            });
        } catch (JSONException e) {
            dismissProgressDialog();
            showErrorAlert("Oopps!", "Failed to update score, please try again later.");
            e.printStackTrace();
            loadGame(currentLiveGame.getObjectId());
        }
    }

    /**
     * Both fields must be non-blank and split on "." into exactly two parts. Examples: "3.4"
     * passes, "3" and "3.4.5" fail, and "3." also fails because split drops the trailing empty
     * string and leaves one part.
     */
    private boolean isValidScore(EditText homeInput, EditText awayInput){
        String homeScore = homeInput.getText().toString().trim();
        String awayScore = awayInput.getText().toString().trim();
        if(isBlank(homeScore) || isBlank(awayScore)) return false;

        String[] homes = homeScore.split("\\.");
        String[] aways = awayScore.split("\\.");
        if(homes.length == 2 && aways.length == 2) return true;
        return false;
    }

    /**
     * Fetches the LiveGame row by id and redraws from it; when the fetch fails the screen is left
     * through onBackPressed.
     */
    private void loadGame(String gameId){
        ParseObject liveGameObj = ParseObject
                .createWithoutData("LiveGame", gameId);
        liveGameObj.fetchInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject liveGame, ParseException e) {
                if (e == null) {
                    currentLiveGame = new Match(liveGame);
                    refreshGameViews();
                } else {
                    onBackPressed();
                }
            }
        });
    }


    /**
     * Writes the bitmap as PNG to images/share.png under the app cache directory, creating the
     * folder when needed and replacing any earlier share image. Errors are printed and not
     * rethrown. btnYesClicked reads the file back from the same path.
     */
    private void saveShareImage(Context context, Bitmap bitmap) {
        try {
            File imagePath = new File(context.getCacheDir(), "images");
            imagePath.mkdirs();
            FileOutputStream fos = new FileOutputStream(imagePath + "/share.png");
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the clock text at once and then every 30000 ms (30 s). A TimerTask runs on the
     * Timer's own thread, so the text change is posted with runOnUiThread. A new Timer is created
     * on every call; cancelling a running one is left to endGame and onDestroy.
     */
    private void startGameTimer() {
        gameTimer = new Timer();
        gameTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gameTimeText.setText(getMatchTimeText(currentLiveGame));
                    }
                });
            }
        }, 0, 30000);
    }

    /**
     * Calls the SendNotification cloud function with the message, team and game ids, team members,
     * title and sport. The result is only logged, so a failure never reaches the user.
     */
    private void sendNotification(String alertMsg, String alertType){
        String liveGameTitle =currentTeam.getTeamName() + " v " + currentLiveGame.getTeamName();
        // The title puts the opponent first only when isHome is true; a null isHome keeps the
        // team-first title.
        if(currentLiveGame.getPlayAsHome() != null && currentLiveGame.getPlayAsHome()){
            liveGameTitle = currentLiveGame.getTeamName() + " v " + currentTeam.getTeamName();
        }

        // send push notification
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("message", alertMsg);
        params.put("teamId", currentTeam.getObjectId());
        params.put("liveGameId", currentLiveGame.getObjectId());
        params.put("pushType", "live_feed");
        params.put("notificationType", alertType);
        params.put("membersArray", currentTeam.getMemberIds());
        params.put("liveGameTitle", liveGameTitle);
        params.put("sport", currentTeam.getSport());
        ParseCloud.callFunctionInBackground("SendNotification", params, new FunctionCallback<String>() {
            @Override
            public void done(String success, ParseException e) {
                if (e == null) {
                    Log.i("PUSH_NOTIFICATION", "Push Notification is sent successfully");
                } else {
                    Log.e("PUSH_NOTIFICATION", e.getMessage());
                }
            }
        });

    }

    /**
     * Called after a quarter starts or ends. A start only sends a "just started" notification; an
     * end also saves a LiveFeed highlight row with a period label and the score. The notification
     * always uses type goal_notification. Nothing happens before the first quarter.
     */
    private void postPeriodHighlight(){
        if(currentLiveGame.getCurrentPeriod() <= 0) return;
        ParseObject liveFeed = new ParseObject("LiveFeed");
        liveFeed.put("live_game_object", ParseObject.createWithoutData("LiveGame", currentLiveGame.getObjectId()));
        liveFeed.put("feed_type", "highlight");

        // Team name first, with the opponent first when isHome is false.
        String liveGameTitle =currentTeam.getTeamName() + " V " + currentLiveGame.getTeamName();
        if(!currentLiveGame.getPlayAsHome()){
            liveGameTitle = currentLiveGame.getTeamName() + " V " + currentTeam.getTeamName();
        }

        // Only becomes true in the ended branches, so a started quarter never writes a highlight
        // row.
        boolean hasFeed = false;
        int tmpPeriod = currentLiveGame.getCurrentPeriod();
        String message = "";
        // Period 4 ends as "Full Time :" with "Match just ended" rather than a quarter label.
        switch (tmpPeriod) {
            case 1:
                if(!currentLiveGame.getHasEnded()){

                    message = String.format("%s 1st Quarter just started", liveGameTitle);
                } else {
                    hasFeed = true;

                    message = String.format("%s 1st Quarter just ended", liveGameTitle);
                    liveFeed.put("period", "1st Quarter :");
                }
                break;
            case 2:
                if(!currentLiveGame.getHasEnded()){
                    message = String.format("%s 2nd Quarter just started", liveGameTitle);
                } else {
                    hasFeed = true;
                    // score feed
                    message = String.format("%s 2nd Quarter just ended", liveGameTitle);
                    liveFeed.put("period", "2nd Quarter :");
                }
                break;
            case 3:
                if(!currentLiveGame.getHasEnded()){
                    message = String.format("%s 3rd Quarter just started", liveGameTitle);
                } else {
                    hasFeed = true;

                    message = String.format("%s 3rd Quarter just ended", liveGameTitle);
                    liveFeed.put("period", "3rd Quarter :");
                }
                break;

            case 4:
                if(!currentLiveGame.getHasEnded()){
                    message = String.format("%s 4th Quarter just started", liveGameTitle);
                } else {
                    hasFeed = true;
                    // score feed
                    message = String.format("%s Match just ended", liveGameTitle);
                    liveFeed.put("period", "Full Time :");
                }
                break;
        }

        if(hasFeed){
            liveFeed.put("updated_date", new Date());

            // Example with home 4.4.28 and away 2.1.13: isHome true gives "[ 4.4.28 - 2.1.13 ]",
            // and isHome false swaps the two sides inside the brackets.
            if(currentLiveGame.getHasEnded()){
                String scoreStr = "[ " + currentLiveGame.getHomeGoals() + "." + currentLiveGame.getHomeBehinds() + "." + currentLiveGame.getHomeScore().intValue() + " - " + currentLiveGame.getAwayGoals() + "." + currentLiveGame.getAwayBehinds() + "." + currentLiveGame.getAwayScore().intValue() + " ]";
                if(!currentLiveGame.getPlayAsHome()){
                    scoreStr = "[ " + currentLiveGame.getAwayGoals() + "." + currentLiveGame.getAwayBehinds() + "." + currentLiveGame.getAwayScore().intValue() + " - " + currentLiveGame.getHomeGoals() + "." + currentLiveGame.getHomeBehinds() + "." + currentLiveGame.getHomeScore().intValue() + " ]";
                }
                liveFeed.put("score", scoreStr);
            }
            liveFeed.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e != null) {
                        e.printStackTrace();
                        // queued to be sent later, as the team's changes at the game's end
                        liveFeed.saveEventually();
                    }
                }
            });
        }

        // Sent for both starts and ends; a highlight row saves in the background.
        sendNotification(message, "goal_notification");
    }

    /**
     * Writes one quarter's two inputs into the stored JSON and, when quarter is the current
     * period, also recomputes all four counts and both totals from them. The inputs are shown
     * mirrored when isHome is false (see updateScoreViews), so here the home and away inputs are
     * swapped back to keep HomeQn and AwayQn in their stored meaning.
     */
    private void saveQuarterScore(EditText homeScore, EditText awayScore, int quarter){
        try {

            JSONObject jsonScore = new JSONObject(currentLiveGame.getAflJson());

            String homeQ = "HomeQ" + quarter;
            String awayQ = "AwayQ" + quarter;

            String homeScoreStr = homeScore.getText().toString().trim();
            String awayScoreStr = awayScore.getText().toString().trim();

            if(currentLiveGame.getPlayAsHome()){
                jsonScore.put( homeQ, homeScoreStr);
                jsonScore.put( awayQ, awayScoreStr);
            } else {
                jsonScore.put(homeQ, awayScoreStr);
                jsonScore.put( awayQ, homeScoreStr);
            }

            // The JSON is stored for every quarter; the totals below change only for the current
            // one.
            currentLiveGame.setAflJson(jsonScore.toString());

            if(currentLiveGame.getCurrentPeriod() == quarter) {

            // the inputs are swapped when the team is not the home side
            String[] hs = (currentLiveGame.getPlayAsHome() ? homeScoreStr : awayScoreStr).split("\\.");
            // Example with isHome false: away input "5.2" and home input "3.1" give HomeQn "5.2",
            // home 5 goals 2 behinds for 5 * 6 + 2 = 32, and away 3.1 for 19. With isHome true the
            // same inputs give home 19 and away 32.
            String[] as = (currentLiveGame.getPlayAsHome() ? awayScoreStr : homeScoreStr).split("\\.");
                int home_goals = Integer.parseInt(hs[0]);
                int home_behinds = Integer.parseInt(hs[1]);
                int away_goals = Integer.parseInt(as[0]);
                int away_behinds = Integer.parseInt(as[1]);
                currentLiveGame.setHomeGoals(home_goals);
                currentLiveGame.setHomeBehinds(home_behinds);
                currentLiveGame.setAwayGoals(away_goals);
                currentLiveGame.setAwayBehinds(away_behinds);
                currentLiveGame.setHomeScore(home_goals * 6 + home_behinds);
                currentLiveGame.setAwayScore(away_goals * 6 + away_behinds);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the totals, the goals.behinds sub-scores and all eight quarter inputs from
     * currentLiveGame. When isHome is false the away figures go into the home-side views and the
     * other way round; saveQuarterScore reverses this on save. getString throws for a missing
     * quarter key, and the catch then leaves the remaining inputs unfilled while the totals above
     * are already shown.
     */
    private void updateScoreViews(){
        try {
            JSONObject jsonScore = new JSONObject(currentLiveGame.getAflJson());
            // intValue drops any fraction from the stored number, so a total of 28 shows as "28".
            String homeSC = currentLiveGame.getHomeScore().intValue() + "";
            String awaySC = currentLiveGame.getAwayScore().intValue() + "";
            String homeSubSC =  currentLiveGame.getHomeGoals() + "." + currentLiveGame.getHomeBehinds() ;
            String awaySubSC = currentLiveGame.getAwayGoals() + "." + currentLiveGame.getAwayBehinds();

            if(!currentLiveGame.getPlayAsHome()){
                homeTeamScore.setText(awaySC);
                homeTeamSubscore.setText(awaySubSC);
                awayTeamScore.setText(homeSC);
                awayTeamSubscore.setText(homeSubSC);

                awayQ1Input.setText (jsonScore.getString("HomeQ1"));
                homeQ1Input.setText (jsonScore.getString("AwayQ1"));

                awayQ2Input.setText (jsonScore.getString("HomeQ2"));
                homeQ2Input.setText (jsonScore.getString("AwayQ2"));

                awayQ3Input.setText (jsonScore.getString("HomeQ3"));
                homeQ3Input.setText (jsonScore.getString("AwayQ3"));

                awayQ4Input.setText(jsonScore.getString("HomeQ4"));
                homeQ4Input.setText (jsonScore.getString("AwayQ4"));

            } else {
                homeTeamScore.setText(homeSC);
                homeTeamSubscore.setText(homeSubSC);
                awayTeamScore.setText(awaySC);
                awayTeamSubscore.setText(awaySubSC);

                homeQ1Input.setText (jsonScore.getString("HomeQ1"));
                awayQ1Input.setText (jsonScore.getString("AwayQ1"));

                homeQ2Input.setText (jsonScore.getString("HomeQ2"));
                awayQ2Input.setText (jsonScore.getString("AwayQ2"));


                homeQ3Input.setText (jsonScore.getString("HomeQ3"));
                awayQ3Input.setText (jsonScore.getString("AwayQ3"));


                homeQ4Input.setText (jsonScore.getString("HomeQ4"));
                awayQ4Input.setText (jsonScore.getString("AwayQ4"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the status colour and clock text from the started, ended and game-over flags and copies
     * the current period into currentPeriod. Before the game: yellow with a day count. Game over:
     * red "FT", the best-on-ground button shown and line-up hidden. Otherwise green, with the
     * running clock during a quarter or a break label between quarters.
     */
    private void updateGameStatus(){
        boolean isPreGame = !currentLiveGame.getHasStarted() && !currentLiveGame.getHasEnded()
                && !currentLiveGame.getIsGameOver();

        currentPeriod = currentLiveGame.getCurrentPeriod();

        if(isPreGame){
            gameIndicator.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.yellowBreak));
            DateTime now = new DateTime(System.currentTimeMillis());
            DateTime kickOff = new DateTime(currentLiveGame.getKickoffTime());
            // Whole days between today and kick-off by calendar date. Example: kick-off two days
            // away gives 2 and "2 days"; the same day gives "Today", the next day "Tomorrow"; a
            // past kick-off gives a negative value and shows the date as dd MMM.
            int days = Days.daysBetween(now.toLocalDate(), kickOff.toLocalDate()).getDays();

            if(days < 0){
                gameTimeText.setText(dayMonthFormat.format(currentLiveGame.getKickoffTime()));
            } else {
                if(days == 0){
                    gameTimeText.setText("Today");
                } else if(days == 1){
                    gameTimeText.setText("Tomorrow");
                } else {
                    gameTimeText.setText(days + " days");
                }
            }

        } else {

            if (isPreGame || currentLiveGame.getIsGameOver()) {
                gameIndicator.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.redOver));
                gameTimeText.setText("FT");
                btnMotmLayout.setVisibility(View.VISIBLE);
                btnLineUpLayout.setVisibility(View.GONE);
            } else {
                gameIndicator.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.greenLive));
                if(!currentLiveGame.getHasEnded()){
                    gameTimeText.setText(getMatchTimeText(currentLiveGame));
                    // A timer is started here only when none exists, which covers opening the
                    // screen during a live quarter.
                    if(gameTimer == null) startGameTimer();
                } else {
                    // Break labels: after period 1 "Q1", after period 2 "HT", after period 3 "Q3",
                    // and anything else "FT".
                    if (currentPeriod == 1) {
                        gameTimeText.setText("Q1");
                    } else if (currentPeriod == 2) {
                        gameTimeText.setText("HT");
                    } else if (currentPeriod == 3) {
                        gameTimeText.setText("Q3");
                    } else {
                        gameTimeText.setText("FT");
                    }
                }
            }
        }

    }

    /**
     * Full redraw from currentTeam and currentLiveGame. It locks all quarter inputs and restores
     * the edit button, and updateScoreViews at the end overwrites any unsaved hand edits in the
     * inputs.
     */
    private void refreshGameViews(){
        homeQ1Input.setEnabled(false);
        homeQ2Input.setEnabled(false);
        homeQ3Input.setEnabled(false);
        homeQ4Input.setEnabled(false);

        awayQ1Input.setEnabled(false);
        awayQ2Input.setEnabled(false);
        awayQ3Input.setEnabled(false);
        awayQ4Input.setEnabled(false);

        editButton.setVisibility(View.VISIBLE);
        saveButton.setVisibility(View.GONE);
        String reportingDate;
        titleText.setText(currentTeam.getTeamName() + " - " + currentTeam.getLeagueName());
        // One member is left out of the count. Example: 5 members give "4 followers", 2 give "1
        // follower", and 1 gives "0 follower" because the plural is used only above 1.
        int followersCount = currentTeam.getMemberIds().size() - 1;
        String followers = followersCount + " follower" + (followersCount > 1 ? "s" : "");

        reportingDate = dayMonthFormat.format(currentLiveGame.getKickoffTime());
        kickOffDateText.setText(reportingDate);
        teamFollowersText.setText(followers);
        teamLeagueText.setText(currentTeam.getLeagueName());

        // When isHome is false the opponent fills the home-side name views and the team the away
        // side. The team's slot shows its image when a URL exists, otherwise a white circle with
        // initials; the opponent's slot always gets the circle with initials.
        if(!currentLiveGame.getPlayAsHome()){
            homeTeamName.setText (currentLiveGame.getTeamName());
            homeButtonsTeamName.setText (currentLiveGame.getTeamName());
            homeQuartersTeamName.setText (currentLiveGame.getTeamName());
            awayTeamName.setText (currentTeam.getTeamName());
            awayButtonsTeamName.setText (currentTeam.getTeamName());
            awayQuartersTeamName.setText (currentTeam.getTeamName());
            if(isNotBlank(currentTeam.getImageUrl())){
                loadImage(currentTeam.getImageUrl(), awayTeamImage, true);
                awayTeamInitial.setText("");
            } else {
                awayTeamImage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.white_circle));
                awayTeamInitial.setText(getInitials(currentTeam.getTeamName()));
            }
            homeTeamImage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.white_circle));
            homeTeamInitial.setText(getInitials(currentLiveGame.getTeamName()));

        } else {
            homeTeamName.setText (currentTeam.getTeamName());
            homeButtonsTeamName.setText (currentTeam.getTeamName());
            homeQuartersTeamName.setText (currentTeam.getTeamName());
            awayTeamName.setText (currentLiveGame.getTeamName());
            awayButtonsTeamName.setText (currentLiveGame.getTeamName());
            awayQuartersTeamName.setText (currentLiveGame.getTeamName());
            if(isNotBlank(currentTeam.getImageUrl())){
                loadImage(currentTeam.getImageUrl(), homeTeamImage, true);
                homeTeamInitial.setText("");
            } else {
                homeTeamImage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.white_circle));
                homeTeamInitial.setText(getInitials(currentTeam.getTeamName()));
            }
            awayTeamImage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.white_circle));
            awayTeamInitial.setText(getInitials(currentLiveGame.getTeamName()));


        }
        // The share layouts show the team image only when a URL exists and hide the image view
        // otherwise.
        if(isNotBlank(currentTeam.getImageUrl())) {
            goalShareTeamImage.setVisibility(View.VISIBLE);
            matchShareTeamImage.setVisibility(View.VISIBLE);
            loadImage(currentTeam.getImageUrl(), goalShareTeamImage, true);
            loadImage(currentTeam.getImageUrl(), matchShareTeamImage, true);
        } else {
            goalShareTeamImage.setVisibility(View.GONE);
            matchShareTeamImage.setVisibility(View.GONE);
        }

        updateScoreViews();
        updateGameStatus();

    }

    /**
     * Sets the label and style from the period and isEnded; period 0 returns early and leaves the
     * button as it is. startStopClicked chooses between starting and ending by whether the label
     * starts with "Start", so every start label must keep that prefix.
     */
    private void updateStartStopButton(){
        if(currentLiveGame.getCurrentPeriod() <= 0) return;
        boolean quarterEnded = currentLiveGame.getHasEnded();
        if(currentLiveGame.getCurrentPeriod() == 1){
            if(quarterEnded){
                startStopButton.setText("Start 2nd Quarter");
                startStopButton.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.white));
                startStopButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.green_button));
            } else {
                startStopButton.setText("End 1st Quarter");
                startStopButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.redOver));
                startStopButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.timer_gradient));
            }
        } else if(currentLiveGame.getCurrentPeriod() == 2){
            if(quarterEnded){
                startStopButton.setText("Start 3rd Quarter");
                startStopButton.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.white));
                startStopButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.green_button));
            } else {
                startStopButton.setText("End 2nd Quarter");
                startStopButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.redOver));
                startStopButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.timer_gradient));
            }
        } else if(currentLiveGame.getCurrentPeriod() == 3){
            if(quarterEnded){
                startStopButton.setText("Start 4th Quarter");
                startStopButton.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.white));
                startStopButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.green_button));
            } else {
                startStopButton.setText("End 3rd Quarter");
                startStopButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.redOver));
                startStopButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.timer_gradient));
            }
        }else {
            // After period 4 has ended there is no next quarter, so the button keeps "End Game"
            // but is dimmed to half opacity and disabled.
            if(quarterEnded){
                startStopButton.setText("End Game");
                startStopButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.redOver));
                startStopButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.timer_gradient));
                startStopButton.setAlpha(0.5f);
                startStopButton.setEnabled(false);
            } else {
                startStopButton.setText("End Game");
                startStopButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.redOver));
                startStopButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.timer_gradient));
            }
        }
    }

    /**
     * Builds the dialog once and then reuses it; each call looks up its views again, pre-fills the
     * suggested message for the user to edit, and re-attaches the cancel and OK listeners.
     */
    private void showCommentDialog(String message){
        if(commentDialog == null){
            commentDialog = new MaterialDialog.Builder(this)
                    .customView(R.layout.makecomment_dialog, false)
                    .show();
        } else {
            commentDialog.show();
        }

        View dialogView  = commentDialog.getCustomView();
        commentInput = (EditText) dialogView.findViewById(R.id.comment);
        commentInput.setText(message);
        Button cancelButton = (Button) dialogView.findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(commentCancelListener);

        Button okButton = (Button) dialogView.findViewById(R.id.btnOK);
        okButton.setOnClickListener(commentOkListener);
    }

    private void updateBadge(){
        // unread chats are the total count minus the count already read
        String badgeKey = "badgeCount-" + currentLiveGame.getObjectId();
        int readCount = getAppPrefs().getInt(badgeKey, 0);
        // Example: chatCount 12 and a stored read count of 9 show "3"; a read count equal to or
        // above chatCount hides the badge. The key is per game, so each match keeps its own read
        // count.
        int unreadCount = chatCount - readCount;
        if(unreadCount > 0){
            badgeView.setVisibility(View.VISIBLE);
            badgeCountText.setText("" + unreadCount);
        } else {
            badgeView.setVisibility(View.GONE);
        }
    }

    /**
     * Filled in onCreate and shown by both statement handlers; "General Statement" is treated
     * specially there.
     */
    private String [] statementOptions;

    /**
     * The home-side behind button. When isHome is true it counts a behind for the team; otherwise
     * it records an away behind under the opponent's name, matching the mirrored display from
     * updateScoreViews. Before a start it reports either game over (isGameOver true) or not
     * started.
     */
    public void homeBookedClicked(View view) {
        boolean isGameStarted = currentLiveGame.getHasStarted();
        if (isGameStarted) {
            if (currentLiveGame.getPlayAsHome()) {
                feedType = homeBehindType;
                isOpposition = false;
                showCommentDialog(currentTeam.getTeamName() + " score a behind!");
            } else {
                feedType = awayBehindType;
                isOpposition = true;
                showCommentDialog(currentLiveGame.getTeamName() + " score a behind!");
            }
        } else if (currentLiveGame.getIsGameOver() != null && currentLiveGame.getIsGameOver()) {
            showErrorAlert("The Game has ended", "Please start a new game");
        } else {
            showErrorAlert("The Game hasn't started yet", "Please start the game first");
        }
    }

    /**
     * The home-side goal button, mapped to the home or away fields by isHome exactly as
     * homeBookedClicked maps behinds.
     */
    public void homeGoalClicked(View view) {
        boolean isGameStarted = currentLiveGame.getHasStarted();
        if (isGameStarted) {
            if (currentLiveGame.getPlayAsHome()) {
                feedType = homeGoalType;
                isOpposition = false;
                showCommentDialog("GOAL! " + currentTeam.getTeamName() + " score!");
            } else {
                feedType = awayGoalType;
                isOpposition = true;
                showCommentDialog("GOAL! " + currentLiveGame.getTeamName() + " score!");
            }
        } else if (currentLiveGame.getIsGameOver() != null && currentLiveGame.getIsGameOver()) {
            showErrorAlert("The Game has ended", "Please start a new game");
        } else {
            showErrorAlert("The Game hasn't started yet", "Please start the game first");
        }
    }

    /**
     * Sets feedType to "info" so postFeed stores an info row with no score change. The chosen
     * statement is prefixed with the home-side name, which is the opponent when isHome is false;
     * "General Statement" leaves just the name and a space for the user's own text.
     */
    public void homeQuestionClicked(View view) {

        boolean isGameStarted = currentLiveGame.getHasStarted();
        if (isGameStarted) {
            feedType = "info";
            new MaterialDialog.Builder(this)
                    .title(null)
                    .items(statementOptions)
                    .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                            // A blank selection opens nothing; returning true accepts the choice.
                            if (text != null && !text.toString().trim().equals("")) {
                                String statementHead = currentTeam.getTeamName();
                                isOpposition = false;
                                if (!currentLiveGame.getPlayAsHome()) {
                                    statementHead = currentLiveGame.getTeamName();
                                    isOpposition = true;
                                }
                                String message = statementHead + " " + text;
                                if (text.toString().equals("General Statement")) {
                                    message = statementHead + " ";
                                }
                                showCommentDialog(message);
                            }
                            return true;
                        }
                    })
                    .positiveText("Choose")
                    .negativeText("Cancel")
                    .show();
        } else if (currentLiveGame.getIsGameOver() != null && currentLiveGame.getIsGameOver()) {
            showErrorAlert("The Game has ended", "Please start a new game");
        } else {
            showErrorAlert("The Game hasn't started yet", "Please start the game first");
        }
    }


    /**
     * Mirror of homeBookedClicked for the away-side behind button: isHome true counts an away
     * behind for the opponent, otherwise a home behind for the team.
     */
    public void awayBookedClicked(View view) {
        boolean isGameStarted = currentLiveGame.getHasStarted();
        if (isGameStarted) {
            if (currentLiveGame.getPlayAsHome()) {
                feedType = awayBehindType;
                isOpposition = true;
                showCommentDialog(currentLiveGame.getTeamName() + " score a behind!");
            } else {
                feedType = homeBehindType;
                isOpposition = false;
                showCommentDialog(currentTeam.getTeamName() + " score a abehind!");
            }
        } else if (currentLiveGame.getIsGameOver() != null && currentLiveGame.getIsGameOver()) {
            showErrorAlert("The Game has ended", "Please start a new game");
        } else {
            showErrorAlert("The Game hasn't started yet", "Please start the game first");
        }
    }

    /**
     * Mirror of homeGoalClicked for the away-side goal button.
     */
    public void awayGoalClicked(View view) {
        boolean isGameStarted = currentLiveGame.getHasStarted();
        if (isGameStarted) {
            if (currentLiveGame.getPlayAsHome()) {
                feedType = awayGoalType;
                isOpposition = true;
                showCommentDialog("GOAL! " + currentLiveGame.getTeamName() + " score!");
            } else {
                feedType = homeGoalType;
                isOpposition = false;
                showCommentDialog("GOAL! " + currentTeam.getTeamName() + " score!");
            }
        } else if (currentLiveGame.getIsGameOver() != null && currentLiveGame.getIsGameOver()) {
            showErrorAlert("The Game has ended", "Please start a new game");
        } else {
            showErrorAlert("The Game hasn't started yet", "Please start the game first");
        }
    }


    /**
     * Mirror of homeQuestionClicked: the statement is prefixed with the away-side name, which is
     * the team when isHome is false.
     */
    public void awayQuestionClicked(View view) {
        boolean isGameStarted = currentLiveGame.getHasStarted();
        if (isGameStarted) {
            feedType = "info";
            new MaterialDialog.Builder(this)
                    .title(null)
                    .items(statementOptions)
                    .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                        @Override
                        public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                            if (text != null && !text.toString().trim().equals("")) {
                                String statementHead = currentLiveGame.getTeamName();
                                isOpposition = true;
                                if (!currentLiveGame.getPlayAsHome()) {
                                    statementHead = currentTeam.getTeamName();
                                    isOpposition = false;
                                }
                                String message = statementHead + " " + text;
                                if (text.toString().equals("General Statement")) {
                                    message = statementHead + " ";
                                }
                                showCommentDialog(message);
                            }
                            return true;
                        }
                    })
                    .positiveText("Choose")
                    .negativeText("Cancel")
                    .show();
        } else if (currentLiveGame.getIsGameOver() != null && currentLiveGame.getIsGameOver()) {
            showErrorAlert("The Game has ended", "Please start a new game");
        } else {
            showErrorAlert("The Game hasn't started yet", "Please start the game first");
        }
    }

    /**
     * Before the first quarter (period 0) the match details are edited on another screen; once
     * play has begun the quarter scores are edited in place.
     */
    public void btnEditClicked(View view){
        if(currentLiveGame == null || currentTeam == null) return;
        if(currentLiveGame.getCurrentPeriod() == 0){
            openEditGame();
        } else {
            enableScoreEditing();
        }

    }

    /**
     * Opens the group chat for this game with both models as extras.
     */
    public void btnGroupChatClicked(View view){
        if(currentLiveGame == null || currentTeam == null) return;
        Intent intent = new Intent(this, GroupChatActivity.class);
        intent.putExtra("currentTeam", currentTeam);
        intent.putExtra("currentLiveGame", currentLiveGame);
        startActivity(intent);
        overridePendingTransition(R.anim.push_to_left_in, R.anim.push_to_left_out );
    }

    /**
     * Opens the AFL line-up screen with both models as extras.
     */
    public void btnLineUpClicked(View view){
        if(currentLiveGame == null || currentTeam == null) return;
        Intent intent = new Intent(this, AFLFormationActivity.class);
        intent.putExtra("currentTeam", currentTeam);
        intent.putExtra("currentLiveGame", currentLiveGame);
        startActivity(intent);
        overridePendingTransition(R.anim.push_to_left_in, R.anim.push_to_left_out );
    }

    /**
     * Opens the live feed list for this game with both models as extras.
     */
    public void btnLiveFeedClicked(View view) {
        Intent intent = new Intent(this, ViewAFLLiveFeedActivity.class);
        intent.putExtra("currentTeam", currentTeam);
        intent.putExtra("currentLiveGame", currentLiveGame);
        startActivity(intent);
        overridePendingTransition(R.anim.push_to_left_in, R.anim.push_to_left_out);
    }

    /**
     * Lets the scorer pick a player, asks for confirmation, then posts a MOTM feed row "Best on
     * Ground: <name>". The list comes from playerNames, so a tap does nothing until loadPlayers
     * has delivered a result.
     */
    public void btnMOTMClicked(View view) {
        if (playerNames == null) return;
        new MaterialDialog.Builder(this)
                .title("Best on Ground")
                .items(playerNames)
                .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        if (which != -1) {
                            // Same index into players, which loadPlayers fills in the same order
                            // as playerNames.
                            bestOnGroundPlayer = (SquadMember) players.get(which);
                            new MaterialDialog.Builder(AFLTimerActivity.this)
                                    .title("Best on Ground")
                                    .content("Do you want to award " + bestOnGroundPlayer.getName() + " as the Best on Ground?")
                                    .positiveText("Yes")
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog confirmDialog, DialogAction action) {
                                            confirmDialog.dismiss();
                                            showLoading();
                                            String message = "Best on Ground: " + bestOnGroundPlayer.getName();
                                            ParseObject liveFeed = ParseObject.create("LiveFeed");
                                            liveFeed.put("live_game_object", ParseObject.createWithoutData("LiveGame", currentLiveGame.getObjectId()));
                                            liveFeed.put("message", message);
                                            liveFeed.put("updated_date", new Date());
                                            liveFeed.put("feed_type", "MOTM");
                                            liveFeed.saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(ParseException e) {
                                                    dismissProgressDialog();
                                                    if (e == null) {
                                                        showSuccessAlert("Best on Ground", "Posted");
                                                    } else {
                                                        e.printStackTrace();
                                                        showErrorAlert("Oopps!", "There is a problem while posting your feed.\nPlease try again later.");
                                                    }
                                                }
                                            });
                                        }
                                    })
                                    .negativeText("No")
                                    .build()
                                    .show();
                        }
                        return false;
                    }
                })
                .positiveText("Choose")
                .negativeText("Cancel")
                .show();
    }

    /**
     * Decides between starting and ending from the button's label as set by updateStartStopButton;
     * both paths ask for confirmation first.
     */
    public void startStopClicked(View view){
        Button btn = (Button) view;
        if(btn.getText().toString().startsWith("Start")){
            String title = "";
            if(currentLiveGame.getCurrentPeriod() == 0){
                title = "Start the game";
            } else if(currentLiveGame.getCurrentPeriod() == 1){
                title = "Start the 2nd Quarter";
            } else if(currentLiveGame.getCurrentPeriod() == 2){
                title = "Start the 3rd Quarter";
            } else if(currentLiveGame.getCurrentPeriod() == 3){
                title = "Start the 4th Quarter";
            }

            // Rebuilt on every tap and held in startStopDialog; Yes runs startGame and No only
            // dismisses.
            startStopDialog = new MaterialDialog.Builder(this)
                    .title(title)
                    .content("Are you sure?")
                    .positiveText("Yes")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                           startGame();
                        }
                    })
                    .negativeText("No")
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .build();
            startStopDialog.show();
        }
        else {
            String title = "";
            if(currentLiveGame.getCurrentPeriod() == 1){
                title = "End the 1st Quarter";
            } else if(currentLiveGame.getCurrentPeriod() == 2){
                title = "End the 2nd Quarter";
            } else if(currentLiveGame.getCurrentPeriod() == 3){
                title = "End the 3rd Quarter";
            }else{
                title = "End the Match";
            }

            // Yes runs endGame, which closes the current quarter or, after period 3, the whole
            // match.
            startStopDialog = new MaterialDialog.Builder(this)
                    .title(title)
                    .content("Are you sure?")
                    .positiveText("Yes")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            endGame();
                        }
                    })
                    .negativeText("No")
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .build();
            startStopDialog.show();
        }
    }

    /**
     * Request code 1 is the one onRequestPermissionsResult handles; with the permission already
     * granted the picker opens at once.
     */
    public void uploadImageTapped(View view){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    1);
        } else {
            ImagePicker.pickImage(this);
        }
    }


    public void btnNoClicked(View view){
        if(shareDialog != null){
            shareDialog.dismiss();
        }
    }

    /**
     * Closes the share dialog, writes shareBitmap to the cache file and hands it to the system
     * share sheet.
     */
    public void btnYesClicked(View view){
        if(shareDialog != null){
            shareDialog.dismiss();
        }


        saveShareImage(getApplicationContext(), shareBitmap);
        File imagePath = new File(getApplicationContext().getCacheDir(), "images");
        File newFile = new File(imagePath, "share.png");
        // The authority string must match the one declared for the FileProvider, and the file must
        // lie in a path that provider exposes, or getUriForFile throws.
        Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), "bradazo.live.scoring.app.fileprovider", newFile);

        if (contentUri != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            // setDataAndType uses the content resolver's type for the URI, and EXTRA_STREAM
            // carries the same URI for ACTION_SEND receivers.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // temp permission for receiving app to read this file
            shareIntent.setDataAndType(contentUri, getContentResolver().getType(contentUri));
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            startActivity(Intent.createChooser(shareIntent, "Share Image"));
        }
    }

    /**
     * Counts the player query callback runs since loadPlayers last reset it.
     */
    int playerLoadCount;

    /**
     * Request code 234 is the image picker result; a cancelled pick does nothing, and other codes
     * go to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // image picker result
            case ImagePicker.REQUEST_CODE:
                if(resultCode == RESULT_OK) {
                    pendingBitmap = ImagePicker.getPickedBitmap(this, requestCode, resultCode, data);

                    // The upload dialog is built once and reused; its image, caption field and
                    // button listeners are bound again on every pick, and the caption is cleared.
                    if(uploadDialog == null){
                        uploadDialog = new MaterialDialog.Builder(this)
                                .customView(R.layout.upload_picture_dialog, false)
                                .show();
                    } else {
                        uploadDialog.show();
                    }
                    View dialogView  = uploadDialog.getCustomView();
                    ImageView img = (ImageView) dialogView.findViewById(R.id.imageUpload);

                    img.setImageBitmap(pendingBitmap);

                    photoDescInput = (EditText) dialogView.findViewById(R.id.imageDesc);
                    photoDescInput.setText("");

                    Button cancelButton = (Button) dialogView.findViewById(R.id.btnCancel);
                    cancelButton.setOnClickListener(uploadCancelListener);

                    Button okButton = (Button) dialogView.findViewById(R.id.btnUpdate);
                    okButton.setOnClickListener(uploadListener);

                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Finds every view before anything is drawn, registers the three local receivers, reads the
     * Team and Match extras and then draws the screen. The button, the full redraw, the player
     * list and the chat count follow in that order because each reads the models just read from
     * the intent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_afltimer);
        cropImageView = (CropImageView) findViewById(R.id.cropImageView);
        cropView = (LinearLayout) findViewById(R.id.cropView);
        mainView = (LinearLayout) findViewById(R.id.mainView);
        homeTeamImage = (ImageView) findViewById(R.id.homeTeamImage);
        awayTeamImage = (ImageView) findViewById(R.id.awayTeamImage);
        homeTeamName = (AutofitTextView) findViewById(R.id.homeTeamName);
        homeTeamInitial = (AutofitTextView) findViewById(R.id.homeTeamInitial);
        homeButtonsTeamName = (AutofitTextView) findViewById(R.id.homeTeamName2);
        homeQuartersTeamName = (AutofitTextView) findViewById(R.id.homeTeamName3);
        awayTeamName = (AutofitTextView) findViewById(R.id.awayTeamName);
        awayTeamInitial = (AutofitTextView) findViewById(R.id.awayTeamInitial);
        awayButtonsTeamName = (AutofitTextView) findViewById(R.id.awayTeamName2);
        awayQuartersTeamName = (AutofitTextView) findViewById(R.id.awayTeamName3);
        homeTeamScore = (TextView) findViewById(R.id.homeTeamScore);
        homeTeamSubscore = (TextView) findViewById(R.id.homeTeamSubscore);
        awayTeamScore = (TextView) findViewById(R.id.awayTeamScore);
        awayTeamSubscore = (TextView) findViewById(R.id.awayTeamSubscore);
        titleText = (AutofitTextView) findViewById(R.id.title);
        kickOffDateText = (AutofitTextView) findViewById(R.id.kickOffDate);
        teamFollowersText = (AutofitTextView) findViewById(R.id.teamFollowers);
        teamLeagueText = (AutofitTextView) findViewById(R.id.teamLeague);
        startStopButton = (Button) findViewById(R.id.startStopBtn);
        gameIndicator = (TextView) findViewById(R.id.gameIndicator);
        gameTimeText = (TextView) findViewById(R.id.gameTime);
        badgeView =  (RelativeLayout) findViewById(R.id.badgeView);
        badgeCountText = (AutofitTextView) findViewById(R.id.badgeCount);
        btnLineUpLayout = (LinearLayout) findViewById(R.id.btnLineUp);
        btnMotmLayout = (LinearLayout) findViewById(R.id.btnMOTM);
        motmShareLayout = (LinearLayout) findViewById(R.id.motmShareLayout);
        motmPlayerNameText = (AutofitTextView) findViewById(R.id.motmPlayerName);
        homeQ1Input = (EditText) findViewById(R.id.homeQ1);
        awayQ1Input = (EditText) findViewById(R.id.awayQ1);
        homeQ2Input = (EditText) findViewById(R.id.homeQ2);
        awayQ2Input = (EditText) findViewById(R.id.awayQ2);
        homeQ3Input = (EditText) findViewById(R.id.homeQ3);
        awayQ3Input = (EditText) findViewById(R.id.awayQ3);
        homeQ4Input = (EditText) findViewById(R.id.homeQ4);
        awayQ4Input = (EditText) findViewById(R.id.awayQ4);

        goalShareLayout = (LinearLayout) findViewById(R.id.goalShareLayout);
        goalShareHomeTeamNameText = (AutofitTextView) findViewById(R.id.goalShareHomeTeamName);
        goalShareScoreText = (TextView) findViewById(R.id.goalShareScore);
        goalShareAwayTeamNameText = (AutofitTextView) findViewById(R.id.goalShareAwayTeamName);
        goalShareTeamImage = (ImageView) findViewById(R.id.goalShareTeamImage);
        goalSharePlayerNameText = (TextView) findViewById(R.id.goalSharePlayerName);

        matchShareLayout = (LinearLayout) findViewById(R.id.matchShareLayout);
        matchShareTitleText = (AutofitTextView) findViewById(R.id.matchShareTitle);
        matchShareHomeTeamNameText = (AutofitTextView) findViewById(R.id.matchShareHomeTeamName);
        matchShareScoreText = (TextView) findViewById(R.id.matchShareScore);
        matchShareAwayTeamNameText = (AutofitTextView) findViewById(R.id.matchShareAwayTeamName);
        matchShareTeamImage = (ImageView) findViewById(R.id.matchShareTeamImage);

        editButton = (ImageButton) findViewById(R.id.btnEdit);
        saveButton = (Button) findViewById(R.id.btnSave);

        dayMonthFormat = new SimpleDateFormat("dd MMM");

        // Register the local broadcast receivers
        LocalBroadcastManager.getInstance(this).registerReceiver(gameEditedReceiver, new IntentFilter("LiveGameHadEdited"));
        // Each receiver registered here is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(chatReadReceiver, new IntentFilter("ChatHadRead"));
        LocalBroadcastManager.getInstance(this).registerReceiver(gameInfoReceiver, new IntentFilter("GameInfoDidChanged"));

        // Statement options for the info feed
        statementOptions = new String[]{"General Statement",
                "Out of bounds on the full",
                "Caught holding the ball",
                "Freekick",
                "Lining up a set shot",
                "Ball Up",
                "Freekick Against"};

        dateFormat = new SimpleDateFormat("dd MMM");

        // Both extras must be present: the lines below dereference currentTeam and currentLiveGame
        // straight away.
        currentTeam = (Team) getIntent().getSerializableExtra("currentTeam");
        currentLiveGame = (Match) getIntent().getSerializableExtra("currentLiveGame");

        teamImageView = (RoundedImageView) findViewById(R.id.teamImageView);

        loadImage(currentTeam.getImageUrl(), teamImageView, false);

        // Sets the button before the full redraw; at period 0 it returns early and the layout's
        // text stays.
        updateStartStopButton();

        refreshGameViews();

        // Player and chat queries run in the background and update their fields when results
        // arrive.
        loadPlayers();

        countChats();
    }

    @Override
    protected void onDestroy() {
        // Cancels the clock so its task no longer posts to a destroyed activity, and clears the
        // field.
        if(gameTimer != null){
            gameTimer.cancel();
            gameTimer = null;
        }

        // Matches the three registrations in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gameEditedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(chatReadReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gameInfoReceiver);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Only request code 1 is handled. A cancelled request gives empty result arrays, and a
            // denied one leaves the picker closed.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ImagePicker.pickImage(this);
                }
                return;
            }
        }
    }
}
