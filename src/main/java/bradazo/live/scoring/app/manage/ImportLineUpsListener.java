/*
 * The dialog's Yes button: it copies the found line-ups into the FormationActivity and saves the
 * formation straight away, passing persistInBackground through.
 */
package bradazo.live.scoring.app.manage;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.List;

class ImportLineUpsListener implements MaterialDialog.SingleButtonCallback {
   final ExistingLineUpsCallback lineUpsCallback;
   final List lineUps;

   ImportLineUpsListener(ExistingLineUpsCallback lineUpsCallback, List lineUps) {
      this.lineUpsCallback = lineUpsCallback;
      this.lineUps = lineUps;
   }

   @Override
   public void onClick(MaterialDialog dialog, DialogAction which) {
      dialog.dismiss();
      this.lineUpsCallback.activity.showLoading();
      // Unlike the other paths, persistLineUps is not called here; the flag is only forwarded to
      // saveFormation.
      this.lineUpsCallback.activity.setLineUps(this.lineUps);
      this.lineUpsCallback.activity.saveFormation(this.lineUpsCallback.persistInBackground);
   }
}
