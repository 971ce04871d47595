/*
 * Supplies a two-page ViewPager of package layouts. Each page has a premium button and a restore
 * button whose clickable, enabled and opacity state follows the public enabled flag.
 * getItemPosition returns POSITION_NONE, so notifyDataSetChanged makes ViewPager drop and
 * re-instantiate both pages, which reapplies a changed enabled value.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;

import bradazo.live.scoring.app.R;

public class PremiumPagerAdapter extends PagerAdapter {

    /**
     * The page order is fixed, with the premium layout at index 0 and the free layout at index 1,
     * and getCount follows this array's length.
     */
    private int[] layoutIds = {R.layout.package_premium, R.layout.package_free};

    private Context context;

    public boolean enabled = true;

    public PremiumPagerAdapter(Context context, boolean enabled) {
        this.context = context;
        this.enabled = enabled;
    }

    @Override
    public int getCount() {
        return layoutIds.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // A child already at this index of the container is reused; otherwise the layout is
        // inflated and added. Both layouts must contain premiumBtn and restoreBtn, or the lookups
        // return null and the setters throw.
        View v = container.getChildAt(position);
        if (v == null) {
            v = LayoutInflater.from(context).inflate(layoutIds[position], container, false);

            container.addView(v);
        }

        LinearLayout premiumBtn  = (LinearLayout)v.findViewById(R.id.premiumBtn);
        premiumBtn.setClickable(enabled);
        premiumBtn.setEnabled(enabled);
        // A disabled button is drawn at half opacity so it reads as inactive.
        if (enabled) premiumBtn.setAlpha(1f);
        else premiumBtn.setAlpha(0.5f);

        LinearLayout restoreBtn = (LinearLayout)v.findViewById(R.id.restoreBtn);
        restoreBtn.setClickable(enabled);
        restoreBtn.setEnabled(enabled);
        if (enabled) restoreBtn.setAlpha(1f);
        else restoreBtn.setAlpha(0.5f);

        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;

    }

    @Override
    public void startUpdate(ViewGroup container) {
        super.startUpdate(container);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
