/*
 * Tests the personal settings screen against the backend. open builds the activity and fills the
 * old, new and confirm password fields; fill sets any other field's text. Field errors are read
 * through tagged views inside mainView: "40" plus a field number is the error container and "50"
 * plus the same number is its message. The tests check a full successful save by logging in again,
 * and four failing inputs, each with its own error and no change saved.
 */
package bradazo.live.scoring.app.setup;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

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
public class PersonalSettingsActivityTest {

    @After
    public void logOut() {
        ParseUser.logOut();
    }

    private static PersonalSettingsActivity open(String oldPassword, String newPassword, String confirm) {
        PersonalSettingsActivity activity = Robolectric.buildActivity(PersonalSettingsActivity.class).setup().get();
        fill(activity, R.id.oldPassword, oldPassword);
        fill(activity, R.id.newPassword, newPassword);
        fill(activity, R.id.confirmNewPassword, confirm);
        return activity;
    }

    private static void fill(PersonalSettingsActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static View tagged(PersonalSettingsActivity activity, String tag) {
        return ((ViewGroup) activity.findViewById(R.id.mainView)).findViewWithTag(tag);
    }

    private static String error(PersonalSettingsActivity activity, int field) {
        // For field 4 this looks up tags "404" and "504"; it returns null while the container is
        // not visible.
        return tagged(activity, "40" + field).getVisibility() == View.VISIBLE
                ? ((TextView) tagged(activity, "50" + field)).getText().toString() : null;
    }

    @Test
    public void changesNameUserNameEmailAndPassword() throws Exception {
        ParseUser user = Backend.signUp("Old Name");
        // The old password "secret" must be the password signUp gave this user, because the save
        // checks it.
        PersonalSettingsActivity activity = open("secret", "secret2", "secret2");
        assertEquals("Old Name", ((EditText) activity.findViewById(R.id.fullName)).getText().toString());
        assertEquals(user.getEmail(), ((EditText) activity.findViewById(R.id.email)).getText().toString());

        String email = Backend.unique("new") + "@example.com";
        fill(activity, R.id.fullName, "New Name");
        fill(activity, R.id.username, "newbie");
        fill(activity, R.id.email, email);
        activity.saveClicked(null);
        Backend.await(() -> Backend.alertShown(SweetAlertDialog.SUCCESS_TYPE));

        // Logging in again with the new email and new password proves that both were saved on the
        // same account.
        ParseUser.logOut();
        ParseUser again = ParseUser.logIn(email, "secret2");
        assertEquals(user.getObjectId(), again.getObjectId());
        assertEquals("New Name", again.getString("name"));
        assertEquals("newbie", again.getString("user_name"));
        assertEquals(email, again.getEmail());
    }

    @Test
    public void eachWrongInputShowsItsError() throws Exception {
        String taken = Backend.signUp("Other User").getEmail();
        ParseUser user = Backend.signUp("Kept Name");

        PersonalSettingsActivity empty = open("", "", "");
        empty.saveClicked(null);
        // With every field empty, field 4 shows the required error.
        assertEquals("This field is required", error(empty, 4));

        PersonalSettingsActivity differ = open("secret", "one", "two");
        differ.saveClicked(null);
        // New passwords that do not match show the error container tagged "406".
        assertEquals(View.VISIBLE, tagged(differ, "406").getVisibility());

        PersonalSettingsActivity wrong = open("nope", "", "");
        fill(wrong, R.id.fullName, "Changed Name");
        wrong.saveClicked(null);
        // The old password is checked by the backend, so the error appears later; the changed name
        // must not have been saved.
        Backend.await(() -> "Invalid Password".equals(error(wrong, 4)));
        assertEquals("Kept Name", ParseUser.getQuery().get(user.getObjectId()).getString("name"));

        PersonalSettingsActivity used = open("secret", "", "");
        fill(used, R.id.email, taken);
        used.saveClicked(null);
        // An email already used by another account gives the error on field 3, and the current
        // user keeps the old email.
        Backend.await(() -> "This email address is already registered.".equals(error(used, 3)));
        assertEquals(user.getEmail(), ParseUser.getCurrentUser().getEmail());
    }
}
