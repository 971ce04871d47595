/*
 * Robolectric tests that drive FollowingActivity against the Parse backend. Before each test, an
 * owner and a second user are signed up, and a unique tag is made for team names. Each test saves
 * teams with team(), then opens the activity with open(), which waits until the list adapter holds
 * the expected number of rows. It then reads row titles, taps rows or buttons and checks the
 * intents started or the data saved. The SharedPreferences file is shared state: open() marks
 * today's version check as done, and only the daily-check test drives that check itself.
 */
package bradazo.live.scoring.app.following;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import app.model.Team;
import bradazo.live.scoring.app.Backend;
import bradazo.live.scoring.app.R;

@RunWith(RobolectricTestRunner.class)
public class FollowingActivityTest {

    /**
     * Uses the same dd/MMM/yyyy pattern the tests write under LastVersionChecking, so writing this
     * value marks today's check as done.
     */
    private static final String TODAY = new SimpleDateFormat("dd/MMM/yyyy").format(new Date());
    /**
     * owner is the creator and default manager of every team, and me is a member of each. Which
     * teams count as managed is decided by whether me is in managers_array.
     */
    private ParseUser owner, me;
    /**
     * Prefixed to every team name so that the asserted names cannot match teams saved by other
     * tests.
     */
    private String tag;

    /**
     * Runs before each test, so every test starts with fresh users and a fresh tag.
     */
    @Before
    public void users() throws ParseException {
        owner = Backend.signUp("Team Owner");
        me = Backend.signUp("Home User");
        tag = Backend.unique("H");
    }

    /**
     * Ends the Parse session after each test, so no current user carries over into the next one.
     */
    @After
    public void logOut() {
        ParseUser.logOut();
    }

    /**
     * The file name must match the one the activity reads. GroupChatActivityTest reads the same
     * file through the activity.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("sample.user.bradazo", Context.MODE_PRIVATE);
    }

    /**
     * Saves an active English team named with the tag. managed picks me or owner as the only
     * manager. A non-null lastGame is linked as last_game_object. Returns the saved object so a
     * test can change it and save it again.
     */
    private ParseObject team(String name, String sport, ParseUser creator, boolean managed, ParseObject lastGame) throws ParseException {
        ParseObject t = new ParseObject("Team");
        t.put("team_name", tag + " " + name);
        t.put("sport", sport);
        t.put("country", "England");
        t.put("team_status", "Active");
        t.put("created_by", creator);
        // Both users are members of every team, so whether a team is listed as managed or followed
        // depends on managers_array and the linked game.
        t.put("members_array", Arrays.asList(owner.getObjectId(), me.getObjectId()));
        t.put("managers_array", Arrays.asList(managed ? me.getObjectId() : owner.getObjectId()));
        if (lastGame != null) {
            t.put("last_game_object", lastGame);
        }
        return Backend.save(t);
    }

    /**
     * Writes today's date first so the daily version and premium check does not run. It then
     * builds the activity through create, start and resume, and waits until the list holds the
     * given count. The count includes section headers: one managed team and two followed teams
     * give 5 rows.
     */
    private FollowingActivity open(int rows) {
        prefs().edit().putString("LastVersionChecking", TODAY).apply();
        FollowingActivity activity = Robolectric.buildActivity(FollowingActivity.class).setup().get();
        // The adapter is null until the first load sets it, hence the null check before getCount.
        Backend.await(() -> adapter(activity) != null && adapter(activity).getCount() == rows);
        return activity;
    }

    private static ListAdapter adapter(Activity activity) {
        return ((ListView) activity.findViewById(R.id.listView)).getAdapter();
    }

