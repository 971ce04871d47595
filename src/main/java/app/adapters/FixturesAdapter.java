/*
 * Builds a sectioned fixture list for a swiping list view, with header rows for each section name
 * followed by a row for each match in it. getView first calls resolvePosition, which turns a flat
 * list position into a header or a (section, row) pair stored in the static sectionIndex and
 * rowIndex, and then reads those two fields straight away. Each match row shows the adapter's team
 * on the side it plays, with the opponent shown as a grey circle and initials. The row matching
 * lastGame is highlighted in white text on a shaded background. A swipe-revealed Delete button
 * passes the match id to the registered OnDeleteListener.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.daimajia.swipe.SwipeLayout;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import app.model.Match;
import app.model.Team;
import app.transform.ImageTransformation;

import bradazo.live.scoring.app.R;

public class FixturesAdapter extends BaseAdapter {

   Context context;
   /**
    * Maps each section name to an ArrayList of Match, while sectionNames fixes the display order;
    * every name in sectionNames must be a key here, or resolvePosition fails on a null list.
    */
   Hashtable sections;
   ArrayList sectionNames;
   LayoutInflater inflater;
   SimpleDateFormat dateFormat;
   /**
    * Must be non-null by the time match rows are drawn, because getView compares every match's
    * objectId against this one's.
    */
   Match lastGame;
   Team team;
   OnDeleteListener deleteListener;

   public FixturesAdapter(Context context, Hashtable sections, ArrayList sectionNames,
                          Match lastGame, Team team) {
      // Prints the weekday, day, month and year on the first line, then 12-hour time with an AM/PM
      // marker on the second.
      dateFormat = new SimpleDateFormat("EEE dd MMM yyyy\nhh:mm a");
      this.context = context;
      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      this.sections = sections;
      this.sectionNames = sectionNames;
      this.lastGame = lastGame;
      this.team = team;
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

   // Returns 0 for a section header, 1 for a match row; stores the section and row index
   public int resolvePosition(int position) {
      // Each section takes one header position followed by its rows. For example, with section A
      // holding 2 matches and B holding 1, position 4 goes through A (not 0, not ≤ 2, so it
      // becomes 4 − 3 = 1) and then B (1 ≤ 1), giving section 1, row 0.
      for(int i = 0; i < sectionNames.size(); i++) {
         String name = (String)sectionNames.get(i);
         ArrayList items = (ArrayList)sections.get(name);

         if(position == 0) {
            sectionIndex = i;
            rowIndex = 0;
            return 0;
         }

         if(position <= items.size()) {
            sectionIndex = i;
            rowIndex = position - 1;
            return 1;
         }

         // Drops this section's header and rows so the remaining position is relative to the next
         // section.
         position -= items.size() + 1;
      }
      return 1;
   }

   public int getCount() {
      // Starts from the number of sections, so each header adds one position to the count of all
      // matches.
      int size = sections.size();
      Iterator it = sections.keySet().iterator();
      while(it.hasNext()) {
         String name = (String)it.next();
         ArrayList items = (ArrayList)sections.get(name);
         size += items.size();
      }
      return size;
   }

   private String getInitials(String name) {
      String imageInitials = "";
      // Only words at index 0 and 1 are examined, and blank words are skipped. So "Red Lions Club"
      // gives "RL", while "Red  Lions" (two spaces) gives only "R", because the second token is
      // empty.
      String[] words = name.split(" ");
      for(int i = 0; i < words.length; i++) {
         if(!words[i].trim().equals(""))
            imageInitials += words[i].substring(0,1).toUpperCase();
         if(i == 1)
            break;
      }
      return imageInitials;
   }

   /**
    * Static, so every instance shares these. They are valid only between a resolvePosition call
    * and the next one, which is why getView reads them at once.
    */
   public static int sectionIndex = 0;
   public static int rowIndex = 0;

   public View getView(int position, View view, ViewGroup parent) {
      // Must run before the section name and row are read, because it sets the shared indexes used
      // below.
      int type = resolvePosition(position);
      final String sectionName = (String)sectionNames.get(sectionIndex);

      if(type == 0) {
         // A recycled view may come from the other layout, so it is checked for a view that exists
         // only in the header layout.
         if(view == null || view.findViewById(R.id.headerTitle) == null)
            view = inflater.inflate(R.layout.fixtures_listview_header, parent, false);

         TextView title = (TextView) view.findViewById(R.id.headerTitle);
         title.setText(sectionName);
      }
      else {
         if (view == null || view.findViewById(R.id.lastGameBackground) == null)
            view = inflater.inflate(R.layout.fixtures_listview_item, parent, false);

         // rowIndex is relative to the section, unlike the flat position passed to getView.
         final Match match = (Match) ((ArrayList) sections.get(sectionName)).get(rowIndex);

         TextView matchLeague = view.findViewById(R.id.teamLeague);
         matchLeague.setText(team.getLeagueName());

         TextView matchLocation = view.findViewById(R.id.matchLocation);
         matchLocation.setText(match.getMatchLocation());

         TextView matchDate = (TextView) view.findViewById(R.id.kickOffDate);
         matchDate.setText(dateFormat.format(match.getKickoffTime()));

         TextView homeScore = (TextView) view.findViewById(R.id.homeTeamScore);
         TextView scoreSeparator = (TextView) view.findViewById(R.id.scoreSeparator);
         TextView awayScore = (TextView) view.findViewById(R.id.awayTeamScore);
         // Resets the recycled view's score text to "V" with empty scores; the scores are filled
         // in below only once the match has a started time.
         scoreSeparator.setText("V");
         homeScore.setText("");
         awayScore.setText("");

         ImageView homeTeamImage = (ImageView) view.findViewById(R.id.homeTeamImage);
         TextView homeTeamInitial = view.findViewById(R.id.homeTeamInitial);
         TextView homeTeamName = view.findViewById(R.id.homeTeamName);
         ImageView awayTeamImage = (ImageView) view.findViewById(R.id.awayTeamImage);
         TextView awayTeamInitial = view.findViewById(R.id.awayTeamInitial);
         TextView awayTeamName = view.findViewById(R.id.awayTeamName);

         // A null getPlayAsHome is treated as an away match.
         if (match.getPlayAsHome() != null && match.getPlayAsHome()) {
            homeTeamName.setText(team.getTeamName());
            // Cancels any Picasso load still pending for this recycled ImageView, so it cannot
            // overwrite the grey circle set next.
            Picasso.get().cancelRequest(awayTeamImage);
            awayTeamImage.setImageDrawable(ContextCompat.getDrawable(context,
                    R.drawable.grey_circle237));
            awayTeamInitial.setText(getInitials(match.getTeamName()));
            awayTeamName.setText(match.getTeamName());

            if (match.getStartedTime() != null) {
               scoreSeparator.setText("-");
               homeScore.setText(String.valueOf(match.getHomeScore().intValue()));
               awayScore.setText(String.valueOf(match.getAwayScore().intValue()));
            }
         } else {
            awayTeamName.setText(team.getTeamName());

            Picasso.get().cancelRequest(homeTeamImage);
            homeTeamImage.setImageDrawable(ContextCompat.getDrawable(context,
                    R.drawable.grey_circle237));
            homeTeamInitial.setText(getInitials(match.getTeamName()));
            homeTeamName.setText(match.getTeamName());

            if (match.getStartedTime() != null) {
               scoreSeparator.setText("-");
               // When the team plays away, the match's home score goes in the away column and its
               // away score in the home column.
               homeScore.setText(String.valueOf(match.getAwayScore().intValue()));
               awayScore.setText(String.valueOf(match.getHomeScore().intValue()));
            }

            // Points the team's image and initial references at the away slots, so the logo code
            // below always fills the side the team plays on.
            homeTeamImage = awayTeamImage;
            homeTeamInitial = awayTeamInitial;
         }

         // With a non-blank URL the logo is loaded, resized to 100×100 and transformed, and the
         // initials are cleared so they don't show over it. Otherwise the grey circle shows the
         // team's initials.
         if(team.getImageUrl() != null &&
                 !team.getImageUrl().trim().equals("")) {
            Picasso.get().load(team.getImageUrl()).placeholder(R.drawable.logohead).error(R.drawable.logohead)
                    .resize(100, 100).transform(new ImageTransformation()).into(homeTeamImage);
            homeTeamInitial.setText("");
         } else {
            homeTeamImage.setImageDrawable(ContextCompat.getDrawable(context,
                    R.drawable.grey_circle237));
            homeTeamInitial.setText(getInitials(team.getTeamName()));
         }

         // Colours and visibility are reset on every call because a recycled view may have been
         // the highlighted last-game row.
         matchLeague.setTextColor(ContextCompat.getColor(context, android.R.color.black));
         matchLocation.setTextColor(ContextCompat.getColor(context, android.R.color.black));
         matchDate.setTextColor(ContextCompat.getColor(context, android.R.color.black));
         homeTeamName.setTextColor(ContextCompat.getColor(context, android.R.color.black));
         awayTeamName.setTextColor(ContextCompat.getColor(context, android.R.color.black));
         ImageView arrow = (ImageView)view.findViewById(R.id.arrow);
         arrow.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.triangle_grey));
         final LinearLayout lastGameBackground = (LinearLayout)view.findViewById(R.id.lastGameBackground);
         // The background and separator stay hidden unless this match's objectId (which must be
         // non-null) equals lastGame's.
         lastGameBackground.setVisibility(View.GONE);
         final TextView separator = (TextView)view.findViewById(R.id.lastGameSeparator);
         separator.setVisibility(View.GONE);

         //Colored background for the last game
         if(match.getObjectId().equals(lastGame.getObjectId())) {
            arrow.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.triangle_blue));
            lastGameBackground.setVisibility(View.VISIBLE);
            separator.setVisibility(View.VISIBLE);
            matchLeague.setTextColor(ContextCompat.getColor(context, android.R.color.white));
            matchLocation.setTextColor(ContextCompat.getColor(context, android.R.color.white));
            matchDate.setTextColor(ContextCompat.getColor(context, android.R.color.white));
            homeTeamName.setTextColor(ContextCompat.getColor(context, android.R.color.white));
            awayTeamName.setTextColor(ContextCompat.getColor(context, android.R.color.white));
         }

         //SwipeLayout for the Delete button
         final SwipeLayout swipeLayout = (SwipeLayout) view.findViewById(R.id.swipeLayout);
         final Button deleteButton = (Button) view.findViewById(R.id.btnDelete);
         deleteButton.setText("Delete");
         deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Closes the swipe before notifying, and skips the callback when no listener has
               // been set.
               swipeLayout.close();
               if(deleteListener != null) {
                  deleteListener.onDelete(match.getObjectId());
               }
            }
         });

         if (type == 0)
            deleteButton.setVisibility(View.GONE);
      }

      return view;
   }

   /**
    * Only rows drawn after this call use the new value.
    */
   public void setLastGame(Match lastGame) {
      this.lastGame = lastGame;
   }

   public void setDeleteListener(OnDeleteListener deleteListener) {
      this.deleteListener = deleteListener;
   }

   public int getItemViewType(int position) {
      return 0;
   }

   /**
    * Receives the objectId of the match whose Delete button was tapped.
    */
   public interface OnDeleteListener {
      void onDelete(String objectId);
   }
}
