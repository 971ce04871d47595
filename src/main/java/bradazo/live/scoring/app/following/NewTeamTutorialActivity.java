/*
 * Shows a translucent, paged tutorial for a team, configured entirely from intent extras that the
 * activity passes on to a pager adapter. When a page is selected, its scroll view is jumped to the
 * requested offset and locked against touch scrolling. Back and next buttons step through pages,
 * and a close button simply finishes. Each action button instead returns RESULT_OK with a "Page"
 * extra naming the screen the calling activity should open, then finishes.
 */
package bradazo.live.scoring.app.following;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import androidx.viewpager.widget.ViewPager;

import app.adapters.TutorialPagerAdapter;

import app.model.Team;

import bradazo.live.scoring.app.BaseActivity;
import bradazo.live.scoring.app.R;

public class NewTeamTutorialActivity extends BaseActivity {

	private ViewPager viewPager;
	private TutorialPagerAdapter tutorialAdapter;

	private Team currentTeam;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is applied before setContentView so that the inflated layout picks up the
		// translucent style.
		setTheme(R.style.Theme_AppCompat_Translucent);
		setContentView(R.layout.activity_new_team_tutorial);
	
		// This is null when the extra is absent, and it is handed to the adapter unchanged.
		currentTeam = (Team) getIntent().getSerializableExtra("currentTeam");
		// This is a vertical pixel offset shared by the adapter and the page-selected scroll; a
		// missing extra gives 0, the top.
		int scrollPos = getIntent().getIntExtra("scrollPos", 0);
	
		// Each feature flag defaults to false when its extra is missing, so an empty intent
		// disables all of them.
		boolean createGameEnabled = getIntent().getBooleanExtra(
				"CreateGameEnabled", false);
		boolean addPlayerEnabled = getIntent().getBooleanExtra(
				"AddPlayerEnabled", false);
	
		boolean gameIsLive = getIntent().getBooleanExtra("GameIsLive", false);
		boolean manageEnabled = getIntent().getBooleanExtra("ManageEnabled",
				false);
	
		boolean viewFeedEnabled = getIntent().getBooleanExtra(
				"ViewFeedEnabled", false);
	
		boolean grantAccessEnabled = getIntent().getBooleanExtra(
				"GrantAccessEnabled", false);
	
		boolean makeCommentEnabled = getIntent().getBooleanExtra(
				"MakeCommentEnabled", false);
	
		boolean followersEnabled = getIntent().getBooleanExtra(
				"FollowersEnabled", false);
	
		boolean assignScorerEnabled = getIntent().getBooleanExtra(
				"AssignScorerEnabled", false);
	
		viewPager = (ViewPager) findViewById(R.id.viewpager);
	
		// The arguments are positional, and manageEnabled comes before gameIsLive here, unlike the
		// order of extraction above. Any change must follow the adapter constructor's parameter
		// order.
		tutorialAdapter = new TutorialPagerAdapter(this, currentTeam,
				createGameEnabled, addPlayerEnabled, manageEnabled, gameIsLive,
				makeCommentEnabled, viewFeedEnabled, grantAccessEnabled,
				followersEnabled, assignScorerEnabled, scrollPos);
		viewPager.setAdapter(tutorialAdapter);
	
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
	
			@Override
			public void onPageSelected(int position) {
				// Scroll the page's content to the requested offset and block manual scrolling
				View child = viewPager.findViewWithTag("child" + position);
				// The lookup relies on each page's root view carrying the tag "child" plus its
				// position, for example "child2". It is null when that page has no such tagged
				// view.
				if (child != null) {
					if (child.findViewById(R.id.scrollView) != null) {
						final ScrollView scrollView = (ScrollView) child
								.findViewById(R.id.scrollView);
	
						// Posting defers the scroll until after the ScrollView's pending layout,
						// when its content height is known.
						scrollView.post(new Runnable() {
							public void run() {
								scrollView.scrollTo(0, scrollPos);
							}
						});
	
						scrollView.setOnTouchListener(new View.OnTouchListener() {
	
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								// Returning true consumes every touch, so the user cannot move the
								// view away from scrollPos.
								return true;
							}
						});
					}
				}
			}
	
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}
	
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	public void btnBackClicked(View v) {
		// At index 0 nothing happens; otherwise the pager animates one page back.
		if (viewPager.getCurrentItem() > 0) {
			viewPager.setCurrentItem(viewPager.getCurrentItem() - 1,
					true);
		}
	}

	public void btnNextClicked(View v) {
		// Advances only while the index is below 6, for example from 5 to 6; at 6 the button does
		// nothing, whatever the adapter's page count.
		if (viewPager.getCurrentItem() < 6) {
			viewPager.setCurrentItem(viewPager.getCurrentItem() + 1,
					true);
		}
	}

	public void closeTutorClicked(View v) {
		// No result is set here, so the caller receives the default RESULT_CANCELED.
		finish();
		// Called right after finish so the slide-down animation replaces the default exit
		// transition.
		overridePendingTransition(R.anim.push_to_bottom_in,
				R.anim.push_to_bottom_out);
	}

	public void newGameClicked(View v) {

		// The caller distinguishes actions only by this "Page" string, so these values must match
		// what it compares against.
		Intent returnIntent = new Intent();
		returnIntent.putExtra("Page", "Create Game");
		setResult(RESULT_OK, returnIntent);
		finish();
		overridePendingTransition(R.anim.push_to_bottom_in,
				R.anim.push_to_bottom_out);
	}

	public void manageGameClicked(View v) {

		Intent returnIntent = new Intent();
		returnIntent.putExtra("Page", "Manage Game");
		setResult(RESULT_OK, returnIntent);
		finish();
		overridePendingTransition(R.anim.push_to_bottom_in,
				R.anim.push_to_bottom_out);
	}

	public void viewLiveFeedClicked(View v) {

		Intent returnIntent = new Intent();
		returnIntent.putExtra("Page", "View Live Feed");
		setResult(RESULT_OK, returnIntent);
		finish();
		overridePendingTransition(R.anim.push_to_bottom_in,
				R.anim.push_to_bottom_out);
	}

	public void makeCommentClicked(View v) {

		Intent returnIntent = new Intent();
		returnIntent.putExtra("Page", "Make Comments");
		setResult(RESULT_OK, returnIntent);
		finish();
		overridePendingTransition(R.anim.push_to_bottom_in,
				R.anim.push_to_bottom_out);
	}

	public void followersClicked(View v) {

		Intent returnIntent = new Intent();
		returnIntent.putExtra("Page", "Followers");
		setResult(RESULT_OK, returnIntent);
		finish();
		overridePendingTransition(R.anim.push_to_bottom_in,
				R.anim.push_to_bottom_out);
	}

	public void addPlayerClicked(View v) {

		Intent returnIntent = new Intent();
		returnIntent.putExtra("Page", "Add Player");
		setResult(RESULT_OK, returnIntent);
		finish();
		overridePendingTransition(R.anim.push_to_bottom_in,
				R.anim.push_to_bottom_out);
	}

	public void assignScorerClicked(View v) {

		Intent returnIntent = new Intent();
		returnIntent.putExtra("Page", "Assign Scorer");
		setResult(RESULT_OK, returnIntent);
		finish();
		overridePendingTransition(R.anim.push_to_bottom_in,
				R.anim.push_to_bottom_out);
	}

}
