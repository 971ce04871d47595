/*
 * Holds what was chosen in the team action dialog. When its verify or unverify button is pressed,
 * it replaces that dialog with a Yes/No confirmation. The title, message, section, team and
 * position captured by ItemClickListener stay here, and ConfirmCallback and the save callbacks
 * read them through this object.
 */
package bradazo.live.scoring.app.setup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import app.model.Team;

class VerifyDialogCallback implements MaterialDialog.SingleButtonCallback {
    final String title, message;
    final int section;
    final Team team;
    final int position;
    final ItemClickListener itemClickListener;

    VerifyDialogCallback(ItemClickListener itemClickListener, String title, String message, int section, Team team, int position) {
        this.itemClickListener = itemClickListener;
        this.title = title;
        this.message = message;
        this.section = section;
        this.team = team;
        this.position = position;
    }

    @Override
    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
        // The first dialog closes before the second opens, so only one dialog is on screen at a
        // time.
        materialDialog.dismiss();

        new MaterialDialog.Builder(itemClickListener.activity)
                .title(title)
                .content(message)
                .positiveText("Yes")
                .onPositive(new ConfirmCallback(this))
                .negativeText("No")
                .onNegative(new ConfirmCancelCallback(this))
                .build()
                .show();
    }
}
