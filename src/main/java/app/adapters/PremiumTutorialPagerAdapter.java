/*
 * Feeds a ViewPager a fixed sequence of seven tutorial pages, inflating each from the layout table
 * in position order and adjusting it with flags fixed at construction. The constructor copies the
 * team and flags. instantiateItem then disables and greys out a page's button when its flag is
 * false, picks AFL or general wording from the team's sport, and styles the manage button as
 * highlighted or plain. Before each pager update, startUpdate pins the scroll view to the preset
 * offset and blocks user scrolling.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;

import me.grantland.widget.AutofitTextView;

import app.model.Team;

import bradazo.live.scoring.app.R;

public class PremiumTutorialPagerAdapter extends PagerAdapter {
    
    /**
     * Page order. getCount returns this array's length, so adding or removing an entry changes the
     * page count, and the position branches in instantiateItem assume this same order.
     */
    private int[] layoutIds = {R.layout.premium_tutorial1_layout, R.layout.premium_tutorial2_layout,
            R.layout.premium_tutorial3_layout, R.layout.tutorial4_layout, R.layout.tutorial5_layout, R.layout.tutorial6_layout, R.layout.tutorial7_layout};

    private Context context;

    private Team team;

    /**
     * Vertical offset that startUpdate scrolls the tutorial scroll view to on every pager update.
     */
    private int scrollPosition;

    private boolean createGameEnabled = false;

    private boolean addPlayerEnabled = false;

    private boolean manageEnabled = false;

    private boolean viewFeedEnabled = false;

    private boolean makeCommentEnabled = false;

    /**
     * Chooses green highlighted or white plain styling for the manage button on position 2; it is
     * independent of manageEnabled.
     */
    private boolean manageHighlighted = false;

    private boolean followersEnabled = false;

    private boolean assignScorerEnabled = false;

    public PremiumTutorialPagerAdapter(Context context, Team team, boolean createGameEnabled, boolean addPlayerEnabled, boolean manageEnabled,
                                boolean manageHighlighted, boolean makeCommentEnabled, boolean viewFeedEnabled,
                                boolean grantAccessEnabled, boolean followersEnabled, boolean assignScorerEnabled, int scrollPosition) {
        this.context = context;
        this.team = team;
        this.scrollPosition = scrollPosition;

        this.createGameEnabled = createGameEnabled;
        this.addPlayerEnabled = addPlayerEnabled;
        this.manageEnabled = manageEnabled;
        this.manageHighlighted = manageHighlighted;
        this.viewFeedEnabled = viewFeedEnabled;
        this.makeCommentEnabled = makeCommentEnabled;
        this.followersEnabled = followersEnabled;
        this.assignScorerEnabled = assignScorerEnabled;
    }

    @Override
    public void startUpdate(ViewGroup container) {
        super.startUpdate(container);

        // Searches the whole pager hierarchy and takes the first match, so nothing happens until a
        // page containing this id is attached.
        if (container.findViewById(R.id.scrollView) != null) {
            final ScrollView scrollView = (ScrollView) container.findViewById(R.id.scrollView);

            // Posted so the scroll runs after the current update and layout rather than
            // immediately.
            scrollView.post(new Runnable() {

                @Override
                public void run() {

                    scrollView.scrollTo(0, scrollPosition);
                }
            });

            // consume all touches so the page cannot be scrolled by the user
            scrollView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }
    }

    @Override
    public int getCount() {
        return layoutIds.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // attachToRoot is false, so the inflated view is returned and added explicitly below; a
        // position outside 0 to 6 throws on this array index.
        final View view = LayoutInflater.from(context).inflate(layoutIds[position], container, false);
        // A tag such as child3 lets the page be found later with findViewWithTag.
        view.setTag("child" + position);

        container.addView(view);

        // Position 1 gets no adjustments and keeps its layout as inflated.
        if (position == 0) {
            RelativeLayout addPlayerBtn = (RelativeLayout) view.findViewById(R.id.btnAddPlayer);
            addPlayerBtn.setEnabled(addPlayerEnabled);
            // Half opacity marks a disabled button: for example, addPlayerEnabled false gives
            // alpha 0.5 and a button that takes no clicks.
            addPlayerBtn.setAlpha((addPlayerEnabled)? 1f : 0.5f);

            TextView tutorialDesc = (TextView) view.findViewById(R.id.tutorialDesc);

            // Exact, case-sensitive match; any other sport gets the general text.
            if (team.getSport().equals("AFL")) {
                tutorialDesc.setText(context.getString(R.string.afl_tut1_desc));
            } else {
                tutorialDesc.setText(context.getString(R.string.tut1_desc));
            }
        } else if (position == 2) {
            RelativeLayout manageBtn = (RelativeLayout) view.findViewById(R.id.btnManage);
            // The icon, label and arrow are located by these tags inside the manage button, so the
            // layout must carry them.
            ImageView icon = (ImageView) manageBtn.findViewWithTag("101");
            TextView text = (TextView) manageBtn.findViewWithTag("102");
            ImageView arrow = (ImageView) manageBtn.findViewWithTag("103");

            if (manageHighlighted) {
                manageBtn.setBackground(ContextCompat.getDrawable(context, R.drawable.btn_green));
                text.setTextColor(ContextCompat.getColor(context, android.R.color.white));
                icon.setImageResource(R.drawable.ic_manage_white);
                arrow.setImageResource(R.drawable.ic_right_white);
            } else {
                manageBtn.setBackground(ContextCompat.getDrawable(context, R.drawable.btn_white));
                text.setTextColor(ContextCompat.getColor(context, android.R.color.black));
                icon.setImageResource(R.drawable.ic_manage_game);
                arrow.setImageResource(R.drawable.ic_arrow_right);
            }

            // The enabled state is applied after styling, so a highlighted button can still be
            // disabled and drawn at half opacity.
            manageBtn.setEnabled(manageEnabled);
            manageBtn.setAlpha((manageEnabled)? 1f : 0.5f);

            AutofitTextView tutorialDesc = (AutofitTextView) view.findViewById(R.id.tutorialDesc);

            if (team.getSport().equals("AFL")) {
                tutorialDesc.setText(context.getString(R.string.afl_tut3_desc));
            } else {
                tutorialDesc.setText(context.getString(R.string.premium_tut3_desc));
            }

        } else if (position == 3) {
            RelativeLayout makeCommentBtn = (RelativeLayout) view.findViewById(R.id.btnMakeComment);
            makeCommentBtn.setEnabled(makeCommentEnabled);
            makeCommentBtn.setAlpha((makeCommentEnabled)? 1f : 0.5f);
        } else if (position == 4) {
            RelativeLayout viewFeedBtn = (RelativeLayout) view.findViewById(R.id.btnViewFeed);
            viewFeedBtn.setEnabled(viewFeedEnabled);
            viewFeedBtn.setAlpha((viewFeedEnabled)? 1f : 0.5f);
        } else if (position == 5) {
            RelativeLayout followersBtn = (RelativeLayout) view.findViewById(R.id.btnFollowers);
            followersBtn.setEnabled(followersEnabled);
            followersBtn.setAlpha((followersEnabled)? 1f : 0.5f);
        } else if (position == 6) {
            RelativeLayout assignScorerBtn = (RelativeLayout) view.findViewById(R.id.btnAssignScorer);
            assignScorerBtn.setEnabled(assignScorerEnabled);
            assignScorerBtn.setAlpha((assignScorerEnabled)? 1f : 0.5f);
        }

        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so an identity comparison is
        // enough.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Reverses the addView done in instantiateItem.
        container.removeView((View)object);
    }
}
