package bradazo.live.scoring.app.manage;

import b1.DialogAction;
import b1.MaterialDialog;

class FormationActivity$SaveCallback2$CancelListener implements MaterialDialog.SingleButtonCallback {
   final SaveCallback2 saveCallback;

   FormationActivity$SaveCallback2$CancelListener(SaveCallback2 saveCallback) {
      this.saveCallback = saveCallback;
   }

   @Override
   public void onClick(MaterialDialog dialog, DialogAction which) {
      dialog.dismiss();
   }
}
