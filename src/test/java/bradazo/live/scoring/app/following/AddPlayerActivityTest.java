/*
 * Robolectric tests for the squad screen of a team. open() signs up a coach, creates a team and
 * saves one Player row per "number name" string. It then launches the activity and waits until the
 * list shows that many players. names() reads the list through its adapter, fill() types into the
 * add/edit dialog, and rows() reads the stored Player rows back sorted by name, separate from the
 * screen's order. The tests cover ordering by number, adding, editing and deleting players, a
 * number too large for an int, a blank name and a failed first load.
 */
package bradazo.live.scoring.app.following;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.model.SquadMember;
import app.model.Team;
import bradazo.live.scoring.app.Backend;
import bradazo.live.scoring.app.R;
import cn.pedant.SweetAlert.SweetAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AddPlayerActivityTest {

    private ParseObject team;

    @After
    public void logOut() {
        ParseUser.logOut();
    }

    private AddPlayerActivity open(String... players) throws Exception {
        // Each call signs up a new coach and a team with a unique name, so Player rows from other
        // tests never share the team.
        team = Backend.team(Backend.signUp("Cody Coach"), Backend.unique("Squad"), false);
        for (String player : players) {
            ParseObject row = new ParseObject("Player");
            // Each string must be "number name" split on a single space: "10 Bob" gives number
            // "10" and name "Bob". A name with a space in it would keep only its first word.
            row.put("name", player.split(" ")[1]);
            row.put("player_number", player.split(" ")[0]);
            row.put("position", "");
            row.put("team_object", team);
            Backend.save(row);
        }
        AddPlayerActivity activity = Robolectric.buildActivity(AddPlayerActivity.class,
                new Intent().putExtra("currentTeam", new Team(team))).setup().get();
        // With no players this passes as soon as the list is empty, which names() also reports
        // while the adapter is still null.
        Backend.await(() -> names(activity).size() == players.length);
        return activity;
    }

    private static List<String> names(AddPlayerActivity activity) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.listView)).getAdapter();
        // The null check lets names() be polled before the adapter has been set.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            names.add(((SquadMember) adapter.getItem(i)).getName());
        }
        return names;
    }

    private static View dialog() {
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView();
    }

    private static void fill(String name, String number) {
        ((EditText) dialog().findViewById(R.id.playerName)).setText(name);
        ((EditText) dialog().findViewById(R.id.playerNumber)).setText(number);
    }

    /**
     * The sort by name gives row indexes that don't depend on the screen's order: after "Cal" is
     * added, the names Al, Bob, Cal, Zed put Cal at index 2.
     */
    private List<ParseObject> rows() throws Exception {
        return ParseQuery.getQuery("Player").whereEqualTo("team_object", team).orderByAscending("name").find();
    }

    @Test
    public void squadIsSortedByNumberAndPlayersAreAddedEditedAndDeleted() throws Exception {
        AddPlayerActivity activity = open("10 Bob", "2 Al", "999 Zed");
        // The order is numeric: 2, 10, 999. Sorted as text, "10" would come before "2".
        assertEquals(Arrays.asList("Al", "Bob", "Zed"), names(activity));

        activity.addPlayerClicked(null);
        View addDialog = dialog();
        fill("Cal", "7");
        // The position comes from a separate picker that is opened and answered before OK is
        // pressed.
        activity.positionClicked(null);
        Backend.choose("Defender");
        addDialog.findViewById(R.id.btnOK).performClick();
        Backend.await(() -> names(activity).size() == 4);
        ParseObject cal = rows().get(2);
        assertEquals("Cal", cal.getString("name"));
        assertEquals("7", cal.getString("player_number"));
        assertEquals("Defender", cal.getString("position"));

        ((ListView) activity.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        assertEquals("Al", ((EditText) dialog().findViewById(R.id.playerName)).getText().toString());
        assertEquals("2", ((EditText) dialog().findViewById(R.id.playerNumber)).getText().toString());
        fill("Alan", "");
        dialog().findViewById(R.id.btnOK).performClick();
        Backend.await(() -> names(activity).get(0).equals("Alan"));
        ParseObject alan = rows().get(0);
        assertEquals("Alan", alan.getString("name"));
        assertEquals("999", alan.getString("player_number"));

        ListView list = activity.findViewById(R.id.listView);
        // The delete button comes from a row view built fresh by the adapter for position 1, with
        // no view to reuse.
        list.getAdapter().getView(1, null, list).findViewById(R.id.btnDelete).performClick();
        Backend.await(() -> names(activity).equals(Arrays.asList("Alan", "Zed", "Cal")));
        assertEquals(3, rows().size());
    }

    @Test
    public void aNumberTooLongForAnIntegerIsSortedLikeNoNumber() throws Exception {
        // 12345678901 is above the int maximum of 2147483647. "Ray" therefore sorts like a player
        // without a number, ahead of 1 Bo and 4 Di.
        assertEquals(Arrays.asList("Ray", "Bo", "Di"), names(open("4 Di", "12345678901 Ray", "1 Bo")));
    }

    @Test
    public void aPlayerWithoutANameIsRefused() throws Exception {
        AddPlayerActivity activity = open("5 Eve");
        activity.addPlayerClicked(null);
        fill("  ", "9");
        dialog().findViewById(R.id.btnOK).performClick();
        // A name of only spaces raises an error alert; the single stored row and the list stay
        // unchanged.
        assertTrue(Backend.alertShown(SweetAlertDialog.ERROR_TYPE));
        assertEquals(1, rows().size());
        assertEquals(Arrays.asList("Eve"), names(activity));
    }

    @Test
    public void aFailedLoadSaysSoAndAPlayerAddedAfterItIsListed() throws Exception {
        ParseUser coach = Backend.signUp("Cody Coach");
        team = Backend.team(coach, Backend.unique("Squad"), false);
        AddPlayerActivity activity;
        // Output is captured only while the activity first loads with an expired session, and the
        // test waits for the session-token error to be printed.
        try (Backend.Printed printed = new Backend.Printed()) {
            Backend.expireSession();
            activity = Robolectric.buildActivity(AddPlayerActivity.class,
                    new Intent().putExtra("currentTeam", new Team(team))).setup().get();
            Backend.await(() -> printed.toString().contains("Invalid session token"));
        }
        Backend.await(() -> Backend.alertShown(SweetAlertDialog.ERROR_TYPE));
        // After logging in again, adding a player still works and the list shows it, even though
        // the first load failed.
        ParseUser.logIn(coach.getUsername(), "secret");
        activity.addPlayerClicked(null);
        fill("Cal", "7");
        dialog().findViewById(R.id.btnOK).performClick();
        Backend.await(() -> names(activity).equals(Arrays.asList("Cal")));
        assertEquals(1, rows().size());
    }
}
