/*
 * Drives a seven-page tutorial in a ViewPager. Each page holds one team action button that is
 * enabled or dimmed according to a constructor flag, and some pages switch text or icons depending
 * on whether the team's sport equals "AFL". startUpdate scrolls a ScrollView found in the
 * container to scrollY and blocks user scrolling. Pages are inflated when instantiated, tagged
 * with their position and removed when destroyed.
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

public class TutorialPagerAdapter extends PagerAdapter {
    private Context context;
    /**
     * The array index equals the ViewPager position, matching the position branches in
     * instantiateItem.
     */
    private int[] tutorialLayouts = {
            R.layout.tutorial1_layout,
            R.layout.tutorial2_layout,
            R.layout.tutorial3_layout,
            R.layout.tutorial4_layout,
            R.layout.tutorial5_layout,
            R.layout.tutorial6_layout,
            R.layout.tutorial7_layout
    };

    /**
     * The team and its sport must be non-null, because pages 0, 1 and 2 call equals on getSport().
     */
    private Team team;
    /**
     * This is a vertical pixel offset applied to the ScrollView before each update.
     */
    private int scrollY;
    private boolean createGameEnabled;
    private boolean addPlayerEnabled;
    private boolean manageEnabled;
    /**
     * manageHighlighted only picks green or white styling on the manage page, while manageEnabled
     * sets its clickability and opacity. The two are independent, so the button can be green yet
     * dimmed.
     */
    private boolean manageHighlighted;
    private boolean makeCommentEnabled;
    private boolean viewFeedEnabled;
    private boolean followersEnabled;
    private boolean assignScorerEnabled;
    private boolean grantAccessEnabled;

    /**
     * All flags are booleans and grantAccessEnabled sits between viewFeedEnabled and
     * followersEnabled, so callers must follow this exact order; the compiler cannot catch a swap.
     */
    public TutorialPagerAdapter(Context context, Team team, boolean createGameEnabled, boolean addPlayerEnabled,
                                 boolean manageEnabled, boolean manageHighlighted, boolean makeCommentEnabled,
                                 boolean viewFeedEnabled, boolean grantAccessEnabled, boolean followersEnabled,
                                 boolean assignScorerEnabled, int scrollY) {
        this.context = context;
        this.team = team;
        this.scrollY = scrollY;
        this.createGameEnabled = createGameEnabled;
        this.addPlayerEnabled = addPlayerEnabled;
        this.manageEnabled = manageEnabled;
        this.manageHighlighted = manageHighlighted;
        this.viewFeedEnabled = viewFeedEnabled;
        this.grantAccessEnabled = grantAccessEnabled;
        this.makeCommentEnabled = makeCommentEnabled;
        this.followersEnabled = followersEnabled;
        this.assignScorerEnabled = assignScorerEnabled;
    }

    @Override
    public void startUpdate(ViewGroup container) {
        super.startUpdate(container);
        // findViewById searches the whole container hierarchy and returns the first view with that
        // id. Posting the scroll delays it until after the pending layout, so the content has its
        // size when scrolled.
        if (container.findViewById(R.id.scrollView) != null) {
            final ScrollView scrollView = (ScrollView) container.findViewById(R.id.scrollView);
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, scrollY);
                    }
                });

            // Consume all touches so the user cannot scroll the page
            scrollView.setOnTouchListener(new View.OnTouchListener() {
                // Returning true consumes every touch event, so the user cannot scroll the page.
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(tutorialLayouts[position], container, false);
        // Each page gets a tag made from its position, e.g. "child3" for the fourth page, so it
        // can be found with findViewWithTag.
        layout.setTag("child" + position);
        container.addView(layout);

        // Page 0 holds the add-player button, and its description text switches to the AFL string
        // when the sport matches exactly.
        if(position == 0) {
            RelativeLayout button = (RelativeLayout) layout.findViewById(R.id.btnAddPlayer);
            button.setEnabled(addPlayerEnabled);
            button.setAlpha(addPlayerEnabled ? 1.0f : 0.5f);
            TextView tutorialDesc = (TextView) layout.findViewById(R.id.tutorialDesc);
            if(this.team.getSport().equals("AFL")) {
                tutorialDesc.setText(context.getString(R.string.afl_tut1_desc));
            } else {
                tutorialDesc.setText(context.getString(R.string.tut1_desc));
            }
        } else if(position == 1) {
            RelativeLayout button = (RelativeLayout) layout.findViewById(R.id.btnCreateGame);
            button.setEnabled(createGameEnabled);
            button.setAlpha(createGameEnabled ? 1.0f : 0.5f);

            // The inner views are found by string tags, so the layout must set these tags or the
            // lookups return null and the setters below throw.
            ImageView ball = (ImageView) button.findViewWithTag("301");
            TextView text = (TextView) button.findViewWithTag("302");
            ImageView arrow = (ImageView) button.findViewWithTag("303");

            // When enabled, the button gets a green background, white text and arrow, and the
            // sport's "on" ball icon. When disabled, it gets a white background, black text and
            // the plain ball icon.
            if(createGameEnabled) {
                button.setBackground(ContextCompat.getDrawable(context, R.drawable.btn_green));
                text.setTextColor(ContextCompat.getColor(context,android.R.color.white));
                arrow.setImageResource(R.drawable.ic_right_white);
                if(this.team.getSport().equals("AFL")) {
                    ball.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_aflball_on));
                } else {
                    ball.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_soccerball_on));
                }
            } else {
                button.setBackground(ContextCompat.getDrawable(context, R.drawable.btn_white));
                text.setTextColor(ContextCompat.getColor(context,android.R.color.black));
                arrow.setImageResource(R.drawable.ic_arrow_right);
                if(this.team.getSport().equals("AFL")) {
                    ball.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_aflball));
                } else {
                    ball.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_soccerball));
                }
            }
        } else if(position == 2) {
            RelativeLayout button = (RelativeLayout) layout.findViewById(R.id.btnManage);

            ImageView icon = (ImageView) button.findViewWithTag("101");
            TextView text = (TextView) button.findViewWithTag("102");
            ImageView arrow = (ImageView) button.findViewWithTag("103");

            // The manage page styling depends only on manageHighlighted: green with white icons,
            // or white with dark icons.
            if(manageHighlighted) {
                button.setBackground(ContextCompat.getDrawable(context, R.drawable.btn_manage_game_green));
                text.setTextColor(ContextCompat.getColor(context,android.R.color.white));
                icon.setImageResource(R.drawable.ic_manage_white);
                arrow.setImageResource(R.drawable.ic_right_white);
            } else {
                button.setBackground(ContextCompat.getDrawable(context, R.drawable.btn_manage_game_white));
                text.setTextColor(ContextCompat.getColor(context,android.R.color.black));
                icon.setImageResource(R.drawable.ic_manage_game);
                arrow.setImageResource(R.drawable.ic_arrow_right);
            }

            button.setEnabled(manageEnabled);
            button.setAlpha(manageEnabled ? 1.0f : 0.5f);

            // Unlike page 0, this page's description is cast to AutofitTextView, so the layout
            // must declare that type or the cast throws.
            AutofitTextView tutorialDesc = (AutofitTextView) layout.findViewById(R.id.tutorialDesc);
            if(this.team.getSport().equals("AFL")) {
                tutorialDesc.setText(context.getString(R.string.afl_tut3_desc));
            } else {
                tutorialDesc.setText(context.getString(R.string.tut3_desc));
            }
        } else if(position == 3) {
            // Pages 3 to 6 only apply their flag to the button's enabled state and opacity.
            RelativeLayout button = (RelativeLayout) layout.findViewById(R.id.btnMakeComment);
            button.setEnabled(makeCommentEnabled);
            button.setAlpha(makeCommentEnabled ? 1.0f : 0.5f);
        } else if(position == 4) {
            RelativeLayout button = (RelativeLayout) layout.findViewById(R.id.btnViewFeed);
            button.setEnabled(viewFeedEnabled);
            button.setAlpha(viewFeedEnabled ? 1.0f : 0.5f);
        } else if(position == 5) {
            RelativeLayout button = (RelativeLayout) layout.findViewById(R.id.btnFollowers);
            button.setEnabled(followersEnabled);
            button.setAlpha(followersEnabled ? 1.0f : 0.5f);
        } else if(position == 6) {
            RelativeLayout button = (RelativeLayout) layout.findViewById(R.id.btnAssignScorer);
            button.setEnabled(assignScorerEnabled);
            button.setAlpha(assignScorerEnabled ? 1.0f : 0.5f);
        }

        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        container.removeView((View) view);
    }

    @Override
    public int getCount() {
        // The page count is the seven tutorial layouts, so positions 0 to 6 all match a branch in
        // instantiateItem.
        return tutorialLayouts.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
