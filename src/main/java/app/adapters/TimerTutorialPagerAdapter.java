/*
 * Pages through one of two tutorial layout sequences chosen by groupIndex: group 0 shows two
 * pages, and group 1 shows all three. Each page is inflated fresh when instantiated and removed
 * from the container when destroyed.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.Arrays;

import bradazo.live.scoring.app.R;

public class TimerTutorialPagerAdapter extends PagerAdapter {

    private int[] shortLayouts = {R.layout.timer_tutorial2, R.layout.timer_tutorial3};

    private int[] fullLayouts = {R.layout.timer_tutorial1, R.layout.timer_tutorial2, R.layout.timer_tutorial3};

    /**
     * The list holds the two groups in order, so groupIndex must be 0 or 1; any other value makes
     * getCount throw IndexOutOfBoundsException.
     */
    private ArrayList layoutGroups = new ArrayList<int[]>(Arrays.asList(shortLayouts, fullLayouts));

    private Context context;

    private int groupIndex;

    public TimerTutorialPagerAdapter(Context context, int groupIndex) {
        this.context = context;

        this.groupIndex = groupIndex;
    }

    @Override
    public int getCount() {
        return ((int[])layoutGroups.get(groupIndex)).length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // A new view is inflated for every call, with no reuse of earlier children, and the
        // position indexes into the chosen group's array.
        final ViewGroup view = (ViewGroup) LayoutInflater.from(context).inflate(((int[])layoutGroups.get(groupIndex))[position], container, false);

        container.addView(view);

        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }
}
