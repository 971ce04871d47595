/*
 * Receives the result of a line-up query and decides how saving the formation proceeds. Found
 * line-ups trigger a three-way dialog whose buttons lead to ImportLineUpsListener,
 * DeleteLineUpsListener or CancelImportListener; with none, the formation is saved at once.
 * persistInBackground is read here and by the listeners to choose between persisting line-ups on a
 * worker thread first or saving directly.
 */
package bradazo.live.scoring.app.manage;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.StackingBehavior;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.List;

class ExistingLineUpsCallback implements FindCallback<ParseObject> {
   final FormationActivity activity;
   final boolean persistInBackground;

   ExistingLineUpsCallback(FormationActivity activity, boolean persistInBackground) {
      this.activity = activity;
      this.persistInBackground = persistInBackground;
   }

   private void saveAndRefresh(final boolean persist) {
      this.activity.persistLineUps(() -> this.activity.runOnUiThread(() -> finishSave(persist)));
   }

   public void onLineUpsFound(List lineUps, ParseException e) {
      if (e == null) {
         // A null or empty result counts as no previous line-ups.
         if (lineUps != null && lineUps.size() > 0) {
            // Progress is closed before the dialog so it does not cover it; the import and delete
            // listeners show it again.
            this.activity.dismissProgressDialog();
            (new MaterialDialog.Builder(this.activity)).title("Use Formation").content("Do you want to import previous starting line up to this formation?").stackingBehavior(StackingBehavior.ALWAYS).btnStackedGravity(GravityEnum.CENTER).positiveText("Yes, please.").onPositive(new ImportLineUpsListener(this, lineUps)).negativeText("No, just use this formation.").onNegative(new DeleteLineUpsListener(this, lineUps)).neutralText("Cancel").onNeutral(new CancelImportListener(this)).build().show();
         } else {
            final boolean persist = this.persistInBackground;
            if (persist) {
               (new Thread(() -> saveAndRefresh(persistInBackground))).start();
            } else {
               this.activity.saveFormation(persist);
            }
         }
      } else {
         // A query error stops the save, and nothing is persisted.
         this.activity.dismissProgressDialog();
         this.activity.showErrorAlert("Oopps!", "There is a problem while saving formation.\nPlease try again later.");
      }

   }

   private void finishSave(boolean persist) {
      this.activity.saveFormation(persist);
   }

   @Override
   public void done(List<ParseObject> result, ParseException e) {
      this.onLineUpsFound(result, e);
   }
}
