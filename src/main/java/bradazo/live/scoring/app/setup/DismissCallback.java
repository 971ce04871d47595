package bradazo.live.scoring.app.setup;

import b1.b_2;
import b1.f_2;

class DismissCallback implements f_2.i_2 {
    final ItemClickListener itemClickListener;

    @Override
    public void a(f_2 materialDialog, b_2 dialogAction) {
        materialDialog.dismiss();
    }

    DismissCallback(ItemClickListener itemClickListener2) {
        itemClickListener = itemClickListener2;

    }
}
