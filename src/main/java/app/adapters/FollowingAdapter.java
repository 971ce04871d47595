/*
 * Shows a user's pending follow requests and followed users as one list with up to two headers.
 * getRowType and toListIndex map each flat position to a header, request row or following row and
 * to its index in the matching list. getView uses both to bind names, an optional follow date
 * taken from followDates, and buttons. Request rows show Yes/No buttons, and following rows show a
 * swipe-revealed Delete button. Every button forwards the position, user, index and row type to
 * the FollowActionListener.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import app.model.AppUser;
import app.model.TeamMembership;
import bradazo.live.scoring.app.R;

public class FollowingAdapter extends BaseAdapter {

   ArrayList requests;
   ArrayList following;
   ArrayList followDates;
   FollowActionListener listener;
   LayoutInflater inflater;
   SimpleDateFormat dateFormat;

   public FollowingAdapter(Context context, ArrayList requests,
                           ArrayList following, ArrayList followDates) {
      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      this.requests = requests;
      this.following = following;
      this.followDates = followDates;
      this.dateFormat = new SimpleDateFormat("dd/MMM/yyyy");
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
   public int getViewTypeCount() {
      return 2;
   }

   /**
    * With R requests, following rows start at position R + 2 after two headers; otherwise only one
    * header comes before them. For example, with R = 2, position 5 gives following index 1 and
    * position 2 gives request index 1.
    */
   public int toListIndex(int position) {
      if(requests.size() > 0 && position > requests.size() + 1) {
         return position - (requests.size() + 2);
      }
      return position - 1;
   }

   // 0: requests header, 1: following header, 2: request row, 3: following row
   public int getRowType(int position) {
      // Position 0 is the requests header only when requests exist; otherwise the list opens with
      // the following header.
      if(position == 0) {
         if(requests.size() > 0) return 0;
         return 1;
      }
      if(requests.size() > 0 && position <= requests.size()) return 2;
      if(requests.size() > 0 && position == requests.size() + 1) return 1;
      return 3;
   }

   public int getCount() {
      int count = 0;
      if(requests.size() > 0) count ++;
      if(following.size() > 0) count ++;
      // The following header is counted only when someone is followed, so with no followed users
      // the list ends after the last request row.
      return count + requests.size() + following.size();
   }

   public View getView(final int position, View view, ViewGroup parent) {
      final int rowType = getRowType(position);
      if(view == null) {
         if(rowType == 0 || rowType == 1) {
            view = inflater.inflate(R.layout.following_listview_header, parent, false);
         }
         else {
            view = inflater.inflate(R.layout.followers_listview_item, parent, false);
         }
      }
      if(rowType == 0 || rowType == 1) {
         // A recycled view may be a row layout, so it is checked for a view that exists only in
         // the header layout.
         if(view.findViewById(R.id.headerTitle) == null)
            view = inflater.inflate(R.layout.following_listview_header, parent, false);
         TextView headerTitle = (TextView)view.findViewById(R.id.headerTitle);
         TextView headerCount = (TextView)view.findViewById(R.id.headerCount);
         String headerText, countText;
         if(rowType == 0) {
            // Any count of 1 or less stays singular, so 1 gives "1 user" and 3 gives "3 users".
            countText = requests.size() + " user" + ((requests.size() <= 1)?"":"s");
            headerText = "Request for Following :";
         }
         else {
            countText = following.size() + " user" + ((following.size() <= 1)?"":"s");
            headerText = "Following :";
         }
         headerTitle.setText(headerText);
         headerCount.setText(countText);
      }
      else {
         if(view.findViewById(R.id.teamImageView) == null)
            view = inflater.inflate(R.layout.followers_listview_item, parent, false);

         // Computed once and captured by the click handlers below, along with the position and row
         // type.
         final int index = toListIndex(position);
         final AppUser appUser = (rowType == 2)?(AppUser)requests.get(index):(AppUser)following.get(index);

         TextView fullName = (TextView) view.findViewById(R.id.fullName);
         fullName.setText(appUser.getName());

         final TextView username = (TextView)view.findViewById(R.id.username);
         username.setText(appUser.getUserName());

         //Finding membership date info
         if(followDates != null && followDates.size() > 0) {
            // The first membership whose userId matches the user adds its creation date as
            // dd/MMM/yyyy; without a match the plain username stays.
            for(int i = 0;i < followDates.size();i++) {
               TeamMembership member = (TeamMembership)followDates.get(i);
               if(member.getUserId().equals(appUser.getObjectId())) {
                  username.setText(appUser.getUserName() + " - " +
                          dateFormat.format(member.getCreatedAt()));
                  break;
               }
            }
         }

         //SwipeLayout for the Delete button
         final SwipeLayout swipeLayout = (SwipeLayout) view.findViewById(R.id.swipeLayout);
         Button deleteButton = (Button) view.findViewById(R.id.btnDelete);
         deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // No null check here, so setListener must be called before any row button can be
               // tapped.
               listener.onRemove(position, appUser, index, rowType);
            }
         });

         //ImageButton for Yes/No
         ImageButton btnYes = (ImageButton)view.findViewById(R.id.btnYes);
         btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               listener.onRespond(position, appUser, index, rowType, "ACCEPT");
            }
         });
         ImageButton btnNo = (ImageButton)view.findViewById(R.id.btnNo);
         btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               listener.onRespond(position, appUser, index, rowType, "DECLINE");
            }
         });

         // Visibility is set in both branches so a recycled view shows the right buttons for its
         // current row type.
         if(rowType == 2) {
            deleteButton.setVisibility(View.GONE);
            btnYes.setVisibility(View.VISIBLE);
            btnNo.setVisibility(View.VISIBLE);
         }
         else {
            deleteButton.setVisibility(View.VISIBLE);
            btnYes.setVisibility(View.GONE);
            btnNo.setVisibility(View.GONE);
         }
      }
      return view;
   }

   public void setListener(FollowActionListener listener) {
      this.listener = listener;
   }

   public int getItemViewType(int position) {
      return 0;
   }

   public interface FollowActionListener {
      void onRemove(int position, AppUser appUser, int followingIndex, int rowType);
      /**
       * response is "ACCEPT" from the Yes button or "DECLINE" from the No button; followingIndex
       * is the index into the list that rowType points to.
       */
      void onRespond(int position, AppUser appUser, int followingIndex, int rowType, String response);
   }
}
