package bradazo.live.scoring.app.setup;

import b1.b_2;
import b1.f_2;

import app.model.Team;

class VerifyDialogCallback implements f_2.i_2 {
    final String title, message;
    final int section;
    final Team team;
    final int position;
    final ItemClickListener itemClickListener;

    VerifyDialogCallback(ItemClickListener cl, String title, String message, int section, Team team, int position) {
        itemClickListener = cl;
        this.title = title;
        this.message = message;
        this.section = section;
        this.team = team;
        this.position = position;
    }

    @Override
    public void a(f_2 materialDialog, b_2 dialogAction) {
        materialDialog.dismiss();

        new f_2.d_2(itemClickListener.activity)
                .v(title)
                .d(message)
                .s("Yes")
                .r(new ConfirmCallback(this))
                .n("No")
                .p(new ConfirmCancelCallback(this))
                .b()
                .show();
    }
}
