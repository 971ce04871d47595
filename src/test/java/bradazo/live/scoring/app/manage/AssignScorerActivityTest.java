/*
 * Tests AssignScorerActivity, which lists a team's followers and lets a row be assigned as scorer
 * or discharged. setUp signs up three users and builds a team owned by the third, passing the
 * first two users' ids. open() shows the screen for one game, registers a receiver that records
 * the ScorerChanged and GameInfoDidChanged actions in arrival order, and waits for the expected
 * row count. tapAndConfirm runs the two-step dialog, and scorer() reads scorer_id back from the
 * backend to check what was saved.
 */
package bradazo.live.scoring.app.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.model.Match;
import app.model.Team;
import bradazo.live.scoring.app.Backend;
import bradazo.live.scoring.app.R;
import cn.pedant.SweetAlert.SweetAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AssignScorerActivityTest {

    /**
     * The follower who gets assigned; the tests compare scorer_id against this user's id.
     */
    private ParseUser alice;
    private ParseObject team;
    /**
     * Actions in the order received. Every receiver registered during a test appends to this list.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws ParseException {
        alice = Backend.signUp("Alice Able");
        ParseUser bob = Backend.signUp("Bob Baker");
        team = Backend.team(Backend.signUp("Owen Owner"), Backend.unique("Scorers"), false,
                alice.getObjectId(), bob.getObjectId());
    }

    @After
    public void logOut() {
        ParseUser.logOut();
    }

    private ParseObject game(String scorerId, boolean over, int period) throws ParseException {
        // The current user's id is the creator, and scorerId is the starting scorer, where ""
        // means none. current_period is set afterwards because the tests use it to mark a game as
        // started.
        ParseObject game = Backend.liveGame(team, ParseUser.getCurrentUser().getObjectId(), scorerId, over, 0, 0, 1);
        game.put("current_period", period);
        return Backend.save(game);
    }

    private AssignScorerActivity open(ParseObject game, int rows) {
        AssignScorerActivity activity = Robolectric.buildActivity(AssignScorerActivity.class, new Intent()
                .putExtra("currentTeam", new Team(team)).putExtra("currentLiveGame", new Match(game))).setup().get();
        IntentFilter filter = new IntentFilter("ScorerChanged");
        filter.addAction("GameInfoDidChanged");
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        // The row count includes the followers header row, so two followers give 3.
        Backend.await(() -> list(activity).getAdapter() != null && list(activity).getAdapter().getCount() == rows);
        return activity;
    }

    private static ListView list(AssignScorerActivity activity) {
        return activity.findViewById(R.id.listView);
    }

    /** Taps a row, presses the row dialog's action, then answers the confirmation with Yes. */
    private static void tapAndConfirm(AssignScorerActivity activity, int row, String action) {
        Dialog before = ShadowDialog.getLatestDialog();
        list(activity).performItemClick(null, row, 0);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Checking that a new dialog appeared proves the row tap opened one; otherwise the clicks
        // below would land on an older dialog.
        assertTrue(dialog != before);
        assertEquals(action, dialog.getActionButton(DialogAction.POSITIVE).getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    private static String scorer(ParseObject game) throws ParseException {
        return game.fetch().getString("scorer_id");
    }

    @Test
    public void assignThenDischargeScorer() throws ParseException {
        ParseObject game = game("", false, 0);
        // followers header, Alice, Bob (the owner is left out)
        AssignScorerActivity activity = open(game, 3);
        tapAndConfirm(activity, 1, "Assign as Scorer");
        // After assigning, the list grows from 3 rows to 4. After discharging it goes back to 3.
        Backend.await(() -> list(activity).getAdapter().getCount() == 4);
        assertEquals(alice.getObjectId(), scorer(game));
        assertEquals("ScorerChanged", broadcasts.get(0));

        tapAndConfirm(activity, 1, "Discharge from scoring");
        Backend.await(() -> list(activity).getAdapter().getCount() == 3);
        assertEquals("", scorer(game));
        // The discharge adds only ScorerChanged, so the sequence shows that assigning sent
        // ScorerChanged followed by GameInfoDidChanged.
        assertEquals("[ScorerChanged, GameInfoDidChanged, ScorerChanged]", broadcasts.toString());
    }

    @Test
    public void scorerCannotChangeWhileGameRunsAndHeadersDoNothing() throws ParseException {
        AssignScorerActivity started = open(game("", false, 1), 3);
        Dialog before = ShadowDialog.getLatestDialog();
        // The header row at position 0 opens no dialog.
        list(started).performItemClick(null, 0, 0);
        assertTrue(before == ShadowDialog.getLatestDialog());
        tapAndConfirm(started, 1, "Assign as Scorer");
        // With current_period 1 the game counts as started, and assigning is refused with an
        // alert.
        assertEquals("The Game is already started", Backend.latestAlert().getTitleText());

        ParseObject over = game("", true, 2);
        // On the finished game the refusal names the ended game, and scorer_id stays "".
        tapAndConfirm(open(over, 3), 2, "Assign as Scorer");
        assertEquals("The Game is already ended", Backend.latestAlert().getTitleText());
        assertEquals("", scorer(over));

        ParseObject running = game(alice.getObjectId(), false, 1);
        AssignScorerActivity activity = open(running, 4);
        // A row tap in a game that already has a scorer shows a SweetAlertDialog instead of the
        // options dialog.
        list(activity).performItemClick(null, 2, 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
        tapAndConfirm(activity, 1, "Discharge from scoring");
        // Discharging during a running game fails asynchronously with an error alert, and
        // scorer_id keeps its value.
        Backend.await(() -> Backend.alertShown(SweetAlertDialog.ERROR_TYPE));
        assertEquals("The game is already started.", Backend.latestAlert().getTitleText());
        assertEquals(alice.getObjectId(), scorer(running));
    }
}
