/*
 * Robolectric tests of the team dashboard, run against the Parse backend through the Backend
 * helper. Each test signs users up, builds teams and live games, and opens NewTeamActivity with
 * the team as the "currentTeam" extra. It then checks the labels, the buttons' enabled states, the
 * screens the dashboard starts and the rows it writes. The open helper blocks until the games load
 * has ended, so the button checks do not race that load. Every test ends by logging the Parse user
 * out.
 */
package bradazo.live.scoring.app.following;

import static bradazo.live.scoring.app.Backend.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import app.model.Team;
import bradazo.live.scoring.app.Backend;
import bradazo.live.scoring.app.R;
import bradazo.live.scoring.app.manage.AssignScorerActivity;
import bradazo.live.scoring.app.manage.CreateLiveGameActivity;
import bradazo.live.scoring.app.manage.FixtureActivity;
import bradazo.live.scoring.app.manage.TimerActivity;
import bradazo.live.scoring.app.setup.CreateTeamActivity;
import cn.pedant.SweetAlert.SweetAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NewTeamActivityTest {

    /**
     * The order fixes the meaning of each digit in the string built by enabled(): delete, edit,
     * followers, add player, create game, manage, feed, comment, scorer. Reordering or adding an
     * id shifts every expected string in the tests.
     */
    private static final int[] BUTTONS = {R.id.btnDeleteTeam, R.id.btnEditTeam, R.id.btnFollowers, R.id.btnAddPlayer,
            R.id.btnCreateGame, R.id.btnManage, R.id.btnViewFeed, R.id.btnMakeComment, R.id.btnAssignScorer};

    @After
    public void logOut() {
        // Runs after every test, so the signed-in session does not reach the next test.
        ParseUser.logOut();
    }

    /** Opens the dashboard and waits until the team's games are loaded. */
    private static NewTeamActivity open(ParseObject team) {
        // setup() takes the activity through create, start and resume, so the dashboard has begun
        // loading before the wait below.
        NewTeamActivity activity = Robolectric.buildActivity(NewTeamActivity.class,
                new Intent().putExtra("currentTeam", new Team(team))).setup().get();
        // Loading counts as done when either button turns on. An owner without a game gets create
        // game, and every role that has a game in these tests gets feed.
        Backend.await(() -> activity.findViewById(R.id.btnViewFeed).isEnabled()
                || activity.findViewById(R.id.btnCreateGame).isEnabled());
        return activity;
    }

    /** The enabled state of BUTTONS as a 0/1 string. */
    private static String enabled(Activity activity) {
        StringBuilder states = new StringBuilder();
        for (int id : BUTTONS) {
            // One character per id, in BUTTONS order; for example, only the first five buttons on
            // gives 111110000.
            states.append(activity.findViewById(id).isEnabled() ? '1' : '0');
        }
        return states.toString();
    }

    private static String started(Activity activity) {
        // Robolectric removes the intent from its started-activity queue as it returns it, so
        // successive calls see successive launches.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void ownerSeesTeamInfoAndOwnerButtons() throws Exception {
        ParseUser owner = Backend.signUp("Oona Owner");
        // The two extra ids are the followers that the next assertion counts as "2 followers".
        ParseObject team = Backend.team(owner, Backend.unique("Tigers"), false, "fan1", "fan2");
        NewTeamActivity activity = open(team);
        assertEquals(team.getString("team_name"), text(activity, R.id.teamName));
        assertEquals("2 followers", text(activity, R.id.teamMembers));
        // delete, edit, followers, add player, create game on; manage, feed, comment, scorer off
        assertEquals("111110000", enabled(activity));

        // Adding a live game turns create game off and turns manage, feed, comment and scorer on.
        // A second dashboard is opened so that its load sees the new game.
        Backend.liveGame(team, owner.getObjectId(), "", false, 0, 0, 0);
        NewTeamActivity withGame = open(team);
        assertEquals("111101111", enabled(withGame));
    }

    @Test
    public void followerAndScorerButtons() throws Exception {
        ParseUser owner = Backend.signUp("Olga Owner");
        ParseObject team = Backend.team(owner, Backend.unique("Eagles"), false);
        ParseUser scorer = Backend.signUp("Sam Scorer");
        // The game names the scorer's id, and the scorer is the last user signed up. The expected
        // 000001110 turns on manage, feed and comment only.
        Backend.liveGame(team, owner.getObjectId(), scorer.getObjectId(), false, 0, 0, 0);
        assertEquals("000001110", enabled(open(team)));

        Backend.signUp("Fred Follower");
        // Once a user with no role on the team signs up, only the feed button stays on
        // (000000100).
        assertEquals("000000100", enabled(open(team)));
    }

    @Test
    public void aFailingGamesLoadIsRetriedThreeTimesOnly() throws Exception {
        ParseObject team = Backend.team(Backend.signUp("Rita Retry"), Backend.unique("Offline"), false);
        try (Backend.Printed printed = new Backend.Printed()) {
            // Expiring the session makes the games query fail. Each failure prints a line holding
            // "Invalid session token", which Printed collects.
            Backend.expireSession();
            Robolectric.buildActivity(NewTeamActivity.class, new Intent().putExtra("currentTeam", new Team(team))).setup();
            // Four failures are one first load plus three retries.
            Backend.await(() -> failures(printed) >= 4);
            // For one more second the main looper is drained every 20 ms. This gives any further
            // retry time to run and be counted before the final assertion.
            for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(4, failures(printed));
        }
    }

    private static int failures(ByteArrayOutputStream printed) {
        // Counts occurrences. With limit -1, split keeps trailing empty strings, so the result has
        // one piece per occurrence plus one. For example, "a X b X" split on "X" gives three
        // pieces, which means two failures.
        return printed.toString().split("Invalid session token", -1).length - 1;
    }

    @Test
    public void deleteTeamUnpublishesItAndCloses() throws Exception {
        ParseUser owner = Backend.signUp("Dora Delete");
        ParseObject team = Backend.team(owner, Backend.unique("Doomed"), false);
        NewTeamActivity activity = open(team);
        // A null view is passed as the click's source. The handler shows a MaterialDialog whose
        // positive button confirms the delete.
        activity.deleteTeamClicked(null);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Finishing is awaited before the team is read back. The row still exists in the Team
        // class and is expected to carry is_unpublished set to true.
        Backend.await(activity::isFinishing);
        assertTrue(ParseQuery.getQuery("Team").get(team.getObjectId()).getBoolean("is_unpublished"));
    }

    @Test
    public void commentOnTheLiveGameIsPostedWithBadWordsMasked() throws Exception {
        ParseUser owner = Backend.signUp("Cora Comment");
        ParseObject team = Backend.team(owner, Backend.unique("Talkers"), false);
        ParseObject game = Backend.liveGame(team, owner.getObjectId(), "", false, 0, 0, 0);
        NewTeamActivity activity = open(team);
        activity.makeCommentClicked(null);
        // The comment dialog is a MaterialDialog with a custom view that holds the text field and
        // its OK button.
        View dialog = ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView();
        ((EditText) dialog.findViewById(R.id.comment)).setText("What a SHIT call");
        dialog.findViewById(R.id.btnOK).performClick();
        // The success SweetAlert is awaited before the feed row is queried.
        Backend.await(() -> Backend.alertShown(SweetAlertDialog.SUCCESS_TYPE));
        ParseObject feed = ParseQuery.getQuery("LiveFeed").whereEqualTo("live_game_object", game).getFirst();
        // The word is replaced by one asterisk per letter, so SHIT becomes ****. The post is
        // stored as an info row tied to the live game.
        assertEquals("What a **** call", feed.getString("message"));
        assertEquals("info", feed.getString("feed_type"));
    }

    @Test
    public void eachSubScreenOpensWithTheTeam() throws Exception {
        ParseUser owner = Backend.signUp("Sue Screens");
        ParseObject team = Backend.team(owner, Backend.unique("Screens"), false);
        Backend.liveGame(team, owner.getObjectId(), "", false, 0, 0, 0);
        NewTeamActivity free = open(team);
        // Handler references and expected screens are paired by index, so both lists must keep the
        // same length and order.
        List<Consumer<View>> clicks = Arrays.asList(free::editTeamCLicked, free::followersClicked,
                free::addPlayerClicked, free::fixturesClicked, free::assignScorerClicked, free::grantAccessClicked,
                free::manageGameClicked, free::viewLiveFeedClicked, free::newGameClicked, free::archiveClicked,
                free::btnInfoClicked);
        List<Class<?>> screens = Arrays.asList(CreateTeamActivity.class, FollowersActivity.class,
                AddPlayerActivity.class, FixtureActivity.class, AssignScorerActivity.class, GrantAccessActivity.class,
                TimerActivity.class, ViewLiveFeedActivity.class, CreateLiveGameActivity.class,
                ArchivedGamesActivity.class, NewTeamTutorialActivity.class);
        for (int i = 0; i < clicks.size(); i++) {
            clicks.get(i).accept(null);
            Intent intent = shadowOf(free).getNextStartedActivity();
            assertEquals(screens.get(i).getName(), intent.getComponent().getClassName());
            // Every launch carries the same team, matched by object id, as its currentTeam extra.
            assertEquals(team.getObjectId(), ((Team) intent.getSerializableExtra("currentTeam")).getObjectId());
        }
        free.inviteFriendsClicked(null);
        // Invite friends goes through a system chooser rather than a named screen.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(free).getNextStartedActivity().getAction());

        // the tutorial's page buttons come back as the page to open
        Intent tutorial = new Intent(free, NewTeamTutorialActivity.class);
        // btnInfoClicked above started the tutorial for a result with an equal intent, and that is
        // what lets receiveResult match it to a request code. The dashboard turns the returned
        // Page name into a launch of that screen.
        shadowOf(free).receiveResult(tutorial, Activity.RESULT_OK, new Intent().putExtra("Page", "Add Player"));
        assertEquals(AddPlayerActivity.class.getName(), started(free));
        shadowOf(free).receiveResult(tutorial, Activity.RESULT_OK, new Intent().putExtra("Page", "Followers"));
        assertEquals(FollowersActivity.class.getName(), started(free));

        // a premium owner (as after a purchase) gets the premium tutorial
        free.getSharedPreferences("sample.user.bradazo", Context.MODE_PRIVATE).edit()
                .putBoolean("premiumUser", true).commit();
        // The preference was written with commit(), which completes the write before this second
        // dashboard opens and checks for a premium user.
        NewTeamActivity premium = open(team);
        premium.btnInfoClicked(null);
        assertEquals(NewTeamPremiumTutorialActivity.class.getName(), started(premium));
    }

    @Test
    public void editAndFollowersResultsAndTheBadgeUpdateTheDashboard() throws Exception {
        ParseUser owner = Backend.signUp("Bea Badge");
        ParseObject team = Backend.team(owner, Backend.unique("Badgers"), false, "fan1", "fan2");
        NewTeamActivity activity = open(team);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.badgeView).getVisibility());
        // With two followers and no stored seen count, the badge shows 2.
        assertEquals("2", text(activity, R.id.badgeCount));
        // FollowersActivity stores the seen count on its way back and tells the dashboard
        activity.getSharedPreferences("sample.user.bradazo", Context.MODE_PRIVATE).edit()
                .putInt("followersCount-" + team.getObjectId(), 2).commit();
        // The broadcast plays the part of FollowersActivity returning. With the seen count equal
        // to the follower count, the test expects the badge to be hidden.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("FollowersHadEdited"));
        Backend.await(() -> activity.findViewById(R.id.badgeView).getVisibility() == View.INVISIBLE);

        // These clicks start CreateTeamActivity and FollowersActivity for a result. Robolectric
        // needs those launches before receiveResult can match an equal intent to its request code.
        activity.editTeamCLicked(null);
        activity.followersClicked(null);
        // The changes live only in the local object and reach the dashboard through the result's
        // Team extra. Nothing is saved to the backend.
        team.put("team_name", "Renamed");
        team.put("members_array", Arrays.asList(owner.getObjectId(), "fan1"));
        shadowOf(activity).receiveResult(new Intent(activity, CreateTeamActivity.class), Activity.RESULT_OK,
                new Intent().putExtra("currentTeam", new Team(team)));
        assertEquals("Renamed", text(activity, R.id.teamName));
        shadowOf(activity).receiveResult(new Intent(activity, FollowersActivity.class), Activity.RESULT_OK,
                new Intent().putExtra("currentTeam", new Team(team)));
        // members_array holds the owner and fan1, and the count leaves out the owner, so the label
        // reads in the singular, "1 follower".
        assertEquals("1 follower", text(activity, R.id.teamMembers));

        // a private team's badge counts the open follow requests
        ParseObject closed = Backend.team(owner, Backend.unique("Closed"), true);
        // A follow request is a FollowersActivity row of type "request" that points at the private
        // team by id. For a private team, the badge counts these rows.
        ParseObject request = new ParseObject("FollowersActivity");
        request.put("type", "request");
        request.put("team_object_id", closed.getObjectId());
        request.put("user_object_id", "asker1");
        Backend.save(request);
        NewTeamActivity privateTeam = open(closed);
        // The request count arrives after the dashboard opens, so the badge text is polled.
        Backend.await(() -> "1".equals(text(privateTeam, R.id.badgeCount)));
        assertEquals(View.VISIBLE, privateTeam.findViewById(R.id.badgeView).getVisibility());
    }
}
