/*
 * Pairs a Match built from one record with headline fields of a team read from another, including
 * the team image URL and a member count.
 */
package app.model;

import com.parse.ParseObject;

import java.io.Serializable;

import org.json.JSONArray;

public class TeamSummary implements Serializable {
  private Match match;
  private String teamId;
  private String teamName;
  private String imageUrl;
  private String leagueName;
  private String sport;
  private int membersCount;

  /**
   * The two records are independent arguments, and nothing checks that the match belongs to the
   * team.
   */
  public TeamSummary(ParseObject matchObject, ParseObject teamObject) {
    this.match = new Match(matchObject);
    this.teamId = teamObject.getObjectId();
    this.teamName = teamObject.getString("team_name");
    this.leagueName = teamObject.getString("league_name");
    this.sport = teamObject.getString("sport");

    if (teamObject.has("image_file")) {
      if (teamObject.get("image_file") != null) {
        this.imageUrl = teamObject.getParseFile("image_file").getUrl();
      }
    }

    // The count stays 0 when members_array is absent or null.
    this.membersCount = 0;

    if (teamObject.has("members_array")) {
      if (teamObject.get("members_array") != null) {
        JSONArray jsonArray = teamObject.getJSONArray("members_array");
        // Counts one less than the array length, so an array of 5 ids gives a count of 4.
        this.membersCount = jsonArray.length() - 1;
      }
    }
  }

  public String getImageUrl() {
    return imageUrl;
  }

  public String getTeamName() {
    return teamName;
  }

  public int getMembersCount() {
    return membersCount;
  }

  public String getLeagueName() {
    return leagueName;
  }

  public Match getMatch() {
    return match;
  }

  public String getTeamId() {
    return teamId;
  }

  public String getSport() {
    return sport;
  }
}
