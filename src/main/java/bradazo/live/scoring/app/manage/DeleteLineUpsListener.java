package bradazo.live.scoring.app.manage;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.parse.ParseObject;

import java.util.List;

class DeleteLineUpsListener implements MaterialDialog.SingleButtonCallback {
   final ExistingLineUpsCallback saveCallback;
   final List formations;

   DeleteLineUpsListener(ExistingLineUpsCallback saveCallback, List formations) {
      this.saveCallback = saveCallback;
      this.formations = formations;
   }

   @Override
   public void onClick(MaterialDialog dialog, DialogAction which) {
      dialog.dismiss();
      this.saveCallback.activity.showLoading();
      ParseObject.deleteAllInBackground(this.formations, new DeleteLineUpsCallback(this));
   }
}
