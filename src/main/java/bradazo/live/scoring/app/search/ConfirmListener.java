/*
 * Runs when the user confirms following a team. It closes the dialog and shows loading, and a
 * premium user then follows the team at once. For any other user it first counts, in the
 * background, the active and published teams the user belongs to but did not create, and
 * FollowerCountCallback then decides whether to follow or to offer the upgrade.
 */
package bradazo.live.scoring.app.search;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.parse.ParseQuery;

import java.util.Arrays;

import app.model.Team;

// Follow
class ConfirmListener implements MaterialDialog.SingleButtonCallback {
	final TeamClickListener teamClickListener;

	final Team team;

	final int position;

	@Override
	public void onClick(MaterialDialog dialog,
			DialogAction which) {
		dialog.dismiss();
		teamClickListener.searchActivity.showLoading();
		if (teamClickListener.searchActivity.isPremiumUser()) {
			teamClickListener.searchActivity.followTeam(team, position);
		} else {
			ParseQuery teamQuery = ParseQuery.getQuery("Team");
			teamQuery.whereNotEqualTo("created_by",
					teamClickListener.searchActivity.getCurrentParseUser());
			teamQuery.whereNotEqualTo("is_unpublished", new Boolean("true"));
			teamQuery.whereContainsAll("members_array", Arrays.asList(
					teamClickListener.searchActivity.getUserId2()));
			teamQuery.whereEqualTo("team_status", "Active");
			// The count arrives on FollowerCountCallback, which also hides the loading shown
			// above.
			teamQuery.countInBackground(new FollowerCountCallback(this));
		}
	}

	ConfirmListener(TeamClickListener searchItemListener, Team team,
			int position) {
		teamClickListener = searchItemListener;
		this.team = team;
		this.position = position;
	}
}
