/*
 * Drives ViewLiveFeedActivity under Robolectric against a backend reached through the Backend
 * helper. It checks the score header, the typed feed rows, the line-up, archive and match-day
 * tabs, owner-only deleting and score editing, export and sharing, and navigation to single-game
 * screens. Each test first seeds LiveGame, LiveFeed, LineUp, Player or Chat rows, then calls
 * open(), which waits until the feed adapter holds the expected number of rows before anything is
 * asserted. Controllers made by open() are kept in opened so tearDown can close them before
 * logging out. The feed rows are stamped with times relative to now.
 */
package bradazo.live.scoring.app.following;

import static bradazo.live.scoring.app.Backend.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.adapters.FixturesAdapter;
import app.adapters.GameAdapter;
import app.model.Match;
import app.model.Team;
import bradazo.live.scoring.app.Backend;
import bradazo.live.scoring.app.R;
import bradazo.live.scoring.app.utilities.PhotoViewActivity;
import cn.pedant.SweetAlert.SweetAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ViewLiveFeedActivityTest {

    /**
     * Signed up fresh in setUp for each test; the owner tests put its id in created_by to make it
     * the game's creator.
     */
    private ParseUser user;
    /**
     * The team that every game and player helper attaches rows to; it is created again for each
     * test.
     */
    private ParseObject team;
    /**
     * Holds the controllers built by open(), so tearDown can close every screen that a test left
     * running.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws ParseException {
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class); // a merged manifest would start it
        user = Backend.signUp("Fay Follower");
        team = Backend.team(user, Backend.unique("United "), false);
    }

    @After
    public void tearDown() {
        // setup() leaves each activity resumed, so the lifecycle is walked back in order: pause,
        // then stop, then destroy.
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        // Logging out keeps the next test's signUp from starting inside this test's session.
        ParseUser.logOut();
    }

    /** A LiveGame row as CreateLiveGameActivity writes it (created by someone else), then field/value pairs. */
    private ParseObject game(Object... fields) throws ParseException {
        // created_by is someone other than the signed-in user, so screens opened on these games
        // show no owner controls (btnEdit GONE, delete hidden) unless a test overrides created_by
        // through fields.
        return Backend.footballGame(team, "Rovers FC", "someoneElse", fields);
    }

    /**
     * Static and package-visible so other tests can seed feed rows too. age is the number of
     * minutes before now that goes into updated_date: age 3 gives now minus 180000 ms. The first
     * test shows that rows with a smaller age come first in the list.
     */
    static ParseObject feed(ParseObject game, String type, String message, String minutes, String score,
                            boolean opposition, int age, Object... fields) throws ParseException {
        ParseObject feed = new ParseObject("LiveFeed");
        feed.put("live_game_object", game);
        feed.put("feed_type", type);
        // Null arguments are skipped instead of being stored, so a row such as the highlight row
        // has no message key at all.
        if (message != null) feed.put("message", message);
        if (minutes != null) feed.put("minutes", minutes);
        if (score != null) feed.put("score", score);
        feed.put("is_opposition", opposition);
        feed.put("updated_date", new Date(System.currentTimeMillis() - age * 60000L));
        // The trailing varargs are read as key/value pairs. A key that is not a String throws
        // ClassCastException, and an odd count throws ArrayIndexOutOfBoundsException on fields[i +
        // 1].
        for (int i = 0; i < fields.length; i += 2) {
            feed.put((String) fields[i], fields[i + 1]);
        }
        return Backend.save(feed);
    }

    private Intent intent(ParseObject game) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ViewLiveFeedActivity.class);
        intent.putExtra("currentTeam", new Team(team));
        // With a null game no currentLiveGame extra is sent, and the screen chooses a game by
        // itself; the header-status and archive tests rely on this.
        if (game != null) intent.putExtra("currentLiveGame", new Match(game));
        return intent;
    }

    /**
     * feedRows is the exact count to wait for. A wrong count means the await condition never
     * becomes true.
     */
    private ViewLiveFeedActivity open(Intent intent, int feedRows) {
        ActivityController<ViewLiveFeedActivity> controller = Robolectric.buildActivity(ViewLiveFeedActivity.class, intent).setup();
        opened.add(controller);
        ViewLiveFeedActivity activity = controller.get();
        // The adapter is created and filled asynchronously, so both the null check and the count
        // are polled.
        Backend.await(() -> activity.liveFeedAdapter != null && activity.liveFeedAdapter.getCount() == feedRows);
        return activity;
    }

    private static View row(ViewLiveFeedActivity activity, int position) {
        // Passing a null convertView makes the adapter build a new row, so the row shows the
        // current data and is not a reused view.
        return activity.liveFeedAdapter.getView(position, null, (ListView) activity.findViewById(R.id.listView));
    }

    private static void click(MaterialDialog dialog, DialogAction action) {
        // Clicking the real action button runs the dialog's own callbacks, the same way a user tap
        // does.
        dialog.getActionButton(action).performClick();
    }

    @Test
    public void liveFeedShowsHeaderRowsLineUpArchiveAndMatchDay() throws ParseException {
        // Because play_as_home is false, the opponent takes the home slot and the stored scores
        // swap: home_team_score 2 appears as awayTeamScore, and away_team_score 1 appears as
        // homeTeamScore.
        ParseObject live = game("play_as_home", false, "home_team_score", 2, "away_team_score", 1,
                "has_started", true, "current_period", 2, "started_time", new Date(System.currentTimeMillis() - 10 * 60000L),
                "formation", "442");
        // A game that finished a week earlier is the single entry that the archive tab is expected
        // to list further down.
        game("is_game_over", true, "kickoff_time", new Date(System.currentTimeMillis() - 7 * 86400000L));
        // Ages 1 to 7 put these seven rows newest first, so the order matches the kinds array
        // position by position.
        feed(live, "scored", "Goal by Ann", "55", "1 - 2", false, 1);
        feed(live, "yellow card", "Booked", "50", null, true, 2);
        feed(live, "substitution", "Bob on", "47", null, false, 3);
        feed(live, "highlight", null, null, "[ 1 - 1 ]", false, 4, "period", "Half Time :");
        feed(live, "MOTM", "Ann", null, null, false, 5);
        feed(live, "info", "Rain", "10", null, false, 6);
        feed(live, "info", "Welcome", null, null, false, 7);
        // The first player lines up at tag position 7 and is looked up on the field under tag 107.
        // The second player, numbered 12 at position 41, lands on the bench as "12. Cat".
        ParseObject ann = Backend.save(playerRow("Ann", "9"));
        lineUp(live, ann, "7");
        lineUp(live, Backend.save(playerRow("Cat", "12")), "41");

        ViewLiveFeedActivity activity = open(intent(live), 7);

        assertEquals("Rovers FC", text(activity, R.id.homeTeamName));
        assertEquals("1", text(activity, R.id.homeTeamScore));
        assertEquals("2", text(activity, R.id.awayTeamScore));
        assertEquals("55'", text(activity, R.id.gameTime));
        assertEquals("ABC - Football", text(activity, R.id.title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bradazoIcon).getVisibility());
        // The edit button stays hidden because the game's creator is not the signed-in user.
        assertEquals(View.GONE, activity.findViewById(R.id.btnEdit).getVisibility());
        int[] kinds = {R.id.feedTypeScored, R.id.feedTypeCard, R.id.feedTypeSub, R.id.feedTypeHighlight,
                R.id.feedTypeMOTM, R.id.feedTypeInfo, R.id.feedTypeInfoOnly};
        for (int i = 0; i < kinds.length; i++) {
            assertNotNull("row " + i, row(activity, i).findViewById(kinds[i]));
        }
        // For a viewer who is not the creator, the delete button is present in the row but hidden.
        assertEquals(View.GONE, row(activity, 0).findViewById(R.id.btnDelete).getVisibility());

        activity.tabBtnClicked(activity.findViewById(R.id.btnLineUp));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lineUpView).getVisibility());
        View field = activity.findViewById(R.id.fieldLayout);
        // The field labels fill in asynchronously after the tab switch, so this is polled and not
        // asserted directly.
        Backend.await(() -> "Ann".equals(String.valueOf(((TextView) field.findViewWithTag("107")).getText())));
        assertEquals("12. Cat", ((TextView) activity.findViewById(R.id.benchLayout).findViewWithTag("41")).getText().toString());

        ListView archive = activity.findViewById(R.id.archiveListView);
        // While a game is live, the archive list uses GameAdapter and its button reads PAST GAMES.
        // The next test shows FixturesAdapter and FIXTURES when the chosen game has not started.
        Backend.await(() -> archive.getAdapter() instanceof GameAdapter && archive.getAdapter().getCount() == 1);
        assertEquals("PAST GAMES", text(activity, R.id.btnArchive));
        ListView matchDay = activity.findViewById(R.id.matchDayListView);
        Backend.await(() -> matchDay.getAdapter() != null && matchDay.getAdapter().getCount() == 1);
        // Tapping the match-day row of the game already on screen brings back the live-feed view
        // from the line-up tab.
        matchDay.performItemClick(null, 0, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.liveFeedView).getVisibility());
    }

    @Test
    public void headerStatusArchiveKindAndGameInfoOfAnotherGame() throws ParseException {
        ParseObject tomorrow = game("kickoff_time", new Date(System.currentTimeMillis() + 86400000L));
        ParseObject other = game("is_game_over", true, "current_period", 4, "home_team_score", 3, "away_team_score", 1);
        // The chat row is saved unread. The badge only counts it once the team enables live chat
        // and the premiumUser preference is set, both of which follow.
        Backend.save(chat(tomorrow));
        team.put("enable_live_chat", true);
        team.save();
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("sample.user.bradazo", 0)
                .edit().putBoolean("premiumUser", true).apply();

        // No game extra is passed, and the header shows "Tomorrow", so the screen picked the
        // not-yet-started fixture and not the finished game.
        ViewLiveFeedActivity activity = open(intent(null), 0);
        assertEquals("Tomorrow", text(activity, R.id.gameTime));
        assertEquals("FIXTURES", text(activity, R.id.btnArchive));
        ListView archive = activity.findViewById(R.id.archiveListView);
        Backend.await(() -> archive.getAdapter() instanceof FixturesAdapter);
        Backend.await(() -> activity.findViewById(R.id.badgeView).getVisibility() == View.VISIBLE);
        assertEquals("1", text(activity, R.id.badgeCount));

        // a GameInfoDidChanged for another game leaves this screen on its own game
        Intent info = new Intent("GameInfoDidChanged").putExtra("currentLiveGame", new Match(other));
        LocalBroadcastManager.getInstance(activity).sendBroadcast(info);
        // LocalBroadcastManager delivers on the main looper, so the looper is idled before the
        // header is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The broadcast carried the finished 3–1 game, and the header still shows its own game's
        // 0.
        assertEquals("0", text(activity, R.id.homeTeamScore));
        // The game on screen is saved with a new score and broadcast, and only then does the
        // header change, to 4.
        tomorrow.put("home_team_score", 4);
        tomorrow.save();
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("GameInfoDidChanged").putExtra("currentLiveGame", new Match(tomorrow)));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("4", text(activity, R.id.homeTeamScore));

        // the finished game on its own screen: red strip, AET after extra time
        ViewLiveFeedActivity over = open(intent(other).putExtra("withoutArchieve", true), 0);
        assertEquals("AET", text(over, R.id.gameTime));
        assertEquals("3", text(over, R.id.homeTeamScore));
    }

    @Test
    public void tappingAFeedPictureOpensItFullScreen() throws Exception {
        ParseObject live = game("has_started", true, "current_period", 1, "started_time", new Date());
        // The three-byte file is saved so that it has a URL, which the photo screen then receives
        // as imageURL.
        com.parse.ParseFile file = new com.parse.ParseFile("pic.jpg", new byte[]{1, 2, 3});
        file.save();
        feed(live, "picture", "Team photo", null, null, false, 1, "feed_file", file);

        ViewLiveFeedActivity activity = open(intent(live), 1);
        View row = row(activity, 0);
        assertEquals("Team photo", ((TextView) row.findViewById(R.id.pictureDesc)).getText().toString());
        row.findViewById(R.id.imageBtn).performClick();

        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // intent can be read only once.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(file.getUrl(), started.getStringExtra("imageURL"));
        assertNotNull(Robolectric.buildActivity(PhotoViewActivity.class, started).setup().get());
    }

    @Test
    public void ownerDeletesAGoalWithTheScoreAdjustedAndEditsTheScore() throws ParseException {
        // The signed-in user is the creator here, which shows btnEdit and the delete buttons. Rows
        // come newest first: highlight, their goal, our goal.
        ParseObject live = game("created_by", user.getObjectId(), "has_started", true, "current_period", 1,
                "started_time", new Date(), "home_team_score", 1, "away_team_score", 1);
        ParseObject highlight = feed(live, "highlight", null, null, "[ 1 - 1 ]", false, 1, "period", "Half Time :");
        ParseObject theirs = feed(live, "scored", "Their goal", "30", "1 - 1", true, 2);
        ParseObject ours = feed(live, "scored", "Our goal", "20", "1 - 0", false, 3);

        ViewLiveFeedActivity activity = open(intent(live), 3);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnEdit).getVisibility());
        // Row 2 is our goal at 20 minutes. The first positive answer confirms the delete, and
        // optionsDialog is then replaced by a "Delete Goal" dialog. Its positive answer also
        // undoes the goal: home 1 becomes 0, the highlight goes from [ 1 - 1 ] to [ 0 - 1 ], and
        // the later goal's score goes from 1 - 1 to 0 - 1.
        row(activity, 2).findViewById(R.id.btnDelete).performClick();
        click(activity.optionsDialog, DialogAction.POSITIVE);
        assertEquals("Delete Goal", activity.optionsDialog.getTitleView().getText().toString());
        click(activity.optionsDialog, DialogAction.POSITIVE);
        Backend.await(() -> activity.liveFeedAdapter.getCount() == 2);

        live.fetch();
        assertEquals(0, live.getInt("home_team_score"));
        assertEquals(1, live.getInt("away_team_score"));
        assertEquals("[ 0 - 1 ]", highlight.fetch().getString("score"));
        assertEquals("0 - 1", theirs.fetch().getString("score"));
        // Counting by objectId shows that the goal row is gone from the backend as well as from
        // the adapter.
        assertEquals(0, ParseQuery.getQuery("LiveFeed").whereEqualTo("objectId", ours.getObjectId()).count());
        assertEquals("0", text(activity, R.id.homeTeamScore));

        activity.btnEditClicked(null);
        // btnEditClicked keeps no reference to its dialog, so the newest shown dialog is fetched
        // through ShadowDialog.
        MaterialDialog scoreDialog = (MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((EditText) scoreDialog.getCustomView().findViewById(R.id.homeTeamScore)).setText("3");
        ((EditText) scoreDialog.getCustomView().findViewById(R.id.awayTeamScore)).setText("2");
        scoreDialog.getCustomView().findViewById(R.id.btnUpdate).performClick();
        // The score is saved asynchronously, and the success alert marks completion, so the game
        // is fetched only after that alert.
        Backend.await(() -> Backend.alertShown(SweetAlertDialog.SUCCESS_TYPE));
        live.fetch();
        assertEquals(3, live.getInt("home_team_score"));
        assertEquals(2, live.getInt("away_team_score"));
        assertEquals("3", text(activity, R.id.homeTeamScore));
    }

    @Test
    public void deleteChoicesHighlightsAndBlankScores() throws ParseException {
        // Playing away, our goal counts on home_team_score, which starts at 1. The goal row's own
        // score is "0 - 1".
        ParseObject live = game("created_by", user.getObjectId(), "play_as_home", false, "has_started", true,
                "current_period", 1, "started_time", new Date(), "home_team_score", 1);
        feed(live, "highlight", null, null, "[ 0 - 1 ]", false, 1, "period", "Half Time :");
        feed(live, "info", "Rain", "10", null, false, 2);
        feed(live, "scored", "Our goal", "5", "0 - 1", false, 3);
        ViewLiveFeedActivity activity = open(intent(live), 3);

        // a highlight row offers no delete
        assertNull(row(activity, 0).findViewById(R.id.btnDelete));
        // a goal deleted with "No": the post goes, the score stays
        row(activity, 2).findViewById(R.id.btnDelete).performClick();
        // The positive answer confirms deleting the post. The negative answer to the "Delete Goal"
        // prompt removes the row but leaves home_team_score at 1.
        click(activity.optionsDialog, DialogAction.POSITIVE);
        click(activity.optionsDialog, DialogAction.NEGATIVE);
        Backend.await(() -> activity.liveFeedAdapter.getCount() == 2);
        assertEquals(1, live.fetch().getInt("home_team_score"));
        // any other post: one confirmation, "No" keeps it, "Yes" deletes it
        row(activity, 1).findViewById(R.id.btnDelete).performClick();
        // After the goal is gone, row 1 is the info post. It gets a single confirmation, and a
        // negative answer keeps it.
        click(activity.optionsDialog, DialogAction.NEGATIVE);
        row(activity, 1).findViewById(R.id.btnDelete).performClick();
        click(activity.optionsDialog, DialogAction.POSITIVE);
        Backend.await(() -> activity.liveFeedAdapter.getCount() == 1);
        // Only the highlight row is left for this game in the backend.
        assertEquals(1, ParseQuery.getQuery("LiveFeed").whereEqualTo("live_game_object", live).count());

        // a blank score is refused and nothing is saved
        activity.btnEditClicked(null);
        MaterialDialog scoreDialog = (MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((EditText) scoreDialog.getCustomView().findViewById(R.id.homeTeamScore)).setText(" ");
        scoreDialog.getCustomView().findViewById(R.id.btnUpdate).performClick();
        assertTrue(Backend.alertShown(SweetAlertDialog.ERROR_TYPE));
        assertEquals(1, live.fetch().getInt("home_team_score"));
    }

    @Test
    public void ownerExportsAFinishedFeedAndSharesIt() throws ParseException {
        ParseObject over = game("created_by", user.getObjectId(), "is_game_over", true, "current_period", 2,
                "home_team_score", 2);
        // Twelve info rows with ages 1 to 12 and minutes 90 down to 79 give a list longer than one
        // screen.
        for (int i = 0; i < 12; i++) {
            feed(over, "info", "Update " + i, String.valueOf(90 - i), null, false, i + 1);
        }
        ViewLiveFeedActivity activity = open(intent(over), 12);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnOption).getVisibility());
        ListView list = activity.findViewById(R.id.listView);
        // The list is scrolled past its last row, and the looper is idled so the scroll is applied
        // before the export starts.
        list.setSelection(12);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        activity.btnOptionClicked(null);
        // In the options flow, the first positive choice opens a second dialog. Answering that one
        // positively ends in a success alert, and answering it negatively (below) starts a share
        // chooser.
        click(activity.optionsDialog, DialogAction.POSITIVE);
        click(activity.optionsDialog, DialogAction.POSITIVE);
        assertTrue(Backend.alertShown(SweetAlertDialog.SUCCESS_TYPE));

        activity.btnOptionClicked(null);
        click(activity.optionsDialog, DialogAction.POSITIVE);
        click(activity.optionsDialog, DialogAction.NEGATIVE);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Intent.createChooser wraps the real ACTION_SEND intent in EXTRA_INTENT, so the wrapped
        // intent is unpacked first.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        android.net.Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(stream);
        assertEquals("content", stream.getScheme());
        assertTrue(share.getType().startsWith("image/"));
    }

    @Test
    public void archiveAndMatchDayTapsOpenSingleGameScreens() throws ParseException {
        // The live game gives the match-day list a row. Only the finished game from yesterday is
        // expected in the archive.
        game("has_started", true, "current_period", 1, "started_time", new Date());
        ParseObject past = game("is_game_over", true, "current_period", 2, "home_team_score", 1,
                "kickoff_time", new Date(System.currentTimeMillis() - 86400000L));
        ViewLiveFeedActivity full = open(intent(null), 0);
        ListView archive = full.findViewById(R.id.archiveListView);
        Backend.await(() -> archive.getAdapter() != null && archive.getAdapter().getCount() == 1);
        archive.performItemClick(null, 0, 0);
        Intent fromArchive = shadowOf(full).getNextStartedActivity();
        // An archive tap opens a single-game screen marked withoutArchieve and carrying the tapped
        // game.
        assertTrue(fromArchive.getBooleanExtra("withoutArchieve", false));
        assertEquals(past.getObjectId(), ((Match) fromArchive.getSerializableExtra("currentLiveGame")).getObjectId());

        ViewLiveFeedActivity single = open(fromArchive, 0);
        assertEquals("1", text(single, R.id.homeTeamScore));
        // On a single-game screen the arrow is hidden, the archive tab falls back to the live
        // feed, and archiveClicked starts nothing.
        assertEquals(View.GONE, single.findViewById(R.id.arrow).getVisibility());
        single.tabBtnClicked(single.findViewById(R.id.btnArchive));
        assertEquals(View.VISIBLE, single.findViewById(R.id.liveFeedView).getVisibility());
        single.archiveClicked(null);
        assertNull(shadowOf(single).getNextStartedActivity());

        // a match-day row of another team passes only the team id: the screen loads the team itself
        ParseObject otherTeam = Backend.team(user, Backend.unique("City "), false);
        // The other team's game is created after the full screen loaded, so the match-day list has
        // to be refreshed before it can show two rows.
        ParseObject theirs = game("team_object", otherTeam, "has_started", true, "current_period", 1,
                "started_time", new Date());
        ListView matchDay = full.findViewById(R.id.matchDayListView);
        // The tab is switched through the view tagged "4", found from the root view, before the
        // match-day list is refreshed.
        full.tabBtnClicked(full.findViewById(R.id.btnArchive).getRootView().findViewWithTag("4"));
        SwipeRefreshLayout swipe = full.findViewById(R.id.matchDaySwipeContainer);
        swipeRefresh(swipe);
        Backend.await(() -> matchDay.getAdapter() != null && matchDay.getAdapter().getCount() == 2);
        // Both rows are tapped because the test does not fix their order. The assertions expect
        // the started intent to be the one for the other team's game.
        for (int i = 0; i < 2; i++) {
            matchDay.performItemClick(null, i, 0);
        }
        Intent fromMatchDay = shadowOf(full).getNextStartedActivity();
        assertEquals(otherTeam.getObjectId(), fromMatchDay.getStringExtra("teamID"));
        assertTrue(fromMatchDay.getBooleanExtra("isFromMatchDay", false));
        ViewLiveFeedActivity other = open(fromMatchDay, 0);
        // The intent carries only the team id, so the screen has to load the team itself before
        // its name shows in the header.
        Backend.await(() -> text(other, R.id.homeTeamName).startsWith("City "));
        assertEquals(theirs.getObjectId(), ((Match) fromMatchDay.getSerializableExtra("currentLiveGame")).getObjectId());
    }

    @Test
    public void aRecycledMatchDayRowShowsOnlyItsOwnGameTime() throws ParseException {
        // Two ended games in periods 1 and 4 give the two match-day rows different game-time text.
        game("has_started", true, "has_ended", true, "current_period", 1, "started_time", new Date());
        game("has_started", true, "has_ended", true, "current_period", 4, "started_time", new Date());
        ViewLiveFeedActivity activity = open(intent(null), 0);
        ListView matchDay = activity.findViewById(R.id.matchDayListView);
        Backend.await(() -> matchDay.getAdapter() != null && matchDay.getAdapter().getCount() == 2);
        android.widget.Adapter rows = matchDay.getAdapter();
        for (int i = 0; i < 2; i++) {
            // Each row is rendered into the view first built for the other position. Its gameTime
            // has to equal that of a freshly built row, so no text carries over from the earlier
            // position.
            View recycled = rows.getView(i, rows.getView(1 - i, null, matchDay), matchDay);
            assertEquals(i + "", ((TextView) rows.getView(i, null, matchDay).findViewById(R.id.gameTime)).getText().toString(),
                    ((TextView) recycled.findViewById(R.id.gameTime)).getText().toString());
        }
    }

    @Test
    public void aGameLoadAnsweringAfterTheScreenClosedStartsNoRefreshTimer() throws Exception {
        ParseObject live = game("has_started", true, "current_period", 1, "started_time", new Date());
        // This controller is not added to opened because the test destroys it itself, and tearDown
        // would otherwise close it a second time.
        ActivityController<ViewLiveFeedActivity> controller =
                Robolectric.buildActivity(ViewLiveFeedActivity.class, intent(live)).setup();
        ViewLiveFeedActivity activity = controller.get();
        live.put("home_team_score", 5);
        live.save();
        // A refresh is triggered and the screen is destroyed at once, so the game load answers
        // after the close. The await confirms that the reply still reached the header before
        // refreshTimer is checked.
        swipeRefresh(activity.findViewById(R.id.swipeContainer));
        controller.pause().stop().destroy();
        Backend.await(() -> "5".equals(text(activity, R.id.homeTeamScore)));
        // refreshTimer is private, so it is read by reflection. It must still be null, which means
        // no timer was started after the close.
        Field timer = ViewLiveFeedActivity.class.getDeclaredField("refreshTimer");
        timer.setAccessible(true);
        assertNull(timer.get(activity));
    }

    /**
     * Calls the private mListener directly, taking the place of a swipe gesture. Any reflection
     * failure is rethrown as AssertionError so the test fails and the failure is not swallowed.
     */
    private static void swipeRefresh(SwipeRefreshLayout swipe) {
        try {
            Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
            field.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) field.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returned unsaved; the caller saves it with Backend.save.
     */
    private ParseObject chat(ParseObject game) {
        ParseObject chat = new ParseObject("Chat");
        chat.put("live_game_object", game);
        chat.put("message", "hello");
        chat.put("user_object", user);
        return chat;
    }

    /**
     * Returned unsaved, so a test can save it and then use the saved row as a line-up entry.
     */
    private ParseObject playerRow(String name, String number) {
        ParseObject player = new ParseObject("Player");
        player.put("team_object", team);
        player.put("name", name);
        player.put("player_number", number);
        return player;
    }

    /**
     * Saves the row at once. tag_position is the slot the line-up screen looks up.
     */
    private void lineUp(ParseObject game, ParseObject player, String position) throws ParseException {
        ParseObject row = new ParseObject("LineUp");
        row.put("live_game_object", game);
        row.put("player_object", player);
        row.put("tag_position", position);
        row.save();
    }
}
