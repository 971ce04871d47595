package bradazo.live.scoring.app.manage;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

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
