/*
 * Tests CreateLiveGameActivity both creating a LiveGame and editing an existing one. open() builds
 * the form, with or without a game to edit, and records the LiveGameHadEdited and
 * FixturesHadChanged broadcasts. fill() sets the fields through the form's own date, time and list
 * pickers so the activity's labels and stored values come from its own code. The checks read the
 * LiveGame, its LiveFeed rows and the team's last_game_object back, and poll for the writes that
 * complete after the activity finishes.
 */
package bradazo.live.scoring.app.manage;

import static bradazo.live.scoring.app.Backend.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.model.Match;
import app.model.Team;
import bradazo.live.scoring.app.Backend;
import bradazo.live.scoring.app.R;
import cn.pedant.SweetAlert.SweetAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CreateLiveGameActivityTest {

    private ParseObject team;
    /**
     * The broadcast intents in arrival order, kept whole so that extras such as currentLiveGame
     * can be checked.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws ParseException {
        Backend.online();
        team = Backend.team(Backend.signUp("Olly Owner"), Backend.unique("Rovers"), false);
    }

    @After
    public void logOut() {
        ParseUser.logOut();
    }

    private CreateLiveGameActivity open(ParseObject game) {
        // Without currentLiveGame the form creates a new game. With it, the form edits that game,
        // as the edit tests show.
        Intent intent = new Intent().putExtra("currentTeam", new Team(team));
        if (game != null) {
            intent.putExtra("currentLiveGame", new Match(game));
        }
        CreateLiveGameActivity activity = Robolectric.buildActivity(CreateLiveGameActivity.class, intent).setup().get();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent received) {
                broadcasts.add(received);
            }
        };
        IntentFilter filter = new IntentFilter("LiveGameHadEdited");
        filter.addAction("FixturesHadChanged");
        // The receiver is registered after setup(), so only broadcasts sent after open(), such as
        // those from submitClicked, are recorded.
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, filter);
        return activity;
    }

    /** Fills the form through its own pickers: 12 Mar 2031 03:30 pm, away, 45 mins, extra time 15 mins. */
    private static void fill(CreateLiveGameActivity activity) {
        ((EditText) activity.findViewById(R.id.teamName)).setText("City FC");
        ((EditText) activity.findViewById(R.id.matchLocation)).setText("Park Oval");
        ((EditText) activity.findViewById(R.id.otherInformation)).setText("Bring boots");
        ((CheckBox) activity.findViewById(R.id.areAway)).setChecked(true);
        activity.kickOffDateClicked(null);
        // Calling onClick with BUTTON_POSITIVE runs the dialog's date-set listener, the same as
        // pressing OK. Months are zero-based, hence Calendar.MARCH.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2031, Calendar.MARCH, 12);
        date.onClick(date, DialogInterface.BUTTON_POSITIVE);
        activity.kickOffTimeClicked(null);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 15:30 on the 24-hour clock is what the form shows as 03:30 PM.
        time.updateTime(15, 30);
        time.onClick(time, DialogInterface.BUTTON_POSITIVE);
        activity.selectTimeClicked(null);
        Backend.choose("45 mins");
        ((CheckBox) activity.findViewById(R.id.extraTime)).setChecked(true);
        activity.extraTimePeriodClicked(null);
        Backend.choose("15 mins");
    }

    /**
     * kickoff_time is daysAhead days from now, and a negative value means the past. A null deleted
     * leaves is_deleted unset, which is not the same as storing false.
     */
    private static ParseObject game(ParseObject team, int daysAhead, boolean over, Boolean deleted) throws ParseException {
        ParseObject game = new ParseObject("LiveGame");
        game.put("team_object", team);
        game.put("team_name", "Old Boys");
        game.put("kickoff_time", new Date(System.currentTimeMillis() + daysAhead * 86400000L));
        game.put("match_location", "Home Ground");
        game.put("play_as_home", true);
        game.put("time_per_half", 30);
        game.put("is_game_over", over);
        game.put("current_period", 0);
        if (deleted != null) {
            game.put("is_deleted", deleted);
        }
        return Backend.save(game);
    }

    /**
     * Turns the checked ParseException into an unchecked one so the query can run inside await
     * lambdas.
     */
    private static List<ParseObject> feeds(ParseObject game) {
        try {
            return ParseQuery.getQuery("LiveFeed").whereEqualTo("live_game_object", game).find();
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void createGameSavesGameFeedAndTeamThenOpensConsole() throws ParseException {
        CreateLiveGameActivity activity = open(null);
        fill(activity);
        assertEquals("12 Mar 2031", text(activity, R.id.kickOffDate));
        assertEquals("03:30 PM", text(activity, R.id.kickOffTime).toUpperCase());
        assertEquals("45 mins", text(activity, R.id.timePerHalf));
        assertEquals("15 mins", text(activity, R.id.extraTimePeriod));

        activity.submitClicked(null);
        // The activity finishes once the save succeeds, so that is awaited before the started
        // intent is read.
        Backend.await(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TimerActivity.class.getName(), next.getComponent().getClassName());
        Match match = (Match) next.getSerializableExtra("currentLiveGame");
        ParseObject game = ParseQuery.getQuery("LiveGame").get(match.getObjectId());
        assertEquals("City FC", game.getString("team_name"));
        assertEquals("Park Oval", game.getString("match_location"));
        assertEquals("Bring boots", game.getString("other_information"));
        assertFalse(game.getBoolean("play_as_home"));
        assertEquals(45, game.getInt("time_per_half"));
        assertTrue(game.getBoolean("has_extra_time"));
        assertEquals(15, game.getInt("extra_time_period"));
        assertEquals(ParseUser.getCurrentUser().getObjectId(), game.getString("created_by"));
        Calendar kickOff = Calendar.getInstance();
        kickOff.setTime(game.getDate("kickoff_time"));
        assertEquals(2031, kickOff.get(Calendar.YEAR));
        // The hour is read in the default time zone, the same zone in which the time picker's
        // 15:30 was entered.
        assertEquals(15, kickOff.get(Calendar.HOUR_OF_DAY));
        assertEquals("LiveGameHadEdited", broadcasts.get(0).getAction());

        // The kick-off feed row and the team's last_game_object are written after the activity
        // finishes, so both are polled together.
        Backend.await(() -> {
            try {
                ParseObject last = team.fetch().getParseObject("last_game_object");
                return feeds(game).size() == 1 && last != null && game.getObjectId().equals(last.getObjectId());
            } catch (ParseException e) {
                // A failed fetch counts as "not yet" and the poll continues.
                return false;
            }
        });
        ParseObject feed = feeds(game).get(0);
        assertEquals("info", feed.getString("feed_type"));
        // away game: the opponent is named first
        assertTrue(feed.getString("message").startsWith("City FC V " + team.getString("team_name") + " Kicks Off <b>Wed 12 Mar 31"));
        assertEquals("created", team.getString("game_status"));
    }

    @Test
    public void missingFieldsShowFieldRequired() {
        CreateLiveGameActivity activity = open(null);
        activity.submitClicked(null);
        // All five missing fields are listed, each followed by a newline, in form order.
        assertEquals("Field Required", Backend.latestAlert().getTitleText());
        assertEquals("Team Name is required\nKick Off Date is required\nKick Off Time is required\n"
                + "Time per Half is required\nMatch Location is required\n", Backend.latestAlert().getContentText());
        Backend.latestAlert().dismiss();

        fill(activity);
        ((CheckBox) activity.findViewById(R.id.extraTime)).setChecked(false);
        // Unchecking extra time clears the period label. Checking it again leaves the label blank,
        // so the next submit asks only for the period.
        assertEquals("", text(activity, R.id.extraTimePeriod));
        ((CheckBox) activity.findViewById(R.id.extraTime)).setChecked(true);
        activity.submitClicked(null);
        assertEquals("Extra Time Period is required\n", Backend.latestAlert().getContentText());
        assertFalse(activity.isFinishing());
        // After a validation failure the activity neither finishes nor starts anything.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void editGameUpdatesItReplacesItsFeedAndBroadcasts() throws ParseException {
        ParseObject game = game(team, 10, false, null);
        ParseObject oldFeed = new ParseObject("LiveFeed");
        oldFeed.put("live_game_object", game);
        oldFeed.put("feed_type", "info");
        Backend.save(oldFeed);
        CreateLiveGameActivity activity = open(game);
        // The premium preference is written before submit, where the activity reads it.
        activity.getSharedPreferences("sample.user.bradazo", Context.MODE_PRIVATE).edit().putBoolean("premiumUser", true).commit();
        assertEquals("Old Boys", text(activity, R.id.teamName));
        assertEquals("30 mins", text(activity, R.id.timePerHalf));
        assertFalse(((CheckBox) activity.findViewById(R.id.areAway)).isChecked());

        ((EditText) activity.findViewById(R.id.matchLocation)).setText("Away Park");
        activity.submitClicked(null);
        Backend.await(activity::isFinishing);
        // Editing finishes the activity without opening the console.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Away Park", game.fetch().getString("match_location"));
        assertEquals("LiveGameHadEdited", broadcasts.get(0).getAction());
        // The LiveGameHadEdited broadcast carries the updated Match, so listeners get the new
        // location without fetching.
        assertEquals("Away Park", ((Match) broadcasts.get(0).getSerializableExtra("currentLiveGame")).getMatchLocation());
        assertEquals("FixturesHadChanged", broadcasts.get(1).getAction());
        // The old info row is replaced: exactly one feed row remains, and its id differs from the
        // old row's id.
        Backend.await(() -> {
            List<ParseObject> now = feeds(game);
            return now.size() == 1 && !now.get(0).getObjectId().equals(oldFeed.getObjectId());
        });
    }

    @Test
    public void editingReplacesOnlyTheKickOffFeedAndKeepsTheGame() throws ParseException {
        // the kick-off post was deleted from the feed; a line-up picture is still there
        ParseObject game = game(team, 10, false, null);
        ParseObject photo = new ParseObject("LiveFeed");
        photo.put("live_game_object", game);
        photo.put("feed_type", "picture");
        Backend.save(photo);
        CreateLiveGameActivity activity = open(game);
        ((EditText) activity.findViewById(R.id.matchLocation)).setText("Away Park");
        activity.submitClicked(null);
        Backend.await(activity::isFinishing);
        // Even with no kick-off post to replace, the edit shows no error alert.
        assertFalse(Backend.alertShown(SweetAlertDialog.ERROR_TYPE));
        assertEquals("Away Park", game.fetch().getString("match_location"));
        Backend.await(() -> feeds(game).size() == 2);
        assertEquals(photo.getObjectId(), feeds(game).get(0).getObjectId());
        // The picture row stays, and a new kick-off post naming the new location is added next to
        // it.
        assertTrue(feeds(game).get(1).getString("message").contains("from Away Park. "));
    }

    @Test
    public void premiumNewGameMakesOldestUnfinishedLiveGameTheLastGame() throws ParseException {
        // Of these three older games, only the one from 20 days back is neither deleted nor over.
        // It is therefore the game expected in last_game_object below, even though the deleted
        // game is older.
        game(team, -30, false, true);
        ParseObject open = game(team, -20, false, false);
        game(team, -25, true, false);
        CreateLiveGameActivity activity = open(null);
        activity.getSharedPreferences("sample.user.bradazo", Context.MODE_PRIVATE).edit().putBoolean("premiumUser", true).commit();
        fill(activity);
        activity.submitClicked(null);
        Backend.await(activity::isFinishing);
        assertEquals(TimerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // In premium create mode the first broadcast is FixturesHadChanged, while the non-premium
        // create test sees LiveGameHadEdited first.
        assertEquals("FixturesHadChanged", broadcasts.get(0).getAction());
        Backend.await(() -> {
            try {
                ParseObject last = team.fetch().getParseObject("last_game_object");
                return last != null && open.getObjectId().equals(last.getObjectId());
            } catch (ParseException e) {
                return false;
            }
        });
    }

    @Test
    public void premiumNewGameOpensConsoleWhenTheTeamsGamesCannotBeRead() throws Exception {
        CreateLiveGameActivity activity = open(null);
        activity.getSharedPreferences("sample.user.bradazo", Context.MODE_PRIVATE).edit().putBoolean("premiumUser", true).commit();
        fill(activity);
        activity.submitClicked(null);
        // the game is saved; its callback, which reads the team's games, has not run yet
        ParseObject saving = ReflectionHelpers.getField(activity, "liveGameObject");
        for (int i = 0; i < 1000 && saving.getObjectId() == null; i++) {
            Thread.sleep(20);
        }
        // With the session expired, reading the team's games fails. The screen still finishes and
        // opens the console with the saved game's id.
        Backend.expireSession();
        Backend.await(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(saving.getObjectId(), ((Match) next.getSerializableExtra("currentLiveGame")).getObjectId());
    }
}
