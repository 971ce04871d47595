package bradazo.live.scoring.app.setup;

import android.view.View;
import android.widget.AdapterView;

import b1.e_2;
import b1.f_2;
import b1.o_2;

import adapters.TeamListAdapter;

import app.model.Team;

class ItemClickListener implements AdapterView.OnItemClickListener {
    final AdministratorOnlyActivity activity;

    ItemClickListener(AdministratorOnlyActivity administratorOnlyActivity) {
        activity = administratorOnlyActivity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        String message;
        String title;
        Team team;
        int sectionType = activity.adapter.getSectionType(i);
        int position = activity.adapter.getSectionPosition(i);

        TeamListAdapter teamListAdapter = activity.adapter;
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
        new f_2.d_2(activity)
                .v(team.getTeamName())
                .d("Which action do you want to apply?")
                .u(o_2.ALWAYS)
                .a(e_2.CENTER)
                .s(title)
                .r(new VerifyDialogCallback(this, title, message, sectionType, team, position))
                .n("Access as owner")
                .p(new AccessOwnerCallback(this, team))
                .o("Cancel")
                .q(new DismissCallback(this)).b().show();
    }
}
