/*
 * Tests the notification settings screen against the current Parse installation. The first test
 * seeds the installation's goal, chat and feed flags, checks that the three switches load them,
 * changes two switches, saves, and reads the stored row back, device token included. The second
 * test deletes the session on the server while the user is still logged in locally, then expects
 * saving to log out and start the login screen.
 */
package bradazo.live.scoring.app.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Switch;

import com.google.firebase.messaging.FirebaseMessaging;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseSession;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import bradazo.live.scoring.app.Backend;
import bradazo.live.scoring.app.R;
import cn.pedant.SweetAlert.SweetAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ManageNotificationActivityTest {

    @After
    public void logOut() {
        ParseUser.logOut();
    }

    private static Switch toggle(ManageNotificationActivity activity, int id) {
        return activity.findViewById(id);
    }

    @Test
    public void switchesLoadFromAndSaveToTheInstallation() throws Exception {
        Backend.signUp("Notified User");
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put("goal_notification", true);
        installation.put("chat_notification", false);
        installation.put("feed_notification", true);
        // Saved before the activity opens, so the switches must reflect stored values.
        installation.save();

        ManageNotificationActivity activity = Robolectric.buildActivity(ManageNotificationActivity.class).setup().get();
        assertTrue(toggle(activity, R.id.goalSwitch).isChecked());
        assertFalse(toggle(activity, R.id.chatSwitch).isChecked());
        assertTrue(toggle(activity, R.id.liveFeedSwitch).isChecked());

        toggle(activity, R.id.goalSwitch).setChecked(false);
        toggle(activity, R.id.chatSwitch).setChecked(true);
        activity.saveClicked(null);
        Backend.await(() -> Backend.alertShown(SweetAlertDialog.SUCCESS_TYPE));

        // Fetched from the _Installation class by id, so the check sees what reached the server
        // rather than the local object.
        ParseObject saved = ParseObject.createWithoutData("_Installation", installation.getObjectId()).fetch();
        assertFalse(saved.getBoolean("goal_notification"));
        assertTrue(saved.getBoolean("chat_notification"));
        assertTrue(saved.getBoolean("feed_notification"));
        // The save also stores the device's current Firebase Messaging token.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), saved.getString("deviceToken"));
    }

    @Test
    public void expiredSessionLogsOutToLogin() throws Exception {
        Backend.signUp("Expired User");
        ManageNotificationActivity activity = Robolectric.buildActivity(ManageNotificationActivity.class).setup().get();
        bolts.Task<ParseSession> session = ParseSession.getCurrentSessionInBackground();
        session.waitForCompletion();
        // Deleting the session server-side leaves the local user logged in with a session that no
        // longer exists, so the next save fails.
        session.getResult().delete();

        activity.saveClicked(null);
        Backend.await(activity::isFinishing);
        assertEquals(".LoginActivity", shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName());
        // The current user is cleared as well as the login screen being started.
        assertNull(ParseUser.getCurrentUser());
    }
}
