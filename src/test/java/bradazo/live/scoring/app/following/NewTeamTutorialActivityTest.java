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

import java.util.function.Consumer;

import app.model.Team;
import bradazo.live.scoring.app.R;

@RunWith(RobolectricTestRunner.class)
public class NewTeamTutorialActivityTest {

    @Test
    public void pagesThroughAndEachActionButtonReturnsItsPage() {
        ParseObject team = new ParseObject("Team");
        team.put("team_name", "Tutors");
        team.put("sport", "Football");
        Intent intent = new Intent().putExtra("currentTeam", new Team(team));
        NewTeamTutorialActivity activity = Robolectric.buildActivity(NewTeamTutorialActivity.class, intent).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        for (int i = 0; i < 8; i++) {
            activity.btnNextClicked(null);
        }
        assertEquals(6, pager.getCurrentItem());
        activity.btnBackClicked(null);
        assertEquals(5, pager.getCurrentItem());

        Object[][] actions = { // each button and the page it returns
                {(Consumer<View>) activity::addPlayerClicked, "Add Player"},
                {(Consumer<View>) activity::newGameClicked, "Create Game"},
                {(Consumer<View>) activity::manageGameClicked, "Manage Game"},
                {(Consumer<View>) activity::makeCommentClicked, "Make Comments"},
                {(Consumer<View>) activity::viewLiveFeedClicked, "View Live Feed"},
                {(Consumer<View>) activity::followersClicked, "Followers"},
                {(Consumer<View>) activity::assignScorerClicked, "Assign Scorer"}};
        for (Object[] action : actions) {
            ((Consumer<View>) action[0]).accept(null);
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            assertEquals(action[1], shadowOf(activity).getResultIntent().getStringExtra("Page"));
        }
        assertTrue(activity.isFinishing());
    }
}
