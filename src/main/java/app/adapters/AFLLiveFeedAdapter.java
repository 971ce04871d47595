/*
 * Binds match feed entries to list rows, choosing one of eight row layouts from each item's feed
 * type string. getView reads the item and its neighbours from the list and reuses the recycled row
 * only when that row already holds the marker view of the wanted layout; otherwise it inflates a
 * new one. It then fills in the time slot, the message and the team side, and shows or hides the
 * connector lines. Rows placed on a team side need a Match set through setMatch before they are
 * drawn, because the side is computed from match.getPlayAsHome(). After that, any row with a swipe
 * layout gets its delete button shown or hidden from the deletable flag, and taps go to the
 * listeners stored by the setters.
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

import me.grantland.widget.AutofitTextView;

import app.model.FeedItem;
import app.model.Match;
import app.model.Team;

import bradazo.live.scoring.app.R;

/**
 * This is the ArrayAdapter for the ListView.
 * Constructs the different view for each feed item type.
 */
public class AFLLiveFeedAdapter extends ArrayAdapter {
    /**
     * The same list handed to the superclass, read by index to find each row's neighbours, so its
     * order must match what getItem returns.
     */
    ArrayList items = null;
    /**
     * Day of month plus abbreviated month, used for the time slot when an item has no minutes
     * text; built once in the constructor with the default locale.
     */
    private SimpleDateFormat df;
    private Match match;
    private Team team;
    /**
     * Receives the picture URL when the overlay button of a picture row is tapped.
     */
    private LiveFeedAdapter.ImageClickListener imageClickListener;
    /**
     * Called only when non-null, from the delete button of rows whose layout contains a swipe
     * layout.
     */
    LiveFeedAdapter.DeleteListener deleteListener;
    /**
     * When false, every bound row with a swipe layout has its delete button set to GONE.
     */
    boolean deletable = false;

    /**
     * feedItems is both the adapter data and the list scanned for neighbours; resource id 0 is
     * passed because getView inflates every layout itself.
     */
    public AFLLiveFeedAdapter(Context context, ArrayList feedItems, boolean deletable) {
        super(context, 0, feedItems);
        this.items = feedItems;
        this.df = new SimpleDateFormat("dd MMM");
        this.deletable = deletable;
    }

