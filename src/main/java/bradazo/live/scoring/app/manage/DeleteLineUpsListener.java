/*
 * The dialog's No button: it deletes the found line-ups on Parse in the background and hands the
 * outcome to DeleteLineUpsCallback, which goes on to save the formation.
 */
package bradazo.live.scoring.app.manage;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.parse.ParseObject;

import java.util.List;

class DeleteLineUpsListener implements MaterialDialog.SingleButtonCallback {
   final ExistingLineUpsCallback lineUpsCallback;
   final List lineUps;

   DeleteLineUpsListener(ExistingLineUpsCallback lineUpsCallback, List lineUps) {
      this.lineUpsCallback = lineUpsCallback;
      this.lineUps = lineUps;
   }

   @Override
   public void onClick(MaterialDialog dialog, DialogAction which) {
      dialog.dismiss();
      // Progress is shown again here because it was dismissed before the dialog opened.
      this.lineUpsCallback.activity.showLoading();
      ParseObject.deleteAllInBackground(this.lineUps, new DeleteLineUpsCallback(this));
   }
}
