package bradazo.live.scoring.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import cn.pedant.SweetAlert.SweetAlertDialog;

/** Test helpers: waits for the local Parse backend (scripts/start-backend.sh) while the main looper runs. */
public final class Backend {

    private Backend() {
    }

    public static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for the backend");
    }

    /** Signs up a new user with the _User fields the app reads, and leaves it signed in. */
    public static ParseUser signUp(String name) throws ParseException {
        ParseUser user = new ParseUser();
        String email = unique("user") + "@example.com";
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword("secret");
        user.put("name", name);
        user.put("user_name", name.toLowerCase().replace(' ', '_'));
        user.signUp();
        return user;
    }

    public static ParseObject save(ParseObject object) throws ParseException {
        object.save();
        return object;
    }

    /** The newest SweetAlert dialog that is showing, or null. */
    public static SweetAlertDialog latestAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof SweetAlertDialog && dialog.isShowing() ? (SweetAlertDialog) dialog : null;
    }

    public static boolean alertShown(int type) {
        SweetAlertDialog alert = latestAlert();
        return alert != null && alert.getAlerType() == type;
    }
}
