/*
 * Drives LoginActivity through sign-up, log-in and error paths against the Parse backend.
 * Backend.await runs the main looper until the activity is finishing or an error alert shows. Each
 * test signs up through the activity with a new random email, so runs don't collide on the server.
 * The After hook logs out, so the next test's activity starts signed out.
 */
package bradazo.live.scoring.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import bradazo.live.scoring.app.following.FollowingActivity;
import cn.pedant.SweetAlert.SweetAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Without this, the cached current user would make a later LoginActivity go straight to
     * FollowingActivity.
     */
    @After
    public void logOut() {
        ParseUser.logOut();
    }

    /**
     * Builds and sets up a new activity, then fills all four form fields; the log-in calls pass
     * empty strings for name and user name.
     */
    private LoginActivity open(String name, String userName, String email, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.fullName)).setText(name);
        ((EditText) activity.findViewById(R.id.username)).setText(userName);
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        return activity;
    }

    private static String startedActivity(LoginActivity activity) {
        // getNextStartedActivity consumes the recorded intent, so a second call on the same
        // activity returns null unless another start happened.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // null means the activity started nothing, which the error test asserts.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void signUpLogOutAndLogInAgainOpenHome() {
        String email = Backend.unique("sam") + "@example.com";
        LoginActivity signUp = open("Sam Smith", "sam", email, "secret1");
        signUp.signUpClicked(null);
        // isFinishing turns true once a successful sign-up has started FollowingActivity; await
        // fails the test after 20 s otherwise.
        Backend.await(() -> signUp.isFinishing());
        assertEquals(FollowingActivity.class.getName(), startedActivity(signUp));
        assertEquals("Sam Smith", ParseUser.getCurrentUser().getString("name"));

        ParseUser.logOut();
        LoginActivity login = open("", "", email, "secret1");
        login.loginClicked(null);
        Backend.await(() -> login.isFinishing());
        assertEquals(FollowingActivity.class.getName(), startedActivity(login));
        assertEquals(email, ParseUser.getCurrentUser().getEmail());

        // signed in: the launcher goes straight home
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // No click here: setting up the activity while signed in is enough for it to start
        // FollowingActivity.
        assertEquals(FollowingActivity.class.getName(), startedActivity(again));
    }

    @Test
    public void wrongPasswordOrEmptyFieldShowsError() {
        String email = Backend.unique("kim") + "@example.com";
        LoginActivity signUp = open("Kim Lee", "kim", email, "secret1");
        signUp.signUpClicked(null);
        Backend.await(() -> signUp.isFinishing());
        assertEquals(FollowingActivity.class.getName(), startedActivity(signUp));
        ParseUser.logOut();

        LoginActivity login = open("", "", email, "wrong");
        login.loginClicked(null);
        // A wrong password ends in an ERROR_TYPE alert, with no current user and no started
        // activity.
        Backend.await(() -> Backend.alertShown(SweetAlertDialog.ERROR_TYPE));
        assertNull(ParseUser.getCurrentUser());
        assertNull(startedActivity(login));
        // Dismissing matters because alertShown checks isShowing, so the next wait sees only a new
        // error alert.
        Backend.latestAlert().dismiss();

        LoginActivity empty = open("", "", "", "");
        // With every field empty, sign-up is refused with an error alert and nothing starts.
        empty.signUpClicked(null);
        Backend.await(() -> Backend.alertShown(SweetAlertDialog.ERROR_TYPE));
        assertNull(startedActivity(empty));
    }
}
