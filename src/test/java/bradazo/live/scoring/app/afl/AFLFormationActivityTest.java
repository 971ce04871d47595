package bradazo.live.scoring.app.afl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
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

import java.time.Duration;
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
    private final List<ParseObject> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ParseUser user = Backend.signUp("Lee Lineup");
        team = AFLTimerActivityTest.team(user, false, false);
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

    private AFLFormationActivity open() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AFLFormationActivity.class);
        intent.putExtra("currentTeam", new Team(team));
        intent.putExtra("currentLiveGame", new Match(game));
        AFLFormationActivity a = Robolectric.buildActivity(AFLFormationActivity.class, intent).setup().get();
        java.lang.reflect.Field loaded = AFLFormationActivity.class.getDeclaredField("players");
        loaded.setAccessible(true);
        Backend.await(() -> {
            try {
                return loaded.get(a) != null;
            } catch (IllegalAccessException e) {
                return false;
            }
        });
        return a;
    }

    private static String slot(AFLFormationActivity a, String tag) {
        return ((TextView) a.findViewById(R.id.formationLayout).findViewWithTag(tag)).getText().toString();
    }

    private static void pick(AFLFormationActivity a, String tag, int player) {
        a.playerTapped(a.findViewById(R.id.formationLayout).findViewWithTag(tag));
        AFLTimerActivityTest.choose(player);
    }

    /** Toggles the given rows of the followers/interchange dialog and presses OK. */
    private static void bench(int... rows) {
        View view = AFLTimerActivityTest.dialog().getCustomView();
        ListView list = view.findViewById(R.id.listView);
        for (int row : rows) {
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        }
        view.findViewById(R.id.btnOK).performClick();
    }

    private Map<String, String> saved() throws ParseException {
        Map<String, String> lineUp = new TreeMap<>();
        for (ParseObject row : ParseQuery.getQuery("LineUp").include("player_object").whereEqualTo("live_game_object", game).find()) {
            lineUp.put(row.getString("tag_position"), row.getParseObject("player_object").getString("name"));
        }
        return lineUp;
    }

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
        assertEquals("Evangelista", slot(a, "15"));
        // moving Ann to another position frees her first one
        pick(a, "2", 0);
        assertEquals("Select Player", slot(a, "1"));
        a.followersClicked(null);
        bench(1, 2);
        a.interchangeClicked(null);
        bench(3);
        assertEquals("Bob Best", slot(a, "21"));
        assertEquals("Dan Dee", slot(a, "31"));

        a.saveClicked(null);
        AFLTimerActivityTest.dialog().getActionButton(DialogAction.POSITIVE).performClick();
        AFLTimerActivityTest.awaitAlert(SweetAlertDialog.SUCCESS_TYPE, "Formation");
        Map<String, String> expected = new TreeMap<>();
        expected.put("15", "Eve Evangelista");
        expected.put("2", "Ann Able");
        expected.put("21", "Bob Best");
        expected.put("22", "Cal Cole");
        expected.put("31", "Dan Dee");
        assertEquals(expected, saved());
    }

    @Test
    public void benchChangesAfterASaveKeepTheServerRowsInStep() throws Exception {
        savedRow("21", 0);
        savedRow("22", 1);
        savedRow("23", 2);
        AFLFormationActivity a = open();
        Backend.await(() -> slot(a, "23").equals("Cal Cole"));

        // Ann leaves, Dan joins: Bob and Cal keep their slots, Dan takes the free one
        a.followersClicked(null);
        bench(0, 3);
        assertEquals("Dan Dee", slot(a, "21"));
        assertEquals("Cal Cole", slot(a, "23"));
        // Bob leaves: Cal moves up to 22
        a.followersClicked(null);
        bench(1);
        assertEquals("Cal Cole", slot(a, "22"));
        // an unsaved pick replaced before saving
        pick(a, "1", 4);
        pick(a, "1", 0);

        a.btnBackClicked(null);
        AFLTimerActivityTest.dialog().getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(a.isFinishing());
        Map<String, String> expected = new TreeMap<>();
        expected.put("1", "Ann Able");
        expected.put("21", "Dan Dee");
        expected.put("22", "Cal Cole");
        assertEquals(expected, saved());
    }
}
