/*
 * Robolectric tests that run TimerActivity, the live match console, against a Parse backend whose
 * info log is read from disk. setUp signs up a user and saves a team, two players and placeholder
 * rows before each test. Each test saves a LiveGame row through game, opens the console with open,
 * and drives it by calling its click handlers or the dialogs they raise. It then polls server
 * rows, LiveFeed rows and the logged SendNotification params. The dialog helpers act on whichever
 * dialog was shown last, so each step must come right after the one that raised its dialog, and
 * logOut ends the session after each test.
 */
package bradazo.live.scoring.app.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.squareup.picasso.PicassoProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.model.Match;
import app.model.Team;
import bradazo.live.scoring.app.Backend;
import bradazo.live.scoring.app.R;
import bradazo.live.scoring.app.following.FollowingActivity;
import bradazo.live.scoring.app.following.GroupChatActivity;
import bradazo.live.scoring.app.following.ViewLiveFeedActivity;
import cn.pedant.SweetAlert.SweetAlertDialog;

/**
 * Runs in Robolectric's simulated Android, where work posted to the main looper runs only when a
 * test idles it, as confirm and the idleFor calls do.
 */
@RunWith(RobolectricTestRunner.class)
public class TimerActivityTest {

    /** Parse Server's info log (scripts/start-backend.sh): it records each cloud call with its params. */
    private static final File SERVER_LOGS = new File("/tmp/live-scoring-backend/logs");

    /**
     * Scorer signed up for each test; game passes this user's object id as the creator, and tests
     * that need someone else override created_by.
     */
    private ParseUser user;
    /**
     * Team owned by user; a test may put fields on it before open, and open saves them so the
     * console reads them.
     */
    private ParseObject team;
    /**
     * Ann is the squad's first player, so clickRow position 0 is hers in the console's list, as
     * the goal test's prefilled "GOAL! Ann scores!" shows.
     */
    private ParseObject ann;
    /**
     * Bob is row 1 in the squad list and index 1 in the player pickers.
     */
    private ParseObject bob;

    @Before
    public void setUp() throws ParseException {
        Robolectric.setupContentProvider(PicassoProvider.class); // a merged manifest would start it
        // install-time permission of the manifest, which saveEventually needs
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        user = Backend.signUp("Sam Scorer");
        // Backend.unique keeps each test's team name distinct; the false flag is the one
        // SearchActivityTest sets true for its private team.
        team = Backend.team(user, Backend.unique("United "), false);
        ann = player("Ann");
        bob = player("Bob");
        // PostgreSQL answers queries on a column no row has yet with an error: give the columns a row
        ParseObject columns = new ParseObject("LiveFeed");
        columns.put("player_object", ann);
        Backend.save(columns);
        ParseObject deleted = new ParseObject("LiveGame");
        deleted.put("is_deleted", true);
        Backend.save(deleted);
    }

    @After
    public void logOut() {
        ParseUser.logOut();
    }

    /**
     * Saves a Player whose team_object points at the team so the console's squad load finds it,
     * and returns the saved object whose id assertions compare against.
     */
    private ParseObject player(String name) throws ParseException {
        ParseObject player = new ParseObject("Player");
        player.put("team_object", team);
        player.put("name", name);
        return Backend.save(player);
    }

    /** A LiveGame row as CreateLiveGameActivity writes it, then the given field/value pairs. */
    private ParseObject game(Object... fields) throws ParseException {
        // Extra field/value pairs are applied after the defaults, which is how tests set
        // play_as_home, periods, scores or another created_by.
        return Backend.footballGame(team, "Rovers", user.getObjectId(), fields);
    }

    /**
     * The 60000L literal makes the product a long: minutesAgo(50) subtracts 3,000,000 ms from now,
     * and large minute counts cannot overflow an int.
     */
    private static Date minutesAgo(int minutes) {
        return new Date(System.currentTimeMillis() - minutes * 60000L);
    }

