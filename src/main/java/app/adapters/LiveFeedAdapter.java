/*
 * Binds match feed entries to list rows, choosing a layout by comparing each item's feed type with
 * the string constants declared here or with literal strings. getView reads the item and its
 * neighbours and reuses a recycled row only when it already holds the wanted layout's marker view.
 * It then fills the time slot, the message and the team side, and toggles the connector lines from
 * the neighbours' types. Rows placed on a team side need setMatch to have been called first. Rows
 * whose layout has a swipe layout get a delete button governed by the deletable flag. The
 * DeleteListener and ImageClickListener interfaces declared at the end also serve
 * AFLLiveFeedAdapter.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import app.model.FeedItem;
import app.model.Match;
import app.model.Team;
import bradazo.live.scoring.app.R;

public class LiveFeedAdapter extends ArrayAdapter {
    /**
     * Feed types are matched exactly and case-sensitively with equals; 'MOTM', 'substitution' and
     * 'info only' are compared as literals instead.
     */
    protected final String infoType = "info";
    protected final String highlightType = "highlight";
    protected final String scoredType = "scored";
    protected final String pictureType = "picture";
    protected final String yellowCardType = "yellow card";
    protected final String secondYellowCardType = "second yellow card";
    protected final String redCardType = "red card";
    /**
     * The same list passed to the superclass, indexed directly to find each row's neighbours.
     */
    ArrayList items = null;
    /**
     * Decides whether delete buttons are shown; it is fixed at construction.
     */
    boolean deletable = false;
    DeleteListener deleteListener;
    private ImageClickListener imageClickListener;
    /**
     * Fallback time text from getUpdatedDate, as day and abbreviated month in the default locale,
     * shared by every row.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM");

    /**
     * Resource id 0 goes to the superclass because getView inflates every row itself.
     */
    public LiveFeedAdapter(Context context, ArrayList feedItems, boolean deletable) {
        super(context, 0, feedItems);
        this.items = feedItems;
        this.deletable = deletable;
    }

    /**
     * Read by every sided branch of getView, so setMatch must run before those rows are bound.
     */
    private Match match;
    private Team team;

    /**
     * getViewTypeCount is not overridden, so convertView can belong to any layout, and each branch
     * keeps it only when its marker id is found. Visibilities are reset before use because a
     * reused row keeps the previous item's state.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        FeedItem feedItem = (FeedItem) getItem(position);
        FeedItem previousItem = null;
        FeedItem nextItem = null;

        // Out-of-range neighbours stay null, which keeps the matching connector line hidden on the
        // first and last rows.
        if (position > 0) {
            previousItem = (FeedItem) items.get(position - 1);
        }

        if (position < items.size() - 1) {
            nextItem = (FeedItem) items.get(position + 1);
        }

        // Check if an existing view is being reused, otherwise inflate the view

        if (feedItem.getFeedType().equals(highlightType)) {
            if (convertView == null || convertView.findViewById(R.id.feedTypeHighlight) == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.feed_highlight_listview_item, parent, false);
            }

            // Example: score '[3 - 1]' becomes '3-1' and period 'Q2 :' becomes 'Q2:', giving 'Q2:
            // 3-1'. Highlight rows set no time slot and no connector lines.
            String simpleScore = feedItem.getScore().replace("[", "").replace("]", "").replace(" ", "");
            String feedMessage = feedItem.getPeriod().replace(" :", ":") + " " + simpleScore;

            TextView feedMessageView = (TextView) convertView.findViewById(R.id.feedMessage);
            feedMessageView.setText(feedMessage);
        } else if (feedItem.getFeedType().equals(scoredType)) {
            if (convertView == null || convertView.findViewById(R.id.feedTypeScored) == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.feed_scored_listview_item, parent, false);
            }

            TextView gameTimeView = convertView.findViewById(R.id.gameTime);
            // Blank or whitespace-only minutes fall back to the item's updated date.
            if (feedItem.getMinutes() != null && !feedItem.getMinutes().trim().equals("")) {
                gameTimeView.setText(feedItem.getMinutes());
            } else {
                gameTimeView.setText(dateFormat.format(feedItem.getUpdatedDate()));
            }

            // Both sides start INVISIBLE, not GONE, so the two-column width holds and only one
            // side is revealed.
            LinearLayout leftContainerView = (LinearLayout) convertView.findViewById(R.id.leftView);
            leftContainerView.setVisibility(View.INVISIBLE);
            LinearLayout rightContainerView = (LinearLayout) convertView.findViewById(R.id.rightView);
            rightContainerView.setVisibility(View.INVISIBLE);

            TextView leftMessageView = (TextView) convertView.findViewById(R.id.leftMessage);
            TextView rightMessageView = (TextView) convertView.findViewById(R.id.rightMessage);

            TextView topLineView = (TextView) convertView.findViewById(R.id.topLine);
            topLineView.setVisibility(View.INVISIBLE);
            TextView bottomLineView = (TextView) convertView.findViewById(R.id.bottomLine);
            bottomLineView.setVisibility(View.INVISIBLE);

            // && binds tighter than ||, so isHome is true when exactly one of isOpposition and
            // playAsHome holds. With playAsHome true, an own-team item (isOpposition false) goes
            // left and an opposition item goes right; with playAsHome false the sides swap.
            boolean isHome = !(feedItem.getIsOpposition() && match.getPlayAsHome() || !feedItem.getIsOpposition() && !match.getPlayAsHome());

            if (isHome) {
                leftContainerView.setVisibility(View.VISIBLE);
                leftMessageView.setText(feedItem.getMessage());
            } else {
                rightContainerView.setVisibility(View.VISIBLE);
                rightMessageView.setText(feedItem.getMessage());
            }

            // The line above is drawn only when a previous entry exists and is not 'info only',
            // 'highlight' or 'MOTM'.
            if (previousItem != null && !previousItem.getFeedType().equals("info only") && !previousItem.getFeedType().equals("highlight") && !previousItem.getFeedType().equals("MOTM")) {
                topLineView.setVisibility(View.VISIBLE);
            }

            // The same test against the next entry controls the line below.
            if (nextItem != null && !nextItem.getFeedType().equals("info only") && !nextItem.getFeedType().equals("highlight") && !nextItem.getFeedType().equals("MOTM")) {
                bottomLineView.setVisibility(View.VISIBLE);
            }
        } else if (feedItem.getFeedType().equals(pictureType)) {
            if (convertView == null || convertView.findViewById(R.id.feedTypePicture) == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.feed_picture_listview_item, parent, false);
            }

            ImageView feedPictureView = (ImageView) convertView.findViewById(R.id.feedPicture);

            // fit and centerCrop scale the image to fill the ImageView bounds; the placeholder
            // shows while loading and when the load fails.
            Picasso.get()
                    .load(feedItem.getFeedUrl())
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .fit()
                    .centerCrop()
                    .into(feedPictureView);

            TextView picDescView = (TextView) convertView.findViewById(R.id.pictureDesc);
            picDescView.setVisibility(View.GONE);
            // A null or empty message leaves the caption GONE.
            if (feedItem.getMessage() != null && !feedItem.getMessage().equals("")) {
                picDescView.setText(feedItem.getMessage());
                picDescView.setVisibility(View.VISIBLE);
            }

            Button imageBtn = (Button) convertView.findViewById(R.id.imageBtn);
            // A fresh listener on each bind keeps a recycled row pointing at the current item's
            // URL; imageClickListener is read only when the tap happens.
            imageBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    imageClickListener.onImageClick(feedItem.getFeedUrl());
                }
            });

            // The connector lines are LinearLayouts in the picture layout but TextViews in the
            // sided layouts, and each cast must match its own layout.
            LinearLayout topLineView = (LinearLayout) convertView.findViewById(R.id.topLine);
            topLineView.setVisibility(View.INVISIBLE);
            LinearLayout bottomLineView = (LinearLayout) convertView.findViewById(R.id.bottomLine);
            bottomLineView.setVisibility(View.INVISIBLE);

            if (previousItem != null && !previousItem.getFeedType().equals("info only") && !previousItem.getFeedType().equals("highlight") && !previousItem.getFeedType().equals("MOTM")) {
                topLineView.setVisibility(View.VISIBLE);
            }

            if (nextItem != null && !nextItem.getFeedType().equals("info only") && !nextItem.getFeedType().equals("highlight") && !nextItem.getFeedType().equals("MOTM")) {
                bottomLineView.setVisibility(View.VISIBLE);
            }
        } else if (feedItem.getFeedType().equals(yellowCardType) || feedItem.getFeedType().equals(secondYellowCardType) || feedItem.getFeedType().equals(redCardType)) {
            if (convertView == null || convertView.findViewById(R.id.feedTypeCard) == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.feed_card_listview_item, parent, false);
            }

            // Defaults to the yellow card image and swaps in the second-yellow or red image; the
            // bitmap is decoded again on every bind.
            Bitmap cardImage = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.yellow_card);
            if (feedItem.getFeedType().equals(secondYellowCardType)) {
                cardImage = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.second_yellow_card);
            } else if (feedItem.getFeedType().equals(redCardType)) {
                cardImage = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.red_card);
            }

            TextView gameTimeView = convertView.findViewById(R.id.gameTime);
            if (feedItem.getMinutes() != null && !feedItem.getMinutes().trim().equals("")) {
                gameTimeView.setText(feedItem.getMinutes());
            } else {
                gameTimeView.setText(dateFormat.format(feedItem.getUpdatedDate()));
            }

            LinearLayout leftContainerView = (LinearLayout) convertView.findViewById(R.id.leftView);
            leftContainerView.setVisibility(View.INVISIBLE);
            LinearLayout rightContainerView = (LinearLayout) convertView.findViewById(R.id.rightView);
            rightContainerView.setVisibility(View.INVISIBLE);

            TextView leftMessageView = (TextView) convertView.findViewById(R.id.leftMessage);
            TextView rightMessageView = (TextView) convertView.findViewById(R.id.rightMessage);
            ImageView leftCardView = (ImageView) convertView.findViewById(R.id.leftCard);
            ImageView rightCardView = (ImageView) convertView.findViewById(R.id.rightCard);

            TextView topLineView = (TextView) convertView.findViewById(R.id.topLine);
            topLineView.setVisibility(View.INVISIBLE);
            TextView bottomLineView = (TextView) convertView.findViewById(R.id.bottomLine);
            bottomLineView.setVisibility(View.INVISIBLE);

            boolean isHome = !(feedItem.getIsOpposition() && match.getPlayAsHome() || !feedItem.getIsOpposition() && !match.getPlayAsHome());

            // The card image goes only to the visible side; the other side's ImageView keeps
            // whatever an earlier bind set but stays INVISIBLE.
            if (isHome) {
                leftContainerView.setVisibility(View.VISIBLE);
                leftMessageView.setText(feedItem.getMessage());
                leftCardView.setImageBitmap(cardImage);
            } else {
                rightContainerView.setVisibility(View.VISIBLE);
                rightMessageView.setText(feedItem.getMessage());
                rightCardView.setImageBitmap(cardImage);
            }

            if (previousItem != null && !previousItem.getFeedType().equals("info only") && !previousItem.getFeedType().equals("highlight") && !previousItem.getFeedType().equals("MOTM")) {
                topLineView.setVisibility(View.VISIBLE);
            }

            if (nextItem != null && !nextItem.getFeedType().equals("info only") && !nextItem.getFeedType().equals("highlight") && !nextItem.getFeedType().equals("MOTM")) {
                bottomLineView.setVisibility(View.VISIBLE);
            }
        } else if (feedItem.getFeedType().equals("MOTM")) {
            // MOTM rows show only the time and the message, with no side and no connector lines.
            if (convertView == null || convertView.findViewById(R.id.feedTypeMOTM) == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.feed_motm_listview_item, parent, false);
            }

            TextView gameTimeView = convertView.findViewById(R.id.gameTime);
            if (feedItem.getMinutes() != null && !feedItem.getMinutes().trim().equals("")) {
                gameTimeView.setText(feedItem.getMinutes());
            } else {
                gameTimeView.setText(dateFormat.format(feedItem.getUpdatedDate()));
            }

            TextView feedMessageView = (TextView) convertView.findViewById(R.id.feedMessage);
            feedMessageView.setText(feedItem.getMessage());

        } else if (feedItem.getFeedType().equals("substitution")) {
            // Substitution rows follow the scored-row rules for side and connector lines, without
            // an icon.
            if (convertView == null || convertView.findViewById(R.id.feedTypeSub) == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.feed_substitution_listview_item, parent, false);
            }

            TextView gameTimeView = convertView.findViewById(R.id.gameTime);
            if (feedItem.getMinutes() != null && !feedItem.getMinutes().trim().equals("")) {
                gameTimeView.setText(feedItem.getMinutes());
            } else {
                gameTimeView.setText(dateFormat.format(feedItem.getUpdatedDate()));
            }

            LinearLayout leftContainerView = (LinearLayout) convertView.findViewById(R.id.leftView);
            leftContainerView.setVisibility(View.INVISIBLE);
            LinearLayout rightContainerView = (LinearLayout) convertView.findViewById(R.id.rightView);
            rightContainerView.setVisibility(View.INVISIBLE);

            TextView leftMessageView = (TextView) convertView.findViewById(R.id.leftMessage);
            TextView rightMessageView = (TextView) convertView.findViewById(R.id.rightMessage);

            TextView topLineView = (TextView) convertView.findViewById(R.id.topLine);
            topLineView.setVisibility(View.INVISIBLE);
            TextView bottomLineView = (TextView) convertView.findViewById(R.id.bottomLine);
            bottomLineView.setVisibility(View.INVISIBLE);

            boolean isHome = !(feedItem.getIsOpposition() && match.getPlayAsHome() || !feedItem.getIsOpposition() && !match.getPlayAsHome());

            if (isHome) {
                leftContainerView.setVisibility(View.VISIBLE);
                leftMessageView.setText(feedItem.getMessage());
            } else {
                rightContainerView.setVisibility(View.VISIBLE);
                rightMessageView.setText(feedItem.getMessage());
            }

            if (previousItem != null && !previousItem.getFeedType().equals("info only") && !previousItem.getFeedType().equals("highlight") && !previousItem.getFeedType().equals("MOTM")) {
                topLineView.setVisibility(View.VISIBLE);
            }

            if (nextItem != null && !nextItem.getFeedType().equals("info only") && !nextItem.getFeedType().equals("highlight") && !nextItem.getFeedType().equals("MOTM")) {
                bottomLineView.setVisibility(View.VISIBLE);
            }
        } else if (feedItem.getFeedType().equals(infoType)) {
            // Only the exact 'info' type uses this layout; every type not matched by an earlier
            // branch, 'info only' among them, falls through to the last branch.
            if (convertView == null || convertView.findViewById(R.id.feedTypeInfo) == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.feed_info_listview_item, parent, false);
            }

            TextView gameTimeView = convertView.findViewById(R.id.gameTime);
            if (feedItem.getMinutes() != null && !feedItem.getMinutes().trim().equals("")) {
                gameTimeView.setText(feedItem.getMinutes());
            } else {
                gameTimeView.setText(dateFormat.format(feedItem.getUpdatedDate()));
            }

            LinearLayout leftContainerView = (LinearLayout) convertView.findViewById(R.id.leftView);
            leftContainerView.setVisibility(View.INVISIBLE);
            LinearLayout rightContainerView = (LinearLayout) convertView.findViewById(R.id.rightView);
            rightContainerView.setVisibility(View.INVISIBLE);

            TextView leftMessageView = (TextView) convertView.findViewById(R.id.leftMessage);
            TextView rightMessageView = (TextView) convertView.findViewById(R.id.rightMessage);

            TextView topLineView = (TextView) convertView.findViewById(R.id.topLine);
            topLineView.setVisibility(View.INVISIBLE);
            TextView bottomLineView = (TextView) convertView.findViewById(R.id.bottomLine);
            bottomLineView.setVisibility(View.INVISIBLE);

            boolean isHome = !(feedItem.getIsOpposition() && match.getPlayAsHome() || !feedItem.getIsOpposition() && !match.getPlayAsHome());

            if (isHome) {
                leftContainerView.setVisibility(View.VISIBLE);
                leftMessageView.setText(feedItem.getMessage());
            } else {
                rightContainerView.setVisibility(View.VISIBLE);
                rightMessageView.setText(feedItem.getMessage());
            }

            if (previousItem != null && !previousItem.getFeedType().equals("info only") && !previousItem.getFeedType().equals("highlight") && !previousItem.getFeedType().equals("MOTM")) {
                topLineView.setVisibility(View.VISIBLE);
            }

            if (nextItem != null && !nextItem.getFeedType().equals("info only") && !nextItem.getFeedType().equals("highlight") && !nextItem.getFeedType().equals("MOTM")) {
                bottomLineView.setVisibility(View.VISIBLE);
            }

        } else {
            // In the default branch the message is parsed as HTML, so tags in the text render as
            // formatting.
            if (convertView == null || convertView.findViewById(R.id.feedTypeInfoOnly) == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.feed_info_only_listview_item, parent, false);
            }

            TextView gameTimeView = convertView.findViewById(R.id.gameTime);
            if (feedItem.getMinutes() != null && !feedItem.getMinutes().trim().equals("")) {
                gameTimeView.setText(feedItem.getMinutes());
            } else {
                gameTimeView.setText(dateFormat.format(feedItem.getUpdatedDate()));
            }

            TextView feedMessageView = (TextView) convertView.findViewById(R.id.feedMessage);
            // FROM_HTML_MODE_LEGACY needs API 24 (N); earlier releases use the one-argument
            // fromHtml.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                feedMessageView.setText(Html.fromHtml(feedItem.getMessage(), Html.FROM_HTML_MODE_LEGACY));
            } else {
                feedMessageView.setText(Html.fromHtml(feedItem.getMessage()));
            }
        }

        //apply delete swipe mechanism
        if (convertView.findViewById(R.id.swipeLayout) != null) {
            // Layouts without a swipe layout skip delete handling entirely.
            SwipeLayout swipeLayout = (SwipeLayout) convertView.findViewById(R.id.swipeLayout);

            Button btnDelete = (Button) convertView.findViewById(R.id.btnDelete);

            if (deletable) {

                btnDelete.setVisibility(View.VISIBLE);

                // The listener is re-attached on each bind so that onDelete receives this row's
                // position and item; with no listener set, the tap does nothing.
                btnDelete.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (deleteListener != null) {
                            deleteListener.onDelete(position, feedItem);
                        }
                    }
                });
            } else {
                btnDelete.setVisibility(View.GONE);
            }
        }

        // Return the completed view to render on screen
        return convertView;
    }

    /**
     * Needed before any scored, card, substitution or info row is bound, because those branches
     * read getPlayAsHome.
     */
    public void setMatch(Match match) {
        this.match = match;
    }

    public void setTeam(Team team) {
        this.team = team;
    }

    /**
     * Checked only when the button is tapped, so it may be set after rows are drawn.
     */
    public void setDeleteListener(DeleteListener listener) {
        deleteListener = listener;
    }

    /**
     * Read inside the picture rows' click handlers at the moment of the tap.
     */
    public void setImageClickListener(ImageClickListener listener) {
        imageClickListener = listener;
    }

    /**
     * position is the adapter position of the row when it was last bound, and item is the FeedItem
     * that row shows.
     */
    public interface DeleteListener {
        void onDelete(int position, FeedItem item);
    }

    /**
     * Receives the feed URL of the tapped picture.
     */
    public interface ImageClickListener {
        void onImageClick(String link);
    }
}
