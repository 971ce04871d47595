/*
 * Exercises the formation editor under Robolectric against a live backend. setUp signs up a user,
 * creates a team and saves five players. Each test saves a LiveGame, optionally with a formation
 * and LineUp rows, and opens the editor for a formation tag. It then drives the editor through its
 * public click handlers, field taps and the dialogs those open. Results are read back from the
 * field labels, from the LineUp rows on the server via lineUps, and from the GameInfoDidChanged
 * broadcasts the test receiver records. Much of the work completes asynchronously, so tests wait
 * on conditions through Backend.await before asserting.
 */
package bradazo.live.scoring.app.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import app.model.Match;
import app.model.Team;
import bradazo.live.scoring.app.Backend;
import bradazo.live.scoring.app.R;
import cn.pedant.SweetAlert.SweetAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FormationActivityTest {

    /**
     * Player names by index; line-up specs and bench rows refer to players by these positions, so
     * 0 is Ann Keeper and 3 is Dan Wing.
     */
    private static final String[] NAMES = {"Ann Keeper", "Ben Back", "Cal Mid", "Dan Wing", "Eve Striker"};

    private ParseObject team;
    /**
     * Saved players in NAMES order, filled afresh for every test and shared with the game and
     * bench helpers.
     */
    private final List<ParseObject> players = new ArrayList<>();
    /**
     * Actions of the GameInfoDidChanged broadcasts seen since the editor opened. Tests compare the
     * whole list, so an extra broadcast fails them.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws ParseException {
        team = Backend.team(Backend.signUp("Fred Formation"), Backend.unique("Lineup"), false);
        for (int i = 0; i < NAMES.length; i++) {
            ParseObject player = new ParseObject("Player");
            player.put("team_object", team);
            player.put("name", NAMES[i]);
            // Every player gets shirt number index + 1 except Dan Wing, who gets 999; bench labels
            // show a number prefix for Cal ("3. Cal Mid") but none for Dan.
            player.put("player_number", i == 3 ? "999" : String.valueOf(i + 1));
            players.add(Backend.save(player));
        }
    }

    @After
    public void logOut() {
        ParseUser.logOut();
    }

    /** A game using the formation (or none), with LineUp rows "tag=player index". */
    private ParseObject game(String formation, String... lineUps) throws ParseException {
        // The game comes from Backend.liveGame for this team and user. A formation is written,
        // with publishing off, only when one is given, so game(null) leaves the formation unset.
        ParseObject game = Backend.liveGame(team, ParseUser.getCurrentUser().getObjectId(), "", false, 0, 0, 1);
        if (formation != null) {
            game.put("formation", formation);
            game.put("publish_formation", false);
            Backend.save(game);
        }
        for (String lineUp : lineUps) {
            ParseObject row = new ParseObject("LineUp");
            row.put("live_game_object", game);
            // Each spec is split on '=': "41=1" gives tag 41 and Ben Back, the player at index 1.
            row.put("tag_position", lineUp.split("=")[0]);
            row.put("player_object", players.get(Integer.parseInt(lineUp.split("=")[1])));
            Backend.save(row);
        }
        return game;
    }

    /**
     * Opens the editor with the team, the game and the formation tag to show, then registers a
     * receiver that records GameInfoDidChanged actions. The receiver is registered after setup, so
     * broadcasts sent while the activity starts are not recorded.
     */
    private FormationActivity open(ParseObject game, String tag) {
        FormationActivity activity = Robolectric.buildActivity(FormationActivity.class, new Intent()
                .putExtra("currentTeam", new Team(team)).putExtra("currentLiveGame", new Match(game))
                .putExtra("formationTag", tag)).setup().get();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("GameInfoDidChanged"));
        return activity;
    }

    private static void awaitPlayers(FormationActivity activity) {
        // Reads the editor's private players field reflectively and waits until it is set; tests
        // do this before picking players on the field.
        Backend.await(() -> ReflectionHelpers.getField(activity, "players") != null);
    }

    private static String label(FormationActivity activity, String tag) {
        // Finds a label by view tag anywhere under the content view. The player picked at field
        // position n is shown under tag 100 + n, so position 1 reads as "101"; bench slots use
        // tags 41 and 42.
        return ((TextView) activity.findViewById(android.R.id.content).findViewWithTag(tag)).getText().toString();
    }

    private static void press(DialogAction action) {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(action).performClick();
    }

    private static void pick(FormationActivity activity, String position, String item) {
        // Taps the field slot tagged with position, then Backend.choose picks the item with that
        // text from the chooser the tap opens.
        activity.playerTapped(activity.findViewById(R.id.fieldLayout).findViewWithTag(position));
        Backend.choose(item);
    }

    /** Opens the bench dialog, taps the players' rows (by index) and presses OK. */
    private static void bench(FormationActivity activity, int... rows) {
        activity.substitutionClicked(null);
        View dialog = ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView();
        ListView list = dialog.findViewById(R.id.listView);
        for (int row : rows) {
            // Each row view is fetched from the adapter and handed to the item-click listener
            // directly, with row used as both position and id. Tapping a player already on the
            // bench takes them off, as the bench-change test shows.
            View view = list.getAdapter().getView(row, null, list);
            list.getOnItemClickListener().onItemClick(list, view, row, row);
        }
        dialog.findViewById(R.id.btnOK).performClick();
    }

    private static String lineUps(ParseObject game) throws ParseException {
        // Tags sort as strings, so 41 and 42 print after 1 and 2. If two rows share a tag, their
        // names are joined with '+', so a duplicated slot shows up in the compared string.
        TreeMap<String, String> byTag = new TreeMap<>();
        for (ParseObject row : ParseQuery.getQuery("LineUp").whereEqualTo("live_game_object", game)
                .include("player_object").find()) {
            byTag.merge(row.getString("tag_position"), row.getParseObject("player_object").getString("name"),
                    (a, b) -> a + "+" + b);
        }
        return byTag.toString();
    }

    private static void awaitImportQuestion() {
        // The import question is told apart from the earlier confirmation by its visible neutral
        // button.
        Backend.await(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ((MaterialDialog) ShadowDialog
                .getLatestDialog()).getActionButton(DialogAction.NEUTRAL).getVisibility() == View.VISIBLE);
    }

    private static void awaitSaved() {
        // Waits for a success alert and checks that it is the one titled Formation.
        Backend.await(() -> Backend.alertShown(SweetAlertDialog.SUCCESS_TYPE));
        assertEquals("Formation", Backend.latestAlert().getTitleText());
    }

    @Test
    public void pickPlayersAndBenchThenSaveLineUp() throws ParseException {
        ParseObject game = game(null);
        FormationActivity activity = open(game, "442");
        // Tag 442 is shown spaced out as the title, with a leading space.
        assertEquals(" 4 - 4 - 2", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        activity.substitutionClicked(null);
        awaitPlayers(activity);

        // Ann is picked at 1, then Ben at 2, then Ann again at 2, where the chooser marks her as
        // already selected. Choosing her there moves her off 1 and replaces Ben.
        pick(activity, "1", "Ann Keeper");
        pick(activity, "2", "Ben Back");
        pick(activity, "2", "Ann Keeper (selected)");
        assertEquals("", label(activity, "101"));
        assertEquals("Ann Keeper", label(activity, "102"));
        // Bench rows 2 and 3 put Cal on tag 41 and Dan on tag 42, in tap order.
        bench(activity, 2, 3);
        assertEquals("3. Cal Mid", label(activity, "41"));
        assertEquals("Dan Wing", label(activity, "42"));

        // Saving asks for confirmation first. The stored line-up has Ann at 2 and no row for Ben,
        // and 442 is written to a game that had no formation.
        activity.saveClicked(null);
        press(DialogAction.POSITIVE);
        awaitSaved();
        assertEquals("{2=Ann Keeper, 41=Cal Mid, 42=Dan Wing}", lineUps(game));
        assertEquals("442", game.fetch().getString("formation"));
        // Exactly one broadcast follows the save.
        assertEquals("[GameInfoDidChanged]", broadcasts.toString());
        Button publish = activity.findViewById(R.id.btnPublish);
        // After the save the publish button is enabled and offers to unpublish.
        assertTrue(publish.isEnabled());
        assertEquals("Unpublish Line Up", publish.getText().toString());
    }

    @Test
    public void benchChangeKeepsKeptReservesAndReplacedNewPickLeavesNoTrace() throws ParseException {
        // The game already has Ann at 1, Ben at 41 and Cal at 42; the test waits for Ann's label
        // before checking the loaded line-up.
        ParseObject game = game("442", "1=0", "41=1", "42=2");
        FormationActivity activity = open(game, "442");
        awaitPlayers(activity);
        Backend.await(() -> label(activity, "101").equals("Ann Keeper"));
        assertEquals("2. Ben Back", label(activity, "41"));

        // Ben leaves the bench, Dan joins it: Cal stays
        bench(activity, 1, 3);
        assertEquals("Dan Wing", label(activity, "41"));
        assertEquals("3. Cal Mid", label(activity, "42"));
        // Eve is put on and replaced by Ben before saving
        pick(activity, "2", "Eve Striker");
        pick(activity, "2", "Ben Back");

        activity.saveClicked(null);
        press(DialogAction.POSITIVE);
        awaitSaved();
        // Cal keeps his row at 42 and Dan takes 41, Ben's old bench slot. Eve, picked and then
        // replaced before saving, has no row.
        assertEquals("{1=Ann Keeper, 2=Ben Back, 41=Dan Wing, 42=Cal Mid}", lineUps(game));
    }

    @Test
    public void publishShareAndUnpublish() throws ParseException {
        // Sharing is switched on for the team before the editor opens.
        team.put("sharing_enabled", true);
        Backend.save(team);
        ParseObject game = game("442", "1=0");
        FormationActivity activity = open(game, "442");
        Button publish = activity.findViewById(R.id.btnPublish);
        assertEquals("Publish Line Up", publish.getText().toString());

        // Publishing goes through a confirmation; the test waits for the button text to flip, then
        // checks the server flag.
        activity.publishClicked(null);
        press(DialogAction.POSITIVE);
        Backend.await(() -> publish.getText().toString().equals("Unpublish Line Up"));
        assertEquals(true, game.fetch().getBoolean("publish_formation"));
        // btnYes shares the line-up as a chooser wrapping ACTION_SEND. Its stream is a
        // FileProvider content URI for images/share.png, and that file exists, non-empty, under
        // the cache directory.
        activity.btnYesClicked(null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://bradazo.live.scoring.app.fileprovider/images/share.png", image.toString());
        assertTrue(new java.io.File(activity.getCacheDir(), "images/share.png").length() > 0);

        activity.publishClicked(null);
        press(DialogAction.POSITIVE);
        Backend.await(() -> publish.getText().toString().equals("Publish Line Up"));
        assertEquals(false, game.fetch().getBoolean("publish_formation"));
        // Publishing and unpublishing each sent one broadcast.
        assertEquals("[GameInfoDidChanged, GameInfoDidChanged]", broadcasts.toString());
    }

    @Test
    public void useFormationImportsOrDropsThePreviousLineUp() throws ParseException {
        // Saved as 433 with Ann at 1 and Ben at 41, but opened on 442. Using 442 first asks for
        // confirmation, then asks whether to keep the old line-up.
        ParseObject imported = game("433", "1=0", "41=1");
        FormationActivity importing = open(imported, "442");
        importing.useClicked(null);
        press(DialogAction.POSITIVE);
        awaitImportQuestion();
        // Keeping it writes 442 and carries both rows over unchanged.
        press(DialogAction.POSITIVE);
        awaitSaved();
        assertEquals("442", imported.fetch().getString("formation"));
        assertEquals("Ann Keeper", label(importing, "101"));
        assertEquals("{1=Ann Keeper, 41=Ben Back}", lineUps(imported));

        ParseObject dropped = game("433", "1=0");
        FormationActivity dropping = open(dropped, "442");
        dropping.useClicked(null);
        press(DialogAction.POSITIVE);
        awaitImportQuestion();
        // Declining still writes 442 but deletes the old rows.
        press(DialogAction.NEGATIVE);
        awaitSaved();
        assertEquals("442", dropped.fetch().getString("formation"));
        assertEquals("{}", lineUps(dropped));

        // back with unsaved picks on an unused formation: use it, save the line-up, then leave
        ParseObject fresh = game(null);
        // A game with no formation is opened on 433 with one unsaved pick. Back, once confirmed,
        // saves both the formation and the line-up before the activity finishes.
        FormationActivity leaving = open(fresh, "433");
        awaitPlayers(leaving);
        pick(leaving, "1", "Cal Mid");
        leaving.btnBackClicked(null);
        press(DialogAction.POSITIVE);
        Backend.await(leaving::isFinishing);
        assertEquals("433", fresh.fetch().getString("formation"));
        assertEquals("{1=Cal Mid}", lineUps(fresh));
    }

    @Test
    public void aFailedBackSaveSaysSoAndStaysThenSavesAgain() throws ParseException {
        ParseObject game = game("442", "1=0");
        FormationActivity activity = open(game, "442");
        awaitPlayers(activity);
        Backend.await(() -> label(activity, "101").equals("Ann Keeper"));
        pick(activity, "2", "Ben Back");

        // With the session expired, the save started by the confirmed Back fails: an error alert
        // is shown and the activity stays open.
        Backend.expireSession();
        activity.btnBackClicked(null);
        press(DialogAction.POSITIVE);
        // Idling the main looper for 100 ms lets delayed work posted for the save run before the
        // wait starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Backend.await(() -> Backend.alertShown(SweetAlertDialog.ERROR_TYPE));
        assertFalse(activity.isFinishing());

        // Logs the same user back in with the password "secret". The same Back and confirmation
        // then save and finish, keeping Ann at 1 and adding Ben at 2.
        ParseUser.logIn(ParseUser.getCurrentUser().getUsername(), "secret");
        activity.btnBackClicked(null);
        press(DialogAction.POSITIVE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Backend.await(activity::isFinishing);
        assertEquals("{1=Ann Keeper, 2=Ben Back}", lineUps(game));
    }

    @Test
    public void postLineUpToLiveFeedAsPicture() throws ParseException {
        ParseObject game = game("442", "1=0");
        FormationActivity activity = open(game, "442");
        activity.postClicked(null);
        press(DialogAction.POSITIVE);
        // Waits past the progress alert shown while posting, for the alert that follows it.
        Backend.await(() -> Backend.latestAlert() != null && Backend.latestAlert().getAlerType() != SweetAlertDialog.PROGRESS_TYPE);
        assertEquals("Posted", Backend.latestAlert().getContentText());
        // The post lands as a LiveFeed row for the game of type picture, holding a file whose name
        // ends in image.jpg.
        ParseObject feed = ParseQuery.getQuery("LiveFeed").whereEqualTo("live_game_object", game).getFirst();
        assertEquals("picture", feed.getString("feed_type"));
        assertTrue(feed.getParseFile("feed_file").getName().endsWith("image.jpg"));
    }
}
