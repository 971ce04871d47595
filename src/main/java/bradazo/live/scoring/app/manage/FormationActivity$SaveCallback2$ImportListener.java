package bradazo.live.scoring.app.manage;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.List;

class FormationActivity$SaveCallback2$ImportListener implements MaterialDialog.SingleButtonCallback {
   final SaveCallback2 saveCallback;
   final List formations;

   FormationActivity$SaveCallback2$ImportListener(SaveCallback2 saveCallback, List formations) {
      this.saveCallback = saveCallback;
      this.formations = formations;
   }

   @Override
   public void onClick(MaterialDialog dialog, DialogAction which) {
      dialog.dismiss();
      this.saveCallback.activity.showLoading();
      this.saveCallback.activity.setLineUps(this.formations);
      SaveCallback2 callback = this.saveCallback;
      callback.activity.saveFormation(callback.persistInBackground);
   }
}
