/*
 * Closes the follow confirmation dialog when the user presses No, so the team is not followed and
 * the list stays as it was.
 */
package bradazo.live.scoring.app.search;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

// Cancel
class CancelListener implements MaterialDialog.SingleButtonCallback {

	final TeamClickListener teamClickListener;

	CancelListener(TeamClickListener searchItemListener) {
		teamClickListener = searchItemListener;
	}

	@Override
	public void onClick(MaterialDialog dialog,
			DialogAction which) {
		dialog.dismiss();
	}

}
