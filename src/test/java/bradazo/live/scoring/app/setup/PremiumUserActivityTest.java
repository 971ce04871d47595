/*
 * Drives the premium subscription screen under Robolectric against the billing stub, which finds
 * the products it is asked for but never a purchase. Each test signs a user up through the Backend
 * helper and opens the screen. It then idles the main looper, so the stub's posted connection and
 * query replies reach the activity before any assertion. Premium status is read back from the
 * premiumUser flag in shared preferences and from whether each pager page's button is enabled. The
 * @After hook logs the Parse user out, so no session carries into the next test.
 */
package bradazo.live.scoring.app.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.util.Date;

import bradazo.live.scoring.app.Backend;
import bradazo.live.scoring.app.R;
import cn.pedant.SweetAlert.SweetAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PremiumUserActivityTest {

    /**
     * Runs after every test, so the user signed up in one test is not still the current Parse user
     * in the next.
     */
    @After
    public void logOut() {
        ParseUser.logOut();
    }

    /**
     * The file name must match the one the activity writes to, or every premiumUser read here
     * falls back to its default.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("sample.user.bradazo", Context.MODE_PRIVATE);
    }

    /** Opens the screen and lets the billing stand-in answer. */
    private static PremiumUserActivity open() {
        PremiumUserActivity activity = Robolectric.buildActivity(PremiumUserActivity.class).setup().get();
        // Idling runs the Runnables the billing stub posted to the main looper, so the connection
        // and both queries have answered before the test touches the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static View button(PremiumUserActivity activity, int page, int id) {
        // Pages are reached by child index; the first test shows both pages are attached, page 0
        // holding the buy button and page 1 the restore button.
        return ((ViewPager) activity.findViewById(R.id.viewpager)).getChildAt(page).findViewById(id);
    }

    /**
     * The stub's BillingResult constructor is package-private, so reflection builds a result with
     * any response code.
     */
    private static BillingResult result(int code) throws Exception {
        Constructor<BillingResult> constructor = BillingResult.class.getDeclaredConstructor(int.class);
        constructor.setAccessible(true);
        return constructor.newInstance(code);
    }

    private static void premiumRow(String email, long validForMillis) throws Exception {
        ParseObject row = new ParseObject("PremiumUser");
        row.put("user_email", email);
        // A negative validForMillis puts valid_until in the past, giving an expired row.
        row.put("valid_until", new Date(System.currentTimeMillis() + validForMillis));
        Backend.save(row);
    }

    @Test
    public void pagerShowsBothPackagesAndBuyingFailsToAFreeUser() throws Exception {
        Backend.signUp("Free User");
        PremiumUserActivity activity = open();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, pager.getChildCount());
        // With a default of true, a false here can only come from a stored false, so the screen
        // has written the flag rather than leaving it unset.
        assertFalse(prefs().getBoolean("premiumUser", true));
        assertTrue(button(activity, 0, R.id.premiumBtn).isEnabled());
        assertTrue(button(activity, 1, R.id.restoreBtn).isEnabled());

        // the billing stand-in finds the product but no purchase, and its purchase flow fails
        button(activity, 0, R.id.premiumBtn).performClick();
        Backend.await(() -> Backend.alertShown(SweetAlertDialog.ERROR_TYPE));
        assertEquals("Subscription Failed", Backend.latestAlert().getTitleText());
        assertFalse(prefs().getBoolean("premiumUser", true));

        // Called directly because the stub's builder drops the listener and its launchBillingFlow
        // fails, so no purchase result ever arrives on its own.
        activity.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
        assertEquals("Subscription is cancelled", Backend.latestAlert().getTitleText());
        activity.onPurchasesUpdated(result(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE), null);
        assertEquals("Subscription is failed", Backend.latestAlert().getTitleText());
        assertFalse(prefs().getBoolean("premiumUser", true));
    }

    @Test
    public void restoreFindsAValidSubscriptionAndKeepsIt() throws Exception {
        ParseUser user = Backend.signUp("Paid User");
        // -86400000 ms is one day, so this row expired a day ago and restore must not accept it.
        premiumRow(user.getEmail(), -86400000L);
        PremiumUserActivity activity = open();

        button(activity, 1, R.id.restoreBtn).performClick();
        Backend.await(() -> Backend.alertShown(SweetAlertDialog.ERROR_TYPE));
        assertEquals("Subscription is not found", Backend.latestAlert().getContentText());
        assertFalse(prefs().getBoolean("premiumUser", true));
        Backend.latestAlert().dismiss();

        // a purchase recorded by the tests
        premiumRow(user.getEmail(), 86400000L);
        button(activity, 1, R.id.restoreBtn).performClick();
        Backend.await(() -> Backend.alertShown(SweetAlertDialog.SUCCESS_TYPE));
        assertTrue(prefs().getBoolean("premiumUser", false));
        assertFalse(button(activity, 0, R.id.premiumBtn).isEnabled());

        // coming back: Play has no purchase, but the restored status stays
        PremiumUserActivity again = open();
        assertTrue(prefs().getBoolean("premiumUser", false));
        // After reopening, the restore button is disabled too, not only the buy button.
        assertFalse(button(again, 1, R.id.restoreBtn).isEnabled());
    }
}
