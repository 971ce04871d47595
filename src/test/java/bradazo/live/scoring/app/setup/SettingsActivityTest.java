/*
 * Checks under Robolectric that the settings screen starts the right activity or share chooser for
 * each row, shows the admin row only to admins, logs out to the login screen and routes its tab
 * bar. A user is signed up through the Backend helper before each test and logged out after it.
 * Most checks open a fresh SettingsActivity, call a click handler or click a view, then read the
 * next intent the activity started and compare its short class name, action, extras or flags.
 */
package bradazo.live.scoring.app.setup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Consumer;

import bradazo.live.scoring.app.Backend;
import bradazo.live.scoring.app.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Kept so adminRowShowsOnlyForAdmins can promote the user signed up before that test.
     */
    private ParseUser user;

    @Before
    public void signUp() throws Exception {
        user = Backend.signUp("Set Tings");
    }

    @After
    public void logOut() {
        ParseUser.logOut();
    }

    private static SettingsActivity open() {
        // setup() takes the activity through create, start and resume, so its layout and admin row
        // state are in place before use.
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static Intent started(Activity activity) {
        // Gives null if nothing was started, which makes callers below fail with a
        // NullPointerException rather than an assertion.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String opens(Consumer<SettingsActivity> handler) {
        // A new activity per call keeps the intent started by one row from being read as
        // another's.
        SettingsActivity activity = open();
        handler.accept(activity);
        // The short class name drops the app package, e.g.
        // bradazo.live.scoring.app.setup.CreateTeamActivity becomes .setup.CreateTeamActivity.
        return started(activity).getComponent().getShortClassName();
    }

    /**
     * Depth-first search that returns the first match with children visited from last to first, so
     * where text appears twice the later view wins; null if nothing matches.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) { // the tab bar is last
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void rowsOpenTheirScreensAndSharers() {
        // Handlers get a null View, so these lines pass only while none of them reads its
        // argument.
        assertEquals(".setup.PersonalSettingsActivity", opens(a -> a.personalSettingsClicked(null)));
        assertEquals(".setup.ManageNotificationActivity", opens(a -> a.manageNotificationClicked(null)));
        assertEquals(".setup.PremiumUserActivity", opens(a -> a.premiumUserClicked(null)));
        assertEquals(".setup.CreateTeamActivity", opens(a -> a.createTeamClicked(null)));

        SettingsActivity activity = open();
        activity.contactUsClicked(null);
        Intent chooser = started(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // contactUsClicked starts a chooser, and the mail intent is the one wrapped in its
        // EXTRA_INTENT extra.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"contact@scorely.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        activity.inviteFriendsClicked(null);
        Intent invite = started(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", invite.getType());
        assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT).contains("play.google.com"));
    }

    @Test
    public void adminRowShowsOnlyForAdmins() throws Exception {
        assertEquals(View.GONE, open().findViewById(R.id.adminOnly).getVisibility());

        // The flag is saved before open(), so the activity created next reads is_admin as true.
        user.put("is_admin", true);
        user.save();
        SettingsActivity admin = open();
        View row = admin.findViewById(R.id.adminOnly);
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        assertEquals(".setup.AdministratorOnlyActivity", started(admin).getComponent().getShortClassName());
    }

    @Test
    public void logOutReturnsToLogin() {
        SettingsActivity activity = open();
        activity.logoutClicked(null);
        // Waits until the activity is finishing; by then the login screen should be started and no
        // user signed in.
        Backend.await(activity::isFinishing);
        assertEquals(".LoginActivity", started(activity).getComponent().getShortClassName());
        assertNull(ParseUser.getCurrentUser());
    }

    @Test
    public void tabBarOpensEachTabAndClosesTheScreen() {
        String[][] tabs = {{"Home", ".following.FollowingActivity"}, {"Search", ".search.SearchActivity"},
                {"Create Team", ".setup.CreateTeamActivity"}, {"Settings", ".setup.SettingsActivity"}};
        for (String[] tab : tabs) {
            SettingsActivity activity = open();
            withText(activity.getWindow().getDecorView(), tab[0]).performClick();
            Intent intent = started(activity);
            assertEquals(tab[1], intent.getComponent().getShortClassName());
            assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            // Only the Create Team tab is expected to carry hideBackBtn=true; every other tab
            // leaves it unset or false.
            assertEquals(tab[0].equals("Create Team"), intent.getBooleanExtra("hideBackBtn", false));
            assertTrue(activity.isFinishing());
        }
    }
}
