package bradazo.live.scoring.app.search;

import b1.b_2;
import b1.f_2;

import com.parse.ParseQuery;

import app.model.Team;

// Follow
class ConfirmListener implements f_2.i_2 {
	final TeamClickListener teamClickListener;

	final Team team;

	final int position;

	@Override
	public void a(f_2 dialog,
			b_2 which) {
		dialog.dismiss();
		teamClickListener.searchActivity.showLoading();
		if (teamClickListener.searchActivity.isPremiumUser()) {
			teamClickListener.searchActivity.followTeam(team, position);
		} else {
			ParseQuery teamQuery = ParseQuery.getQuery("Team");
			teamQuery.whereNotEqualTo("created_by",
					teamClickListener.searchActivity.getCurrentParseUser());
			teamQuery.whereNotEqualTo("is_unpublished", new Boolean("true"));
			teamQuery.whereEqualTo("members_array",
					teamClickListener.searchActivity.getUserId());
			teamQuery.whereEqualTo("team_status", "Active");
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
