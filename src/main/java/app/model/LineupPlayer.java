/*
 * Holds one slot of a lineup: the tag position comes from the record itself, and the id, name and
 * shirt number come from the player it points to. The fields can also be filled through setters
 * after the no-argument constructor.
 */
package app.model;

import com.parse.ParseObject;

import java.io.Serializable;

public class LineupPlayer implements Serializable {
  private String objectId;
  private String playerId;
  private String playerName;
  private String playerNumber;
  private String tagPosition;

  public LineupPlayer(ParseObject object) {
    this.objectId = object.getObjectId();
    this.tagPosition = object.getString("tag_position");

    ParseObject playerObject = object.getParseObject("player_object");

    // Without a player pointer the slot keeps only its own id and tag position; player id, name
    // and number stay null.
    if (playerObject != null) {
      this.playerId = playerObject.getObjectId();
      this.playerName = playerObject.getString("name");

      if (playerObject.has("player_number")) {
        if (playerObject.get("player_number") != null) {
          String number = playerObject.getString("player_number");

          // "999" stands for a player without a number
          if (!number.equals("999")) {
            // Any other value, including non-digit text, is kept as given, so a null number means
            // either no stored value or the 999 marker.
            this.playerNumber = number;
          }
        }
      }
    }
  }

  public LineupPlayer() {

  }

  public String getObjectId() {
    return objectId;
  }

  public String getPlayerName() {
    return this.playerName;
  }

  public String getPlayerNumber() {
    return this.playerNumber;
  }

  public String getPlayerId() {
    return playerId;
  }

  public String getTagPosition() {
    return tagPosition;
  }

  public void setPlayerName(String playerName) {
    this.playerName = playerName;
  }

  public void setPlayerNumber(String playerNumber) {
    this.playerNumber = playerNumber;
  }

  public void setPlayerId(String playerId) {
    this.playerId = playerId;
  }

  public void setTagPosition(String tagPosition) {
    this.tagPosition = tagPosition;
  }
}
