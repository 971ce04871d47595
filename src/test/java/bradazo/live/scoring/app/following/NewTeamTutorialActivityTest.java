/*
 * Robolectric tests that page through the free and premium dashboard tutorials, built on an
 * unsaved football team. They check that each action button finishes the tutorial with RESULT_OK
 * and a Page extra naming the screen to open. Handlers are called by name through reflection, so
 * one ACTIONS table serves both tutorial classes.
 */
package bradazo.live.scoring.app.following;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.parse.ParseObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.model.Team;
import bradazo.live.scoring.app.R;

/** The free and the premium dashboard tutorials. */
@RunWith(RobolectricTestRunner.class)
public class NewTeamTutorialActivityTest {

    /**
     * Each pair is a handler name and then the Page string it must return; the premium test adds
     * the fixtures pair on its own.
     */
    private static final String[][] ACTIONS = { // each button and the page it returns
            {"addPlayerClicked", "Add Player"},
            {"newGameClicked", "Create Game"},
            {"manageGameClicked", "Manage Game"},
            {"makeCommentClicked", "Make Comments"},
            {"viewLiveFeedClicked", "View Live Feed"},
            {"followersClicked", "Followers"},
            {"assignScorerClicked", "Assign Scorer"}};

    private static Activity pageThrough(Class<? extends Activity> screen) throws Exception {
        ParseObject team = new ParseObject("Team");
        team.put("team_name", "Tutors");
        team.put("sport", "Football");
        Intent intent = new Intent().putExtra("currentTeam", new Team(team));
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // Eight next clicks land on index 6, which shows that clicks past the last page leave the
        // pager there.
        for (int i = 0; i < 8; i++) {
            click(activity, "btnNextClicked");
        }
        assertEquals(6, pager.getCurrentItem());
        click(activity, "btnBackClicked");
        assertEquals(5, pager.getCurrentItem());
        return activity;
    }

    private static void click(Activity activity, String handler) throws Exception {
        // getMethod finds only public methods, so each handler must be public and take a single
        // View. The null is cast to View so invoke passes it as the one argument rather than as a
        // null argument array.
        activity.getClass().getMethod(handler, View.class).invoke(activity, (View) null);
    }

    private static void assertReturns(Activity activity, String handler, String page) throws Exception {
        // The same activity is reused for every action, and each click sets the result again,
        // replacing the previous one. Once finishing is set, it stays true.
        click(activity, handler);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(page, shadowOf(activity).getResultIntent().getStringExtra("Page"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pagesThroughAndEachActionButtonReturnsItsPage() throws Exception {
        Activity activity = pageThrough(NewTeamTutorialActivity.class);
        for (String[] action : ACTIONS) {
            assertReturns(activity, action[0], action[1]);
        }
    }

    @Test
    public void premiumTutorialAlsoReturnsFixtures() throws Exception {
        Activity activity = pageThrough(NewTeamPremiumTutorialActivity.class);
        for (String[] action : ACTIONS) {
            assertReturns(activity, action[0], action[1]);
        }
        assertReturns(activity, "fixturesClicked", "Fixtures");
    }
}
