/*
 * Robolectric tests of GrantAccessActivity, which grants and revokes manager rights on a team.
 * open() builds a team of three users where owner and manager are managers, launches the activity
 * with it as currentTeam, and waits for four rows. A grant is a row tap followed by the dialog's
 * positive button, and a revoke is a click on a row's btnDelete. The saved managers_array is read
 * back from the server, and the final test also checks that failed changes are not replayed later.
 */
package bradazo.live.scoring.app.following;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import app.model.Team;
import bradazo.live.scoring.app.Backend;
import bradazo.live.scoring.app.R;
import cn.pedant.SweetAlert.SweetAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GrantAccessActivityTest {

    /**
     * Set by open(), so each test must call open() before using them.
     */
    private ParseUser owner, manager, member;
    private ParseObject team;

    @After
    public void logOut() {
        ParseUser.logOut();
    }

    /** A team of owner, manager and member; manager already holds manager rights. */
    private GrantAccessActivity open() throws Exception {
        // owner signs up last. The failure test later logs in as owner again to get a working
        // session back.
        manager = Backend.signUp("Max Manager");
        member = Backend.signUp("Mia Member");
        owner = Backend.signUp("Omar Owner");
        team = Backend.team(owner, Backend.unique("Access"), false, manager.getObjectId(), member.getObjectId());
        // Replaces managers_array with exactly owner and manager before the activity loads.
        team.put("managers_array", Arrays.asList(owner.getObjectId(), manager.getObjectId()));
        Backend.save(team);
        GrantAccessActivity activity = Robolectric.buildActivity(GrantAccessActivity.class,
                new Intent().putExtra("currentTeam", new Team(team))).setup().get();
        // Four rows: two section headers, manager and member. owner is not listed.
        Backend.await(() -> list(activity).getAdapter() != null && list(activity).getAdapter().getCount() == 4);
        return activity;
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.listView);
    }

    /**
     * Queries the server for the team again, so the result shows what was actually saved.
     */
    private List<Object> managers() throws Exception {
        return ParseQuery.getQuery("Team").get(team.getObjectId()).getList("managers_array");
    }

    /**
     * Clicks the delete button in a fresh view of the given row, then waits until the saved
     * managers equal the expected list.
     */
    private void revoke(GrantAccessActivity activity, int position, List<String> expected) {
        ListView list = list(activity);
        list.getAdapter().getView(position, null, list).findViewById(R.id.btnDelete).performClick();
        Backend.await(() -> {
            try {
                return managers().equals(expected);
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void grantAndRevokeManagerRightsAndTheTeamGoesBack() throws Exception {
        GrantAccessActivity activity = open();
        // rows: Granted header, manager, Not Granted header, member
        list(activity).performItemClick(null, 3, 0);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Three rows remain once member has moved up. With no one left to grant, the Not Granted
        // section shows no header.
        Backend.await(() -> list(activity).getAdapter().getCount() == 3);
        // member is added at the end of the existing managers.
        assertEquals(Arrays.asList(owner.getObjectId(), manager.getObjectId(), member.getObjectId()), managers());

        // Row 1 is manager, whose rights are revoked, leaving owner and member.
        revoke(activity, 1, Arrays.asList(owner.getObjectId(), member.getObjectId()));
        // the system back hands the changed team back as the back button does
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Team back = (Team) shadowOf(activity).getResultIntent().getSerializableExtra("currentTeam");
        assertEquals(Arrays.asList(owner.getObjectId(), member.getObjectId()), back.getManagerIds());
        // All three users are still members after the change of rights.
        assertEquals(3, back.getMemberIds().size());
    }

    @Test
    public void aFailedGrantOrRevokeIsNotSentWithTheNextChange() throws Exception {
        GrantAccessActivity activity = open();
        // The grant and the revoke below fail. Each failure must show an error alert.
        Backend.expireSession();
        list(activity).performItemClick(null, 3, 0);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Backend.await(() -> Backend.alertShown(SweetAlertDialog.ERROR_TYPE));
        ListView list = list(activity);
        list.getAdapter().getView(1, null, list).findViewById(R.id.btnDelete).performClick();
        Backend.await(() -> Backend.alertShown(SweetAlertDialog.ERROR_TYPE));

        // A fresh login, after which the same grant is tried again.
        ParseUser.logIn(owner.getUsername(), "secret");
        list.performItemClick(null, 3, 0);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Backend.await(() -> list.getAdapter().getCount() == 3);
        // manager is still present and member appears once, so neither the failed revoke nor the
        // failed grant was sent with this save.
        assertEquals(Arrays.asList(owner.getObjectId(), manager.getObjectId(), member.getObjectId()), managers());
    }
}