    /**
     * Inflates a fresh view for the position and returns its team name. Header rows have no
     * teamName view, so their headerTitle text is returned instead.
     */
    private static String row(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.listView);
        android.view.View v = list.getAdapter().getView(position, null, list);
        TextView name = v.findViewById(R.id.teamName);
        return (name != null ? name : (TextView) v.findViewById(R.id.headerTitle)).getText().toString();
    }

    /**
     * Clicks the row with a null view. Returns the next started intent, or null when the click
     * started nothing.
     */
    private static Intent tap(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.listView);
        list.performItemClick(null, position, 0);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * getShortClassName is relative to the app package, which is why the expected strings start
     * with a dot.
     */
    private String opened(Intent intent) {
        return intent.getComponent().getShortClassName() + ":" + ((Team) intent.getSerializableExtra("currentTeam")).getTeamName();
    }

    @Test
    public void listsManagedAndFollowedTeamsOpensThemAndRefreshes() throws Exception {
        team("Alpha", "Football", owner, true, null);
        team("Bravo", "Football", owner, false, null);
        // A saved LiveGame without kickoff_time, linked to Charlie as its last game.
        ParseObject noKickOff = new ParseObject("LiveGame");
        noKickOff.put("team_name", "Rivals");
        team("Charlie", "AFL", owner, false, Backend.save(noKickOff));
        // Five rows: Managing header, Alpha, Following header, Bravo, Charlie.
        FollowingActivity activity = open(5);

        assertEquals("Managing :", row(activity, 0));
        assertEquals(tag + " Alpha", row(activity, 1));
        assertEquals("Following :", row(activity, 2));
        assertEquals(tag + " Bravo", row(activity, 3));
        assertEquals(tag + " Charlie", row(activity, 4));
        // a managed row's view reused for a followed team: Delete is back; an upcoming game without kick-off time
        ListView list = activity.findViewById(R.id.listView);
        // Passes row 1's managed view in as the convertView for row 4, so the adapter must reset a
        // recycled view for a followed team.
        android.view.View charlie = list.getAdapter().getView(4, list.getAdapter().getView(1, null, list), list);
        assertEquals(android.view.View.VISIBLE, charlie.findViewById(R.id.unfollowBtn).getVisibility());
        assertEquals("UPCOMING", ((TextView) charlie.findViewById(R.id.upcomingMark)).getText().toString());

        // not premium: the ads stand-in loads no ad, so the team opens at once
        assertEquals(".following.NewTeamActivity:" + tag + " Alpha", opened(tap(activity, 1)));
        assertEquals(".following.ViewLiveFeedActivity:" + tag + " Bravo", opened(tap(activity, 3)));
        // Managed teams open NewTeamActivity, followed Football teams open ViewLiveFeedActivity
        // and the AFL team opens ViewAFLLiveFeedActivity. Each intent carries the team as
        // currentTeam.
        assertEquals(".following.ViewAFLLiveFeedActivity:" + tag + " Charlie", opened(tap(activity, 4)));
        // Row 2 is the Following header, so a tap on it starts nothing.
        assertNull(tap(activity, 2));
        activity.premiumClicked(null);
        assertEquals(".setup.PremiumUserActivity", shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName());

        // Saved after the activity loaded, so Delta can only appear through the refresh below.
        team("Delta", "Football", owner, false, null);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeContainer);
        // SwipeRefreshLayout has no public getter for its listener, so the private mListener field
        // is read by reflection and called directly, as a pull would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Set first, so the wait below also proves that the activity turns the spinner off when
        // the reload ends.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The 5 earlier rows plus Delta make 6, and Delta comes last at position 5.
        Backend.await(() -> adapter(activity).getCount() == 6 && !swipe.isRefreshing());
        assertEquals(tag + " Delta", row(activity, 5));
    }

    @Test
    public void scorerCountsAsManagerInactiveHiddenAndLiveGamesFirst() throws Exception {
        // me is the scorer of this game, which is linked to the team Scored.
        ParseObject scoring = new ParseObject("LiveGame");
        scoring.put("scorer_id", me.getObjectId());
        scoring.put("kickoff_time", new Date());
        // A game that has started and not ended. It is linked to Zulu Live.
        ParseObject live = new ParseObject("LiveGame");
        live.put("has_started", true);
        live.put("has_ended", false);
        live.put("is_game_over", false);
        live.put("current_period", 1);
        live.put("use_timer", false);
        live.put("time_per_half", 45);
        live.put("started_time", new Date());
        team("Scored", "Football", owner, false, Backend.save(scoring));
        team("Ended", "Football", owner, false, null);
        team("Zulu Live", "Football", owner, false, Backend.save(live));
        ParseObject inactive = team("Inactive", "Football", owner, false, null);
        // Changed after the first save, so the saved team ends up Inactive.
        inactive.put("team_status", "Inactive");
        inactive.save();
        ParseObject hidden = team("Unpublished", "Football", owner, true, null);
        // me manages this team, but is_unpublished is set on it.
        hidden.put("is_unpublished", true);
        hidden.save();

        // Seven teams are saved but only five rows show: Managing header, Scored, Following
        // header, Zulu Live, Ended. The inactive and unpublished teams are left out. Scored is
        // managed only through scorer_id. Zulu Live comes before Ended despite its name, because
        // its game is live.
        FollowingActivity activity = open(5);
        assertEquals(tag + " Scored", row(activity, 1));
        assertEquals(tag + " Zulu Live", row(activity, 3));
        assertEquals(tag + " Ended", row(activity, 4));
    }

    @Test
    public void swipeDeleteUnfollowsButNotTheCreator() throws Exception {
        // owner manages this team, and a Followers row links me to it.
        ParseObject followed = team("Followed", "Football", owner, false, null);
        // Created by me but managed by owner, so it is also listed under Following, after
        // Followed.
        team("Mine", "Football", me, false, null);
        ParseObject follow = new ParseObject("Followers");
        follow.put("user_object_id", me.getObjectId());
        follow.put("team_object_id", followed.getObjectId());
        Backend.save(follow);
        FollowingActivity activity = open(3);

        ListView list = activity.findViewById(R.id.listView);
        // Row 1 is Followed. Clicking its unfollow button removes me from the team and deletes the
        // Followers row.
        list.getAdapter().getView(1, null, list).findViewById(R.id.unfollowBtn).performClick();
        Backend.await(() -> adapter(activity).getCount() == 2);
        assertEquals(tag + " Mine", row(activity, 1));
        ParseObject saved = ParseQuery.getQuery("Team").get(followed.getObjectId());
        // Only owner remains in members_array after unfollowing.
        assertEquals(Arrays.asList(owner.getObjectId()), saved.getList("members_array"));
        // Awaited on its own, since the Followers delete need not finish at the same time as the
        // list update.
        Backend.await(() -> {
            try {
                return ParseQuery.getQuery("Followers").whereEqualTo("team_object_id", followed.getObjectId()).count() == 0;
            } catch (ParseException e) {
                return false;
            }
        });

        // the creator's own team stays
        list.getAdapter().getView(1, null, list).findViewById(R.id.unfollowBtn).performClick();
        // Runs any posted main-thread work, so that a removal would show before the count is
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, adapter(activity).getCount());
    }

    @Test
    public void dailyCheckComparesVersionAndRestoresPremiumOncePerDay() throws Exception {
        // The version row is removed in finally, so a failing assertion cannot leave it for later
        // tests.
        ParseObject version = new ParseObject("AppVersion");
        version.put("platform", "android");
        version.put("latest_version_code", "64");
        version.put("latest_version_name", "1.0");
        Backend.save(version);
        try {
            ParseObject expired = new ParseObject("PremiumUser");
            expired.put("user_email", me.getEmail());
            // valid_until is 86,400,000 ms (24 hours) in the past, so this subscription has
            // expired.
            expired.put("valid_until", new Date(System.currentTimeMillis() - 86400000L));
            Backend.save(expired);

            // first run of the day, same version, expired subscription: no dialog, free user
            Robolectric.buildActivity(FollowingActivity.class).setup();
            // Waits until both parts of the check have finished: today's date is stored and a
            // premiumUser key has been written.
            Backend.await(() -> TODAY.equals(prefs().getString("LastVersionChecking", null)) && prefs().contains("premiumUser"));
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertFalse(ShadowDialog.getLatestDialog() instanceof MaterialDialog);
            assertFalse(prefs().getBoolean("premiumUser", true));

            // Raises the code to 65 and adds a subscription valid for another 24 hours. Neither
            // may be noticed while the stored date is today.
            version.put("latest_version_code", "65");
            version.save();
            ParseObject valid = new ParseObject("PremiumUser");
            valid.put("user_email", me.getEmail());
            valid.put("valid_until", new Date(System.currentTimeMillis() + 86400000L));
            Backend.save(valid);

            // already checked today: nothing runs
            open(0);
            assertFalse(ShadowDialog.getLatestDialog() instanceof MaterialDialog);
            assertFalse(prefs().getBoolean("premiumUser", true));

            // the next day: update offered, subscription restored
            prefs().edit().putString("LastVersionChecking",
                    new SimpleDateFormat("dd/MMM/yyyy").format(new Date(System.currentTimeMillis() - 86400000L))).apply();
            FollowingActivity activity = Robolectric.buildActivity(FollowingActivity.class).setup().get();
            // Waits for both results: the update dialog and the restored premium flag.
            Backend.await(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && prefs().getBoolean("premiumUser", false));
            MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
            assertEquals("Update Available", dialog.getTitleView().getText().toString());
            dialog.getActionButton(DialogAction.POSITIVE).performClick();
            assertEquals("market://details?id=bradazo.live.scoring.app",
                    shadowOf(activity).getNextStartedActivity().getData().toString());
            // After the check runs, the stored date is today again.
            assertEquals(TODAY, prefs().getString("LastVersionChecking", null));
        } finally {
            version.delete();
        }
    }

    /** An ad that loads but then fails to show. */
    @Implements(InterstitialAd.class)
    public static class ShadowFailingAd {
        /**
         * Replaces the static load, so any interstitial load reports at once an ad whose show()
         * fails.
         */
        @Implementation
        protected static void load(Context context, String id, AdRequest request, InterstitialAdLoadCallback callback) {
            callback.onAdLoaded(new InterstitialAd() {
                // Holds the callback the activity sets. show() calls it, so the activity must set
                // the callback before it shows the ad.
                private FullScreenContentCallback content;

                @Override
                public void setFullScreenContentCallback(FullScreenContentCallback c) {
                    content = c;
                }

                @Override
                public void show(Activity activity) {
                    // A null error is passed, so the activity's failure path must not read the
                    // error.
                    content.onAdFailedToShowFullScreenContent(null);
                }
            });
        }
    }

    /**
     * instrumentedPackages lets Robolectric instrument the ads classes, so the shadow can take the
     * place of the real load.
     */
    @Test
    @Config(shadows = ShadowFailingAd.class, instrumentedPackages = "com.google.android.gms.ads")
    public void teamOpensWhenTheAdFailsToShow() throws Exception {
        team("Bravo", "Football", owner, false, null);
        // Two rows: Following header and Bravo. Tapping Bravo must still open its feed after the
        // ad fails to show.
        FollowingActivity activity = open(2);
        assertEquals(".following.ViewLiveFeedActivity:" + tag + " Bravo", opened(tap(activity, 1)));
    }
}
