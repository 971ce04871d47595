/*
 * Applies a finished unverify save to the administrator screen, closing the progress dialog first
 * in every case. On success it moves the team from the verified side to the unverified side in
 * both displayed and master lists, clears the team's local flag and refreshes the adapter. On
 * failure it shows an error and leaves the lists unchanged.
 */
package bradazo.live.scoring.app.setup;

import com.parse.ParseException;
import com.parse.SaveCallback;

class UnverifySaveCallback implements SaveCallback {
    final ConfirmCallback confirmCallback;

    @Override
    public void done(ParseException e) {
        confirmCallback.verifyDialogCallback.itemClickListener.activity.dismissProgressDialog();
        if (e == null) {
            // The displayed list is cut at the stored row position and the master list by object.
            // The team is then appended to the end of both unverified lists.
            confirmCallback.verifyDialogCallback.itemClickListener.activity.verifiedTeams.remove(confirmCallback.verifyDialogCallback.position);
            confirmCallback.verifyDialogCallback.team.setVerified(false);
            confirmCallback.verifyDialogCallback.itemClickListener.activity.unverifiedTeams.add(confirmCallback.verifyDialogCallback.team);
            confirmCallback.verifyDialogCallback.itemClickListener.activity.allVerifiedTeams.remove(confirmCallback.verifyDialogCallback.team);
            confirmCallback.verifyDialogCallback.itemClickListener.activity.allUnverifiedTeams.add(confirmCallback.verifyDialogCallback.team);
            confirmCallback.verifyDialogCallback.itemClickListener.activity.adapter.notifyDataSetChanged();
            return;
        }

        e.printStackTrace();
        confirmCallback.verifyDialogCallback.itemClickListener.activity.showErrorAlert("Oopps!", "There is a problem while unverifying team.\nPlease try again later.");
    }

    UnverifySaveCallback(ConfirmCallback confirmCallback) {
        this.confirmCallback = confirmCallback;
    }
}
