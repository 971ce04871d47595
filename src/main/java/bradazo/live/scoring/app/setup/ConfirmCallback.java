/*
 * Runs when the administrator answers Yes in the confirmation dialog. It saves the opposite
 * verified flag for the chosen team through a Parse pointer object that carries only its id. The
 * result goes to VerifySaveCallback or UnverifySaveCallback, which update the activity's lists.
 * The team and section come from the VerifyDialogCallback that opened the dialog.
 */
package bradazo.live.scoring.app.setup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.parse.ParseObject;

class ConfirmCallback implements MaterialDialog.SingleButtonCallback {
    final VerifyDialogCallback verifyDialogCallback;

    @Override
    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
        materialDialog.dismiss();
        // section 3 holds unverified teams, so confirming there verifies the team
        if (verifyDialogCallback.section == 3) {
            verifyDialogCallback.itemClickListener.activity.showProgress("Verifying Team...");
            ParseObject object = ParseObject.createWithoutData("Team", verifyDialogCallback.team.getObjectId());
            object.put("is_verified", new Boolean(true));
            object.saveInBackground(new VerifySaveCallback(this));
            return;
        }

        // Any other section reaching here came from the verified branch of ItemClickListener, so
        // the team is unverified.
        verifyDialogCallback.itemClickListener.activity.showProgress("Unverifying Team...");
        ParseObject object = ParseObject.createWithoutData("Team", verifyDialogCallback.team.getObjectId());
        object.put("is_verified", new Boolean(false));
        object.saveInBackground(new UnverifySaveCallback(this));
    }

    ConfirmCallback(VerifyDialogCallback verifyDialogCallback) {
        this.verifyDialogCallback = verifyDialogCallback;
    }
}
