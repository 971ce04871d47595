/*
 * Turns a tap on a team row into the team action dialog. It maps the row to a section and an index
 * in that section's displayed list, then picks the team and words the confirmation. The dialog
 * offers three stacked buttons: verify or unverify, which leads to a second confirmation, access
 * as owner, and cancel. Each button callback keeps this listener to reach the activity and its
 * lists.
 */
package bradazo.live.scoring.app.setup;

import android.view.View;
import android.widget.AdapterView;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.StackingBehavior;

import app.model.Team;

class ItemClickListener implements AdapterView.OnItemClickListener {
    final AdministratorOnlyActivity activity;

    ItemClickListener(AdministratorOnlyActivity administratorOnlyActivity) {
        activity = administratorOnlyActivity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int row, long id) {
        String message;
        String title;
        Team team;
        int sectionType = activity.adapter.getRowType(row);
        // the header rows hold no team
        if (sectionType < 2) {
            return;
        }
        // The row index counts header rows, so the adapter converts it to an index within the
        // section's displayed list. Later removals use that index.
        int position = activity.adapter.toTeamIndex(row);

        // section 3 lists the unverified teams
        if (sectionType == 3) {
            team = (Team) activity.unverifiedTeams.get(position);
            message = "Do you want to assign " + team.getTeamName()
                    + " as a verified team?";
            title = "Verify Team";
        } else {
            team = (Team) activity.verifiedTeams.get(position);
            message = "Do you want to UNVERIFY " + team.getTeamName() + "?";
            title = "Unverify Team";
        }
        // The action title becomes the positive button's text, and the message appears only later,
        // in the confirmation dialog.
        new MaterialDialog.Builder(activity)
                .title(team.getTeamName())
                .content("Which action do you want to apply?")
                .stackingBehavior(StackingBehavior.ALWAYS)
                .btnStackedGravity(GravityEnum.CENTER)
                .positiveText(title)
                .onPositive(new VerifyDialogCallback(this, title, message, sectionType, team, position))
                .negativeText("Access as owner")
                .onNegative(new AccessOwnerCallback(this, team))
                .neutralText("Cancel")
                .onNeutral(new DismissCallback(this)).build().show();
    }
}
