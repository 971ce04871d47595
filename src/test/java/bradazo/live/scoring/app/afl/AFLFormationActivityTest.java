/*
 * Tests AFLFormationActivity, which puts a team's players into tagged position slots on a
 * formation layout and saves them as LineUp rows of one live game. setUp signs up a user, saves an
 * AFL team, a game that has not started and five players. Each test opens the activity with these
 * as Team and Match extras and waits, through reflection, for its players field to fill. It then
 * taps slots, toggles rows in the followers or interchange dialogs, and reads back the server's
 * LineUp rows keyed by tag. Some tests seed rows first, to check that reloads, later bench edits
 * and removals keep the server rows matching the screen.
 */
package bradazo.live.scoring.app.afl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import app.model.Match;
import app.model.Team;
import bradazo.live.scoring.app.Backend;
import bradazo.live.scoring.app.R;
import cn.pedant.SweetAlert.SweetAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AFLFormationActivityTest {
    private ParseObject team;
    private ParseObject game;
    /**
     * Kept in save order; index i is the row the tests pick in the activity's player dialogs (pick
     * 0 shows Ann Able, pick 4 Eve Evangelista).
     */
    private final List<ParseObject> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ParseUser user = Backend.signUp("Lee Lineup");
        team = AFLTimerActivityTest.team(user, false, false);
        // Period 0, so has_started is false and every quarter string is "-".
        game = Backend.save(AFLTimerActivityTest.game(team, user.getObjectId(), true, 0));
        for (String name : new String[]{"Ann Able", "Bob Best", "Cal Cole", "Dan Dee", "Eve Evangelista"}) {
            ParseObject player = new ParseObject("Player");
            player.put("name", name);
            player.put("team_object", team);
            players.add(Backend.save(player));
        }
    }

    @After
    public void logOut() {
        ParseUser.logOut();
    }

    /**
     * Returned unbuilt, so a test can run create() alone and act before the squad loads.
     */
    private ActivityController<AFLFormationActivity> start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AFLFormationActivity.class);
        intent.putExtra("currentTeam", new Team(team));
        intent.putExtra("currentLiveGame", new Match(game));
        return Robolectric.buildActivity(AFLFormationActivity.class, intent);
    }

    private AFLFormationActivity open() throws Exception {
        return loaded(start().setup().get());
    }

    /** Waits for the squad's load. */
    private static AFLFormationActivity loaded(AFLFormationActivity a) throws Exception {
        // The private players field stays null until the squad query answers, so non-null marks
        // the load as done.
        java.lang.reflect.Field loaded = AFLFormationActivity.class.getDeclaredField("players");
        loaded.setAccessible(true);
        Backend.await(() -> {
            try {
                return loaded.get(a) != null;
            } catch (IllegalAccessException e) {
                // Counted as not loaded yet, so await keeps polling and fails after 20 s instead
                // of throwing here.
                return false;
            }
        });
        return a;
    }

    /**
     * Reads the activity's private lineUps entry for a tag; tests compare these objects by
     * identity to tell whether a reload replaced them.
     */
    private static Object lineUp(AFLFormationActivity a, String tag) {
        try {
            java.lang.reflect.Field lineUps = AFLFormationActivity.class.getDeclaredField("lineUps");
            lineUps.setAccessible(true);
            return ((Map<?, ?>) lineUps.get(a)).get(tag);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static String slot(AFLFormationActivity a, String tag) {
        // Slots are found by their tag string inside the formation layout; an empty slot reads
        // "Select Player".
        return ((TextView) a.findViewById(R.id.formationLayout).findViewWithTag(tag)).getText().toString();
    }

    private static void pick(AFLFormationActivity a, String tag, int player) {
        // The tap opens a single-choice player list, and choose selects row player and presses the
        // positive button.
        a.playerTapped(a.findViewById(R.id.formationLayout).findViewWithTag(tag));
        AFLTimerActivityTest.choose(player);
    }

    /** Toggles the given rows of the followers/interchange dialog and presses OK. */
    private static void bench(int... rows) {
        View view = AFLTimerActivityTest.dialog().getCustomView();
        ListView list = view.findViewById(R.id.listView);
        for (int row : rows) {
            // performItemClick needs a row view, so the adapter builds one for that position, and
            // the position doubles as the id.
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        }
        // OK applies every row toggled above in one go.
        view.findViewById(R.id.btnOK).performClick();
    }

    private Map<String, String> saved() throws ParseException {
        Map<String, String> lineUp = new TreeMap<>();
        // include loads each player_object with the row, so the name can be read without another
        // fetch.
        for (ParseObject row : ParseQuery.getQuery("LineUp").include("player_object").whereEqualTo("live_game_object", game).find()) {
            // A TreeMap keyed by tag gives a sorted map that compares equal to the expected one
            // whatever order the server returns.
            lineUp.put(row.getString("tag_position"), row.getParseObject("player_object").getString("name"));
        }
        return lineUp;
    }

    /**
     * Seeds a LineUp row on the server as if an earlier visit had saved it.
     */
    private void savedRow(String tag, int player) throws ParseException {
        ParseObject row = new ParseObject("LineUp");
        row.put("live_game_object", game);
        row.put("tag_position", tag);
        row.put("player_object", players.get(player));
        Backend.save(row);
    }

    @Test
    public void positionsAndBenchAreSavedAsLineUpRows() throws Exception {
        AFLFormationActivity a = open();
        assertEquals("Select Player", slot(a, "1"));
        pick(a, "1", 0);
        pick(a, "15", 4);
        assertEquals("Ann Able", slot(a, "1"));
        // Slot 15 shows only the surname, while the saved row further down keeps the full name.
        assertEquals("Evangelista", slot(a, "15"));
        // moving Ann to another position frees her first one
        pick(a, "2", 0);
        assertEquals("Select Player", slot(a, "1"));
        a.followersClicked(null);
        // Followers rows 1 and 2 (Bob, Cal) fill 21 and 22; interchange row 3 (Dan) fills 31.
        bench(1, 2);
        a.interchangeClicked(null);
        bench(3);
        assertEquals("Bob Best", slot(a, "21"));
        assertEquals("Dan Dee", slot(a, "31"));

        a.saveClicked(null);
        // Confirms the save in the MaterialDialog that saveClicked opens.
        AFLTimerActivityTest.dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // the save runs off the main thread, so its progress shows until it answers
        assertTrue(Backend.alertShown(SweetAlertDialog.PROGRESS_TYPE));
        AFLTimerActivityTest.awaitAlert(SweetAlertDialog.SUCCESS_TYPE, "Formation");
        Map<String, String> expected = new TreeMap<>();
        expected.put("15", "Eve Evangelista");
        expected.put("2", "Ann Able");
        expected.put("21", "Bob Best");
        expected.put("22", "Cal Cole");
        expected.put("31", "Dan Dee");
        // Slot 1 is absent because Ann's move to 2 freed it before the save.
        assertEquals(expected, saved());
    }

    @Test
    public void benchChangesAfterASaveKeepTheServerRowsInStep() throws Exception {
        // Ann, Bob and Cal start on followers 21, 22 and 23.
        savedRow("21", 0);
        savedRow("22", 1);
        savedRow("23", 2);
        AFLFormationActivity a = open();
        // Waits until the seeded rows have reached the slots, the last one being 23.
        Backend.await(() -> slot(a, "23").equals("Cal Cole"));

        // Ann leaves, Dan joins: Bob and Cal keep their slots, Dan takes the free one
        a.followersClicked(null);
        bench(0, 3);
        // Dan takes 21, the slot Ann freed.
        assertEquals("Dan Dee", slot(a, "21"));
        assertEquals("Cal Cole", slot(a, "23"));
        // Bob leaves: Cal moves up to 22
        a.followersClicked(null);
        bench(1);
        assertEquals("Cal Cole", slot(a, "22"));
        // an unsaved pick replaced before saving
        pick(a, "1", 4);
        // The second pick replaces Eve with Ann in slot 1, so only Ann should reach the server.
        pick(a, "1", 0);

        // Back with unsaved changes asks first; the positive button saves and finishes the
        // activity.
        a.btnBackClicked(null);
        AFLTimerActivityTest.dialog().getActionButton(DialogAction.POSITIVE).performClick();
        Backend.await(a::isFinishing);
        Map<String, String> expected = new TreeMap<>();
        expected.put("1", "Ann Able");
        expected.put("21", "Dan Dee");
        expected.put("22", "Cal Cole");
        // Cal's old row at 23 is gone rather than kept next to the new one at 22, and Eve never
        // reaches the server.
        assertEquals(expected, saved());
    }

    @Test
    public void tapsBeforeThePlayersLoadWaitForThem() throws Exception {
        // created only: the main looper has not run the squad's load yet
        AFLFormationActivity a = start().create().get();
        // These taps come before the load, so they open no dialog; after loaded() the same taps
        // work.
        a.playerTapped(a.findViewById(R.id.formationLayout).findViewWithTag("1"));
        a.followersClicked(null);
        assertNull(ShadowDialog.getLatestDialog());
        loaded(a);
        pick(a, "1", 0);
        assertEquals("Ann Able", slot(a, "1"));
        a.followersClicked(null);
        bench(1);
        assertEquals("Bob Best", slot(a, "21"));
    }

    @Test
    public void removalsAloneAreSavedAgainInTheSameVisitAndAskOnBack() throws Exception {
        savedRow("21", 0);
        savedRow("22", 1);
        savedRow("31", 3);
        AFLFormationActivity a = open();
        Backend.await(() -> slot(a, "31").equals("Dan Dee"));
        // Bob's entry is kept so the later wait can tell it was replaced by a reloaded one.
        Object bob = lineUp(a, "22");

        a.followersClicked(null);
        // Only Ann leaves, so Bob moves up to 21 and Dan stays at 31.
        bench(0);
        a.saveClicked(null);
        AFLTimerActivityTest.dialog().getActionButton(DialogAction.POSITIVE).performClick();
        AFLTimerActivityTest.awaitAlert(SweetAlertDialog.SUCCESS_TYPE, "Formation");
        Map<String, String> expected = new TreeMap<>();
        expected.put("21", "Bob Best");
        expected.put("31", "Dan Dee");
        assertEquals(expected, saved());
        // the reload after the save has answered from the server
        Backend.await(() -> lineUp(a, "21") != bob && lineUp(a, "22") == null);

        // Dan only leaves: back asks to save that, and the first save's delete is not sent again
        a.interchangeClicked(null);
        // Dan is row 3 in the interchange list; toggling it removes him.
        bench(3);
        a.btnBackClicked(null);
        MaterialDialog ask = AFLTimerActivityTest.dialog();
        // A dialog titled Save Changes is shown for a change that only removes a player.
        assertEquals("Save Changes", ask.getTitleView().getText().toString());
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        Backend.await(a::isFinishing);
        expected.remove("31");
        // Only Dan's row is deleted; Bob's row at 21 is still on the server.
        assertEquals(expected, saved());
    }
}
