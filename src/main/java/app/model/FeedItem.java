/*
 * Turns one Parse feed record into a serializable item. The constructor copies the text fields and
 * timestamps, takes the ids of pointed-to objects, resolves the attached file to its URL, and
 * gives two optional flags a false default. Callers can also build an item by hand with the
 * no-argument constructor and setters; such an item keeps null in every field its setters do not
 * fill.
 */
package app.model;

import com.parse.ParseFile;
import com.parse.ParseObject;

import java.io.Serializable;
import java.util.Date;

public class FeedItem implements Serializable {
    private String message;
    private String feedType;
    private Date createdAt;
    private String objectId;
    private String feedUrl;
    private String playerName;
    private String playerId;
    private String minutes;
    private Date updatedAt;
    private Date updatedDate;
    private String period;
    private String score;
    private Boolean isOpposition;
    private String liveGameId;
    private Boolean hideSeparator;

    /**
     * Pointer and file fields are read only when the key exists and its value is non-null, so a
     * missing link leaves the matching id, name or URL null instead of failing.
     */
    public FeedItem(ParseObject object) {
        objectId = object.getObjectId();

        if (object.has("live_game_object")) {
            if (object.get("live_game_object") != null) {
                liveGameId = object.getParseObject("live_game_object").getObjectId();
            }
        }

        message = object.getString("message");

        if (object.has("feed_file")) {
            if (object.get("feed_file") != null) {
                // The raw value is cast to ParseFile, so the stored feed_file must be a file; only
                // its URL is kept on the item.
                feedUrl = ((ParseFile) object.get("feed_file")).getUrl();
            }
        }

        if (object.has("player_object")) {
            if (object.get("player_object") != null) {
                // The same player pointer supplies both the player id and the display name.
                this.playerId = object.getParseObject("player_object").getObjectId();

                ParseObject parseObject = object.getParseObject("player_object");
                this.playerName = parseObject.getString("name");
            }
        }

        this.createdAt = object.getCreatedAt();
        this.updatedAt = object.getUpdatedAt();
        this.updatedDate = object.getDate("updated_date");

        feedType = object.getString("feed_type");
        minutes = object.getString("minutes");
        period = object.getString("period");
        score = object.getString("score");

        // Whether the key is missing or null, isOpposition becomes false, so getIsOpposition never
        // returns null for an item built from Parse; only the no-argument constructor leaves it
        // null.
        if (object.has("is_opposition")) {
            if (object.get("is_opposition") != null) {
                isOpposition = object.getBoolean("is_opposition");
            } else {
                this.isOpposition = new Boolean(false);
            }
        } else {
            this.isOpposition = new Boolean(false);
        }

        // hideSeparator follows the same rule, so absent or null means false.
        if (object.has("hide_separator")) {
            if (object.get("hide_separator") != null) {
                this.hideSeparator = object.getBoolean("hide_separator");
            } else {
                this.hideSeparator = new Boolean(false);
            }
        } else {
            this.hideSeparator = new Boolean(false);
        }

    }

    public FeedItem() {

    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getFeedType() {
        return feedType;
    }

    public String getFeedUrl() {
        return feedUrl;
    }

    public String getMessage() {
        return message;
    }

    public String getMinutes() {
        return minutes;
    }

    public String getObjectId() {
        return objectId;
    }

    public Boolean getIsOpposition() {
        return isOpposition;
    }

    public String getPeriod() {
        return period;
    }

    public String getScore() {
        return score;
    }

    public Date getUpdatedDate() {
        return updatedDate;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setFeedType(String feedType) {
        this.feedType = feedType;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMinutes(String minutes) {
        this.minutes = minutes;
    }

    public void setScore(String score) {
        this.score = score;
    }

}
