/*
 * Handles a delete request from the live feed list of ViewAFLLiveFeedActivity through a chain of
 * dialogs. onDelete checks edit rights and the item type, and a first dialog confirms. For scoring
 * posts a second dialog chooses between removing the post with a score adjustment or removing just
 * the post; the chosen path shows progress and calls back into the activity. Each dialog is stored
 * in the activity's optionsDialog field, replacing the one before.
 */
package bradazo.live.scoring.app.following;

import app.adapters.LiveFeedAdapter;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.StackingBehavior;

import app.model.FeedItem;

class AFLLiveFeedDeleteListener implements LiveFeedAdapter.DeleteListener {
	final ViewAFLLiveFeedActivity activity;

	AFLLiveFeedDeleteListener(ViewAFLLiveFeedActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDelete(int index, FeedItem item) {

		if (activity.liveFeedAdapter != null) {
			// The item is fetched again from the adapter by index rather than taken from the item
			// argument, and nothing happens when that lookup returns null.
			FeedItem currentItem = (FeedItem) activity.liveFeedAdapter.getItem(index);

			if (activity.canEdit == true && currentItem != null) {
				// Highlight posts are never offered for deletion here; the tap is silently
				// ignored.
				if (!currentItem.getFeedType().equals("highlight")) {

					activity.optionsDialog = new MaterialDialog.Builder(activity)
							.title("Delete this feed post.")
							.content("Are you sure?")
							.positiveText("Yes")
							.onPositive(new DeleteConfirmListener(currentItem, index))
							.negativeText("No")
							.onNegative(new DeleteCancelListener())
							.build();
					activity.optionsDialog.show();

				}
			}

		}

	}

	class DeleteConfirmListener implements MaterialDialog.SingleButtonCallback {
		final int position;
		final FeedItem item;

		DeleteConfirmListener(FeedItem item, int position) {
			this.item = item;
			this.position = position;
		}

		@Override
		public void onClick(MaterialDialog dialog, DialogAction which) {

			// The first dialog is dismissed before any second dialog or delete starts, so only one
			// dialog is open at a time.
			dialog.dismiss();

			// Scoring posts may also adjust the running score, so ask how to delete them
			if (item.getFeedType().equals("scored")
					|| item.getFeedType().equals("behind")) {

				activity.optionsDialog = new MaterialDialog.Builder(activity)
						.title("Delete Goal")
						.content("YES: Will change the score at the top and adjust running total accordingly.\nNO: Will NOT change score at top, simply removing a duplicate post of the same goal (Score is correct at top).")
						.positiveText("Yes - will adjust score")
						.stackingBehavior(StackingBehavior.ALWAYS)
						.btnStackedGravity(GravityEnum.CENTER)
						.onPositive(new PositiveDeleteListener())
						.negativeText("No - will NOT adjust score")
						.onNegative(new NegativeDeleteListener())
						.neutralText("Cancel")
						.onNeutral(new CancelListener())
						.build();
				activity.optionsDialog.show();

			} else {

				// Any other type goes straight to a plain delete, with no score change.
				activity.showProgress("Deleting...");
				activity.deleteFeedItem(item, position);
			}

		}

		class CancelListener implements MaterialDialog.SingleButtonCallback {
			@Override
			public void onClick(MaterialDialog dialog, DialogAction which) {
				dialog.dismiss();
			}
		}

		class PositiveDeleteListener implements MaterialDialog.SingleButtonCallback {
			@Override
			public void onClick(MaterialDialog dialog, DialogAction which) {
				dialog.dismiss();

				activity.showProgress("Deleting...");
				// Both scored and behind posts take this path, so the score adjustment receives
				// either type.
				activity.removeFeedItemWithScore(item, position);
			}
		}

		class NegativeDeleteListener implements MaterialDialog.SingleButtonCallback {
			@Override
			public void onClick(MaterialDialog dialog, DialogAction which) {
				dialog.dismiss();

				activity.showProgress("Deleting...");
				activity.deleteFeedItem(item, position);
			}
		}
	}

	class DeleteCancelListener implements MaterialDialog.SingleButtonCallback {
		@Override
		public void onClick(MaterialDialog dialog, DialogAction which) {
			dialog.dismiss();
		}
	}

}
