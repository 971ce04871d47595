/*
 * Robolectric test that opens TimerTutorialActivity without extras, pages its two-page ViewPager
 * with the back and next handlers, and checks that closing it finishes the activity.
 */
package bradazo.live.scoring.app.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import bradazo.live.scoring.app.R;

@RunWith(RobolectricTestRunner.class)
public class TimerTutorialActivityTest {

    @Test
    public void pagesThroughTheTimerTutorialAndCloses() {
        TimerTutorialActivity activity = Robolectric.buildActivity(TimerTutorialActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        assertEquals(2, pager.getAdapter().getCount());

        activity.btnBackClicked(null);
        assertEquals(0, pager.getCurrentItem());
        // Clicks each touchable view on the shown page in each round; in the second round the
        // pager is already on the last page, so next leaves it at 1.
        for (int page = 1; page <= 2; page++) {
            for (View shown : pager.getTouchables()) {
                shown.performClick();
            }
            activity.btnNextClicked(null);
            assertEquals(1, pager.getCurrentItem());
        }
        activity.btnBackClicked(null);
        assertEquals(0, pager.getCurrentItem());

        activity.closeTutorClicked(null);
        assertTrue(activity.isFinishing());
    }
}