    /**
     * getViewTypeCount is not overridden, so a recycled row may come from any feed type. Each
     * branch therefore checks for its layout's marker id and inflates a fresh row when it is
     * absent. Visibilities are reset before being set because a reused row keeps the previous
     * item's state.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final FeedItem item = (FeedItem) getItem(position);
        final FeedItem previousItem;
        final FeedItem nextItem;
        View view = convertView;

        // Neighbours are null at the two ends of the list, and a null neighbour keeps the matching
        // connector line hidden.
        if(position > 0) {
            previousItem = (FeedItem) items.get(position - 1);
        } else {
            previousItem = null;
        }

        if(position < items.size()-1) {
            nextItem = (FeedItem) items.get(position+1);
        } else {
            nextItem = null;
        }

        if(item.getFeedType().equals("highlight")) {
            if (view == null || view.findViewById(R.id.feedTypeHighlight) == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.feed_highlight_listview_item, parent, false);
            }

            String highlight = item.getScore();
            highlight = highlight.replace("[", "");
            highlight = highlight.replace("]", "");
            highlight = highlight.replace(" ", "");
            // Strips brackets and all spaces from the score and turns ' :' into ':' in the period,
            // so period 'Q2 :' with score '[3 - 1]' becomes 'Q2: 3-1'. Highlight rows set no time
            // slot and no connector lines.
            String message = item.getPeriod().replace(" :", ":") + " " + highlight;

            TextView feedMessage = view.findViewById(R.id.feedMessage);
            feedMessage.setText(message);
        } else if(item.getFeedType().equals("scored")) {
            if (view == null || view.findViewById(R.id.feedTypeScored) == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.feed_scored_listview_item, parent, false);
            }

            ImageView leftBallIcon = view.findViewById(R.id.leftBallIcon);
            ImageView rightBallIcon = view.findViewById(R.id.rightBallIcon);

            // The ball bitmap is decoded again on every bind and set on both sides; only the
            // visible side shows it.
            Bitmap ball = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.afl_ball);
            leftBallIcon.setImageBitmap(ball);
            rightBallIcon.setImageBitmap(ball);

            AutofitTextView gameTime = view.findViewById(R.id.gameTime);
            // Blank or whitespace-only minutes fall back to the creation date in the dd MMM form.
            if(item.getMinutes() != null && !item.getMinutes().trim().equals("")) {
                gameTime.setText(item.getMinutes());
            } else {
                gameTime.setText(df.format(item.getCreatedAt()));
            }

            // Both sides start INVISIBLE rather than GONE, so the row keeps its two-column width
            // and only the chosen side is revealed.
            LinearLayout leftView = view.findViewById(R.id.leftView);
            leftView.setVisibility(View.INVISIBLE);
            LinearLayout rightView = view.findViewById(R.id.rightView);
            rightView.setVisibility(View.INVISIBLE);

            TextView leftMessage = view.findViewById(R.id.leftMessage);
            TextView rightMessage = view.findViewById(R.id.rightMessage);

            // The connector lines start hidden and are re-shown only by the neighbour checks
            // below.
            TextView topLine = view.findViewById(R.id.topLine);
            topLine.setVisibility(View.INVISIBLE);
            TextView bottomLine = view.findViewById(R.id.bottomLine);
            bottomLine.setVisibility(View.INVISIBLE);

            // Shown on the left when exactly one of opposition / play-as-home holds
            boolean left = !((item.getIsOpposition() && match.getPlayAsHome()) || (!item.getIsOpposition() && !match.getPlayAsHome()));

            // Example: with playAsHome true, an own-team item (isOpposition false) gives left true
            // and sits on the left, while an opposition item goes to the right; with playAsHome
            // false the sides swap.
            if (left) {
                leftView.setVisibility(View.VISIBLE);
                leftMessage.setText(item.getMessage());
            } else {
                rightView.setVisibility(View.VISIBLE);
                rightMessage.setText(item.getMessage());
            }

            // The line above is shown only when a previous entry exists and is not 'info only',
            // 'highlight' or 'MOTM', so the first row never shows it.
            if(previousItem != null && !previousItem.getFeedType().equals("info only") &&
                    !previousItem.getFeedType().equals("highlight") && !previousItem.getFeedType().equals("MOTM")) {
                topLine.setVisibility(View.VISIBLE);
            }

            // The same test against the next entry controls the line below, so the last row never
            // shows it.
            if(nextItem != null && !nextItem.getFeedType().equals("info only") &&
                    !nextItem.getFeedType().equals("highlight") && !nextItem.getFeedType().equals("MOTM")) {
                bottomLine.setVisibility(View.VISIBLE);
            }
        } else if(item.getFeedType().equals("picture")) {
            if (view == null || view.findViewById(R.id.feedTypePicture) == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.feed_picture_listview_item, parent, false);
            }

            ImageView picture = view.findViewById(R.id.feedPicture);
            // fit() with centerCrop() scales the image to fill the ImageView's bounds; the
            // placeholder is shown both while loading and when the load fails.
            Picasso.get().load(item.getFeedUrl()).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).fit().centerCrop().into(picture);

            TextView desc = view.findViewById(R.id.pictureDesc);
            desc.setVisibility(View.GONE);
            // A null or empty message leaves the caption GONE, so the picture takes that space.
            if(item.getMessage() != null && !item.getMessage().equals("")) {
                desc.setText(item.getMessage());
                desc.setVisibility(View.VISIBLE);
            }

            Button imageBtn = view.findViewById(R.id.imageBtn);
            // A new listener is attached on every bind so that a recycled row opens the current
            // item's URL; imageClickListener is read only when the tap happens.
            imageBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    imageClickListener.onImageClick(item.getFeedUrl());
                }
            });

            // In the picture layout the connector lines are found as LinearLayout, while the sided
            // layouts use TextView; each declared type must match the view class in its own
            // layout.
            LinearLayout topLine = view.findViewById(R.id.topLine);
            topLine.setVisibility(View.INVISIBLE);
            LinearLayout bottomLine = view.findViewById(R.id.bottomLine);
            bottomLine.setVisibility(View.INVISIBLE);

            if(previousItem != null && !previousItem.getFeedType().equals("info only") &&
                    !previousItem.getFeedType().equals("highlight") && !previousItem.getFeedType().equals("MOTM")) {
                topLine.setVisibility(View.VISIBLE);
            }

            if(nextItem != null && !nextItem.getFeedType().equals("info only") &&
                    !nextItem.getFeedType().equals("highlight") && !nextItem.getFeedType().equals("MOTM")) {
                bottomLine.setVisibility(View.VISIBLE);
            }
        } else if (item.getFeedType().equals("yellow card") || item.getFeedType().equals("second yellow card") || item.getFeedType().equals("red card")) {
            if (view == null || view.findViewById(R.id.feedTypeCard) == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.feed_card_listview_item, parent, false);
            }

            // Starts from the yellow card image and swaps in the second-yellow or red image, so
            // each of the three card types ends with exactly one bitmap.
            Bitmap image = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.yellow_card);
            if(item.getFeedType().equals("second yellow card")) {
                image = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.second_yellow_card);
            } else if(item.getFeedType().equals("red card")) {
                image = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.red_card);
            }

            AutofitTextView gameTime = view.findViewById(R.id.gameTime);
            if(item.getMinutes() != null && !item.getMinutes().trim().equals("")) {
                gameTime.setText(item.getMinutes());
            } else {
                gameTime.setText(df.format(item.getCreatedAt()));
            }

            LinearLayout leftView = view.findViewById(R.id.leftView);
            leftView.setVisibility(View.INVISIBLE);
            LinearLayout rightView = view.findViewById(R.id.rightView);
            rightView.setVisibility(View.INVISIBLE);

            TextView leftMessage = view.findViewById(R.id.leftMessage);
            TextView rightMessage = view.findViewById(R.id.rightMessage);

            ImageView leftCard = view.findViewById(R.id.leftCard);
            ImageView rightCard = view.findViewById(R.id.rightCard);

            TextView topLine = view.findViewById(R.id.topLine);
            topLine.setVisibility(View.INVISIBLE);
            TextView bottomLine = view.findViewById(R.id.bottomLine);
            bottomLine.setVisibility(View.INVISIBLE);

            // The side rule is the same as for scored rows. The card image is set only on the
            // visible side, so the hidden ImageView may still hold an earlier bitmap but stays
            // INVISIBLE.
            boolean left = !((item.getIsOpposition() && match.getPlayAsHome()) || (!item.getIsOpposition() && !match.getPlayAsHome()));

            if (left) {
                leftView.setVisibility(View.VISIBLE);
                leftMessage.setText(item.getMessage());
                leftCard.setImageBitmap(image);
            } else {
                rightView.setVisibility(View.VISIBLE);
                rightMessage.setText(item.getMessage());
                rightCard.setImageBitmap(image);
            }

            if(previousItem != null && !previousItem.getFeedType().equals("info only") &&
                    !previousItem.getFeedType().equals("highlight") && !previousItem.getFeedType().equals("MOTM")) {
                topLine.setVisibility(View.VISIBLE);
            }

            if(nextItem != null && !nextItem.getFeedType().equals("info only") &&
                    !nextItem.getFeedType().equals("highlight") && !nextItem.getFeedType().equals("MOTM")) {
                bottomLine.setVisibility(View.VISIBLE);
            }
        } else if(item.getFeedType().equals("MOTM")) {
            // MOTM rows show only the time and the message, with no side and no connector lines.
            if (view == null || view.findViewById(R.id.feedTypeMOTM) == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.feed_motm_listview_item, parent, false);
            }

            AutofitTextView gameTime = view.findViewById(R.id.gameTime);
            if(item.getMinutes() != null && !item.getMinutes().trim().equals("")) {
                gameTime.setText(item.getMinutes());
            } else {
                gameTime.setText(df.format(item.getCreatedAt()));
            }

            TextView feedMessage = view.findViewById(R.id.feedMessage);
            feedMessage.setText(item.getMessage());
        } else if(item.getFeedType().equals("substitution")) {
            // Substitution rows follow the scored-row rules for side and connector lines, without
            // an icon.
            if (view == null || view.findViewById(R.id.feedTypeSub) == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.feed_substitution_listview_item, parent, false);
            }

            AutofitTextView gameTime = view.findViewById(R.id.gameTime);
            if(item.getMinutes() != null && !item.getMinutes().trim().equals("")) {
                gameTime.setText(item.getMinutes());
            } else {
                gameTime.setText(df.format(item.getCreatedAt()));
            }

            LinearLayout leftView = view.findViewById(R.id.leftView);
            leftView.setVisibility(View.INVISIBLE);
            LinearLayout rightView = view.findViewById(R.id.rightView);
            rightView.setVisibility(View.INVISIBLE);

            TextView leftMessage = view.findViewById(R.id.leftMessage);
            TextView rightMessage = view.findViewById(R.id.rightMessage);

            TextView topLine = view.findViewById(R.id.topLine);
            topLine.setVisibility(View.INVISIBLE);
            TextView bottomLine = view.findViewById(R.id.bottomLine);
            bottomLine.setVisibility(View.INVISIBLE);

            boolean left = !((item.getIsOpposition() && match.getPlayAsHome()) || (!item.getIsOpposition() && !match.getPlayAsHome()));

            if (left) {
                leftView.setVisibility(View.VISIBLE);
                leftMessage.setText(item.getMessage());
            } else {
                rightView.setVisibility(View.VISIBLE);
                rightMessage.setText(item.getMessage());
            }

            if(previousItem != null && !previousItem.getFeedType().equals("info only") &&
                    !previousItem.getFeedType().equals("highlight") && !previousItem.getFeedType().equals("MOTM")) {
                topLine.setVisibility(View.VISIBLE);
            }

            if(nextItem != null && !nextItem.getFeedType().equals("info only") &&
                    !nextItem.getFeedType().equals("highlight") && !nextItem.getFeedType().equals("MOTM")) {
                bottomLine.setVisibility(View.VISIBLE);
            }
        } else if(item.getFeedType().equals("info") || item.getFeedType().equals("behind")) {
            // Both 'info' and 'behind' items use this layout and are bound identically.
            if (view == null || view.findViewById(R.id.feedTypeInfo) == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.feed_info_listview_item, parent, false);
            }

            AutofitTextView gameTime = view.findViewById(R.id.gameTime);
            if(item.getMinutes() != null && !item.getMinutes().trim().equals("")) {
                gameTime.setText(item.getMinutes());
            } else {
                gameTime.setText(df.format(item.getCreatedAt()));
            }

            LinearLayout leftView = view.findViewById(R.id.leftView);
            leftView.setVisibility(View.INVISIBLE);
            LinearLayout rightView = view.findViewById(R.id.rightView);
            rightView.setVisibility(View.INVISIBLE);

            TextView leftMessage = view.findViewById(R.id.leftMessage);
            TextView rightMessage = view.findViewById(R.id.rightMessage);

            TextView topLine = view.findViewById(R.id.topLine);
            topLine.setVisibility(View.INVISIBLE);
            TextView bottomLine = view.findViewById(R.id.bottomLine);
            bottomLine.setVisibility(View.INVISIBLE);

            boolean left = !((item.getIsOpposition() && match.getPlayAsHome()) || (!item.getIsOpposition() && !match.getPlayAsHome()));

            if (left) {
                leftView.setVisibility(View.VISIBLE);
                leftMessage.setText(item.getMessage());
            } else {
                rightView.setVisibility(View.VISIBLE);
                rightMessage.setText(item.getMessage());
            }

            if(previousItem != null && !previousItem.getFeedType().equals("info only") &&
                    !previousItem.getFeedType().equals("highlight") && !previousItem.getFeedType().equals("MOTM")) {
                topLine.setVisibility(View.VISIBLE);
            }

            if(nextItem != null && !nextItem.getFeedType().equals("info only") &&
                    !nextItem.getFeedType().equals("highlight") && !nextItem.getFeedType().equals("MOTM")) {
                bottomLine.setVisibility(View.VISIBLE);
            }
        } else {
            // Any feed type not matched above, 'info only' among them, uses the info-only layout,
            // which has no side or connector lines.
            if (view == null || view.findViewById(R.id.feedTypeInfoOnly) == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.feed_info_only_listview_item, parent, false);
            }

            AutofitTextView gameTime = view.findViewById(R.id.gameTime);
            if(item.getMinutes() != null && !item.getMinutes().trim().equals("")) {
                gameTime.setText(item.getMinutes());
            } else {
                gameTime.setText(df.format(item.getCreatedAt()));
            }

            // HTML tags might be included - therefore, parse them all
            TextView feedMessage = view.findViewById(R.id.feedMessage);
            // FROM_HTML_MODE_LEGACY exists only from API 24 (N); older releases use the
            // one-argument fromHtml.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                feedMessage.setText(Html.fromHtml(item.getMessage() , Html.FROM_HTML_MODE_LEGACY));
            } else {
                feedMessage.setText(Html.fromHtml(item.getMessage()));
            }
        }

        // Layouts without a swipe layout skip delete handling entirely.
        if (view.findViewById(R.id.swipeLayout) != null) {
            SwipeLayout swipeLayout = (SwipeLayout) view.findViewById(R.id.swipeLayout);
            Button btnDelete = view.findViewById(R.id.btnDelete);

            if(this.deletable) {
                btnDelete.setVisibility(View.VISIBLE);
                // The listener is re-attached on each bind so that onDelete receives the position
                // and item of the row as it is now bound.
                btnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (deleteListener != null) {
                            deleteListener.onDelete(position, item);
                        }
                    }
                });
            } else {
                btnDelete.setVisibility(View.GONE);
            }

            if(swipeLayout.isInEditMode()){
                swipeLayout.close(true);
            }
        }

        return view;
    }

    /**
     * Must be called before any scored, card, substitution, info or behind row is bound, because
     * those branches call match.getPlayAsHome().
     */
    public void setMatch(Match match) {
        this.match = match;
    }

    public void setTeam(Team team) {
        this.team = team;
    }

    /**
     * getView checks this for null only when the button is tapped, so it may be set after rows are
     * drawn.
     */
    public void setDeleteListener(LiveFeedAdapter.DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Read only when a picture row's button is tapped, so setting it later affects rows already on
     * screen.
     */
    public void setImageClickListener(LiveFeedAdapter.ImageClickListener imageClickListener) {
        this.imageClickListener = imageClickListener;
    }
}
