package bradazo.live.scoring.app.setup;

import b1.b_2;
import b1.f_2;

class ConfirmCancelCallback implements f_2.i_2 {
    final VerifyDialogCallback verifyDialogCallback;

    @Override
    public void a(f_2 materialDialog, b_2 dialogAction) {
        materialDialog.dismiss();
    }

    ConfirmCancelCallback(VerifyDialogCallback verifyDialogCallback2) {
        verifyDialogCallback = verifyDialogCallback2;
    }
}
