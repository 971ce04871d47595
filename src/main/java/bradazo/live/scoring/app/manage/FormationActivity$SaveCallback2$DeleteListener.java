package bradazo.live.scoring.app.manage;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.parse.ParseObject;

import java.util.List;

class FormationActivity$SaveCallback2$DeleteListener implements MaterialDialog.SingleButtonCallback {
   final SaveCallback2 saveCallback;
   final List formations;

   FormationActivity$SaveCallback2$DeleteListener(SaveCallback2 saveCallback, List formations) {
      this.saveCallback = saveCallback;
      this.formations = formations;
   }

   @Override
   public void onClick(MaterialDialog dialog, DialogAction which) {
      dialog.dismiss();
      this.saveCallback.activity.showLoading();
      ParseObject.deleteAllInBackground(this.formations, new FormationActivity$SaveCallback2$DeleteListener$DeleteAllCallback(this));
   }
}
