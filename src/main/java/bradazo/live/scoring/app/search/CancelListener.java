package bradazo.live.scoring.app.search;

import b1.b_2;
import b1.f_2;

// Cancel
class CancelListener implements f_2.i_2 {

	final TeamClickListener teamClickListener;

	CancelListener(TeamClickListener searchItemListener) {
		teamClickListener = searchItemListener;
	}

	@Override
	public void a(f_2 dialog,
			b_2 which) {
		dialog.dismiss();
	}

}
