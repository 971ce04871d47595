package bradazo.live.scoring.app.setup;

import android.content.Intent;

import b1.b_2;
import b1.f_2;

import app.model.Team;

import bradazo.live.scoring.app.R;
import bradazo.live.scoring.app.following.NewTeamActivity;

class AccessOwnerCallback implements f_2.i_2 {
    final Team team;
    final ItemClickListener itemClickListener;

    @Override
    public void a(f_2 materialDialog, b_2 dialogAction) {
        materialDialog.dismiss();
        Intent intent = new Intent(itemClickListener.activity, NewTeamActivity.class);
        intent.putExtra("currentTeam", team);
        itemClickListener.activity.startActivity(intent);
        itemClickListener.activity.overridePendingTransition(
                R.anim.push_to_left_in,
                R.anim.push_to_left_out
        );
    }

    AccessOwnerCallback(ItemClickListener itemClickListener2, Team team2) {
        itemClickListener = itemClickListener2;
        team = team2;
    }
}
