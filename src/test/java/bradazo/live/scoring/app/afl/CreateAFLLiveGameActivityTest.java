/*
 * Robolectric tests for the screen that creates or edits an AFL live game, checked against what
 * lands in the Parse backend. Before each test a fresh user and team are created, and the user is
 * logged out afterwards. Each test opens the activity with the team and, when editing, the game,
 * and fills the form through its views and picker dialogs. It then calls the submit handler
 * directly and reads the LiveGame, LiveFeed and Team rows back. The three tests cover a new game,
 * a form with missing fields, and an edit of an existing game.
 */
package bradazo.live.scoring.app.afl;

import static bradazo.live.scoring.app.Backend.text;
import static bradazo.live.scoring.app.afl.AFLTimerActivityTest.fetch;
import static bradazo.live.scoring.app.afl.AFLTimerActivityTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

import app.model.Match;
import app.model.Team;
import bradazo.live.scoring.app.Backend;
import bradazo.live.scoring.app.R;
import cn.pedant.SweetAlert.SweetAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CreateAFLLiveGameActivityTest {
    private ParseUser user;
    private ParseObject team;

    @Before
    public void setUp() throws ParseException {
        Backend.online();
        user = Backend.signUp("Cat Coach");
        team = AFLTimerActivityTest.team(user, false, false);
    }

    @After
    public void logOut() {
        ParseUser.logOut();
    }

    /**
     * Passing null opens an empty form for a new game; passing a Match adds it as
     * "currentLiveGame", and the edit test shows the form is then pre-filled from it. setup()
     * takes the activity through create, start and resume, so its views can be read at once.
     */
    private CreateAFLLiveGameActivity open(Match game) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateAFLLiveGameActivity.class);
        intent.putExtra("currentTeam", new Team(team));
        if (game != null) {
            intent.putExtra("currentLiveGame", game);
        }
        return Robolectric.buildActivity(CreateAFLLiveGameActivity.class, intent).setup().get();
    }

    private static void type(CreateAFLLiveGameActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Lists every LiveGame row that points at the team; the missing-fields test uses it to prove
     * that no game was saved.
     */
    private static List<ParseObject> games(ParseObject team) throws ParseException {
        return ParseQuery.getQuery("LiveGame").whereEqualTo("team_object", team).find();
    }

    @Test
    public void newGameWritesLiveGameAndKickOffFeedAndOpensTheConsole() throws Exception {
        CreateAFLLiveGameActivity a = open(null);
        assertEquals("Swans", text(a, R.id.title));
        type(a, R.id.teamName, "Rivals");
        // Click handlers are called directly with a null view, and the dialog each one opens is
        // picked up as the latest dialog shown.
        a.kickOffDateClicked(null);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2031, Calendar.MARCH, 9);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls until the positive-button click has filled the date label, before the time picker
        // is opened.
        Backend.await(() -> !text(a, R.id.kickOffDate).isEmpty());
        a.kickOffTimeClicked(null);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(14, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.await(() -> !text(a, R.id.kickOffTime).isEmpty());
        // The picked 9 March 2031 shows as "09 Mar 2031", and 14:30 shows on a 12-hour clock as
        // "02:30 PM".
        assertEquals("09 Mar 2031", text(a, R.id.kickOffDate));
        assertEquals("02:30 PM", text(a, R.id.kickOffTime));
        a.selectTimeClicked(null);
        // Choosing the second entry of the list dialog gives "20 minutes" on screen, which is
        // saved as the number 20 in time_per_half.
        AFLTimerActivityTest.choose(1);
        assertEquals("20 minutes", text(a, R.id.timePerHalf));
        ((CheckBox) a.findViewById(R.id.areAway)).setChecked(true);
        type(a, R.id.matchLocation, "MCG");
        type(a, R.id.otherInformation, "Gates open 1pm");

        a.submitClicked(null);
        // A new game finishes the screen and starts the timer screen, passing the saved game as a
        // Match under "currentLiveGame".
        Backend.await(a::isFinishing);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(AFLTimerActivity.class.getName(), next.getComponent().getClassName());
        Match match = (Match) next.getSerializableExtra("currentLiveGame");

        // The row is fetched by the Match's object id, so the asserts check what was stored rather
        // than the values held in the activity.
        ParseObject game = fetch(ParseObject.createWithoutData("LiveGame", match.getObjectId()));
        assertEquals("Rivals", game.getString("team_name"));
        assertFalse(game.getBoolean("play_as_home"));
        assertEquals(20, game.getInt("time_per_half"));
        assertEquals(user.getObjectId(), game.getString("created_by"));
        assertEquals(0, game.getInt("current_period"));
        assertEquals("Gates open 1pm", game.getString("other_information"));
        // Quarters not yet played hold "-" in afl_object, as AwayQ4 shows here.
        assertEquals("-", game.getJSONObject("afl_object").getString("AwayQ4"));
        // kickoff_time joins both picks into one Date, so it carries hour 14 from the time picker
        // and day 9 from the date picker.
        Calendar kickOff = Calendar.getInstance();
        kickOff.setTime(game.getDate("kickoff_time"));
        assertEquals(14, kickOff.get(Calendar.HOUR_OF_DAY));
        assertEquals(9, kickOff.get(Calendar.DAY_OF_MONTH));

        Backend.online();
        // Polls until exactly one LiveFeed row exists for the game, so the kick-off feed is
        // written once.
        Backend.await(() -> feeds(game).size() == 1);
        ParseObject feed = feeds(game).get(0);
        assertEquals("info", feed.getString("feed_type"));
        // With the team playing away, the opponent "Rivals" comes before the team's own name
        // "Swans". The bold kick-off date is followed by "from", the location and the other
        // information.
        assertEquals("Rivals V Swans begins <b>Sun 09 Mar 31' @ 02:30 PM</b> from MCG. Gates open 1pm", feed.getString("message"));
        // The team's game_status and last_game_object are polled for, because they may be written
        // after the screen has finished.
        Backend.await(() -> "created".equals(fetchQuietly(team).getString("game_status")));
        assertEquals(game.getObjectId(), fetch(team).getParseObject("last_game_object").getObjectId());
    }

    /**
     * Turns the checked ParseException into an AssertionError, so callers, including the await
     * lambdas, need no try block.
     */
    private static List<ParseObject> feeds(ParseObject game) {
        try {
            return rows("LiveFeed", "live_game_object", game);
        } catch (ParseException e) {
            throw new AssertionError(e);
        }
    }

    private static ParseObject fetchQuietly(ParseObject object) {
        try {
            return fetch(object);
        } catch (ParseException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void missingFieldsAreListedAndNothingIsWritten() throws Exception {
        CreateAFLLiveGameActivity a = open(null);
        // A name of only spaces counts as missing, so the text is trimmed before it is checked.
        type(a, R.id.teamName, "  ");
        a.submitClicked(null);
        AFLTimerActivityTest.awaitAlert(SweetAlertDialog.ERROR_TYPE, "Field Required");
        TextView content = Backend.latestAlert().findViewById(cn.pedant.SweetAlert.R.id.content_text);
        // One line per missing field in form order, each ending in a newline, including the last.
        assertEquals("Team Name is required\nKick Off Date is required\nKick Off Time is required\n"
                + "Time per Quarter is required\nMatch Location is required\n", content.getText().toString());
        assertFalse(a.isFinishing());
        assertTrue(games(team).isEmpty());
    }

    @Test
    public void editingReplacesOnlyTheKickOffFeedAndKeepsTheGame() throws Exception {
        ParseObject game = AFLTimerActivityTest.game(team, user.getObjectId(), true, 0);
        // scores already recorded for the game stay as they are
        game.put("home_goals", 2);
        game.put("away_behinds", 3);
        game.put("afl_object", game.getJSONObject("afl_object").put("HomeQ1", "2.0"));
        Backend.save(game);
        // One picture feed and one info feed are seeded, so the test can show that editing
        // replaces only the info feed.
        ParseObject photo = new ParseObject("LiveFeed");
        photo.put("live_game_object", game);
        photo.put("feed_type", "picture");
        Backend.save(photo);
        ParseObject info = new ParseObject("LiveFeed");
        info.put("live_game_object", game);
        info.put("feed_type", "info");
        info.put("message", "old kick-off");
        Backend.save(info);

        CreateAFLLiveGameActivity a = open(new Match(game));
        assertEquals("Rivals", text(a, R.id.teamName));
        assertEquals("20 minutes", text(a, R.id.timePerHalf));
        assertFalse(((CheckBox) a.findViewById(R.id.areAway)).isChecked());
        type(a, R.id.matchLocation, "Docklands");
        a.submitClicked(null);
        Backend.await(a::isFinishing);
        // Editing finishes the screen without starting another activity, unlike a new game.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("Docklands", fetch(game).getString("match_location"));
        assertEquals(2, fetch(game).getInt("home_goals"));
        assertEquals(3, fetch(game).getInt("away_behinds"));
        assertEquals("2.0", fetch(game).getJSONObject("afl_object").getString("HomeQ1"));
        Backend.online();
        // Still two feeds: the picture stays first and the old info feed is replaced by one after
        // it.
        Backend.await(() -> feeds(game).size() == 2);
        assertEquals("picture", feeds(game).get(0).getString("feed_type"));
        // The message now ends with the new location and a trailing ". ", with nothing after it.
        assertTrue(feeds(game).get(1).getString("message").endsWith("from Docklands. "));

        // a game whose kick-off feed never arrived is edited, not deleted
        ParseObject bare = Backend.save(AFLTimerActivityTest.game(team, user.getObjectId(), true, 0));
        CreateAFLLiveGameActivity b = open(new Match(bare));
        type(b, R.id.matchLocation, "Kardinia Park");
        b.submitClicked(null);
        Backend.await(b::isFinishing);
        assertEquals("Kardinia Park", fetch(bare).getString("match_location"));
        Backend.online();
        // For this game one info feed is written, even though none existed before the edit.
        Backend.await(() -> feeds(bare).size() == 1);
    }
}
