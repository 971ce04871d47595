/*
 * Robolectric tests of the AFL live feed screen, run against the Parse backend. They create an AFL
 * team owned by a freshly signed-up user and write LiveGame, LiveFeed, Player and LineUp rows.
 * They then open ViewAFLLiveFeedActivity with the team, and optionally a game, as extras and check
 * the score header, the quarter table, feed rows, tabs, deletes, score edits and sharing. Game
 * rows start from AFLTimerActivityTest.game and take field/value overrides, and feed rows come
 * from ViewLiveFeedActivityTest.feed. Scores are written goals.behinds.total, where the total
 * counts six per goal plus one per behind.
 */
package bradazo.live.scoring.app.following;

import static bradazo.live.scoring.app.Backend.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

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

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.model.Match;
import app.model.Team;
import bradazo.live.scoring.app.Backend;
import bradazo.live.scoring.app.R;
import bradazo.live.scoring.app.afl.AFLTimerActivityTest;
import bradazo.live.scoring.app.utilities.PhotoViewActivity;
import cn.pedant.SweetAlert.SweetAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ViewAFLLiveFeedActivityTest {

    private ParseUser user;
    private ParseObject team;
    /**
     * Controllers of every screen opened through open(); tearDown takes each one through pause,
     * stop and destroy.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws ParseException {
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class); // Robolectric starts no manifest provider
        user = Backend.signUp("Alf Follower");
        team = aflTeam("Magpies ");
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        ParseUser.logOut();
    }

    private ParseObject aflTeam(String name) throws ParseException {
        ParseObject team = Backend.team(user, Backend.unique(name), false);
        // The sport is changed to AFL after creation, and the row is saved again.
        team.put("sport", "AFL");
        return Backend.save(team);
    }

    /** Quarter scores as AFLTimerActivity stores them: HomeQn/AwayQn "goals.behinds", Home = the team. */
    private static JSONObject quarters(String... homeAway) throws Exception {
        JSONObject json = new JSONObject();
        for (int q = 1; q <= 4; q++) {
            // Values are read in home/away pairs, one pair per quarter. Quarters without a pair,
            // and any unpaired last value, get "0.0". For ("2.1", "1.2", "3.2", "1.4"), Q1 is
            // 2.1/1.2, Q2 is 3.2/1.4, and Q3 and Q4 are 0.0/0.0.
            json.put("HomeQ" + q, q <= homeAway.length / 2 ? homeAway[2 * q - 2] : "0.0");
            json.put("AwayQ" + q, q <= homeAway.length / 2 ? homeAway[2 * q - 1] : "0.0");
        }
        return json;
    }

    /** An AFL LiveGame row as CreateAFLLiveGameActivity writes it (created by someone else), then field/value pairs. */
    private ParseObject game(Object... fields) throws Exception {
        ParseObject game = AFLTimerActivityTest.game(team, "someoneElse", true, 0);
        game.put("team_name", "Hawks");
        game.put("scorer_id", "");
        game.put("afl_object", quarters());
        // Overrides are put after the defaults, so a given field replaces its default. Arguments
        // must come in key/value pairs with String keys.
        for (int i = 0; i < fields.length; i += 2) {
            game.put((String) fields[i], fields[i + 1]);
        }
        return Backend.save(game);
    }

    private ParseObject live(Object... fields) throws Exception {
        List<Object> all = new ArrayList<>(java.util.Arrays.asList("has_started", true, "current_period", 2,
                "started_time", new Date(System.currentTimeMillis() - 5 * 60000L)));
        all.addAll(java.util.Arrays.asList(fields));
        return game(all.toArray());
    }

    private static ParseObject feed(ParseObject game, String type, String message, String score, boolean opposition,
                                    int age, Object... fields) throws ParseException {
        return ViewLiveFeedActivityTest.feed(game, type, message, null, score, opposition, age, fields);
    }

    private Intent intent(ParseObject game) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewAFLLiveFeedActivity.class);
        intent.putExtra("currentTeam", new Team(team));
        if (game != null) intent.putExtra("currentLiveGame", new Match(game));
        return intent;
    }

    private ViewAFLLiveFeedActivity open(Intent intent, int feedRows) {
        ActivityController<ViewAFLLiveFeedActivity> controller =
                Robolectric.buildActivity(ViewAFLLiveFeedActivity.class, intent).setup();
        opened.add(controller);
        ViewAFLLiveFeedActivity activity = controller.get();
        // Returns only once the adapter exists and holds exactly feedRows rows.
        Backend.await(() -> activity.liveFeedAdapter != null && activity.liveFeedAdapter.getCount() == feedRows);
        return activity;
    }

    private static View row(ViewAFLLiveFeedActivity activity, int position) {
        // Each call binds a new row view with no recycled view, so lookups and clicks go to a
        // fresh row for that position.
        return activity.liveFeedAdapter.getView(position, null, (ListView) activity.findViewById(R.id.listView));
    }

    /** Presses the delete button of a feed row, then the given buttons of the dialogs that follow. */
    private static void delete(ViewAFLLiveFeedActivity activity, int position, DialogAction... answers) {
        row(activity, position).findViewById(R.id.btnDelete).performClick();
        for (DialogAction answer : answers) {
            // optionsDialog is read again after each click, so each answer goes to whichever
            // dialog the previous click left in that field.
            activity.optionsDialog.getActionButton(answer).performClick();
        }
    }

    private static void tab(ViewAFLLiveFeedActivity activity, String tag) {
        // Tab buttons are found by tag inside tabBtnView. These tests use "2" for the line-up and
        // "4" for match day.
        activity.tabBtnClicked(activity.findViewById(R.id.tabBtnView).findViewWithTag(tag));
    }

    @Test
    public void feedShowsQuarterScoresRowsLineUpArchiveAndMatchDay() throws Exception {
        // The team plays away, so the header puts the opponent, Hawks, on the home side with the
        // away values (10, 1.4) and the team's 20 on the away side. The quarter table swaps the
        // same way: homeQ1 shows AwayQ1 (1.2) and awayQ2 shows HomeQ2 (3.2).
        ParseObject live = live("play_as_home", false, "home_team_score", 20, "home_goals", 3, "home_behinds", 2,
                "away_team_score", 10, "away_goals", 1, "away_behinds", 4, "afl_object", quarters("2.1", "1.2", "3.2", "1.4"));
        // A finished game from a week ago, with no feed rows, gives the archive its one entry.
        game("is_game_over", true, "kickoff_time", new Date(System.currentTimeMillis() - 7 * 86400000L));
        feed(live, "scored", "Goal Hawks", "1.4.10 - 3.2.20", true, 1);
        feed(live, "behind", "Behind Magpies", "1.4.10 - 3.2.20", false, 2);
        feed(live, "highlight", null, "[ 1.2.8 - 2.1.13 ]", false, 3, "period", "1st Quarter :");
        feed(live, "picture", "Huddle", null, false, 4);
        feed(live, "info", "Windy", null, false, 5, "minutes", "Q1 5'");
        feed(live, "info", "Welcome", null, false, 6);
        ParseObject player = new ParseObject("Player");
        player.put("team_object", team);
        player.put("name", "Annabel Christina Smith");
        lineUp(live, Backend.save(player), "3");
        ParseObject otherTeam = aflTeam("Swans ");
        // A started game of another AFL team becomes the second match-day entry.
        game("team_object", otherTeam, "has_started", true, "current_period", 1, "started_time", new Date());

        ViewAFLLiveFeedActivity activity = open(intent(live), 6);

        assertEquals("Hawks", text(activity, R.id.homeTeamName));
        assertEquals("10", text(activity, R.id.homeTeamScore));
        assertEquals("1.4", text(activity, R.id.homeTeamSubscore));
        assertEquals("20", text(activity, R.id.awayTeamScore));
        assertEquals("1.2", text(activity, R.id.homeQ1));
        assertEquals("3.2", text(activity, R.id.awayQ2));
        assertEquals(View.GONE, activity.findViewById(R.id.btnEdit).getVisibility());
        // Rows are expected in order of the age argument, with age 1 first. A behind uses the info
        // layout, an info row with minutes also uses the info layout, and one without minutes uses
        // the info-only layout.
        int[] kinds = {R.id.feedTypeScored, R.id.feedTypeInfo, R.id.feedTypeHighlight, R.id.feedTypePicture,
                R.id.feedTypeInfo, R.id.feedTypeInfoOnly};
        for (int i = 0; i < kinds.length; i++) {
            assertNotNull("row " + i, row(activity, i).findViewById(kinds[i]));
        }
        assertEquals("Goal Hawks", ((TextView) row(activity, 0).findViewById(R.id.leftMessage)).getText().toString());
        // A highlight's score loses its brackets and inner spaces and follows the period text, so
        // "[ 1.2.8 - 2.1.13 ]" with "1st Quarter :" becomes "1st Quarter: 1.2.8-2.1.13".
        assertEquals("1st Quarter: 1.2.8-2.1.13",
                ((TextView) row(activity, 2).findViewById(R.id.feedMessage)).getText().toString());
        // The user owns the team but neither created nor scores this game, and both edit and
        // delete stay hidden.
        assertEquals(View.GONE, row(activity, 0).findViewById(R.id.btnDelete).getVisibility());

        tab(activity, "2");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lineUpView).getVisibility());
        View formation = activity.findViewById(R.id.formationLayout);
        // Formation slots are tagged by tag_position. A filled slot shows the player's last name,
        // Smith for Annabel Christina Smith, and an empty slot shows a dash.
        Backend.await(() -> "Smith".equals(((TextView) formation.findViewWithTag("3")).getText().toString()));
        assertEquals("-", ((TextView) formation.findViewWithTag("1")).getText().toString());

        ListView archive = activity.findViewById(R.id.archiveListView);
        Backend.await(() -> archive.getAdapter() != null && archive.getAdapter().getCount() == 1);
        archive.performItemClick(null, 0, 0);
        Intent fromArchive = shadowOf(activity).getNextStartedActivity();
        // An archive launch carries withoutArchieve set to true. Opened with no feed rows, that
        // screen shows FT and hides the arrow.
        assertTrue(fromArchive.getBooleanExtra("withoutArchieve", false));
        ViewAFLLiveFeedActivity single = open(fromArchive, 0);
        assertEquals("FT", text(single, R.id.gameTime));
        assertEquals(View.GONE, single.findViewById(R.id.arrow).getVisibility());

        // match day: this game shows the feed tab, the other team's game opens its own screen by team id
        ListView matchDay = activity.findViewById(R.id.matchDayListView);
        Backend.await(() -> matchDay.getAdapter() != null && matchDay.getAdapter().getCount() == 2);
        tab(activity, "4");
        // Both entries are clicked: one switches this screen to the feed tab and the other starts
        // a new screen, so only one started intent is expected.
        for (int i = 0; i < 2; i++) {
            matchDay.performItemClick(null, i, 0);
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.liveFeedView).getVisibility());
        Intent fromMatchDay = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewAFLLiveFeedActivity.class.getName(), fromMatchDay.getComponent().getClassName());
        assertEquals(otherTeam.getObjectId(), fromMatchDay.getStringExtra("teamID"));
        ViewAFLLiveFeedActivity other = open(fromMatchDay, 0);
        // The new screen loads the other team from the teamID extra, and its name is polled
        // because it arrives after opening.
        Backend.await(() -> text(other, R.id.homeTeamName).startsWith("Swans "));
    }

    @Test
    public void tappingAFeedPictureOpensItFullScreen() throws Exception {
        ParseObject live = live();
        // Only the file's URL is checked, and the photo screen is only required to build.
        com.parse.ParseFile file = new com.parse.ParseFile("pic.jpg", new byte[]{1, 2, 3});
        file.save();
        feed(live, "picture", "Huddle", null, false, 1, "feed_file", file);

        ViewAFLLiveFeedActivity activity = open(intent(live), 1);
        row(activity, 0).findViewById(R.id.imageBtn).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(file.getUrl(), started.getStringExtra("imageURL"));
        assertNotNull(Robolectric.buildActivity(PhotoViewActivity.class, started).setup().get());
    }

    @Test
    public void scorerDeletesAGoalAndEveryLaterScoreIsRewritten() throws Exception {
        ParseObject live = live("scorer_id", user.getObjectId(), "home_team_score", 13, "home_goals", 2,
                "home_behinds", 1, "away_team_score", 6, "away_goals", 1, "afl_object", quarters("1.0", "1.0", "2.1", "1.0"));
        // By age, first sits at row 4 and behind at row 0. Deleting first takes a goal (6 points)
        // off the home side of every later score: 1.0.6 - 1.0.6 becomes 0.0.0 - 1.0.6, and 2.1.13
        // becomes 1.1.7.
        ParseObject first = feed(live, "scored", "Our goal", "1.0.6 - 0.0.0", false, 6);
        ParseObject theirs = feed(live, "scored", "Their goal", "1.0.6 - 1.0.6", true, 5);
        ParseObject quarter = feed(live, "highlight", null, "[ 1.0.6 - 1.0.6 ]", false, 4, "period", "1st Quarter :");
        ParseObject second = feed(live, "scored", "Our goal", "2.0.12 - 1.0.6", false, 3);
        ParseObject behind = feed(live, "behind", "Our behind", "2.1.13 - 1.0.6", false, 2);

        ViewAFLLiveFeedActivity activity = open(intent(live), 5);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnEdit).getVisibility());
        // The first POSITIVE confirms removing the post. The second dialog, titled Delete Goal, is
        // answered below, and its POSITIVE also takes the goal off the score.
        delete(activity, 4, DialogAction.POSITIVE);
        assertEquals("Delete Goal", activity.optionsDialog.getTitleView().getText().toString());
        activity.optionsDialog.getActionButton(DialogAction.POSITIVE).performClick();
        Backend.await(() -> activity.liveFeedAdapter.getCount() == 4);

        assertEquals(0, ParseQuery.getQuery("LiveFeed").whereEqualTo("objectId", first.getObjectId()).count());
        awaitScore(theirs, "0.0.0 - 1.0.6");
        awaitScore(quarter, "[ 0.0.0 - 1.0.6 ]");
        awaitScore(second, "1.0.6 - 1.0.6");
        awaitScore(behind, "1.1.7 - 1.0.6");
        // The game loses the goal as well: home goes from 13 to 7, goals from 2 to 1, and away
        // stays at 6. Each quarter's home value drops a goal, 1.0 to 0.0 and 2.1 to 1.1, as the
        // stored values are running totals.
        live.fetch();
        assertEquals(7, live.getInt("home_team_score"));
        assertEquals(1, live.getInt("home_goals"));
        assertEquals(6, live.getInt("away_team_score"));
        JSONObject afl = live.getJSONObject("afl_object");
        assertEquals("0.0", afl.getString("HomeQ1"));
        assertEquals("1.1", afl.getString("HomeQ2"));
        assertEquals("7", text(activity, R.id.homeTeamScore));
        assertEquals("0.0", text(activity, R.id.homeQ1));
    }

    @Test
    public void deleteChoicesAndScoreEditsOfAnAwayGame() throws Exception {
        // The user created this game, which brings the delete buttons; the team again plays away.
        ParseObject live = live("created_by", user.getObjectId(), "play_as_home", false, "home_team_score", 6,
                "home_goals", 1, "afl_object", quarters("1.0", "0.0"));
        ParseObject other = live("home_team_score", 50);
        feed(live, "highlight", null, "[ 0.0.0 - 1.0.6 ]", false, 1, "period", "1st Quarter :");
        feed(live, "info", "Windy", null, false, 2, "minutes", "Q1 5'");
        feed(live, "scored", "Our goal", "0.0.0 - 1.0.6", false, 3);
        ViewAFLLiveFeedActivity activity = open(intent(live), 3);

        // a quarter highlight cannot be deleted
        assertNull(row(activity, 0).findViewById(R.id.btnDelete));
        // a goal deleted with "No": the post goes, the score stays
        delete(activity, 2, DialogAction.POSITIVE, DialogAction.NEGATIVE);
        // After the goal post goes, the row count drops to 2 while the stored score stays at 6.
        Backend.await(() -> activity.liveFeedAdapter.getCount() == 2);
        assertEquals(6, live.fetch().getInt("home_team_score"));
        // any other post: one confirmation, "No" keeps it, "Yes" deletes it
        delete(activity, 1, DialogAction.NEGATIVE);
        delete(activity, 1, DialogAction.POSITIVE);
        Backend.await(() -> activity.liveFeedAdapter.getCount() == 1);
        // Only the highlight row is left in the backend.
        assertEquals(1, ParseQuery.getQuery("LiveFeed").whereEqualTo("live_game_object", live).count());

        // edit score: the dialog shows the opponent first and stores the team as home_*
        activity.btnEditClicked(null);
        // With the opponent shown first, setting its goals to 2 gives 12. The team's one goal plus
        // 3 behinds gives 9.
        View dialog = ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView();
        ((EditText) dialog.findViewById(R.id.homeGoals)).setText("2");
        ((EditText) dialog.findViewById(R.id.awayBehinds)).setText("3");
        assertEquals("12", ((TextView) dialog.findViewById(R.id.homeTeamScore)).getText().toString());
        assertEquals("9", ((TextView) dialog.findViewById(R.id.awayTeamScore)).getText().toString());
        dialog.findViewById(R.id.btnUpdate).performClick();
        Backend.await(() -> Backend.alertShown(SweetAlertDialog.SUCCESS_TYPE));
        live.fetch();
        // The stored values swap back: the team's 9 goes to home_team_score and the opponent's 12
        // to away_team_score. The edit lands in quarter 2, the current period, as HomeQ2 1.3,
        // which appears on the away side of the table.
        assertEquals(9, live.getInt("home_team_score"));
        assertEquals(12, live.getInt("away_team_score"));
        assertEquals("1.3", live.getJSONObject("afl_object").getString("HomeQ2"));
        assertEquals("1.3", text(activity, R.id.awayQ2));
        assertEquals("2.0", text(activity, R.id.homeQ2));

        // a blank field is refused and nothing is saved
        activity.btnEditClicked(null);
        ((EditText) dialog.findViewById(R.id.awayGoals)).setText(" ");
        dialog.findViewById(R.id.btnUpdate).performClick();
        // The error alert is checked straight after the click, with no wait, and the stored score
        // has not changed.
        assertTrue(Backend.alertShown(SweetAlertDialog.ERROR_TYPE));
        assertEquals(9, live.fetch().getInt("home_team_score"));

        // a GameInfoDidChanged for another game leaves this screen on its own game
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("GameInfoDidChanged").putExtra("currentLiveGame", new Match(other)));
        // Idling the main looper delivers the local broadcast before the check. The other game's
        // score of 50 must not replace this one's.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("9", text(activity, R.id.awayTeamScore));
    }

    @Test
    public void managerSendsAFinishedFeedAsAnImageTheMailAppCanRead() throws Exception {
        // The signed-up user owns the team, and the options button shows on this finished game
        // even though someone else created it.
        ParseObject over = game("is_game_over", true, "current_period", 4);
        feed(over, "info", "Full time", null, false, 1);
        ViewAFLLiveFeedActivity activity = open(intent(over), 1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnOption).getVisibility());

        activity.btnOptionClicked(null);
        activity.optionsDialog.getActionButton(DialogAction.POSITIVE).performClick();
        activity.optionsDialog.getActionButton(DialogAction.NEGATIVE).performClick();
        // The started intent is a chooser. The share intent it wraps carries a JPEG behind a
        // content URI.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        assertEquals("content", ((android.net.Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
    }

    /** The feed rows' score saves run in the background: wait until the row holds the expected score. */
    private static void awaitScore(ParseObject feed, String expected) {
        Backend.await(() -> {
            try {
                // Each poll fetches the row again. A fetch failure is wrapped in an unchecked
                // AssertionError so it can leave the lambda.
                return expected.equals(feed.fetch().getString("score"));
            } catch (ParseException e) {
                throw new AssertionError(e);
            }
        });
    }

    private void lineUp(ParseObject game, ParseObject player, String position) throws ParseException {
        ParseObject row = new ParseObject("LineUp");
        row.put("live_game_object", game);
        row.put("player_object", player);
        // tag_position must equal a formation view's tag for the player to appear in that slot.
        row.put("tag_position", position);
        row.save();
    }
}
