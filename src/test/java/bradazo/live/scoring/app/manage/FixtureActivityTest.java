/*
 * Drives the fixture list screen under Robolectric against a live backend. Each test signs up a
 * user with a team, saves LiveGame rows for that team, opens the activity and waits until the list
 * adapter holds the expected number of rows. Row counts include the month header rows as well as
 * the games. Rows are built straight from the adapter, so assertions read what the adapter would
 * show rather than what is laid out on screen. Taps, the add button, swipe-delete, pull-to-refresh
 * and the change broadcast are checked by the activity each one starts or by what the backend
 * holds afterwards.
 */
package bradazo.live.scoring.app.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.Date;

import app.model.Match;
import app.model.Team;
import bradazo.live.scoring.app.Backend;
import bradazo.live.scoring.app.R;

@RunWith(RobolectricTestRunner.class)
public class FixtureActivityTest {

    /**
     * Team owned by the user signed up in setUp; every saved game points at it and every opened
     * activity receives it as currentTeam.
     */
    private ParseObject team;

    @Before
    public void setUp() throws ParseException {
        team = Backend.team(Backend.signUp("Fay Fixture"), Backend.unique("United"), false);
    }

    @After
    public void logOut() {
        // Clears the Parse session left by setUp's sign-up before the next test signs up its own
        // user.
        ParseUser.logOut();
    }

    /**
     * Saves one fixture for the team kicking off at 15:00 on the given month and day of 2031, at
     * home with a fixed 1-0 score. month is a zero-based Calendar constant such as Calendar.APRIL.
     * started_time is set only for finished games, alongside is_game_over.
     */
    private ParseObject game(String opponent, int month, int day, boolean over, boolean deleted) throws ParseException {
        Calendar kickOff = Calendar.getInstance();
        kickOff.set(2031, month, day, 15, 0);
        ParseObject game = new ParseObject("LiveGame");
        game.put("team_object", team);
        game.put("team_name", opponent);
        game.put("kickoff_time", kickOff.getTime());
        game.put("match_location", "Oval");
        game.put("play_as_home", true);
        game.put("home_team_score", 1);
        game.put("away_team_score", 0);
        game.put("is_game_over", over);
        game.put("is_deleted", deleted);
        if (over) {
            game.put("started_time", new Date());
        }
        return Backend.save(game);
    }

    /**
     * Starts the activity with the team as a Team extra, then waits until the adapter exists and
     * reports exactly rows entries. rows counts headers too: three games over April and March give
     * 2 headers + 3 games = 5.
     */
    private FixtureActivity open(int rows) {
        FixtureActivity activity = Robolectric.buildActivity(FixtureActivity.class,
                new Intent().putExtra("currentTeam", new Team(team))).setup().get();
        Backend.await(() -> list(activity).getAdapter() != null && list(activity).getAdapter().getCount() == rows);
        return activity;
    }

    private static ListView list(FixtureActivity activity) {
        return activity.findViewById(R.id.listView);
    }

