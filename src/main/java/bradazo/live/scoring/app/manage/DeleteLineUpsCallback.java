/*
 * Runs after the old line-ups are deleted and goes on to save the formation. When the
 * ExistingLineUpsCallback asks for it, line-ups are first persisted on a worker thread. On failure
 * it clears progress and shows an alert.
 */
package bradazo.live.scoring.app.manage;

import com.parse.DeleteCallback;
import com.parse.ParseException;

class DeleteLineUpsCallback implements DeleteCallback {
   final DeleteLineUpsListener deleteListener;

   private void finishDelete(final boolean persist) {
      // persistLineUps is called off the UI thread and its completion is posted back with
      // runOnUiThread, so saveFormation runs on the UI thread.
      this.deleteListener.lineUpsCallback.activity.persistLineUps(() -> this.deleteListener.lineUpsCallback.activity.runOnUiThread(() -> saveFormation(persist)));
   }

   @Override
   public void done(ParseException e) {
      if (e == null) {
         ExistingLineUpsCallback lineUpsCallback = this.deleteListener.lineUpsCallback;
         boolean persist = lineUpsCallback.persistInBackground;
         if (persist) {
            (new Thread(() -> finishDelete(persist))).start();
         } else {
            // Without persistence the save runs here directly, passing false.
            lineUpsCallback.activity.saveFormation(persist);
         }

      } else {
         e.printStackTrace();
         this.deleteListener.lineUpsCallback.activity.dismissProgressDialog();
         this.deleteListener.lineUpsCallback.activity.showErrorAlert("Oopps!", "There is a problem while saving the formation.\nPlease try again later.");
      }
   }

   DeleteLineUpsCallback(DeleteLineUpsListener deleteListener) {
      this.deleteListener = deleteListener;
   }

   private void saveFormation(boolean persist) {
      this.deleteListener.lineUpsCallback.activity.saveFormation(persist);
   }
}
