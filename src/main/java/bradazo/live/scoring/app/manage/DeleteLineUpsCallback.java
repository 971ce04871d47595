package bradazo.live.scoring.app.manage;

import com.parse.DeleteCallback;
import com.parse.ParseException;

class DeleteLineUpsCallback implements DeleteCallback {
   final DeleteLineUpsListener deleteListener;

   private void finishDelete(final boolean persist) {
      this.deleteListener.saveCallback.activity.persistLineUps(() -> this.deleteListener.saveCallback.activity.runOnUiThread(() -> saveFormation(persist)));
   }

   @Override
   public void done(ParseException e) {
      if (e == null) {
         ExistingLineUpsCallback saveCallback = this.deleteListener.saveCallback;
         boolean persist = saveCallback.persistInBackground;
         if (persist) {
            boolean persistFlag = this.deleteListener.saveCallback.persistInBackground;
            (new Thread(() -> finishDelete(persistFlag))).start();
         } else {
            saveCallback.activity.saveFormation(persist);
         }

      } else {
         e.printStackTrace();
         this.deleteListener.saveCallback.activity.dismissProgressDialog();
         this.deleteListener.saveCallback.activity.showErrorAlert("Oopps!", "There is a problem while saving the formation.\nPlease try again later.");
      }
   }

   DeleteLineUpsCallback(DeleteLineUpsListener deleteListener) {
      this.deleteListener = deleteListener;
   }

   private void saveFormation(boolean persist) {
      this.deleteListener.saveCallback.activity.saveFormation(persist);
   }
}
