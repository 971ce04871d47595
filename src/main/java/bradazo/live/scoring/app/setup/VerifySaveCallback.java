/*
 * Applies a finished verify save, closing the progress dialog first in every case. On success it
 * shows an alert, then moves the team from the unverified side to the verified side in both
 * displayed and master lists. It also sets the team's local flag and refreshes the adapter. A
 * failed save only shows an error.
 */
package bradazo.live.scoring.app.setup;

import com.parse.ParseException;
import com.parse.SaveCallback;

class VerifySaveCallback implements SaveCallback {
    final ConfirmCallback confirmCallback;

    @Override
    public void done(ParseException e) {
        confirmCallback.verifyDialogCallback.itemClickListener.activity.dismissProgressDialog();
        if (e == null) {
            confirmCallback.verifyDialogCallback.itemClickListener.activity.showSuccessAlert("Success", "Team is verified");
            // Position indexes the displayed unverified list, while the master list is matched by
            // object. The team is appended at the end of both verified lists rather than placed in
            // name order.
            confirmCallback.verifyDialogCallback.itemClickListener.activity.unverifiedTeams.remove(confirmCallback.verifyDialogCallback.position);
            confirmCallback.verifyDialogCallback.team.setVerified(true);
            confirmCallback.verifyDialogCallback.itemClickListener.activity.verifiedTeams.add(confirmCallback.verifyDialogCallback.team);
            confirmCallback.verifyDialogCallback.itemClickListener.activity.allUnverifiedTeams.remove(confirmCallback.verifyDialogCallback.team);
            confirmCallback.verifyDialogCallback.itemClickListener.activity.allVerifiedTeams.add(confirmCallback.verifyDialogCallback.team);
            confirmCallback.verifyDialogCallback.itemClickListener.activity.adapter.notifyDataSetChanged();
        } else {
            e.printStackTrace();
            confirmCallback.verifyDialogCallback.itemClickListener.activity.showErrorAlert("Oopps!", "There is a problem while verifying team\nPlease try again later.");
        }
    }

    VerifySaveCallback(ConfirmCallback confirmCallback) {
        this.confirmCallback = confirmCallback;
    }
}
