/*
 * Shows followers in up to two sections, granted users and then pending users, each led by a
 * header row with a title and a user count. getRowType and getUserIndex map a flat list position
 * to a row kind and to an index in the matching list, and getView uses both to choose and fill a
 * layout. Granted rows have a swipe Revoke button that reports the row to the
 * FollowersActionListener.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;

import java.util.ArrayList;

import app.model.AppUser;
import bradazo.live.scoring.app.R;

public class FollowersAdapter extends BaseAdapter {

	FollowersActionListener actionListener;
	ArrayList grantedUsers;
	ArrayList pendingUsers;
	LayoutInflater inflater;


	// Interface that needs to be implemented
	public interface FollowersActionListener {
		public void onUserAction(int position, AppUser user, int userIndex, int rowType);
	}

	public FollowersAdapter(Context context, ArrayList grantedUsersArr, ArrayList pendingUsersArr) {
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.grantedUsers = grantedUsersArr;
		this.pendingUsers = pendingUsersArr;
	}

	// Gets the actual position of user in grantedUsers/pendingUsers array
	public int getUserIndex(int position) {
		int oldPosition = 0;
		if (grantedUsers.size()>0 && position > grantedUsers.size()+1) {
			oldPosition = (position - (grantedUsers.size()+2));
		} else {
			oldPosition = position-1;
		}
		return oldPosition;
	}

	/**
	 * Returns 0 for the granted header, 1 for the pending header, 2 for a granted user and 3 for a
	 * pending user. With 3 granted users, position 0 gives 0, positions 1 to 3 give 2, position 4
	 * gives 1 and later positions give 3.
	 */
	public int getRowType(int position) {
		int rowType = 0;  // Granted section header
		if (position==0) {
			if (grantedUsers.size()>0) {
				rowType = 0;  // Granted section header
			} else {
				rowType = 1;   // Not granted section header
			}
		} else {
			if (grantedUsers.size()>0 && position <= grantedUsers.size()) {
				rowType = 2;  // Granted user row
			} else {
				if (grantedUsers.size()>0 && position == (grantedUsers.size()+1)) { // Not granted header comes right after the granted rows
					rowType = 1;
				} else {
					rowType = 3;  // Not granted user row
				}
			}
		}

		return rowType;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getCount() {
		// A header is counted only for a non-empty list. With 3 granted and 2 pending users this
		// gives 3+2+2=7; with both lists empty it gives 0.
		int rowCount = 0;

		if (grantedUsers.size()>0) { rowCount++; }  // Extra row for granted users section header
		if (pendingUsers.size()>0) { rowCount++; }  // Extra row for not granted users section header

		return grantedUsers.size()+pendingUsers.size() + rowCount;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		View rowView = view;
		final AppUser objUser;

		final int rowType = getRowType(position);

		// A recycled row may hold the other layout, which the checks below detect by looking for a
		// view that only the needed layout contains.
		if (rowView == null) {
			if (rowType == 0 || rowType == 1) {
				rowView = inflater.inflate(R.layout.following_listview_header, parent, false);
			} else {
				rowView = inflater.inflate(R.layout.followers_listview_item, parent, false);
			}
		}

		if (rowType==0 || rowType ==1) {
			if (rowView.findViewById(R.id.headerTitle) == null) {
				rowView = inflater.inflate(R.layout.following_listview_header, parent, false);
			}

			String header;
			String countText;
			if (rowType==0) {
				// The plural s is added only above one, so 1 gives "1 user" and 2 gives "2 users".
				countText = grantedUsers.size()+" user"+(grantedUsers.size()>1?"s":"");
				header = "Granted :";
			} else {
				countText = pendingUsers.size()+" user"+(pendingUsers.size()>1?"s":"");
				header = "Not Granted :";
			}

			((TextView) rowView.findViewById(R.id.headerTitle)).setText(header);
			((TextView) rowView.findViewById(R.id.headerCount)).setText(countText);

		} else {
			if (rowView.findViewById(R.id.teamImageView) == null) {
				rowView = inflater.inflate(R.layout.followers_listview_item, parent, false);
			}

			int actualPosition = getUserIndex(position);
			if (rowType==2) { // Granted user row
				objUser = (AppUser) grantedUsers.get(actualPosition);
			} else {
				objUser = (AppUser) pendingUsers.get(actualPosition);
			}

			((TextView) rowView.findViewById(R.id.fullName)).setText(objUser.getName());
			((TextView) rowView.findViewById(R.id.username)).setText(objUser.getUserName());

			final SwipeLayout swipeLayout = (SwipeLayout) rowView.findViewById(R.id.swipeLayout);

			Button deleteBtn = (Button) rowView.findViewById(R.id.btnDelete);
			deleteBtn.setText("Revoke");

			// The swipe closes first, and without a listener the tap does nothing else.
			deleteBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					swipeLayout.close();

					if (actionListener != null) {
						actionListener.onUserAction(position, objUser, actualPosition, rowType);
					}
				}
			});

			// Pending rows share this layout but hide the button, so only granted users can be
			// revoked.
			if (rowType==2) {
				deleteBtn.setVisibility(View.VISIBLE);
			} else {
				deleteBtn.setVisibility(View.GONE);
			}
		}
		return rowView;
	}

	// Assign the listener that will receive the events
	public void setActionListener(FollowersActionListener listener) {
		this.actionListener = listener;
	}
}
