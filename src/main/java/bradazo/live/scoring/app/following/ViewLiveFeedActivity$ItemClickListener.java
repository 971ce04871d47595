package bradazo.live.scoring.app.following;

import adapters.LiveFeedAdapter;

import b1.b_2;
import b1.e_2;
import b1.f_2;
import b1.o_2;

import app.model.FeedItem;

class ViewLiveFeedActivity$ItemClickListener implements LiveFeedAdapter.FeedDeleteListener {
	final ViewLiveFeedActivity activity;

	ViewLiveFeedActivity$ItemClickListener(ViewLiveFeedActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDelete(int index, FeedItem item) {
		if (activity.liveFeedAdapter != null) {
			FeedItem currentItem = (FeedItem) activity.liveFeedAdapter.getItem(index);

			if (activity.isOwner == true && currentItem != null) {
				if (!currentItem.getFeedType().equals("highlight")) {

					activity.optionsDialog = new f_2.d_2(
							activity)
							.v("Delete this feed post.").d("Are you sure?")
							.s("Yes")
							.r(new DeleteConfirmListener(currentItem, index))
							.n("No").p(new DeleteCancelListener()).b();
					activity.optionsDialog.show();
				}
			}
		}
	}

	class DeleteConfirmListener implements f_2.i_2 {
		final int position;
		final FeedItem item;

		DeleteConfirmListener(FeedItem item, int position) {
			this.item = item;
			this.position = position;
		}

		@Override
		public void a(f_2 dialog, b_2 which) {

			dialog.dismiss();

			// Goal posts may also adjust the running score, so ask how to delete them
			if (item.getFeedType().equals("scored")) {

				activity.optionsDialog = new f_2.d_2(
						activity)
						.v("Delete Goal")
						.d("YES: Will change the score at the top and adjust running total accordingly.\nNO: Will NOT change score at top, simply removing a duplicate post of the same goal (Score is correct at top).")
						.s("Yes - will adjust score").u(o_2.ALWAYS)
						.a(e_2.CENTER)
						.r(new PositiveDeleteListener())
						.n("No - will NOT adjust score")
						.p(new NegativeDeleteListener()).o("Cancel")
						.q(new CancelListener()).b();
				activity.optionsDialog.show();

			} else {

				activity.showProgress("Deleting...");
				activity.deleteLiveFeedItem(item, position);
			}

		}

		class PositiveDeleteListener implements f_2.i_2 {
			@Override
			public void a(f_2 dialog, b_2 which) {
				dialog.dismiss();

				activity.showProgress("Deleting...");
				activity.deleteGoalAndUpdateScores(item, position);
			}
		}

		class NegativeDeleteListener implements f_2.i_2 {
			@Override
			public void a(f_2 dialog, b_2 which) {
				dialog.dismiss();
				activity.showProgress("Deleting...");
				activity.deleteLiveFeedItem(item, position);
			}
		}

		class CancelListener implements f_2.i_2 {
			@Override
			public void a(f_2 dialog, b_2 which) {
				dialog.dismiss();
			}
		}
	}

	class DeleteCancelListener implements f_2.i_2 {
		@Override
		public void a(f_2 dialog, b_2 which) {
			dialog.dismiss();
		}
	}
}
