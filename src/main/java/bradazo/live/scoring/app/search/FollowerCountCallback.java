/*
 * Finishes the check for users who are not premium. With three or more teams already followed it
 * hides loading and offers the premium upgrade, with fewer it follows the stored team at the
 * stored position, and on a query error it hides loading and shows an error.
 */
package bradazo.live.scoring.app.search;

import com.parse.CountCallback;
import com.parse.ParseException;

class FollowerCountCallback implements CountCallback {

	final ConfirmListener confirmListener;

	@Override
	public void done(int count, ParseException e) {
		if (e == null) {
			if (count >= 3) {
				confirmListener.teamClickListener.searchActivity
						.dismissProgressDialog();
				confirmListener.teamClickListener.searchActivity
						.showPremiumPrompt();
			} else {
				ConfirmListener listener = this.confirmListener;
				listener.teamClickListener.searchActivity.followTeam(
						listener.team,
						listener.position);
			}
		} else {
			confirmListener.teamClickListener.searchActivity
					.dismissProgressDialog();
			confirmListener.teamClickListener.searchActivity
					.showErrorAlert("Oops!",
							"There is a problem while following the club.\nPlease try again later.");
		}
	}

	FollowerCountCallback(ConfirmListener confirmListener) {
		this.confirmListener = confirmListener;
	}
}