    /** Opens the console as its callers do and waits for the squad and the card lists. */
    private TimerActivity open(ParseObject game) throws ParseException {
        // Saves first so fields a test put on the team, such as sharing_enabled or
        // enable_live_chat, are on the server before the console loads it.
        Backend.save(team);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TimerActivity.class);
        // Team and Match wrap the rows as serializable extras under the same keys the console
        // later passes to the screens it starts.
        intent.putExtra("currentTeam", new Team(team));
        intent.putExtra("currentLiveGame", new Match(game));
        // setup() takes the activity through create, start and resume before the test continues.
        TimerActivity activity = Robolectric.buildActivity(TimerActivity.class, intent).setup().get();
        // pendingLoads reaching 2 and sentOffPlayers being set mark that the squad and the card
        // lists have loaded; sentOffPlayers is private, so it is read through field.
        Backend.await(() -> activity.pendingLoads == 2 && field(activity, "sentOffPlayers") != null);
        return activity;
    }

    /**
     * Reads a private TimerActivity field by reflection; a missing or inaccessible field turns
     * into an AssertionError so the test fails at this point.
     */
    private static Object field(Object owner, String name) {
        try {
            Field field = TimerActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Text of a view on the console itself (the summary header behind it reuses some ids). */
    private static String text(Activity activity, int id) {
        // Looking inside mainView first makes the lookup return the console's view when the
        // summary header holds one with the same id.
        return ((TextView) activity.findViewById(R.id.mainView).findViewById(id)).getText().toString();
    }

    private static MaterialDialog dialog() {
        // Casts the last shown dialog, so calling this while a SweetAlertDialog is the latest
        // throws ClassCastException.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void confirm() {
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // Idling the main looper runs what the click posted, so its effects are in place when
        // confirm returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void choose(int index) {
        // Sets the selection of a single-choice list dialog before confirming, so index counts
        // items in the order getItems returns them.
        MaterialDialog dialog = dialog();
        dialog.setSelectedIndex(index);
        confirm();
    }

    /** Posts the open comment dialog, checking its prefilled text, and waits for the success alert. */
    private static void postComment(String expected) {
        // Checks the comment text the console prefilled, such as "GOAL! Ann scores!", before
        // posting it unchanged.
        View view = dialog().getCustomView();
        assertEquals(expected, ((EditText) view.findViewById(R.id.comment)).getText().toString());
        view.findViewById(R.id.btnOK).performClick();
        awaitAlert(SweetAlertDialog.SUCCESS_TYPE, "Post Feed");
    }

    private static void clickRow(TimerActivity activity, int position, int button) {
        ListView list = activity.findViewById(R.id.listView);
        // Asks the adapter for a fresh row view with no convertView and clicks a button in it, so
        // the listener bound in getView runs without laying out the list.
        list.getAdapter().getView(position, null, list).findViewById(button).performClick();
    }

    private static ParseObject fetch(ParseObject object) {
        try {
            // Queries the server by class and id, so the result reflects what was saved rather
            // than the local object's fields.
            return ParseQuery.getQuery(object.getClassName()).get(object.getObjectId());
        } catch (ParseException e) {
            throw new AssertionError(e);
        }
    }

    private static List<ParseObject> feeds(ParseObject game, String type) {
        // Filtering on game and feed_type and sorting by createdAt makes index count - 1 in
        // awaitFeed the count-th row of that type.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("LiveFeed");
        query.whereEqualTo("live_game_object", game);
        query.whereEqualTo("feed_type", type);
        query.orderByAscending("createdAt");
        try {
            return query.find();
        } catch (ParseException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the count-th LiveFeed row of the type and returns it. */
    private static ParseObject awaitFeed(ParseObject game, String type, int count) {
        // Waits for at least count rows, so rows posted earlier for the same game let the wait end
        // at once.
        Backend.await(() -> feeds(game, type).size() >= count);
        return feeds(game, type).get(count - 1);
    }

    /** SendNotification params the backend received for the game, oldest first. */
    private static List<JSONObject> pushes(ParseObject game) {
        List<JSONObject> params = new ArrayList<>();
        // listFiles returns null when the log directory is missing; that case becomes an empty
        // array, so awaitPush keeps waiting instead of throwing NullPointerException.
        File[] logs = SERVER_LOGS.listFiles((dir, name) -> name.startsWith("parse-server.info"));
        for (File log : logs == null ? new File[0] : logs) {
            try {
                for (String line : Files.readAllLines(log.toPath())) {
                    // Each log line is parsed as one JSON object; a line that isn't valid JSON
                    // throws and fails the test through the catch below.
                    JSONObject entry = new JSONObject(line);
                    JSONObject p = entry.optJSONObject("params");
                    // Only SendNotification entries whose liveGameId is this game's id are kept,
                    // which leaves out pushes for any other game in the same log.
                    if ("SendNotification".equals(entry.optString("functionName")) && p != null
                            && game.getObjectId().equals(p.optString("liveGameId"))) {
                        params.add(p);
                    }
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        return params;
    }

    private static JSONObject awaitPush(ParseObject game, int count) {
        // Polls the log until that many pushes exist for the game, then returns the count-th one.
        Backend.await(() -> pushes(game).size() >= count);
        return pushes(game).get(count - 1);
    }

    private static void awaitAlert(int type, String title) {
        // Waits for an alert of the given type, then checks its title against the expected one and
        // dismisses it.
        Backend.await(() -> Backend.alertShown(type));
        assertEquals(title, Backend.latestAlert().getTitleText());
        Backend.latestAlert().dismiss();
    }

    private static void startStop(TimerActivity activity, String title, String next) {
        // Calls the handler directly, checks the confirmation title, confirms, then waits until
        // the button label becomes next; the label is how the tests tell which period comes next.
        TextView button = activity.findViewById(R.id.startStopBtn);
        activity.startStopClicked(button);
        assertEquals(title, dialog().getTitleView().getText().toString());
        confirm();
        Backend.await(() -> next.equals(button.getText().toString()));
    }

    @Test
    public void creatorStartsAndEndsBothHalvesAndTheResultIsWritten() throws Exception {
        ParseObject game = game();
        TimerActivity activity = open(game);
        activity.homeGoalClicked(null);
        // Goals are refused with this alert until the game has started.
        awaitAlert(SweetAlertDialog.ERROR_TYPE, "The Game hasn't started yet");

        startStop(activity, "Start the Game", "End 1st Half");
        ParseObject row = fetch(game);
        assertTrue(row.getBoolean("has_started"));
        assertEquals(1, row.getInt("current_period"));
        // The clock shows 0' right after kick-off.
        assertEquals("0'", text(activity, R.id.gameTime));
        assertEquals("KICK OFF!", awaitFeed(game, "info", 1).getString("message"));
        Backend.await(() -> fetch(team).getBoolean("is_live"));
        assertEquals("live", fetch(team).getString("game_status"));

        JSONObject push = awaitPush(game, 1);
        String teamName = team.getString("team_name");
        // The push message names the team before Rovers, while liveGameTitle below puts Rovers
        // first.
        assertEquals(teamName + " V Rovers 1st Half just started", push.getString("message"));
        assertEquals("goal_notification", push.getString("notificationType"));
        assertEquals("live_feed", push.getString("pushType"));
        assertEquals(team.getObjectId(), push.getString("teamId"));
        assertEquals("Rovers v " + teamName, push.getString("liveGameTitle"));
        assertEquals("Football", push.getString("sport"));
        // The scorer is the team's only member, so membersArray starts with the user's id.
        assertEquals(user.getObjectId(), push.getJSONArray("membersArray").getString(0));

        startStop(activity, "End the 1st half", "Start 2nd Half");
        ParseObject halfTime = awaitFeed(game, "highlight", 1);
        assertEquals("Half Time :", halfTime.getString("period"));
        assertEquals("[ 0 - 0 ]", halfTime.getString("score"));
        // At half time the clock text changes to HT.
        assertEquals("HT", text(activity, R.id.gameTime));

        startStop(activity, "Start the 2nd half", "End 2nd Half");
        // The second half's clock starts at 45'.
        assertEquals("45'", text(activity, R.id.gameTime));

        startStop(activity, "End the 2nd half", "End Game");
        assertFalse(activity.findViewById(R.id.startStopBtn).isEnabled());
        assertTrue(fetch(game).getBoolean("is_game_over"));
        assertEquals("Full Time :", awaitFeed(game, "highlight", 2).getString("period"));
        Backend.await(() -> "ended".equals(fetch(team).getString("game_status")));
        assertFalse(fetch(team).getBoolean("is_live"));
        // 0-0 records D in games_result_array; the other tests record W for 2-1 and L for 1-3.
        assertEquals(Collections.singletonList("D"), fetch(team).getList("games_result_array"));
        // After the final whistle the player-of-the-match button appears and the line-up button is
        // hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnMOTM).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnLineUp).getVisibility());
        activity.homeGoalClicked(null);
        // Goals are refused again once the game is over, now with a different title.
        awaitAlert(SweetAlertDialog.ERROR_TYPE, "The Game has ended");
    }

    @Test
    public void levelAfterTheSecondHalfGoesToExtraTimeThenPenaltiesSavedOwnTeamFirst() throws Exception {
        ParseObject game = game("play_as_home", false, "has_extra_time", true, "current_period", 2,
                "has_started", true, "started_time", new Date(), "home_team_score", 1, "away_team_score", 1);
        TimerActivity activity = open(game);

        // A level score with has_extra_time set leads to extra time instead of ending the game.
        startStop(activity, "End the 2nd half", "Start 1st Extra Time");
        assertFalse(fetch(game).getBoolean("is_game_over"));
        startStop(activity, "Start the Game", "End 1st Extra Time");
        // Extra time has its own clock: ET 0' when its first period starts and ET 15' at its
        // second.
        assertEquals("ET 0'", text(activity, R.id.gameTime));
        startStop(activity, "End the 1st Half of Extra Time", "Start 2nd Extra Time");
        startStop(activity, "Start the Game", "End 2nd Extra Time");
        assertEquals("ET 15'", text(activity, R.id.gameTime));
        startStop(activity, "End the game", "End Game");
        assertTrue(fetch(game).getBoolean("is_game_over"));
        assertEquals("After Extra Time :", awaitFeed(game, "highlight", 3).getString("period"));

        MaterialDialog penalties = dialog();
        View view = penalties.getCustomView();
        // With play_as_home false the dialog puts Rovers in the home slot, so the team's own
        // shootout score goes in awayTeamScore.
        assertEquals("Rovers", ((TextView) view.findViewById(R.id.homeTeamName)).getText().toString());
        EditText rovers = view.findViewById(R.id.homeTeamScore);
        EditText ours = view.findViewById(R.id.awayTeamScore);
        rovers.setText("4");
        ours.setText("4");
        view.findViewById(R.id.btnUpdate).performClick();
        // A level 4-4 shootout is refused as an Invalid Score, and an empty field is refused next.
        awaitAlert(SweetAlertDialog.ERROR_TYPE, "Invalid Score");
        ours.setText("");
        view.findViewById(R.id.btnUpdate).performClick();
        awaitAlert(SweetAlertDialog.ERROR_TYPE, "Field Required");

        // Own 5 against Rovers' 4 passes both checks and asks for confirmation.
        ours.setText("5");
        view.findViewById(R.id.btnUpdate).performClick();
        assertEquals("Save Penalty Score", dialog().getTitleView().getText().toString());
        confirm();
        awaitAlert(SweetAlertDialog.SUCCESS_TYPE, "Save Penalty Shootout Score");
        assertFalse(penalties.isShowing());
        ParseObject row = fetch(game);
        // The 5 typed in the away field is saved as home_penalty_score and Rovers' 4 as
        // away_penalty_score.
        assertEquals(5, row.getInt("home_penalty_score"));
        assertEquals(4, row.getInt("away_penalty_score"));
        // its "won on penalties" feed goes by saveEventually, which waits for a network Robolectric does not report
    }

    @Test
    public void extraTimeIsNotPlayedWhenTheSecondHalfEndsWithAWinner() throws Exception {
        ParseObject game = game("has_extra_time", true, "current_period", 2, "has_started", true,
                "started_time", new Date(), "home_team_score", 2, "away_team_score", 1);
        TimerActivity activity = open(game);
        startStop(activity, "End the 2nd half", "End Game");
        assertTrue(fetch(game).getBoolean("is_game_over"));
        Backend.await(() -> Collections.singletonList("W").equals(fetch(team).getList("games_result_array")));
    }

    @Test
    public void onlyTheCreatorOrTheAssignedScorerMayStart() throws Exception {
        // created_by is another id in both games; this one names the user as scorer_id and may
        // start.
        ParseObject assigned = game("created_by", "someoneElse", "scorer_id", user.getObjectId());
        startStop(open(assigned), "Start the Game", "End 1st Half");
        assertTrue(fetch(assigned).getBoolean("has_started"));

        ParseObject discharged = game("created_by", "someoneElse", "scorer_id", "anotherScorer");
        TimerActivity activity = open(discharged);
        activity.startStopClicked(activity.findViewById(R.id.startStopBtn));
        confirm();
        // The refusal alert comes after the confirmation, so the test waits for it instead of
        // using awaitAlert, which would dismiss it.
        Backend.await(() -> Backend.alertShown(SweetAlertDialog.ERROR_TYPE));
        assertEquals("Access is revoked", Backend.latestAlert().getTitleText());
        // Idling three seconds of looper time lets the delayed move to FollowingActivity run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FollowingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The refused start leaves has_started false on the server.
        assertFalse(fetch(discharged).getBoolean("has_started"));
    }

    @Test
    public void goalsForEitherSideIncrementTheScoreAndPostScoredFeeds() throws Exception {
        ParseObject game = game("play_as_home", false, "current_period", 1, "has_started", true,
                "started_time", minutesAgo(50));
        TimerActivity activity = open(game);
        // 50 minutes in the first half show as 45' with 5 added.
        assertEquals("45'+5", text(activity, R.id.gameTime));

        clickRow(activity, 0, R.id.GButton);
        postComment("GOAL! Ann scores!");
        ParseObject own = awaitFeed(game, "scored", 1);
        assertEquals(ann.getObjectId(), own.getParseObject("player_object").getObjectId());
        // The feed's score is home first, so Rovers' 0 leads; minutes stays at 45' without the
        // added time.
        assertEquals("0 - 1", own.getString("score"));
        assertEquals("45'", own.getString("minutes"));
        assertFalse(own.getBoolean("is_opposition"));
        // home_team_score holds the team's own goals even away, while the screen shows them under
        // awayTeamScore.
        assertEquals(1, fetch(game).getInt("home_team_score"));
        assertEquals("1", text(activity, R.id.awayTeamScore));
        JSONObject push = awaitPush(game, 1);
        assertEquals("GOAL! Ann scores!", push.getString("message"));
        assertEquals("goal_notification", push.getString("notificationType"));

        // With play_as_home false the home goal button is Rovers', so this goal is the
        // opposition's and has no player.
        activity.homeGoalClicked(null);
        postComment("GOAL! Rovers score!");
        ParseObject theirs = awaitFeed(game, "scored", 2);
        assertNull(theirs.getParseObject("player_object"));
        assertEquals("1 - 1", theirs.getString("score"));
        assertTrue(theirs.getBoolean("is_opposition"));
        assertEquals(1, fetch(game).getInt("away_team_score"));
        assertEquals("1", text(activity, R.id.homeTeamScore));
    }

    @Test
    public void cardsAndStatementsPostFeedsAndASentOffPlayerGetsNoMore() throws Exception {
        ParseObject game = game("current_period", 1, "has_started", true, "started_time", new Date());
        TimerActivity activity = open(game);

        // Row 1 is Bob; BButton opens his card choice.
        clickRow(activity, 1, R.id.BButton);
        assertEquals(Arrays.asList("Yellow Card", "Red Card"), dialog().getItems());
        choose(0);
        postComment("Bob got a Yellow Card");
        assertEquals(bob.getObjectId(), awaitFeed(game, "yellow card", 1).getParseObject("player_object").getObjectId());

        clickRow(activity, 1, R.id.BButton);
        assertEquals(Arrays.asList("Yellow/Red Card", "Red Card"), dialog().getItems());
        choose(0);
        postComment("Bob got a second Yellow Card");
        awaitFeed(game, "second yellow card", 1);
        clickRow(activity, 1, R.id.GButton);
        // Once Bob has a second yellow, a goal for him is refused.
        awaitAlert(SweetAlertDialog.ERROR_TYPE, "Player is out");

        activity.awayBookedClicked(null);
        // Index 2 picks the third item of the opposition card list, which posts a red card feed.
        choose(2);
        postComment("Rovers got a Red Card");
        ParseObject red = awaitFeed(game, "red card", 1);
        assertTrue(red.getBoolean("is_opposition"));
        assertNull(red.getParseObject("player_object"));

        activity.homeQuestionClicked(null);
        // Item 1 of the statement list gives the prefilled text checked next.
        choose(1);
        postComment("ABC attacking corner");
        ParseObject statement = awaitFeed(game, "info", 1);
        assertFalse(statement.getBoolean("is_opposition"));
        assertEquals("feed_notification", awaitPush(game, 4).getString("notificationType"));

        // a new console reads the cards back from the feed
        TimerActivity reopened = open(game);
        // Even the question button on Bob's row is refused once the reopened console has read his
        // cards.
        clickRow(reopened, 1, R.id.questionButton);
        awaitAlert(SweetAlertDialog.ERROR_TYPE, "Player is out");
    }

    @Test
    public void substitutionPostsAFeedRowForTwoDifferentPlayers() throws Exception {
        ParseObject game = game("current_period", 1, "has_started", true, "started_time", new Date());
        TimerActivity activity = open(game);
        assertTrue(activity.findViewById(R.id.btnSub).isEnabled());

        activity.btnSubClicked(null);
        View view = dialog().getCustomView();
        view.findViewById(R.id.btnPlayerIn).performClick();
        // Both pickers list the squad in order, so index 0 is Ann in each.
        choose(0);
        view.findViewById(R.id.btnPlayerOut).performClick();
        choose(0);
        view.findViewById(R.id.btnUpdate).performClick();
        awaitAlert(SweetAlertDialog.ERROR_TYPE, "Invalid");

        view.findViewById(R.id.btnPlayerOut).performClick();
        choose(1);
        assertEquals("Bob", ((TextView) view.findViewById(R.id.btnPlayerOut)).getText().toString());
        view.findViewById(R.id.btnUpdate).performClick();
        ParseObject sub = awaitFeed(game, "substitution", 1);
        assertEquals("Substitution: Ann On, Bob Off.", sub.getString("message"));
        // The game started just now, so the substitution is stamped 0'.
        assertEquals("0'", sub.getString("minutes"));
        JSONObject push = awaitPush(game, 1);
        assertEquals("Substitution: Ann On, Bob Off.", push.getString("message"));
        assertEquals("feed_notification", push.getString("notificationType"));
    }

    @Test
    public void editedScoreIsSavedOwnTeamFirstAndPlayerOfTheMatchIsPosted() throws Exception {
        ParseObject game = game("play_as_home", false, "current_period", 2, "has_ended", true, "is_game_over", true);
        TimerActivity activity = open(game);

        activity.btnEditClicked(null);
        View view = dialog().getCustomView();
        ((EditText) view.findViewById(R.id.homeTeamScore)).setText("");
        view.findViewById(R.id.btnUpdate).performClick();
        awaitAlert(SweetAlertDialog.ERROR_TYPE, "Field Required");

        activity.btnEditClicked(null);
        ((EditText) view.findViewById(R.id.homeTeamScore)).setText("3");
        ((EditText) view.findViewById(R.id.awayTeamScore)).setText("1");
        view.findViewById(R.id.btnUpdate).performClick();
        awaitAlert(SweetAlertDialog.SUCCESS_TYPE, "Update Score");
        ParseObject row = fetch(game);
        // Rovers' 3 was typed in the home field but is stored as away_team_score, since the row
        // keeps the team's own score first.
        assertEquals(1, row.getInt("home_team_score"));
        assertEquals(3, row.getInt("away_team_score"));
        assertEquals("3", text(activity, R.id.homeTeamScore));
        // 1 against 3 records L.
        assertEquals(Collections.singletonList("L"), fetch(team).getList("games_result_array"));

        activity.btnMOTMClicked(null);
        // Index 1 picks Bob, and the confirm answers the second dialog that follows.
        choose(1);
        confirm();
        assertEquals("Player of the Match: Bob", awaitFeed(game, "MOTM", 1).getString("message"));
        awaitAlert(SweetAlertDialog.SUCCESS_TYPE, "Player of the Match");
    }

    @Test
    public void pickedPhotoIsUploadedAsAPictureFeed() throws Exception {
        ParseObject game = game("current_period", 1, "has_started", true, "started_time", new Date());
        TimerActivity activity = open(game);

        activity.uploadImageTapped(null);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT,
                ((Intent) picker.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Writes a real 40x30 PNG so the console has an image to decode from the returned Uri.
        File photo = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Delivers the picked file to the activity's result handler as the picker would.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        View view = dialog().getCustomView();
        assertNotNull(((ImageView) view.findViewById(R.id.imageUpload)).getDrawable());
        ((EditText) view.findViewById(R.id.imageDesc)).setText("Warm up");
        view.findViewById(R.id.btnUpdate).performClick();
        ParseObject picture = awaitFeed(game, "picture", 1);
        assertEquals("Warm up", picture.getString("message"));
        // Checked by suffix since Parse Server stores files under a generated prefix; the upload
        // is named photo.jpg though the picked file is a PNG.
        assertTrue(picture.getParseFile("feed_file").getName().endsWith("photo.jpg"));
        awaitAlert(SweetAlertDialog.SUCCESS_TYPE, "Upload Photo");
    }

    @Test
    public void halfTimeShareImageGoesOutThroughTheFileProviderWhenSharingIsOn() throws Exception {
        team.put("sharing_enabled", true);
        ParseObject game = game("current_period", 1, "has_started", true, "started_time", new Date());
        TimerActivity activity = open(game);

        startStop(activity, "End the 1st half", "Start 2nd Half");
        assertEquals("HALF TIME!", ((TextView) activity.findViewById(R.id.matchShareTitle)).getText().toString());
        assertEquals("0 - 0", ((TextView) activity.findViewById(R.id.matchShareScore)).getText().toString());
        ImageView preview = dialog().getCustomView().findViewById(R.id.shareImageView);
        // The preview holds a bitmap drawn from the share card.
        assertNotNull(((BitmapDrawable) preview.getDrawable()).getBitmap());

        activity.btnYesClicked(null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The Uri uses the fileprovider authority and the images path, which maps to
        // images/share.png in the cache directory checked below.
        assertEquals("content://bradazo.live.scoring.app.fileprovider/images/share.png", uri.toString());
        assertTrue(new File(activity.getCacheDir(), "images/share.png").length() > 0);
    }

    @Test
    public void consoleOpensTheOtherScreensCountsUnreadChatAndShowsTheTutorial() throws Exception {
        team.put("enable_live_chat", true);
        ParseObject game = game();
        for (int i = 0; i < 3; i++) {
            ParseObject chat = new ParseObject("Chat");
            chat.put("live_game_object", game);
            Backend.save(chat);
        }
        // The read count is kept per game under badgeCount- plus the game id in the
        // sample.user.bradazo preferences.
        String badgeKey = "badgeCount-" + game.getObjectId();
        RuntimeEnvironment.getApplication().getSharedPreferences("sample.user.bradazo", 0).edit()
                .putInt(badgeKey, 1).commit();
        TimerActivity activity = open(game);
        View badge = activity.findViewById(R.id.badgeView);
        Backend.await(() -> badge.getVisibility() == View.VISIBLE);
        // 3 chat rows minus 1 read gives 2.
        assertEquals("2", text(activity, R.id.badgeCount));
        activity.getSharedPreferences("sample.user.bradazo", 0).edit().putInt(badgeKey, 3).commit();
        // After the read count is set to all 3, the ChatHadRead broadcast makes the console
        // recount, and a count of 0 hides the badge.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("ChatHadRead"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, badge.getVisibility());

        View tutorial = activity.findViewById(R.id.tutorialView);
        ViewPager pager = activity.findViewById(R.id.viewpager);
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        assertEquals(3, pager.getAdapter().getCount());
        activity.tutorialNextClicked(null);
        assertEquals(1, pager.getCurrentItem());
        activity.tutorialBackClicked(null);
        assertEquals(0, pager.getCurrentItem());
        activity.closeTutorClicked(null);
        // The overlay is gone only after a second of looper time has been idled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, tutorial.getVisibility());

        activity.btnLiveFeedClicked(null);
        activity.btnLineUpClicked(null);
        activity.btnGroupChatClicked(null);
        // On a game that is not over, edit opens CreateLiveGameActivity instead of the score
        // dialog used after the game.
        activity.btnEditClicked(null);
        // the newest started screen comes first
        for (Class<?> screen : Arrays.asList(CreateLiveGameActivity.class, GroupChatActivity.class,
                FormationListActivity.class, ViewLiveFeedActivity.class)) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(screen.getName(), next.getComponent().getClassName());
            assertEquals(game.getObjectId(), ((Match) next.getSerializableExtra("currentLiveGame")).getObjectId());
            assertEquals(team.getObjectId(), ((Team) next.getSerializableExtra("currentTeam")).getObjectId());
        }

        // a team button also puts the tutorial away
        TimerActivity again = open(game);
        View overlay = again.findViewById(R.id.tutorialView);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        again.awayGoalClicked(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, overlay.getVisibility());
    }
}