    /**
     * Asks the adapter for a fresh view at position, with no recycled view and a throwaway parent,
     * so the check does not depend on which rows the ListView has laid out.
     */
    private static View row(FixtureActivity activity, int position) {
        ListAdapter adapter = list(activity).getAdapter();
        return adapter.getView(position, null, new FrameLayout(activity));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Clicks position with no row view and returns the next activity started, or null when the
     * click started none, as for a header.
     */
    private static Intent tap(FixtureActivity activity, int position) {
        list(activity).performItemClick(null, position, 0);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void fixturesGroupedByMonthNextMarkedAndTapsOpenConsoleOrEditor() throws ParseException {
        // One played March game and two upcoming April games are listed; the deleted April game
        // must be left out, which the count of 5 in open checks.
        ParseObject played = game("Played FC", Calendar.MARCH, 10, true, false);
        ParseObject next = game("Next FC", Calendar.APRIL, 5, false, false);
        game("Later FC", Calendar.APRIL, 20, false, false);
        game("Deleted FC", Calendar.APRIL, 10, false, true);
        FixtureActivity activity = open(5);

        // Months run newest first, and so do games within a month: April 20 comes above April 5,
        // and March follows with its single played game at position 4.
        assertEquals("April 2031", text(row(activity, 0), R.id.headerTitle));
        assertEquals("Later FC", text(row(activity, 1), R.id.awayTeamName));
        assertEquals("Next FC", text(row(activity, 2), R.id.awayTeamName));
        assertEquals("March 2031", text(row(activity, 3), R.id.headerTitle));
        assertEquals("1 - 0", text(row(activity, 4), R.id.homeTeamScore) + " - " + text(row(activity, 4), R.id.awayTeamScore));
        // Only Next FC, the earlier of the two upcoming April games, shows the highlighted
        // background; Later FC has it hidden.
        assertEquals(View.VISIBLE, row(activity, 2).findViewById(R.id.lastGameBackground).getVisibility());
        assertEquals(View.GONE, row(activity, 1).findViewById(R.id.lastGameBackground).getVisibility());

        // A finished game opens TimerActivity and an unfinished one opens CreateLiveGameActivity,
        // each with the tapped game as currentLiveGame; the header at 0 starts nothing.
        Intent console = tap(activity, 4);
        assertEquals(TimerActivity.class.getName(), console.getComponent().getClassName());
        assertEquals(played.getObjectId(), ((Match) console.getSerializableExtra("currentLiveGame")).getObjectId());
        Intent edit = tap(activity, 2);
        assertEquals(CreateLiveGameActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(next.getObjectId(), ((Match) edit.getSerializableExtra("currentLiveGame")).getObjectId());
        assertNull(tap(activity, 0));

        // The add button opens the same editor with the team but without any game extra.
        activity.btnAddClicked(null);
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreateLiveGameActivity.class.getName(), add.getComponent().getClassName());
        assertNull(add.getSerializableExtra("currentLiveGame"));
        assertEquals(team.getObjectId(), ((Team) add.getSerializableExtra("currentTeam")).getObjectId());
    }

    @Test
    public void swipeDeleteRemovesTheGame() throws ParseException {
        ParseObject gone = game("Gone FC", Calendar.MAY, 1, false, false);
        game("Stay FC", Calendar.MAY, 2, false, false);
        FixtureActivity activity = open(3);

        // Position 2 is Gone FC: May 2 sorts above May 1, and both sit below the May header at 0.
        row(activity, 2).findViewById(R.id.btnDelete).performClick();
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The game is deleted only after the confirmation dialog's positive button. The list then
        // drops to the header plus Stay FC, and the row is gone from the server.
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        Backend.await(() -> list(activity).getAdapter().getCount() == 2);
        assertEquals("Stay FC", text(row(activity, 1), R.id.awayTeamName));
        assertEquals(0, ParseQuery.getQuery("LiveGame").whereEqualTo("objectId", gone.getObjectId()).count());
    }

    @Test
    public void listReloadsOnPullAndWhenFixturesChange() throws ParseException {
        game("First FC", Calendar.JUNE, 1, false, false);
        FixtureActivity activity = open(2);

        game("Second FC", Calendar.JUNE, 2, false, false);
        // The broadcast alone makes the open activity reload, picking up Second FC, which was
        // saved after the activity opened.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("FixturesHadChanged"));
        Backend.await(() -> list(activity).getAdapter().getCount() == 3);

        game("Third FC", Calendar.JUNE, 3, false, false);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeContainer);
        // setRefreshing(true) shows the spinner but does not call the refresh listener. The
        // listener is therefore read from the layout's private field and invoked the way a pull
        // would invoke it.
        swipe.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        // Waiting for the spinner to stop as well checks that the reload turns it off. Third FC,
        // the newest June game, lands right under the header.
        Backend.await(() -> list(activity).getAdapter().getCount() == 4 && !swipe.isRefreshing());
        assertTrue(text(row(activity, 1), R.id.awayTeamName).startsWith("Third"));
        assertFalse(activity.isFinishing());

        // the session ends on the server: the cached list comes back, the network's answer fails
        Backend.expireSession();
        swipe.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        Backend.await(() -> !swipe.isRefreshing());
        // The failed refresh still stops the spinner and shows the error alert, while the four
        // rows already listed stay.
        assertEquals("Oops!", Backend.latestAlert().getTitleText());
        assertEquals(4, list(activity).getAdapter().getCount());
    }
}
