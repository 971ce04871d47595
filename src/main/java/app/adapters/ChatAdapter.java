/*
 * Builds the rows of a group chat list from GameComment items, picking one of two row layouts by
 * whether the comment's user id matches the id given at construction. Each row shows the sender
 * name and the creation time. It then shows either the text message or, when the comment has a
 * non-blank attachment URL, an image loaded through Picasso. Taps on that image go to the
 * ChatImageListener given to setImageClickListener.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import app.model.GameComment;
import bradazo.live.scoring.app.R;

public class ChatAdapter extends ArrayAdapter {
    private String currentUserId;
    /**
     * Uses a 24-hour clock with hours and minutes, so a comment created at 2:05 pm shows as 14:05.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    private int[] bubbleDrawables = new int[] { R.drawable.chat_pink_bubble, R.drawable.chat_coral_bubble,
            R.drawable.chat_corn_bubble, R.drawable.chat_rosy_bubble, R.drawable.chat_mint_bubble};
    /**
     * Set through setImageClickListener; the click handler in getView calls it directly.
     */
    private ChatImageListener imageClickListener;
    
    // Interface that needs to be implemented
    public interface ChatImageListener {
        public void onImageClick(String imageUrl);        
    } 
	
	/**
	 * Resource id 0 is passed because getView inflates its own layouts; the user id is later
	 * compared with each comment's user id.
	 */
	public ChatAdapter(Context context, ArrayList comments, String userId) {
		super(context, 0, comments);
		this.currentUserId = userId;
	}
	
    /**
     * Together with isEnabled, this marks every row as disabled, so the list does not treat rows
     * as selectable. The image button inside a row still takes its own clicks.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final GameComment comment = (GameComment) getItem(position);
		
        // A recycled view is reused only if it contains the marker view of the needed layout. The
        // list may hand back a row built for the other kind of sender, so in that case a fresh row
        // is inflated.
        if (comment.getUserId().equals(currentUserId)) {  // My post
            if (convertView == null || convertView.findViewById(R.id.mine) == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.group_chat_listview_item_mine, parent, false);
            }
            
        } else {  // Someone else's
            if (convertView == null || convertView.findViewById(R.id.others) == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.group_chat_listview_item_others, parent, false);
            }
                       
        }

        TextView username = (TextView) convertView.findViewById(R.id.username);
        username.setText(comment.getUserName()+" "+timeFormat.format(comment.getCreatedAt()));
        TextView chatMessage = (TextView) convertView.findViewById(R.id.chatMessage);
        chatMessage.setText(comment.getMessage());
                
        RelativeLayout imageLayout = (RelativeLayout) convertView.findViewById(R.id.imageLayout);
        Button imageBtn = (Button) convertView.findViewById(R.id.imageBtn);
        RelativeLayout chatLayout = (RelativeLayout) convertView.findViewById(R.id.chatLayout);
        
        String attachmentUrl = comment.getAttachmentUrl();
        
        // A URL that is null, empty or only whitespace counts as no attachment, and the text
        // layout is shown instead.
        if (attachmentUrl != null && !attachmentUrl.trim().equals("")) {  
            imageLayout.setVisibility(View.VISIBLE);
            imageBtn.setVisibility(View.VISIBLE);
            
            imageBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickView) {
                    imageClickListener.onImageClick(comment.getAttachmentUrl());
                }
            });
            
            // Image rows hide the text bubble, so an attachment comment shows only its image.
            chatLayout.setVisibility(View.GONE);

        	ImageView iv = (ImageView) convertView.findViewById(R.id.chatImage);
        	// Scales the image to 400 by 400 pixels and shows the placeholder drawable both while
        	// loading and if loading fails.
        	Picasso.get()
            .load(comment.getAttachmentUrl())
            .placeholder(R.drawable.placeholder)
            .error(R.drawable.placeholder)
            .resize(400, 400)
            .into(iv);
        	         	
        } else { 
            imageLayout.setVisibility(View.GONE);
            imageBtn.setVisibility(View.GONE);
            // Clears the handler so a recycled row that last showed an image keeps no handler for
            // an earlier comment.
            imageBtn.setOnClickListener(null);
            
            chatLayout.setVisibility(View.VISIBLE);

        }
		
		return convertView;		
	}
	
    // Set image click listener 
    public void setImageClickListener(ChatImageListener listener) {
        this.imageClickListener = listener;
    }
    
    
}
