/*
 * Reacts to a tap on a search result by asking the user to confirm following that team. The team
 * comes from the adapter at the tapped position, and private teams get a longer message. The Yes
 * and No buttons hand over to ConfirmListener and CancelListener, which reach the activity through
 * this listener.
 */
package bradazo.live.scoring.app.search;

import android.view.View;
import android.widget.AdapterView;

import com.afollestad.materialdialogs.MaterialDialog;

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

		new MaterialDialog.Builder(searchActivity).title(title).content(messageBody)
				.positiveText("Yes")
				.onPositive(new ConfirmListener(this, team, position))
				.negativeText("No")
				.onNegative(new CancelListener(this)).build().show();
	}

	TeamClickListener(SearchActivity searchActivity) {
		this.searchActivity = searchActivity;
	}
}
