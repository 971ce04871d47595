/*
 * Wraps one Parse comment on a live game as a serializable value, copying in its constructor the
 * message, attachment URL, author id and name, game id and creation time. Pinned and index are not
 * read from Parse; callers set them afterwards, and setUserName can replace the author name.
 */
package app.model;

import com.parse.ParseObject;

import java.io.Serializable;
import java.util.Date;

public class GameComment implements Serializable {
    private String userName;
    private String objectId;
    private String message;
    private String attachmentUrl;
    private String userId;
    private Date createdAt;
    private String liveGameId;
    private boolean pinned;
    private int index;

    /**
     * Each optional key is read only when present and non-null, so a missing message, file or
     * pointer leaves the matching field null.
     */
    public GameComment(ParseObject object) {
        objectId = object.getObjectId();

        if (object.has("live_game_object")) {
            if (object.get("live_game_object") != null) {
                liveGameId = object.getParseObject("live_game_object").getObjectId();
            }
        }

        if (object.has("message")) {
            if (object.get("message") != null) {
                message = object.getString("message");
            }
        }

        if (object.has("attachment_file")) {
            if (object.get("attachment_file") != null) {
                attachmentUrl = object.getParseFile("attachment_file").getUrl();
            }
        }

        if (object.has("user_object")) {
            if (object.get("user_object") != null) {
                // The author pointer is read as a ParseUser; its user_name is copied only when
                // that user object has the key, otherwise userName stays null until setUserName is
                // called.
                ParseObject parseObject = object.getParseUser("user_object");
                userId = parseObject.getObjectId();

                if (parseObject.has("user_name")) {
                    userName = parseObject.getString("user_name");
                }
            }
        }

        this.createdAt = object.getCreatedAt();
    }

    public String getAttachmentUrl() {
        return attachmentUrl;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getMessage() {
        return message;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserId() {
        return userId;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
