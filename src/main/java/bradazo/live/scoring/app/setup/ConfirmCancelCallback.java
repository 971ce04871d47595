/*
 * Handles No in the verify or unverify confirmation dialog by closing it. No save is made and the
 * team lists stay as they were.
 */
package bradazo.live.scoring.app.setup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

class ConfirmCancelCallback implements MaterialDialog.SingleButtonCallback {
    final VerifyDialogCallback verifyDialogCallback;

    @Override
    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
        materialDialog.dismiss();
    }

    ConfirmCancelCallback(VerifyDialogCallback verifyDialogCallback) {
        this.verifyDialogCallback = verifyDialogCallback;
    }
}
