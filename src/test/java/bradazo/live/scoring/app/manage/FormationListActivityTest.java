/*
 * Checks the formation picker under Robolectric without touching a server: the game and team are
 * plain ParseObjects with fixed object ids, passed in as extras. The test reads which formation
 * row has the selected background and moves the selection with a GameInfoDidChanged broadcast
 * carrying an updated game. It then checks that tapping a row opens the formation editor for that
 * row's tag.
 */
package bradazo.live.scoring.app.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.parse.ParseObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.model.Match;
import app.model.Team;
import bradazo.live.scoring.app.R;

@RunWith(RobolectricTestRunner.class)
public class FormationListActivityTest {

    /**
     * A row counts as selected only when its background is a plain colour equal to blueSelected;
     * any other drawable, or none, is not selected.
     */
    private static boolean selected(FormationListActivity activity, String tag) {
        Drawable background = activity.findViewById(R.id.mainView).findViewWithTag(tag).getBackground();
        return background instanceof ColorDrawable && ((ColorDrawable) background).getColor()
                == ContextCompat.getColor(activity, R.color.blueSelected);
    }

    @Test
    public void currentFormationIsMarkedAndTapOpensIt() {
        ParseObject gameObject = new ParseObject("LiveGame");
        gameObject.setObjectId("game1");
        gameObject.put("formation", "433");
        Match game = new Match(gameObject);
        ParseObject teamObject = new ParseObject("Team");
        teamObject.setObjectId("team1");
        teamObject.put("team_name", "Lions");
        FormationListActivity activity = Robolectric.buildActivity(FormationListActivity.class, new Intent()
                .putExtra("currentTeam", new Team(teamObject)).putExtra("currentLiveGame", game)).setup().get();
        // The picker's main view holds 14 child views.
        assertEquals(14, ((android.view.ViewGroup) activity.findViewById(R.id.mainView)).getChildCount());
        assertTrue(selected(activity, "433"));
        assertFalse(selected(activity, "442"));

        game.setFormation("352");
        // Local broadcasts are delivered through the main looper, so the looper is idled before
        // checking that the selection moved from 433 to 352.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("GameInfoDidChanged").putExtra("currentLiveGame", game));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(selected(activity, "352"));
        assertFalse(selected(activity, "433"));

        View row = activity.findViewById(R.id.mainView).findViewWithTag("41221");
        // The editor receives the tapped row's tag, the team, and the game as updated by the
        // broadcast, still on formation 352.
        row.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FormationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("41221", next.getStringExtra("formationTag"));
        assertEquals("352", ((Match) next.getSerializableExtra("currentLiveGame")).getFormation());
        assertEquals("team1", ((Team) next.getSerializableExtra("currentTeam")).getObjectId());
    }
}
