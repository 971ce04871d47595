/*
 * Shows a paged tutorial whose pages are built by PremiumTutorialPagerAdapter from the team and a set of
 * feature flags read from the intent. Back and next buttons move one page with animation. Each
 * action button finishes with RESULT_OK and a "Page" extra naming the chosen section, so the
 * calling screen decides where to go. When a page is selected, its scroll view is moved to the
 * requested offset and locked against touch scrolling.
 */
package bradazo.live.scoring.app.following;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import androidx.viewpager.widget.ViewPager;

import app.adapters.PremiumTutorialPagerAdapter;

import app.model.Team;

import bradazo.live.scoring.app.BaseActivity;
import bradazo.live.scoring.app.R;

public class NewTeamPremiumTutorialActivity extends BaseActivity {

    private ViewPager tutorialPager;
    private PremiumTutorialPagerAdapter tutorialAdapter;

    private Team team;

    /**
     * Finishes without setting a result, so the caller receives the default RESULT_CANCELED and no
     * "Page" extra.
     */
    public void closeTutorClicked(View view) {
        finish();
        this.overridePendingTransition(R.anim.push_to_bottom_in, R.anim.push_to_bottom_out);
    }

    public void btnBackClicked(View view) {
        // On the first page this does nothing.
        if (tutorialPager.getCurrentItem() > 0)
            tutorialPager.setCurrentItem(tutorialPager.getCurrentItem() - 1, true);
    }

    public void btnNextClicked(View view) {
        // Stops advancing once the current item reaches 6.
        if (tutorialPager.getCurrentItem() < 6)
            tutorialPager.setCurrentItem(tutorialPager.getCurrentItem() + 1, true);
    }

    /**
     * The action buttons differ only in the "Page" label they return, and the caller must match
     * these exact strings.
     */
    public void viewLiveFeedClicked(View view) {
        Intent intent = new Intent();
        intent.putExtra("Page", "View Live Feed");
        setResult(RESULT_OK, intent);
        finish();
        this.overridePendingTransition(R.anim.push_to_bottom_in, R.anim.push_to_bottom_out);
    }

    public void newGameClicked(View view) {
        Intent intent = new Intent();
        intent.putExtra("Page", "Create Game");
        setResult(RESULT_OK, intent);
        finish();
        this.overridePendingTransition(R.anim.push_to_bottom_in, R.anim.push_to_bottom_out);
    }

    public void manageGameClicked(View view) {
        Intent intent = new Intent();
        intent.putExtra("Page", "Manage Game");
        setResult(RESULT_OK, intent);
        finish();
        this.overridePendingTransition(R.anim.push_to_bottom_in, R.anim.push_to_bottom_out);
    }

    public void makeCommentClicked(View view) {
        Intent intent = new Intent();
        intent.putExtra("Page", "Make Comments");
        setResult(RESULT_OK, intent);
        finish();
        this.overridePendingTransition(R.anim.push_to_bottom_in, R.anim.push_to_bottom_out);
    }

    public void followersClicked(View view) {
        Intent intent = new Intent();
        intent.putExtra("Page", "Followers");
        setResult(RESULT_OK, intent);
        finish();
        this.overridePendingTransition(R.anim.push_to_bottom_in, R.anim.push_to_bottom_out);
    }

    public void assignScorerClicked(View view) {
        Intent intent = new Intent();
        intent.putExtra("Page", "Assign Scorer");
        setResult(RESULT_OK, intent);
        finish();
        this.overridePendingTransition(R.anim.push_to_bottom_in, R.anim.push_to_bottom_out);
    }

    public void addPlayerClicked(View view) {
        Intent intent = new Intent();
        intent.putExtra("Page", "Add Player");
        setResult(RESULT_OK, intent);
        finish();
        this.overridePendingTransition(R.anim.push_to_bottom_in, R.anim.push_to_bottom_out);
    }

    public void fixturesClicked(View view) {
        Intent intent = new Intent();
        intent.putExtra("Page", "Fixtures");
        setResult(RESULT_OK, intent);
        finish();
        this.overridePendingTransition(R.anim.push_to_bottom_in, R.anim.push_to_bottom_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate but before setContentView, so the translucent theme applies to
        // the inflated layout.
        setTheme(R.style.Theme_AppCompat_Translucent);

        setContentView(R.layout.activity_new_team_tutorial);

        team = (Team) getIntent().getSerializableExtra("currentTeam");

        // Vertical offset applied to each selected page's scroll view, and also passed to the
        // adapter; defaults to 0.
        final int scrollTo = getIntent().getIntExtra("scrollPos", 0);

        // Each flag defaults to false when the caller omits it.
        boolean isCreateGame = getIntent().getBooleanExtra("CreateGameEnabled", false);
        boolean isAssginPlayer = getIntent().getBooleanExtra("AddPlayerEnabled", false);
        boolean isStartGame = getIntent().getBooleanExtra("GameIsLive", false);
        boolean isManageGame = getIntent().getBooleanExtra("ManageEnabled", false);
        boolean isViewLiveFeed = getIntent().getBooleanExtra("ViewFeedEnabled", false);
        boolean isGiveAccess = getIntent().getBooleanExtra("GrantAccessEnabled", false);
        boolean isMakeComment = getIntent().getBooleanExtra("MakeCommentEnabled", false);
        boolean isFollowerAccess = getIntent().getBooleanExtra("FollowersEnabled", false);
        boolean isAssignScorer = getIntent().getBooleanExtra("AssignScorerEnabled", false);

        tutorialPager = (ViewPager) findViewById(R.id.viewpager);
        // The arguments are positional, so their order must match the adapter's constructor
        // exactly; manage comes before start here, unlike the order of the reads above.
        tutorialAdapter = new PremiumTutorialPagerAdapter(this, team, isCreateGame, isAssginPlayer, isManageGame, isStartGame,
                isMakeComment, isViewLiveFeed, isGiveAccess, isFollowerAccess, isAssignScorer, scrollTo);
        tutorialPager.setAdapter(tutorialAdapter);

        tutorialPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The page's view is found by the tag "child" plus its position; when no view or
                // no scroll view matches, selection changes nothing.
                View currentView = tutorialPager.findViewWithTag("child" + position);
                if (currentView != null) {
                    if (currentView.findViewById(R.id.scrollView) != null) {
                        final ScrollView scrollView = (ScrollView) currentView.findViewById(R.id.scrollView);

                        // Posted so the scroll runs after the scroll view has been laid out.
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, scrollTo);
                            }
                        });

                        // Returning true consumes every touch, so the user cannot scroll the page
                        // and only the programmatic offset above moves it.
                        scrollView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                return true;
                            }
                        });
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

}
