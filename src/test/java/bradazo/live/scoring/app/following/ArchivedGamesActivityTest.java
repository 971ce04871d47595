/*
 * Robolectric tests for the list of a team's archived games. Each test creates a team and live
 * games, opens the screen with the team, and waits until the list holds exactly the expected
 * number of rows. Only two of the three games made in the first test are listed. Clicking a row
 * opens the live feed for that game, and the owner's delete button removes the game and updates
 * the team's stored results. A user other than the owner sees no delete button, and a screen
 * opened without a team finishes.
 */
package bradazo.live.scoring.app.following;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import app.model.Match;
import app.model.Team;
import bradazo.live.scoring.app.Backend;
import bradazo.live.scoring.app.R;

@RunWith(RobolectricTestRunner.class)
public class ArchivedGamesActivityTest {

    @After
    public void logOut() {
        ParseUser.logOut();
    }

    /**
     * The null check lets the count be polled before the adapter has been set.
     */
    private static ArchivedGamesActivity open(ParseObject team, int games) {
        ArchivedGamesActivity activity = Robolectric.buildActivity(ArchivedGamesActivity.class,
                new Intent().putExtra("currentTeam", new Team(team))).setup().get();
        Backend.await(() -> list(activity).getAdapter() != null && list(activity).getAdapter().getCount() == games);
        return activity;
    }

    private static ListView list(ArchivedGamesActivity activity) {
        return activity.findViewById(R.id.listView);
    }

    private static View row(ArchivedGamesActivity activity, int position) {
        return list(activity).getAdapter().getView(position, null, list(activity));
    }

    @Test
    public void finishedGamesOpenInTheFeedAndTheOwnerDeletesOneAndResultsAreRecomputed() throws Exception {
        ParseUser owner = Backend.signUp("Arch Owner");
        ParseObject team = Backend.team(owner, Backend.unique("Archive"), false);
        ParseObject won = Backend.liveGame(team, owner.getObjectId(), "", true, 2, 1, 1);
        ParseObject lost = Backend.liveGame(team, owner.getObjectId(), "", true, 0, 3, 2);
        Backend.liveGame(team, owner.getObjectId(), "", false, 0, 0, 0);
        ArchivedGamesActivity activity = open(team, 2);

        // Row 1 holds the "lost" game, and its Match goes to the feed screen along with a
        // "withoutArchieve" flag set to true.
        list(activity).performItemClick(row(activity, 1), 1, 0);
        Intent feed = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewLiveFeedActivity.class.getName(), feed.getComponent().getClassName());
        assertTrue(feed.getBooleanExtra("withoutArchieve", false));
        assertEquals(lost.getObjectId(), ((Match) feed.getSerializableExtra("currentLiveGame")).getObjectId());

        // Deleting row 0 removes the "won" game. The team's games_result_array is then rebuilt
        // from the one game left, giving ["L"].
        row(activity, 0).findViewById(R.id.btnDelete).performClick();
        Backend.await(() -> list(activity).getAdapter().getCount() == 1);
        assertEquals(0, ParseQuery.getQuery("LiveGame").whereEqualTo("objectId", won.getObjectId()).count());
        assertEquals(Arrays.asList("L"),
                ParseQuery.getQuery("Team").get(team.getObjectId()).getList("games_result_array"));
    }

    @Test
    public void othersCannotDeleteAndNoTeamClosesTheScreen() throws Exception {
        ParseUser owner = Backend.signUp("Otis Owner");
        ParseObject team = Backend.team(owner, Backend.unique("Viewed"), false);
        Backend.liveGame(team, owner.getObjectId(), "", true, 1, 1, 1);
        Backend.signUp("Vic Viewer");
        // After a second sign-up the owner is no longer the one viewing, and the delete button is
        // GONE.
        assertEquals(View.GONE, row(open(team, 1), 0).findViewById(R.id.btnDelete).getVisibility());

        // Started with no intent extras, the screen is already finishing once setup returns.
        ArchivedGamesActivity noTeam = Robolectric.buildActivity(ArchivedGamesActivity.class).setup().get();
        assertTrue(noTeam.isFinishing());
    }
}
