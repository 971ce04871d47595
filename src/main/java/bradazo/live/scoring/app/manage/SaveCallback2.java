package bradazo.live.scoring.app.manage;

import b1.GravityEnum;
import b1.MaterialDialog;
import b1.StackingBehavior;

import com.parse.FindCallback;
import com.parse.ParseException;

import java.util.List;

class SaveCallback2 implements FindCallback {
   final FormationActivity activity;
   final boolean persistInBackground;

   SaveCallback2(FormationActivity activity, boolean persistInBackground) {
      this.activity = activity;
      this.persistInBackground = persistInBackground;
   }

   private void saveAndRefresh(final boolean persist) {
      this.activity.persistLineUps();
      this.activity.runOnUiThread(() -> finishSave(persist));
   }

   public void onFormationsFound(List formations, ParseException e) {
      if (e == null) {
         if (formations != null && formations.size() > 0) {
            this.activity.dismissProgressDialog();
            (new MaterialDialog.Builder(this.activity)).v("Use Formation").d("Do you want to import previous starting line up to this formation?").u(StackingBehavior.ALWAYS).a(GravityEnum.CENTER).s("Yes, please.").r(new FormationActivity$SaveCallback2$ImportListener(this, formations)).n("No, just use this formation.").p(new FormationActivity$SaveCallback2$DeleteListener(this, formations)).o("Cancel").q(new FormationActivity$SaveCallback2$CancelListener(this)).b().show();
         } else {
            final boolean persist = this.persistInBackground;
            if (persist) {
               (new Thread(() -> saveAndRefresh(persistInBackground))).start();
            } else {
               this.activity.saveFormation(persist);
            }
         }
      } else {
         this.activity.dismissProgressDialog();
         this.activity.showErrorAlert("Oopps!", "There is a problem while saving formation.\nPlease try again later.");
      }

   }

   private void finishSave(boolean persist) {
      this.activity.saveFormation(persist);
   }

   @Override
   public void done(Object result, Throwable e) {
      this.onFormationsFound((List)result, (ParseException)e);
   }
}
