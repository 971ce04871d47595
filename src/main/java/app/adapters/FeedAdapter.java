/*
 * Renders each feed entry as a list row by inflating a row layout and filling one text view with
 * the entry's message parsed as HTML. A recycled row is reused only when it contains the
 * feedTypeInfoOnly view; any other view is replaced by a fresh inflation.
 */
package app.adapters;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import app.model.FeedItem;

import bradazo.live.scoring.app.R;

public class FeedAdapter extends ArrayAdapter {

    ArrayList items = null;

    private SimpleDateFormat dateFormat;

    public FeedAdapter(Context context, ArrayList feedItems) {
        super(context, 0, feedItems);
        items = feedItems;

        dateFormat = new SimpleDateFormat("dd MMM");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The adapter is raw, so getItem returns Object, and the list must hold FeedItem objects
        // or this cast throws ClassCastException.
        FeedItem item = (FeedItem) getItem(position);

        if (convertView == null || convertView.findViewById(R.id.feedTypeInfoOnly) == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.summary_listview_item, parent, false);

        TextView messageText = (TextView) convertView.findViewById(R.id.feedMessage);

        // The two-argument fromHtml exists only from API 24 (N), so older devices fall back to the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            messageText.setText(Html.fromHtml(item.getMessage(), Html.FROM_HTML_MODE_LEGACY));
        else
            messageText.setText(Html.fromHtml(item.getMessage()));

        return convertView;
    }
}
