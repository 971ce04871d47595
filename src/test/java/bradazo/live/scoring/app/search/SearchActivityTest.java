/*
 * Robolectric tests of SearchActivity, the team search, against the Parse backend. Each test signs
 * up team owners and then the searcher, whose signUp makes them the current user, opens the
 * activity and searches through the IME action. open waits for the adapter, and search waits for
 * the loading dialog its own action raised to close. Follows go through a row click and the Yes
 * button, and their results are checked in Team, Followers and FollowersActivity rows.
 * Backend.online runs before each test and logOut after it.
 */
package bradazo.live.scoring.app.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import bradazo.live.scoring.app.Backend;
import bradazo.live.scoring.app.R;
import bradazo.live.scoring.app.setup.PremiumUserActivity;
import cn.pedant.SweetAlert.SweetAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Before
    public void online() {
        Backend.online();
    }

    @After
    public void logOut() {
        ParseUser.logOut();
    }

    private static SearchActivity open() {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // Returns only once adapter is set, since names and the tests read it directly.
        Backend.await(() -> activity.adapter != null);
        return activity;
    }

    /**
     * Team names in adapter order, which is the list order the tests compare against.
     */
    private static List<String> names(SearchActivity activity) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < activity.adapter.getCount(); i++) {
            names.add(activity.adapter.getItem(i).getTeamName());
        }
        return names;
    }

    /** Searches and waits until the search's own load has answered, which closes its loading dialog. */
    private static void search(SearchActivity activity, String text) {
        EditText field = activity.findViewById(R.id.search_text);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Taking the latest dialog right after the action ties the wait to this search's loading
        // dialog rather than an earlier one.
        Dialog loading = ShadowDialog.getLatestDialog();
        Backend.await(() -> !loading.isShowing());
    }

    private static void search(SearchActivity activity, String text, List<String> expected) {
        search(activity, text);
        // Then polls until the names equal expected, order included.
        Backend.await(() -> names(activity).equals(expected));
    }

    /** Taps the row and answers Yes in the follow dialog. */
    private static MaterialDialog follow(SearchActivity activity, int position) {
        ((ListView) activity.findViewById(R.id.listView)).performItemClick(null, position, 0);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        return dialog;
    }

    /**
     * Runs the count on each poll; a count that throws is treated as not there yet, so the wait
     * continues.
     */
    private static void awaitCount(ParseQuery<ParseObject> query, int count) {
        Backend.await(() -> {
            try {
                return query.count() == count;
            } catch (Exception e) {
                return false;
            }
        });
    }

    /**
     * True only while the latest dialog is a showing MaterialDialog with that title; the
     * instanceof check comes before the cast.
     */
    private static boolean promptShown(String title) {
        return ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing()
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString().equals(title);
    }

    @Test
    public void lowerCaseSearchFindsAPublicTeamAndFollowingIt() throws Exception {
        ParseUser owner = Backend.signUp("Olly Owner");
        String name = Backend.unique("Zebras");
        ParseObject team = Backend.team(owner, name, false);
        ParseUser me = Backend.signUp("Finn Follower");
        SearchActivity activity = open();
        search(activity, name.toLowerCase(), Arrays.asList(name));

        follow(activity, 0);
        Backend.await(() -> Backend.alertShown(SweetAlertDialog.SUCCESS_TYPE));
        assertTrue(names(activity).isEmpty());
        assertEquals(Arrays.asList(owner.getObjectId(), me.getObjectId()),
                ParseQuery.getQuery("Team").get(team.getObjectId()).getList("members_array"));
        awaitCount(ParseQuery.getQuery("Followers").whereEqualTo("team_object_id", team.getObjectId())
                .whereEqualTo("user_object_id", me.getObjectId()), 1);
    }

    @Test
    public void aPrivateTeamGetsARequestAndStaysOutOfTheResults() throws Exception {
        ParseUser owner = Backend.signUp("Pia Private");
        String name = Backend.unique("Secret");
        ParseObject team = Backend.team(owner, name, true);
        ParseUser me = Backend.signUp("Rae Requester");
        SearchActivity activity = open();
        search(activity, name, Arrays.asList(name));

        MaterialDialog dialog = follow(activity, 0);
        // The follow dialog's text tells the user the team is private.
        assertTrue(dialog.getContentView().getText().toString().contains("private team"));
        Backend.await(() -> Backend.alertShown(SweetAlertDialog.SUCCESS_TYPE));
        awaitCount(ParseQuery.getQuery("FollowersActivity").whereEqualTo("team_object_id", team.getObjectId())
                .whereEqualTo("user_object_id", me.getObjectId()).whereEqualTo("type", "request"), 1);
        assertEquals(Arrays.asList(owner.getObjectId()),
                ParseQuery.getQuery("Team").get(team.getObjectId()).getList("members_array"));
        search(activity, name + " ", new ArrayList<>());
    }

    @Test
    public void aFreeUserFollowsAtMostThreeTeamsOfOthers() throws Exception {
        ParseUser owner = Backend.signUp("Otto Owner");
        String prefix = Backend.unique("Limit");
        Backend.team(owner, prefix + "a", false, "someone");
        Backend.team(owner, prefix + "b", false);
        Backend.team(owner, prefix + "c", false);
        ParseObject fourth = Backend.team(owner, prefix + "d", false);
        ParseUser me = Backend.signUp("Lou Limit");
        for (String id : new String[] {"a", "b"}) {
            ParseObject followed = ParseQuery.getQuery("Team").whereEqualTo("team_name", prefix + id).getFirst();
            followed.add("members_array", me.getObjectId());
            followed.save();
        }
        Backend.team(me, prefix + "mine", false);
        SearchActivity activity = open();
        // followed and own teams are not offered; the own team does not count towards the limit
        search(activity, prefix, Arrays.asList(prefix + "d", prefix + "c"));
        // Index 1 is c; following it brings the searcher to three followed teams.
        follow(activity, 1);
        Backend.await(() -> Backend.alertShown(SweetAlertDialog.SUCCESS_TYPE));
        Backend.latestAlert().dismiss();

        follow(activity, 0);
        Backend.await(() -> promptShown("You cannot follow more than 3 teams"));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The prompt's positive button opens PremiumUserActivity, and the refused team keeps the
        // searcher out of members_array.
        assertEquals(PremiumUserActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(ParseQuery.getQuery("Team").get(fourth.getObjectId()).getList("members_array")
                .contains(me.getObjectId()));
    }

    @Test
    public void nextPageOnScrollAndFiltersBySportCountryAndState() throws Exception {
        ParseUser owner = Backend.signUp("Paula Pages");
        String prefix = Backend.unique("Page");
        List<ParseObject> teams = new ArrayList<>();
        for (int i = 0; i < 21; i++) {
            teams.add(Backend.team(owner, prefix + i, false));
        }
        ParseObject french = Backend.team(owner, prefix + "fr", false);
        french.put("country", "France");
        french.put("state", "Bretagne");
        Backend.save(french);
        ParseObject french2 = Backend.team(owner, prefix + "fr2", false);
        french2.put("country", "France");
        Backend.save(french2);
        Backend.signUp("Sid Searcher");
        SearchActivity activity = open();
        ListView list = activity.findViewById(R.id.listView);
        search(activity, prefix);
        assertEquals(20, activity.adapter.getCount());
        // fr2 was created last, so newest-first order puts it at the top.
        assertEquals(prefix + "fr2", names(activity).get(0));
        // One footer is there after the full first page and gone after the 3-row page below.
        assertEquals(1, list.getFooterViewsCount());
        // First visible row 16 plus 5 visible rows reaches the 21 items, the 20 rows plus the
        // footer, which asks for the next page.
        shadowOf(list).getOnScrollListener().onScroll(list, 16, 5, 21);
        // the next page brings the three oldest teams
        Backend.await(() -> activity.adapter.getCount() == 23);
        assertEquals(Arrays.asList(prefix + "2", prefix + "1", prefix + "0"), names(activity).subList(20, 23));
        assertEquals(0, list.getFooterViewsCount());

        activity.btnFilterClicked(null);
        activity.selectCountryClicked(null);
        Backend.choose("France");
        activity.selectSportClicked(null);
        // The sport list offers only Football.
        assertEquals(Arrays.asList("Football"), Backend.choose("Football").getItems());
        activity.selectStatesClicked(null);
        Backend.choose("Bretagne");
        activity.submitFilterClicked(null);
        Backend.await(() -> names(activity).equals(Arrays.asList(prefix + "fr")));
        TextView filterResult = activity.findViewById(R.id.filterResult);
        assertEquals(View.VISIBLE, filterResult.getVisibility());
        // The summary lists the three filters in this order and is trimmed before comparing.
        assertEquals("Country: France Sport: Football State: Bretagne", filterResult.getText().toString().trim());

        activity.btnFilterClicked(null);
        activity.resetFilterClicked(null);
        activity.submitFilterClicked(null);
        // Reset and submit return to the unfiltered first page of 20.
        Backend.await(() -> activity.adapter.getCount() == 20);
        assertEquals(View.GONE, filterResult.getVisibility());
    }

    @Test
    public void aFailedLoadClosesItsDialogAndTheNextScrollAsksForThatPageAgain() throws Exception {
        ParseUser owner = Backend.signUp("Fay Fails");
        String prefix = Backend.unique("Fail");
        for (int i = 0; i < 21; i++) {
            Backend.team(owner, prefix + i, false);
        }
        ParseUser me = Backend.signUp("Sam Session");
        SearchActivity activity = open();
        ListView list = activity.findViewById(R.id.listView);
        search(activity, prefix);
        assertEquals(20, activity.adapter.getCount());

        // the session ends on the server: the search and the next page fail
        Backend.expireSession();
        search(activity, prefix);
        shadowOf(list).getOnScrollListener().onScroll(list, 16, 5, 21);
        // The scroll raises page to 1 before its load answers; the failed load then sets it back
        // to 0.
        assertEquals(1, activity.page);
        Backend.await(() -> activity.page == 0);

        ParseUser.logIn(me.getUsername(), "secret");
        // Logged in again, the same scroll repeats the request for page 1.
        shadowOf(list).getOnScrollListener().onScroll(list, 16, 5, 21);
        // the second page brings the oldest team
        Backend.await(() -> activity.adapter.getCount() == 21);
        // The 21st row is the oldest team, the one named with 0.
        assertEquals(prefix + "0", names(activity).get(20));
    }
}
