package bradazo.live.scoring.app.setup;

import b1.b_2;
import b1.f_2;

import com.parse.ParseObject;

import adapters.TeamListAdapter;

class ConfirmCallback implements f_2.i_2 {
    final VerifyDialogCallback verifyDialogCallback;

    @Override
    public void a(f_2 materialDialog, b_2 dialogAction) {
        materialDialog.dismiss();
        int i = verifyDialogCallback.section;
        TeamListAdapter teamListAdapter = verifyDialogCallback.itemClickListener.activity.adapter;
        // section 3 holds unverified teams, so confirming there verifies the team
        if (i == 3) {
            verifyDialogCallback.itemClickListener.activity.showProgress("Verifying Team...");
            ParseObject object = ParseObject.createWithoutData("Team", verifyDialogCallback.team.getObjectId());
            object.put("is_verified", new Boolean(true));
            object.saveInBackground(new VerifySaveCallback(this));
            return;
        }

        verifyDialogCallback.itemClickListener.activity.showProgress("Unverifying Team...");
        ParseObject object = ParseObject.createWithoutData("Team", verifyDialogCallback.team.getObjectId());
        object.put("is_verified", new Boolean(false));
        object.saveInBackground(new UnverifySaveCallback(this));
    }

    ConfirmCallback(VerifyDialogCallback verifyDialogCallback2) {
        verifyDialogCallback = verifyDialogCallback2;
    }
}
