/*
 * Runs AFLTimerActivity, the AFL scoring screen, end to end against the Parse backend: quarter
 * starts and ends, goals and behinds, quarter-score edits, who may score, best on ground, photo
 * upload, score sharing and the buttons that open other screens. It also holds fixtures that
 * AFLFormationActivityTest reuses. team and game build rows in the shape the activity reads, rows
 * and fetch re-read the server, and dialog, choose and awaitAlert wait for dialogs while the main
 * looper runs. Each test signs up a new user, saves a team and a LiveGame, opens the activity with
 * them as Team and Match extras, calls click handlers directly and checks the view text and the
 * refetched rows. Scores are written goals.behinds, and the assertions use six points a goal and
 * one a behind.
 */
package bradazo.live.scoring.app.afl;

import static bradazo.live.scoring.app.Backend.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import app.model.Match;
import app.model.Team;
import bradazo.live.scoring.app.Backend;
import bradazo.live.scoring.app.R;
import bradazo.live.scoring.app.following.FollowingActivity;
import bradazo.live.scoring.app.following.GroupChatActivity;
import bradazo.live.scoring.app.following.ViewAFLLiveFeedActivity;
import cn.pedant.SweetAlert.SweetAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AFLTimerActivityTest {
    /**
     * Signed up again for each test; its objectId is passed to game as the creator.
     */
    private ParseUser user;

    @Before
    public void signUp() throws ParseException {
        picasso();
        user = Backend.signUp("Sam Scorer");
    }

    /** Creates Picasso's provider, which a merged manifest would start with the app. */
    public static void picasso() {
        // Creates and attaches the provider as Robolectric does for a manifest provider.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @After
    public void logOut() {
        ParseUser.logOut();
    }

    // ---- fixtures shared by the AFL test classes ----

    public static ParseObject team(ParseUser owner, boolean chat, boolean sharing) throws ParseException {
        // Saved Team owned by owner, with two more member ids; chat and sharing set
        // enable_live_chat and sharing_enabled for the tests that need them.
        ParseObject team = new ParseObject("Team");
        team.put("team_name", "Swans");
        team.put("sport", "AFL");
        team.put("league_name", "VFL");
        team.put("abbreviation", "SWA");
        team.put("created_by", owner);
        team.put("members_array", Arrays.asList(owner.getObjectId(), "f1", "f2"));
        team.put("managers_array", Arrays.asList(owner.getObjectId()));
        team.put("enable_live_chat", chat);
        team.put("sharing_enabled", sharing);
        return Backend.save(team);
    }

    /** An unsaved AFL LiveGame against "Rivals" at the given period ("-" quarters after it). */
    public static ParseObject game(ParseObject team, String createdBy, boolean home, int period) throws Exception {
        // Left unsaved so callers can change fields before Backend.save; for example, period 2
        // gives has_started true, a started_time, "0.0" for Q1 and Q2 and "-" for Q3 and Q4.
        ParseObject game = new ParseObject("LiveGame");
        game.put("team_object", team);
        game.put("team_name", "Rivals");
        game.put("kickoff_time", new Date());
        game.put("match_location", "MCG");
        game.put("use_timer", true);
        game.put("play_as_home", home);
        game.put("time_per_half", 20);
        game.put("created_by", createdBy);
        game.put("has_started", period > 0);
        game.put("has_ended", false);
        game.put("is_game_over", false);
        game.put("current_period", period);
        if (period > 0) {
            game.put("started_time", new Date());
        }
        // All six score counters start at zero, whatever the period.
        for (String key : new String[]{"home_team_score", "away_team_score", "home_goals", "away_goals", "home_behinds", "away_behinds"}) {
            game.put(key, 0);
        }
        JSONObject afl = new JSONObject();
        for (int q = 1; q <= 4; q++) {
            // A quarter up to the current period reads "0.0"; a later one reads "-".
            afl.put("HomeQ" + q, q <= period ? "0.0" : "-");
            afl.put("AwayQ" + q, q <= period ? "0.0" : "-");
        }
        game.put("afl_object", afl);
        return game;
    }

    public static List<ParseObject> rows(String cls, String key, ParseObject value) throws ParseException {
        // Sorted by createdAt ascending, so index 0 is the oldest row, which the tests use as the
        // first feed entry.
        return ParseQuery.getQuery(cls).whereEqualTo(key, value).orderByAscending("createdAt").find();
    }

    public static ParseObject fetch(ParseObject object) throws ParseException {
        // Re-reads the row by id, so assertions see the server's values rather than the local
        // object.
        return ParseQuery.getQuery(object.getClassName()).get(object.getObjectId());
    }

    public static MaterialDialog dialog() {
        // Some dialogs open only after a server answer, so this waits for a MaterialDialog; it
        // fails after 20 s.
        Backend.await(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    public static void choose(int index) {
        MaterialDialog list = dialog();
        // Setting the index and pressing positive is what a user's pick and confirm do.
        list.setSelectedIndex(index);
        list.getActionButton(DialogAction.POSITIVE).performClick();
    }

    public static void awaitAlert(int type, String title) {
        Backend.await(() -> Backend.alertShown(type));
        // The title is read from SweetAlert's own title_text view.
        assertEquals(title, ((TextView) Backend.latestAlert().findViewById(cn.pedant.SweetAlert.R.id.title_text)).getText().toString());
    }

    // ---- helpers ----

    private static ActivityController<AFLTimerActivity> start(ParseObject team, ParseObject game) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AFLTimerActivity.class);
        intent.putExtra("currentTeam", new Team(team));
        intent.putExtra("currentLiveGame", new Match(game));
        return Robolectric.buildActivity(AFLTimerActivity.class, intent);
    }

    private static AFLTimerActivity open(ParseObject team, ParseObject game) {
        return start(team, game).setup().get();
    }

    /** Taps start/stop, confirms, and waits for the button to read next (or to be disabled). */
    private static void startStop(AFLTimerActivity a, String next) {
        TextView button = a.findViewById(R.id.startStopBtn);
        a.startStopClicked(button);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // When next is null, the press is expected to disable the button instead of renaming it
        // (after End Game).
        Backend.await(() -> next == null ? !button.isEnabled() : button.getText().toString().equals(next));
    }

    /** Confirms the comment dialog (optionally with new text) and waits for the post. */
    private static void post(String expectedPrefill) {
        View view = dialog().getCustomView();
        // The comment field is prefilled with the event text, so this checks which side and team
        // name the activity used.
        assertEquals(expectedPrefill, ((EditText) view.findViewById(R.id.comment)).getText().toString());
        view.findViewById(R.id.btnOK).performClick();
        awaitAlert(SweetAlertDialog.SUCCESS_TYPE, "Post Feed");
    }

    private static long pushes() {
        // Counts log lines under PUSH_NOTIFICATION that contain "successfully"; the log builds up
        // over a test, so the count is a running total.
        return ShadowLog.getLogsForTag("PUSH_NOTIFICATION").stream().filter(l -> l.msg.contains("successfully")).count();
    }

    private static String afl(ParseObject game, String key) throws Exception {
        // Reads one quarter string from the server's afl_object.
        return fetch(game).getJSONObject("afl_object").getString(key);
    }

    // ---- tests ----

    @Test
    public void fourQuartersWithGoalsAndBehindsKeepTotalsQuarterScoresFeedAndResults() throws Exception {
        ParseObject team = team(user, false, false);
        // A home game at period 0, so the first press is Start Game.
        ParseObject game = Backend.save(game(team, user.getObjectId(), true, 0));
        AFLTimerActivity a = open(team, game);
        assertEquals("Start Game", text(a, R.id.startStopBtn));
        assertEquals("Swans", text(a, R.id.homeTeamName));
        assertEquals("Rivals", text(a, R.id.awayTeamName));

        startStop(a, "End 1st Quarter");
        ParseObject row = fetch(game);
        assertEquals(1, row.getInt("current_period"));
        assertTrue(row.getBoolean("has_started"));
        // Starting the game also marks the team as live on the server.
        assertEquals("live", fetch(team).getString("game_status"));

        a.homeGoalClicked(null);
        post("GOAL! Swans score!");
        a.awayBookedClicked(null);
        post("Rivals score a behind!");
        // One goal gives 6 points and a subscore of 1.0; the away behind gives 1 and shows as 0.1
        // in the away Q1 column.
        assertEquals("6", text(a, R.id.homeTeamScore));
        assertEquals("1.0", text(a, R.id.homeTeamSubscore));
        assertEquals("1", text(a, R.id.awayTeamScore));
        assertEquals("0.1", text(a, R.id.awayQ1));
        row = fetch(game);
        assertEquals(1, row.getInt("home_goals"));
        assertEquals(6, row.getInt("home_team_score"));
        assertEquals(1, row.getInt("away_behinds"));
        assertEquals("1.0", row.getJSONObject("afl_object").getString("HomeQ1"));

        startStop(a, "Start 2nd Quarter");
        startStop(a, "End 2nd Quarter");
        // Quarter columns hold running totals: Q2 starts at 1.0 carried over from Q1, becomes 1.1
        // after a behind, and Q1 keeps 1.0.
        assertEquals("1.0", afl(game, "HomeQ2"));
        a.homeBookedClicked(null);
        post("Swans score a behind!");
        assertEquals("1.1", afl(game, "HomeQ2"));
        assertEquals("1.0", afl(game, "HomeQ1"));
        startStop(a, "Start 3rd Quarter");
        startStop(a, "End 3rd Quarter");
        startStop(a, "Start 4th Quarter");
        startStop(a, "End Game");
        // The press after End Game is expected to leave the button disabled.
        startStop(a, null);
        Backend.await(() -> a.findViewById(R.id.btnMOTM).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.findViewById(R.id.btnLineUp).getVisibility());
        // The team's status is written after a server answer, so it is polled rather than read
        // once.
        Backend.await(() -> {
            try {
                return "ended".equals(fetch(team).getString("game_status"));
            } catch (ParseException e) {
                return false;
            }
        });
        // The 1.1.7 to 0.1.1 home win adds one W result and clears is_live.
        assertEquals(Arrays.asList("W"), fetch(team).getList("games_result_array"));
        assertFalse(fetch(team).getBoolean("is_live"));
        assertTrue(fetch(game).getBoolean("is_game_over"));
        // With no scoring in quarters 3 and 4, Q4 ends on the running total 1.1.
        assertEquals("1.1", afl(game, "HomeQ4"));

        StringBuilder feed = new StringBuilder();
        for (ParseObject f : rows("LiveFeed", "live_game_object", game)) {
            feed.append(f.getString("feed_type")).append(':').append(f.getString("score")).append(':')
                    .append(f.getString("period")).append(':').append(f.getBoolean("is_opposition")).append('|');
        }
        // Entries are feed_type:score:period:is_opposition, oldest first. The score reads
        // goals.behinds.points per side; for example 1.0.6 - 0.1.1 after a home goal and an away
        // behind. The info entry comes first, and each quarter end adds a highlight with the
        // bracketed score and a quarter label, the last labelled Full Time.
        assertEquals("info:null:null:false|scored:1.0.6 - 0.0.0:null:false|behind:1.0.6 - 0.1.1:null:true|"
                + "highlight:[ 1.0.6 - 0.1.1 ]:1st Quarter ::false|behind:1.1.7 - 0.1.1:null:false|"
                + "highlight:[ 1.1.7 - 0.1.1 ]:2nd Quarter ::false|highlight:[ 1.1.7 - 0.1.1 ]:3rd Quarter ::false|"
                + "highlight:[ 1.1.7 - 0.1.1 ]:Full Time ::false|", feed.toString());
        // one push per quarter start/end (8) and per post (3)
        Backend.await(() -> pushes() == 11);
    }

    @Test
    public void awayGameMirrorsSidesForGoalsStatementsAndQuarterEdits() throws Exception {
        ParseObject team = team(user, false, false);
        // Played away and already in quarter 1, so scoring works at once.
        ParseObject game = Backend.save(game(team, user.getObjectId(), false, 1));
        AFLTimerActivity a = open(team, game);
        // Playing away puts Rivals in the home column, and the home buttons score for them.
        assertEquals("Rivals", text(a, R.id.homeTeamName));

        a.homeGoalClicked(null);
        post("GOAL! Rivals score!");
        assertEquals("6", text(a, R.id.homeTeamScore));
        ParseObject row = fetch(game);
        // The goal is stored as away_goals and its feed row is marked as the opposition's.
        assertEquals(1, row.getInt("away_goals"));
        assertEquals(0, row.getInt("home_goals"));
        ParseObject goal = rows("LiveFeed", "live_game_object", game).get(0);
        assertTrue(goal.getBoolean("is_opposition"));
        assertEquals("1.0.6 - 0.0.0", goal.getString("score"));

        a.awayQuestionClicked(null);
        // Item 3 of the statement list on the away column (Swans here) gives a Swans Freekick feed
        // entry that is not the opposition's.
        choose(3);
        post("Swans Freekick");
        ParseObject info = rows("LiveFeed", "live_game_object", game).get(1);
        assertEquals("info", info.getString("feed_type"));
        assertFalse(info.getBoolean("is_opposition"));
        // The minutes field starts with the current quarter, Q1.
        assertTrue(info.getString("minutes").startsWith("Q1"));

        a.btnEditClicked(null);
        // Only quarters already played can be edited: at period 1, Q1 is enabled and Q2 is not.
        assertTrue(a.findViewById(R.id.homeQ1).isEnabled());
        assertFalse(a.findViewById(R.id.homeQ2).isEnabled());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnSave).getVisibility());
        ((EditText) a.findViewById(R.id.homeQ1)).setText("2.3");
        ((EditText) a.findViewById(R.id.awayQ1)).setText("1.1");
        a.saveClicked(null);
        Backend.await(() -> a.findViewById(R.id.btnSave).getVisibility() == View.GONE);
        row = fetch(game);
        assertEquals("1.1", row.getJSONObject("afl_object").getString("HomeQ1"));
        assertEquals("2.3", row.getJSONObject("afl_object").getString("AwayQ1"));
        assertEquals(15, row.getInt("away_team_score"));
        assertEquals(7, row.getInt("home_team_score"));
        assertEquals("15", text(a, R.id.homeTeamScore));
    }

    @Test
    public void scoringAndQuarterEditsFollowTheGameState() throws Exception {
        ParseObject team = team(user, false, false);
        ParseObject pre = Backend.save(game(team, user.getObjectId(), true, 0));
        // Game not started: scoring gives an error alert, and edit opens CreateAFLLiveGameActivity
        // for the same game instead.
        AFLTimerActivity a = open(team, pre);
        a.homeGoalClicked(null);
        awaitAlert(SweetAlertDialog.ERROR_TYPE, "The Game hasn't started yet");
        a.awayQuestionClicked(null);
        awaitAlert(SweetAlertDialog.ERROR_TYPE, "The Game hasn't started yet");
        a.btnEditClicked(null);
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(CreateAFLLiveGameActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(pre.getObjectId(), ((Match) edit.getSerializableExtra("currentLiveGame")).getObjectId());

        // A finished game; scoring reports that the game has ended, and start/stop is disabled.
        ParseObject over = game(team, user.getObjectId(), true, 4);
        over.put("has_started", false);
        over.put("has_ended", true);
        over.put("is_game_over", true);
        AFLTimerActivity b = open(team, Backend.save(over));
        b.awayBookedClicked(null);
        awaitAlert(SweetAlertDialog.ERROR_TYPE, "The Game has ended");
        assertFalse(b.findViewById(R.id.startStopBtn).isEnabled());

        ParseObject running = Backend.save(game(team, user.getObjectId(), true, 2));
        AFLTimerActivity c = open(team, running);
        c.btnEditClicked(null);
        // At period 2, Q3 is not editable.
        assertFalse(c.findViewById(R.id.homeQ3).isEnabled());
        ((EditText) c.findViewById(R.id.homeQ1)).setText("3");
        // "3" has no goals.behinds form, so the save is refused with Invalid Score and the server
        // keeps "0.0".
        c.saveClicked(null);
        awaitAlert(SweetAlertDialog.ERROR_TYPE, "Invalid Score");
        assertEquals("0.0", afl(running, "HomeQ1"));
    }

    @Test
    public void onlyTheCreatorOrTheAssignedScorerStartsAQuarter() throws Exception {
        ParseObject team = team(user, false, false);
        // Created by another id and with no scorer_id, so this user may not start the game.
        ParseObject other = Backend.save(game(team, "someoneElse", true, 0));
        AFLTimerActivity a = open(team, other);
        startStopNoWait(a);
        awaitAlert(SweetAlertDialog.ERROR_TYPE, "Access is revoked");
        // Moves the main looper on 3 s so the delayed return to FollowingActivity runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(FollowingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        // The refused start left the period on the server at 0.
        assertEquals(0, fetch(other).getInt("current_period"));

        ParseObject assigned = game(team, "someoneElse", true, 0);
        // The same kind of game, but with this user as scorer_id; now the start goes through.
        assigned.put("scorer_id", user.getObjectId());
        AFLTimerActivity b = open(team, Backend.save(assigned));
        startStop(b, "End 1st Quarter");
        assertEquals(1, fetch(assigned).getInt("current_period"));
    }

    /**
     * Does not wait for a button change, since this start is expected to be refused.
     */
    private static void startStopNoWait(AFLTimerActivity a) {
        a.startStopClicked(a.findViewById(R.id.startStopBtn));
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void finishedGameAwardsBestOnGroundAndAResultChangingEditUpdatesTheTeam() throws Exception {
        ParseObject team = team(user, false, false);
        // Starts from a W so the edit below can be seen to replace it with L rather than add to
        // it.
        team.put("games_result_array", Arrays.asList("W"));
        Backend.save(team);
        for (String name : new String[]{"Ann Able", "Bob Best"}) {
            ParseObject player = new ParseObject("Player");
            player.put("name", name);
            player.put("team_object", team);
            Backend.save(player);
        }
        ParseObject over = game(team, user.getObjectId(), true, 4);
        over.put("has_started", false);
        over.put("has_ended", true);
        over.put("is_game_over", true);
        // A 12 to 6 home win, already over, so the best on ground button shows.
        over.put("home_goals", 2);
        over.put("home_team_score", 12);
        over.put("away_goals", 1);
        over.put("away_team_score", 6);
        Backend.save(over);
        // created only, the squad not loaded yet: the tap waits for it
        start(team, over).create().get().btnMOTMClicked(null);
        // The activity was only created, so the tap opens no dialog.
        assertNull(ShadowDialog.getLatestDialog());
        AFLTimerActivity a = open(team, over);
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnMOTM).getVisibility());
        // playerLoadCount reaching 2 means both players are loaded.
        Backend.await(() -> a.playerLoadCount == 2);

        a.btnMOTMClicked(null);
        // Row 1 of the player list is Bob Best.
        choose(1);
        MaterialDialog confirm = dialog();
        assertEquals("Do you want to award Bob Best as the Best on Ground?", confirm.getContentView().getText().toString());
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        awaitAlert(SweetAlertDialog.SUCCESS_TYPE, "Best on Ground");
        // The award is the game's first feed row, of type MOTM.
        ParseObject motm = rows("LiveFeed", "live_game_object", over).get(0);
        assertEquals("MOTM", motm.getString("feed_type"));
        assertEquals("Best on Ground: Bob Best", motm.getString("message"));

        a.btnEditClicked(null);
        ((EditText) a.findViewById(R.id.homeQ4)).setText("1.0");
        ((EditText) a.findViewById(R.id.awayQ4)).setText("3.0");
        // Q4 edited to 1.0 against 3.0 gives 6 to 18, which turns the team's W into an L.
        a.saveClicked(null);
        Backend.await(() -> {
            try {
                return Arrays.asList("L").equals(fetch(team).getList("games_result_array"));
            } catch (ParseException e) {
                return false;
            }
        });
        assertEquals(18, fetch(over).getInt("away_team_score"));
    }

    @Test
    public void pickedPhotoIsUploadedAsAPictureFeed() throws Exception {
        ParseObject team = team(user, false, false);
        ParseObject game = Backend.save(game(team, user.getObjectId(), true, 1));
        AFLTimerActivity a = open(team, game);
        a.uploadImageTapped(null);
        // The image pick starts for a result; its intent is kept to answer it.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8 by 8 PNG is served from a registered content URI as the picked photo.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://photos/1");
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        // Delivers the pick result as if a gallery had returned the URI.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));

        View view = dialog().getCustomView();
        // The upload dialog shows the decoded preview before sending.
        assertNotNull(((ImageView) view.findViewById(R.id.imageUpload)).getDrawable());
        ((EditText) view.findViewById(R.id.imageDesc)).setText("Team photo");
        view.findViewById(R.id.btnUpdate).performClick();
        awaitAlert(SweetAlertDialog.SUCCESS_TYPE, "Upload Photo");
        ParseObject picture = rows("LiveFeed", "live_game_object", game).get(0);
        assertEquals("picture", picture.getString("feed_type"));
        assertEquals("Team photo", picture.getString("message"));
        // A URL on feed_file shows the image was saved as a Parse file.
        assertNotNull(picture.getParseFile("feed_file").getUrl());
    }

    @Test
    public void quarterEndOffersTheScoreImageToShareWhenSharingIsOn() throws Exception {
        // Sharing on, so ending a quarter offers the score image.
        ParseObject team = team(user, false, true);
        ParseObject game = game(team, user.getObjectId(), true, 1);
        game.put("home_goals", 2);
        // Two home goals make the shared score read 12 - 0.
        game.put("home_team_score", 12);
        AFLTimerActivity a = open(team, Backend.save(game));
        // Ending Q1 shows the share dialog, and the button then reads Start 2nd Quarter.
        startStop(a, "Start 2nd Quarter");
        Dialog share = dialog();
        ImageView image = share.findViewById(R.id.shareImageView);
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
        assertEquals("12 - 0", text(a, R.id.matchShareScore));

        // Yes opens a chooser around an ACTION_SEND intent whose stream is a content URI, and
        // closes the share dialog.
        a.btnYesClicked(null);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        assertFalse(share.isShowing());
    }

    @Test
    public void opensFeedLineUpAndChatAndBadgesUnreadChats() throws Exception {
        ParseObject team = team(user, true, false);
        ParseObject game = Backend.save(game(team, user.getObjectId(), true, 1));
        // Three Chat rows for this game.
        for (int i = 0; i < 3; i++) {
            ParseObject chat = new ParseObject("Chat");
            chat.put("live_game_object", game);
            Backend.save(chat);
        }
        // The stored badge count of 1 is taken from the 3 chats, so the badge reads 2.
        RuntimeEnvironment.getApplication().getSharedPreferences("sample.user.bradazo", 0).edit()
                .putInt("badgeCount-" + game.getObjectId(), 1).commit();
        AFLTimerActivity a = open(team, game);
        Backend.await(() -> a.findViewById(R.id.badgeView).getVisibility() == View.VISIBLE);
        assertEquals("2", text(a, R.id.badgeCount));

        a.btnLiveFeedClicked(null);
        a.btnLineUpClicked(null);
        a.btnGroupChatClicked(null);
        // the newest start comes first
        Class<?>[] expected = {GroupChatActivity.class, AFLFormationActivity.class, ViewAFLLiveFeedActivity.class};
        // Each started screen gets the same game and team as extras.
        for (Class<?> cls : expected) {
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(cls.getName(), next.getComponent().getClassName());
            assertEquals(game.getObjectId(), ((Match) next.getSerializableExtra("currentLiveGame")).getObjectId());
            assertEquals(team.getObjectId(), ((Team) next.getSerializableExtra("currentTeam")).getObjectId());
        }
    }
}
