/*
 * Handles Cancel in the team action dialog. It only closes the dialog, so no confirmation opens,
 * no owner screen opens and the team stays unchanged.
 */
package bradazo.live.scoring.app.setup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

class DismissCallback implements MaterialDialog.SingleButtonCallback {
    final ItemClickListener itemClickListener;

    @Override
    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
        materialDialog.dismiss();
    }

    DismissCallback(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;

    }
}
