package bradazo.live.scoring.app.manage;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.List;

class ImportLineUpsListener implements MaterialDialog.SingleButtonCallback {
   final ExistingLineUpsCallback saveCallback;
   final List formations;

   ImportLineUpsListener(ExistingLineUpsCallback saveCallback, List formations) {
      this.saveCallback = saveCallback;
      this.formations = formations;
   }

   @Override
   public void onClick(MaterialDialog dialog, DialogAction which) {
      dialog.dismiss();
      this.saveCallback.activity.showLoading();
      this.saveCallback.activity.setLineUps(this.formations);
      ExistingLineUpsCallback callback = this.saveCallback;
      callback.activity.saveFormation(callback.persistInBackground);
   }
}
