/*
 * Robolectric tests for the followers screen of a team. Each test signs up users, creates a team
 * and saves link rows in the Followers or FollowersActivity class. It then opens the screen and
 * waits for an exact row count. click() finds a row by the name it shows and presses one of its
 * buttons. The results are checked in the Team's members_array, in the link rows, and for removal
 * also in the result intent and a shared-preferences counter.
 */
package bradazo.live.scoring.app.following;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import app.model.Team;
import bradazo.live.scoring.app.Backend;
import bradazo.live.scoring.app.R;

@RunWith(RobolectricTestRunner.class)
public class FollowersActivityTest {

    @Before
    public void online() {
        Backend.online();
    }

    @After
    public void logOut() {
        ParseUser.logOut();
    }

    /**
     * The count includes the owner's row as well as those of members and requesters, so one team
     * gives three rows in each test.
     */
    private static FollowersActivity open(ParseObject team, int rows) {
        FollowersActivity activity = Robolectric.buildActivity(FollowersActivity.class,
                new Intent().putExtra("currentTeam", new Team(team))).setup().get();
        Backend.await(() -> list(activity).getAdapter().getCount() == rows);
        return activity;
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.listView);
    }

    /** Clicks the button of the row that shows the user's name. */
    private static void click(Activity activity, String name, int button) {
        ListView list = list(activity);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView fullName = row.findViewById(R.id.fullName);
            // Rows without a fullName view are skipped, so only rows that show a user's name can
            // match.
            if (fullName != null && name.equals(fullName.getText().toString())) {
                row.findViewById(button).performClick();
                return;
            }
        }
        throw new AssertionError("no row for " + name);
    }

    /**
     * Stores both a pointer and the object id for the user and the team. Rows in the
     * FollowersActivity class also get type "request".
     */
    private static ParseObject link(String className, ParseUser user, ParseObject team) throws Exception {
        ParseObject row = new ParseObject(className);
        row.put("user_object", user);
        row.put("user_object_id", user.getObjectId());
        row.put("team_object", team);
        row.put("team_object_id", team.getObjectId());
        if (className.equals("FollowersActivity")) {
            row.put("type", "request");
        }
        return Backend.save(row);
    }

    /**
     * Returns -1 when the query fails, so a polling predicate stays false and keeps waiting rather
     * than throwing.
     */
    private static int count(ParseQuery<ParseObject> query) {
        try {
            return query.count();
        } catch (Exception e) {
            return -1;
        }
    }

    @Test
    public void removeAFollowerAndTheTeamComesBack() throws Exception {
        ParseUser gone = Backend.signUp("Gus Gone");
        ParseUser stays = Backend.signUp("Stan Stays");
        ParseUser owner = Backend.signUp("Opal Owner");
        // The owner's id comes first in members_array, followed by the two ids given here; the
        // asserts below depend on this order.
        ParseObject team = Backend.team(owner, Backend.unique("Follows"), false, gone.getObjectId(),
                stays.getObjectId());
        ParseObject follow = link("Followers", gone, team);
        FollowersActivity activity = open(team, 3);

        click(activity, "Gus Gone", R.id.btnDelete);
        Backend.await(() -> list(activity).getAdapter().getCount() == 2);
        // Removing Gus leaves the owner and Stan, in that order.
        assertEquals(Arrays.asList(owner.getObjectId(), stays.getObjectId()),
                ParseQuery.getQuery("Team").get(team.getObjectId()).getList("members_array"));
        Backend.await(() -> count(ParseQuery.getQuery("Followers").whereEqualTo("objectId", follow.getObjectId())) == 0);

        // Going back returns RESULT_OK and the updated Team with two member ids. In this case it
        // also stores 1 under "followersCount-" plus the team id.
        activity.btnBackClicked(null);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Team back = (Team) shadowOf(activity).getResultIntent().getSerializableExtra("currentTeam");
        assertEquals(2, back.getMemberIds().size());
        assertEquals(1, activity.getSharedPreferences("sample.user.bradazo", Context.MODE_PRIVATE)
                .getInt("followersCount-" + team.getObjectId(), 0));
    }

    @Test
    public void acceptAndDeclineFollowRequestsOfAPrivateTeam() throws Exception {
        ParseUser yes = Backend.signUp("Yan Yes");
        ParseUser no = Backend.signUp("Noa No");
        ParseUser owner = Backend.signUp("Pam Private");
        ParseObject team = Backend.team(owner, Backend.unique("Closed"), true);
        ParseObject accepted = link("FollowersActivity", yes, team);
        ParseObject declined = link("FollowersActivity", no, team);
        FollowersActivity activity = open(team, 3);

        // Accepting adds Yan's id to members_array, creates a Followers row for Yan and the team,
        // and deletes the request. The list grows from 3 to 4 rows.
        click(activity, "Yan Yes", R.id.btnYes);
        Backend.await(() -> list(activity).getAdapter().getCount() == 4);
        assertEquals(Arrays.asList(owner.getObjectId(), yes.getObjectId()),
                ParseQuery.getQuery("Team").get(team.getObjectId()).getList("members_array"));
        Backend.await(() -> count(ParseQuery.getQuery("Followers").whereEqualTo("team_object_id", team.getObjectId())
                .whereEqualTo("user_object_id", yes.getObjectId())) == 1
                && count(ParseQuery.getQuery("FollowersActivity").whereEqualTo("objectId", accepted.getObjectId())) == 0);

        // Declining only deletes the request row, so Noa's id never enters members_array and the
        // list drops to 2 rows.
        click(activity, "Noa No", R.id.btnNo);
        Backend.await(() -> count(ParseQuery.getQuery("FollowersActivity")
                .whereEqualTo("objectId", declined.getObjectId())) == 0);
        assertFalse(ParseQuery.getQuery("Team").get(team.getObjectId()).getList("members_array")
                .contains(no.getObjectId()));
        Backend.await(() -> list(activity).getAdapter().getCount() == 2);
    }
}
