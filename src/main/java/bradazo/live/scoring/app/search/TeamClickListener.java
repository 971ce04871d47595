package bradazo.live.scoring.app.search;

import android.view.View;
import android.widget.AdapterView;

import b1.f_2;

import app.model.Team;

class TeamClickListener implements AdapterView.OnItemClickListener {
	final SearchActivity searchActivity;

	@Override
	public void onItemClick(AdapterView listView, View view, int position,
			long id) {
		final Team team = searchActivity.adapter.getItem(position);

		String title = "Follow " + team.getTeamName();

		String messageBody = "Are you sure?";
		if (team.isPrivateTeam()) {
			messageBody = team.getTeamName()
					+ " is a private team - you will only be able to follow once accepted. Do you want to continue?";
		}

		new f_2.d_2(searchActivity).v(title).d(messageBody)
				.s("Yes")
				.r(new ConfirmListener(this, team, position))
				.n("No")
				.p(new CancelListener(this)).b().show();
	}

	TeamClickListener(SearchActivity searchActivity) {
		this.searchActivity = searchActivity;
	}
}
