/*
 * Cancel button of the import dialog: it only closes the dialog, so no line-ups are imported or
 * deleted and the formation is not saved.
 */
package bradazo.live.scoring.app.manage;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

class CancelImportListener implements MaterialDialog.SingleButtonCallback {
   final ExistingLineUpsCallback lineUpsCallback;

   CancelImportListener(ExistingLineUpsCallback lineUpsCallback) {
      this.lineUpsCallback = lineUpsCallback;
   }

   @Override
   public void onClick(MaterialDialog dialog, DialogAction which) {
      dialog.dismiss();
   }
}
