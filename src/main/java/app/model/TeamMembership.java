/*
 * Links a user to a team by copying the ids of the two pointed records and the membership record's
 * creation time; unlike the other model classes shown, it does not implement Serializable.
 */
package app.model;

import com.parse.ParseObject;

import java.util.Date;

public class TeamMembership {
  private String objectId;
  private String userId;
  private String teamId;
  private Date createdAt;

  public TeamMembership(ParseObject object) {
    this.objectId = object.getObjectId();

    // Either id stays null when its pointer key is missing or null.
    if (object.has("user_object")) {
      if (object.get("user_object") != null) {
        ParseObject parseObject = object.getParseObject("user_object");
        this.userId = parseObject.getObjectId();
      }
    }

    if (object.has("team_object")) {
      if (object.get("team_object") != null) {
        ParseObject parseObject = object.getParseObject("team_object");
        this.teamId = parseObject.getObjectId();
      }
    }

    this.createdAt = object.getCreatedAt();
  }

  public Date getCreatedAt() {
    return createdAt;
  }

  public String getUserId() {
    return userId;
  }
}
