/*
 * Handles the "Access as owner" button of the team dialog. It closes the dialog, then opens
 * NewTeamActivity with the chosen team in the "currentTeam" extra, using the administrator
 * activity as the context.
 */
package bradazo.live.scoring.app.setup;

import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import app.model.Team;

import bradazo.live.scoring.app.R;
import bradazo.live.scoring.app.following.NewTeamActivity;

class AccessOwnerCallback implements MaterialDialog.SingleButtonCallback {
    final Team team;
    final ItemClickListener itemClickListener;

    @Override
    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
        materialDialog.dismiss();
        Intent intent = new Intent(itemClickListener.activity, NewTeamActivity.class);
        intent.putExtra("currentTeam", team);
        itemClickListener.activity.startActivity(intent);
        // The slide-left animation replaces the default transition and takes effect because it
        // follows startActivity directly.
        itemClickListener.activity.overridePendingTransition(
                R.anim.push_to_left_in,
                R.anim.push_to_left_out
        );
    }

    AccessOwnerCallback(ItemClickListener itemClickListener, Team team) {
        this.itemClickListener = itemClickListener;
        this.team = team;
    }
}
