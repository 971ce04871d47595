/*
 * Tests the administrator's team list through Robolectric against a live backend. Each test signs
 * up a user flagged as admin, saves teams whose names start with a prefix unique to that test,
 * opens the activity and waits for its adapter. search types into the search box and reads back
 * every adapter row, header or team, so assertions compare the whole list in order. Row taps open
 * a MaterialDialog whose buttons verify, unverify or open the team, and the tests poll the stored
 * is_verified flag before checking the list again. The last test checks that a recycled row keeps
 * its placeholder image while Picasso loads a logo.
 */
package bradazo.live.scoring.app.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.model.Team;
import app.util2.CircleTransform;
import bradazo.live.scoring.app.Backend;
import bradazo.live.scoring.app.R;

@RunWith(RobolectricTestRunner.class)
public class AdministratorOnlyActivityTest {

    /**
     * Prefix put before every team name, so a search matches only this test's teams even though
     * teams saved by other tests stay in the shared backend.
     */
    private String tag;
    private AdministratorOnlyActivity activity;

    @Before
    public void admin() throws Exception {
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class); // rows of other tests' teams may show pictures
        ParseUser admin = Backend.signUp("Admin User");
        // The admin flag is saved before any activity opens, so the screen sees an administrator
        // from its first load.
        admin.put("is_admin", true);
        admin.save();
        tag = Backend.unique("adm");
    }

    @After
    public void logOut() {
        // Logging out after each test means the next test's signUp starts with no leftover
        // session.
        ParseUser.logOut();
    }

    /**
     * Saves a Football team whose name is the tag plus name, with an empty member list; a null
     * country leaves the field unset, which the filter test uses for a team that can only be
     * matched by its league.
     */
    private ParseObject team(String name, boolean verified, String country, String league) throws Exception {
        ParseObject team = new ParseObject("Team");
        team.put("team_name", tag + name);
        team.put("sport", "Football");
        team.put("is_verified", verified);
        team.put("members_array", new ArrayList<String>());
        if (country != null) {
            team.put("country", country);
        }
        team.put("league_name", league);
        return Backend.save(team);
    }

    /** Types the text and returns the rows shown: headers and team names. */
    private List<String> search(String text) {
        ((EditText) activity.findViewById(R.id.search_text)).setText(text);
        List<String> rows = new ArrayList<>();
        ListView list = activity.findViewById(R.id.listView);
        ListAdapter adapter = list.getAdapter();
        // Builds a fresh view for each position with no recycled view; a row with no teamName view
        // is a section header, so its text comes from headerTitle instead.
        for (int i = 0; i < adapter.getCount(); i++) {
            android.view.View row = adapter.getView(i, null, list);
            TextView name = row.findViewById(R.id.teamName);
            rows.add((name != null ? name : (TextView) row.findViewById(R.id.headerTitle)).getText().toString());
        }
        return rows;
    }

    /**
     * Positions count header rows too: in the first list of the first test, position 3 is Beta,
     * after the verified header, Alpha and the unverified header.
     */
    private MaterialDialog tapAndChoose(int position, DialogAction action) {
        ListView list = activity.findViewById(R.id.listView);
        list.performItemClick(null, position, 0);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getActionButton(action).performClick();
        return dialog;
    }

    private boolean verified(ParseObject team) {
        try {
            // Reads the flag from the backend instead of the local object, so await can poll until
            // the activity's save has landed; the checked exception is wrapped so this can run
            // inside a lambda.
            return ParseQuery.getQuery("Team").get(team.getObjectId()).getBoolean("is_verified");
        } catch (com.parse.ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    private void open() {
        // setup runs the activity through resume; teams load asynchronously, so the test waits
        // until the adapter field is set before searching.
        activity = Robolectric.buildActivity(AdministratorOnlyActivity.class).setup().get();
        Backend.await(() -> activity.adapter != null);
    }

    @Test
    public void verifyUnverifyAndAccessAsOwner() throws Exception {
        ParseObject alpha = team(" Alpha", true, "England", "Premier");
        ParseObject beta = team(" Beta", false, "England", "Premier");
        open();
        assertEquals(List.of("Verified Team(s) :", tag + " Alpha", "Unverified Team(s) :", tag + " Beta"), search(tag));
        // the section headers hold no team: a tap opens nothing
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        ListView list = activity.findViewById(R.id.listView);
        // Positions 0 and 2 are the two section headers.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 2, 0);
        assertSame(before, ShadowDialog.getLatestDialog());

        // The row dialog's positive button opens a second dialog, titled Verify Team, which
        // tapConfirm accepts.
        tapAndChoose(3, DialogAction.POSITIVE);
        assertEquals("Verify Team", ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
        tapConfirm();
        Backend.await(() -> verified(beta));
        // the save callback moves the row
        Backend.await(() -> List.of("Verified Team(s) :", tag + " Alpha", tag + " Beta").equals(search(tag)));

        // After Beta's move, Alpha sits at position 1, so this unverifies Alpha.
        tapAndChoose(1, DialogAction.POSITIVE);
        tapConfirm();
        Backend.await(() -> !verified(alpha));
        // the next keystroke keeps both teams in their new sections
        Backend.await(() -> List.of("Verified Team(s) :", tag + " Beta", "Unverified Team(s) :", tag + " Alpha")
                .equals(search(tag)));

        // Position 1 is now Beta, the only verified team; the negative button opens it as its
        // owner.
        tapAndChoose(1, DialogAction.NEGATIVE);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(".following.NewTeamActivity", intent.getComponent().getShortClassName());
        assertEquals(tag + " Beta", ((Team) intent.getSerializableExtra("currentTeam")).getTeamName());

        // the row's own unverify action: the next keystroke keeps the team unverified
        list.getAdapter().getView(1, null, list).findViewById(R.id.btnDelete).performClick();
        // btnDelete on row 1 unverifies Beta directly, without a dialog, leaving both teams in the
        // unverified section.
        Backend.await(() -> !verified(beta));
        Backend.await(() -> List.of("Unverified Team(s) :", tag + " Alpha", tag + " Beta").equals(search(tag)));
    }

    /**
     * Clicks the positive button of whichever dialog was shown last.
     */
    private static void tapConfirm() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void filterMatchesNameCountryOrLeagueAnyCase() throws Exception {
        // Alpha can match only through its country and Beta only through its league; searching "c"
        // plus the tag against a stored "C" plus the tag shows that case is ignored.
        team(" Alpha", false, "C" + tag, "Premier");
        team(" Beta", false, null, "L" + tag);
        team(" Gamma", true, "England", "Premier");
        open();
        assertEquals(List.of("Unverified Team(s) :", tag + " Alpha"), search("c" + tag));
        assertEquals(List.of("Unverified Team(s) :", tag + " Beta"), search("l" + tag));
        // The upper-cased tag plus " g" matches the name tag plus " Gamma" in any case.
        assertEquals(List.of("Verified Team(s) :", tag + " Gamma"), search(tag.toUpperCase() + " g"));
    }

    @Test
    public void aRowReusedForATeamWithoutLogoKeepsItsGreyCircle() throws Exception {
        // Two verified teams give rows 0 for the header and 1 and 2 for the teams, so 3 - logoRow
        // is the other team's row: 1 becomes 2 and 2 becomes 1.
        ParseObject withLogo = team(" Logo", true, "England", "Premier");
        ParseFile logo = new ParseFile("logo.png", java.util.Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII="));
        logo.save();
        withLogo.put("image_file", logo);
        withLogo.save();
        team(" Plain", true, "England", "Premier");
        open();
        int logoRow = search(tag).indexOf(tag + " Logo");
        ListView list = activity.findViewById(R.id.listView);
        Picasso.get().invalidate(logo.getUrl()); // the row's logo is not at hand yet: it loads
        // The view is first bound to the logo team and then reused for the plain team, whose image
        // must stay the grey circle even when the earlier logo load comes back.
        android.view.View row = list.getAdapter().getView(logoRow, null, list);
        list.getAdapter().getView(3 - logoRow, row, list);
        ImageView image = row.findViewById(R.id.teamImageView);
        // The drawable right after rebinding is the one that must still be in place at the end.
        Drawable grey = image.getDrawable();

        // the same request again: it answers once the row's own load has come back
        boolean[] loaded = {false};
        Picasso.get().load(logo.getUrl()).resize(100, 100).transform(new CircleTransform()).fetch(new Callback() {
            @Override
            public void onSuccess() {
                // Success and error both end the wait, so a failed load cannot hang the test.
                loaded[0] = true;
            }

            @Override
            public void onError(Exception e) {
                loaded[0] = true;
            }
        });
        // Picasso hands its results to the main thread in batches, 200 ms apart on the (Robolectric) clock
        Backend.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return loaded[0];
        });
        // Three more rounds, with real sleeps between them, let results still in flight on
        // background threads reach the main looper before the final check.
        for (int i = 0; i < 3; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        // The very same drawable object, so the late logo never replaced it.
        assertSame(grey, image.getDrawable());
    }
}
