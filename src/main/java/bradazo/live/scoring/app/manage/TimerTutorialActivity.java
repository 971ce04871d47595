/*
 * Steps through the timer tutorial pages in a ViewPager with back and next buttons, and closes
 * with a slide-down animation.
 */
package bradazo.live.scoring.app.manage;

import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import app.adapters.TimerTutorialPagerAdapter;

import bradazo.live.scoring.app.BaseActivity;
import bradazo.live.scoring.app.R;

public class TimerTutorialActivity extends BaseActivity {
    private ViewPager pager;

    public void btnBackClicked(View view) {
        if (pager.getCurrentItem() > 0) {
            pager.setCurrentItem(pager.getCurrentItem() - 1, true);
        }
    }

    public void btnNextClicked(View view) {
        // Next stops at page index 6 and back stops at 0, so taps past either end do nothing.
        if (pager.getCurrentItem() < 6) {
            pager.setCurrentItem(pager.getCurrentItem() + 1, true);
        }
    }

    public void closeTutorClicked(View view) {
        finish();
        overridePendingTransition(R.anim.push_to_bottom_in, R.anim.push_to_bottom_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate but before setContentView, so the layout inflates with the
        // translucent theme.
        setTheme(R.style.Theme_AppCompat_Translucent);
        setContentView(R.layout.activity_timer_tutorial);

        pager = (ViewPager) findViewById(R.id.viewpager);
        pager.setAdapter(new TimerTutorialPagerAdapter(this, 0));
    }
}
