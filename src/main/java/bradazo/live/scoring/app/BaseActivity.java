/*
 * Shared base for the app's activities: it wraps the base context, applies a theme on creation,
 * and offers helpers for dialogs, keyboard hiding, tagged-view lookup, image loading, text checks
 * and match clock text. User details come from the current Parse user when one is logged in, and
 * otherwise from a private SharedPreferences file that saveUserToPrefs fills under the five key
 * fields. The tab click handlers replace the current screen with another activity using a fade
 * transition. A word list is read lazily from a raw resource into a static cache that all
 * instances share, and it is used to mask text.
 */
package bradazo.live.scoring.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.parse.ParseObject;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

import wrapper.ContextHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.model.Match;

import app.util2.CircleTransform;

import bradazo.live.scoring.app.following.FollowingActivity;
import bradazo.live.scoring.app.search.SearchActivity;
import bradazo.live.scoring.app.setup.CreateTeamActivity;
import bradazo.live.scoring.app.setup.SettingsActivity;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Preference keys used by saveUserToPrefs to write the user and by the getters to read it
     * back; changing a value orphans data already saved under the old key.
     */
    public final String userIdKey;
    public final String adminKey;
    public final String emailKey;
    public final String userNameKey;
    public final String nameKey;
    /**
     * Holds only the dialog most recently created by showProgress, so dismissProgressDialog can
     * reach that one alone.
     */
    SweetAlertDialog progressDialog;

    /**
     * Static, so it is loaded once and shared by every activity instance; filterBadWords reloads
     * it whenever it is null or empty.
     */
    private static ArrayList<String> badWordsCache;

    public BaseActivity() {
        userIdKey = "XRq/8[;L9\"FXeQ9X";
        adminKey = "@VSybXa2V5am#ZR{";
        nameKey = "JT-py7Q!6d/*{#LB";
        userNameKey = "3Amx((tpj/#]`@D'";
        emailKey = ")C#y3'/T#\"2mrdZ=";
    }

    /**
     * Depth-first walk that compares each child's tag text with the given tag, adding a child
     * before searching inside it; the root's own tag is never checked.
     */
    private void collectViewsByTag(List<View> out, ViewGroup root, Object tag) {
        int count = root.getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = root.getChildAt(i);
            Object objectTag = child.getTag();
            if (objectTag != null) {
                String theTagText = objectTag.toString();
                if (theTagText.equals(tag)) {
                    out.add(child);
                }
            }
            if (child instanceof ViewGroup) {
                collectViewsByTag(out, (ViewGroup) child, tag);
            }
        }
    }

    /**
     * Masks every listed word with asterisks of equal length and keeps the original casing of the
     * letters it leaves alone. For "Hello" with a list entry "ell", the lowercased copy becomes
     * "h***o", and the merge below yields "H***o". Returns null if the word list cannot be read.
     */
    protected String filterBadWords(String string) {

        if(badWordsCache == null || badWordsCache.size() == 0) {
            badWordsCache = new ArrayList<>();
            Resources resources = getResources();
            InputStream is = resources.openRawResource(R.raw.badwords);
            InputStreamReader inputreader = new InputStreamReader(is);
            BufferedReader buffreader = new BufferedReader(inputreader);
            String line;
            try {
                while ((line = buffreader.readLine()) != null) {
                    badWordsCache.add(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // The partly filled cache stays in place, so a later call reloads the list only if
                // nothing was read.
                return null;
            } finally {
                try {
                    buffreader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        String src = String.valueOf(string);
        String dest = string.toLowerCase();
        // Matching runs on the lowercased copy, so the original's casing does not affect which
        // words are found.
        for (String badWord : badWordsCache) {
            if (dest.contains(badWord)) {
                String stars = "";
                for (int i = 0; i < badWord.length(); i++)stars += "*";
                dest = dest.replace(badWord, stars);
            }
        }
        // Rebuilds the result one character at a time. Where the masked copy still matches the
        // lowercased original, the original character is kept; otherwise the asterisk is taken.
        String targetString = "";
        for (int i = 0; i < dest.length(); i++) {
            char srcChar = src.charAt(i), destChar = dest.charAt(i);
            targetString += (Character.toLowerCase(srcChar) == destChar) ? srcChar : destChar;
        }
        return targetString;
    }

    /**
     * Gives "" before the first period or once the game is over. Minutes are counted from the
     * match's start time. With the timer on, 45 minutes per period and 50 minutes elapsed in
     * period 2, the text is "Q2 45'+5"; added time is capped at 5, and a reading of 0 minutes
     * shows as 1.
     */
    protected String getMatchTimeText(Match match) {
        String output = "";
        if (match.getCurrentPeriod() > 0 && !match.getIsGameOver()) {
            long diffInMillies = (new Date()).getTime() - match.getStartedTime().getTime();
            int matchRunningTime = (int) TimeUnit.MILLISECONDS.toMinutes(diffInMillies);
            output = "Q" + match.getCurrentPeriod();
            if (match.getUseTimer()) {
                int matchLength = match.getTimePerHalf().intValue();
                if (matchRunningTime > matchLength) {
                    int inExtra = matchRunningTime - matchLength;
                    output += " " + matchLength + "'+" + (inExtra > 5 ? 5 : inExtra);
                } else {
                    output += " " + (matchRunningTime == 0 ? 1 : matchRunningTime) + "'";
                }
            } else {
                output += " " + matchRunningTime + "'";
            }
        }
        return output;
    }

    /**
     * This getter and the ones below prefer the logged-in Parse user and otherwise fall back to
     * the values saveUserToPrefs stored.
     */
    protected String getEmail2(){
        if (ParseUser.getCurrentUser() != null) {
            return ParseUser.getCurrentUser().getString("email");
        } else {
            return getAppPrefs().getString(emailKey, "");
        }
    }

    public String getUserId2() {
        if (ParseUser.getCurrentUser() != null) {
            return ParseUser.getCurrentUser().getObjectId();
        } else {
            return getAppPrefs().getString(userIdKey, null);
        }
    }

    protected String getName() {
        if (ParseUser.getCurrentUser() != null) {
            return ParseUser.getCurrentUser().getString("name");
        } else {
            return getAppPrefs().getString(nameKey, "");
        }
    }

    public ParseUser getCurrentParseUser() {
        if (ParseUser.getCurrentUser() != null) {
            return ParseUser.getCurrentUser();
        } else {
            // With no logged-in user, builds an unfetched object that refers to the stored user
            // id.
            return ParseObject.createWithoutData(ParseUser.class, getUserId2());
        }
    }

    protected String getUserName() {
        if (ParseUser.getCurrentUser() != null) {
            return ParseUser.getCurrentUser().getString("user_name");
        } else {
            return getAppPrefs().getString(userNameKey, "");
        }
    }

    /**
     * Takes at most the first two space-separated parts. Empty parts still use up a slot, so "Ada
     * Lovelace King" gives "AL", but " Ada Bob" gives only "A" because the leading empty part
     * counts as the first.
     */
    protected String getInitials(String fullName) {
        String[] nameParts = fullName.split(" ");
        String initials = "";
        for (int i = 0; i < nameParts.length; i++) {
            if (!nameParts[i].trim().equals("")) {
                initials += nameParts[i].substring(0,1).toUpperCase();
            }
            if (i == 1) {
                break;
            }
        }
        return initials;
    }

    /**
     * Like the other tab handlers, it clears any copy of the target above it in the back stack,
     * fades across, and finishes this screen. It also asks the team screen to hide its back
     * button.
     */
    public void createTeamTabClicked(View v) {
        Intent myIntent = new Intent(this, CreateTeamActivity.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        myIntent.putExtra("hideBackBtn",true);
        startActivity(myIntent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        finish();
    }

    /**
     * Gives the overall match clock. In period 2 of 45 minutes with 20 minutes elapsed, it returns
     * "65'". With 48 minutes elapsed, it returns "90'+3", with added time capped at 5.
     */
    protected String getMatchClockText(Match match) {
        if (match.getCurrentPeriod() > 0 && !match.getIsGameOver()) {

            Date currentDate = new Date();
            System.out.println(currentDate);

            long diffInMillies = (new Date()).getTime() - match.getStartedTime().getTime();
            int matchRunningTime = (int) TimeUnit.MILLISECONDS.toMinutes(diffInMillies);

            int currentQuarter = match.getCurrentPeriod();
            int regPeriodLength = match.getTimePerHalf().intValue();
            if (match.getUseTimer()) {
                if (currentQuarter <= 2) {
                    // currently playing regulation time
                    int lengthOfPreviousTime = (currentQuarter - 1) * regPeriodLength;
                    if (matchRunningTime > regPeriodLength) {
                        int inExtra = matchRunningTime - regPeriodLength;
                        return (currentQuarter * regPeriodLength) + "'+" + (inExtra > 5 ? 5 : inExtra);
                    } else {
                        return (matchRunningTime + lengthOfPreviousTime) + "'";
                    }
                } else {
                    //currently in extra time
                    int extraPeriodLength = match.getExtraTimePeriod().intValue();
                    int lengthOfExtraTime = (currentQuarter - 3) * extraPeriodLength;
                    int timeSinceStartOfCurrentPeriod = matchRunningTime > extraPeriodLength ? extraPeriodLength : matchRunningTime;
                    return "ET " + (lengthOfExtraTime + timeSinceStartOfCurrentPeriod) + "'";
                }
            } else {
                return matchRunningTime + "'";
            }
        }
        return "";
    }

    protected SharedPreferences getAppPrefs() {
        // One private file holds all the stored user fields and the premium flag.
        return getSharedPreferences("sample.user.bradazo", Context.MODE_PRIVATE);
    }

    /**
     * Returns the first match in depth-first order below the given root, or null when none
     * matches.
     */
    protected View findViewByTag(ViewGroup view, String tag) {
        List<View> byTag = new ArrayList<>();
        collectViewsByTag(byTag, view, tag);
        if (byTag.size() > 0) {
            return byTag.get(0);
        } else {
            return null;
        }
    }

    public void dismissProgressDialog() {
        // Checking isShowing keeps the dismissal animation from running on a dialog that is
        // already closed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismissWithAnimation();
        }
    }

    protected void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        // Hiding needs a window token, which is taken from the focused view; when nothing has
        // focus, nothing is done.
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    public void homeTabClicked(View v) {
        Intent myIntent = new Intent(this, FollowingActivity.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(myIntent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    /**
     * A logged-in user counts as admin only when an "is_admin" value is present and non-null.
     * Otherwise the cached flag is used, which defaults to false.
     */
    protected boolean isAdmin() {
        if (ParseUser.getCurrentUser() != null) {
            if (ParseUser.getCurrentUser().has("is_admin") && ParseUser.getCurrentUser().get("is_admin") != null) {
                return ParseUser.getCurrentUser().getBoolean("is_admin");
            } else {
                return false;
            }
        } else {
            return getAppPrefs().getBoolean(adminKey, false);
        }
    }

    protected boolean isValidEmail(String target) {
        String emailPattern = "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
        Pattern pattern = Pattern.compile(emailPattern);
        Matcher matcher = pattern.matcher(target);
        return matcher.matches();
    }

    /**
     * The logo image is shown while loading and also when loading fails; the circle transform is
     * applied only on request.
     */
    protected void loadImage(String url, ImageView imageView, boolean circleTransform) {
        if (circleTransform) {
            Picasso.get()
                    .load(url)
                    .placeholder(R.drawable.logohead)
                    .error(R.drawable.logohead)
                    .transform(new CircleTransform())
                    .into(imageView);
        } else {
            Picasso.get()
                    .load(url)
                    .placeholder(R.drawable.logohead)
                    .error(R.drawable.logohead)
                    .into(imageView);
        }
    }

    protected void saveUserToPrefs(ParseUser user) {
        SharedPreferences.Editor edit = getAppPrefs().edit();
        edit.putString(userIdKey, user.getObjectId());
        // The admin flag is written only when present, so an earlier stored value can remain for a
        // user without it.
        if (user.has("is_admin") && user.get("is_admin") != null) {
            edit.putBoolean(adminKey, user.getBoolean("is_admin"));
        }
        edit.putString(nameKey, user.getString("name"));
        edit.putString(userNameKey, user.getString("user_name"));
        edit.putString(emailKey, user.getString("email"));
        // apply writes the changes in the background, while reads from the same preferences see
        // the new values straight away.
        edit.apply();
    }

    @Override
    public void onBackPressed() {
        // The screen finishes with a slide-right animation in place of the default back handling.
        finish();
        overridePendingTransition(R.anim.push_to_right_in, R.anim.push_to_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate, so it is in place before any subclass inflates
        // its layout.
        this.setTheme(R.style.AppThemeNoBG);
        super.onCreate(savedInstanceState);
    }

    /**
     * Gives every view except text fields and buttons a listener that hides the keyboard, and
     * recurses through containers, which receive the listener as well.
     */
    protected void setupHideKeyboardOnTouch(View view) {
        // Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText) && !(view instanceof Button)) {
            view.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard(BaseActivity.this);
                    // Returning false leaves the touch unconsumed, so the view's normal touch
                    // handling still runs.
                    return false;
                }

            });
        }

        //If a layout container, iterate over children
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupHideKeyboardOnTouch(innerView);
            }
        }
    }

    public void showErrorAlert(String title, String content) {
        SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE);
        sweetAlertDialog.setTitleText(title);
        sweetAlertDialog.setContentText(content);
        sweetAlertDialog.show();
    }

    public void showLoading() {
        showProgress("Loading...");
    }

    public void showProgress(String title) {
        // Replaces the tracked dialog without closing any earlier one. Cancelling is turned off,
        // so the dialog stays until dismissProgressDialog runs.
        progressDialog = new SweetAlertDialog(BaseActivity.this, SweetAlertDialog.PROGRESS_TYPE);
        progressDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        progressDialog.setTitleText(title);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void searchTabClicked(View view) {
        Intent myIntent = new Intent(this, SearchActivity.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(myIntent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    public void setupTabClicked(View view) {
        Intent myIntent = new Intent(this, SettingsActivity.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(myIntent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every subclass gets its base context passed through ContextHelper.wrap before the
        // framework uses it.
        super.attachBaseContext(ContextHelper.wrap(newBase));
    }

    public void showSuccessAlert(String title, String content) {
        SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE);
        sweetAlertDialog.setTitleText(title);
        sweetAlertDialog.setContentText(content);
        sweetAlertDialog.show();
    }

    protected void showWarningAlert(String title, String content) {
        SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
        sweetAlertDialog.setTitleText(title);
        sweetAlertDialog.setContentText(content);
        sweetAlertDialog.show();
    }

    /**
     * Null, empty and whitespace-only text all count as blank; isNotBlank is its exact opposite.
     */
    protected boolean isBlank(String text) {
        return text == null || text.trim().equals("");
    }

    protected boolean isNotBlank(String text) {
        return text != null && !text.trim().equals("");
    }

    public boolean isPremiumUser() {
        // Reads a flag from the shared preferences file, defaulting to false; nothing in this
        // class writes it.
        return getAppPrefs().getBoolean("premiumUser", false);
    }

}
