/*
 * Copies one Parse team record into a serializable object: plain text fields, several boolean
 * flags, file URLs for the team and sponsor images, three string lists decoded from JSON arrays,
 * and a Match built from the team's last-game pointer. The constructor does all the reading;
 * afterwards only the country, team name and verified flag change, through setters. Each list is
 * created before its key is checked, so the three lists are never null, only empty when their key
 * is missing or null.
 */
package app.model;

import com.parse.ParseObject;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class Team implements Serializable {
    private String teamName;
    private String leagueName;
    private String state;
    private String objectId;

    private String imageUrl;
    private ArrayList memberIds;
    private ArrayList managerIds;
    private String linkedEmail;
    private boolean verified;
    private String sport;
    private String abbreviation;
    private String country;
    private boolean live;
    private boolean enableLiveChat;
    private boolean sharingEnabled;
    private boolean privateTeam;
    private String createdById;
    private String gameStatus;
    private String sponsorImageUrl;
    private String sponsorLink;
    private ArrayList gamesResults;
    private Match lastGame;
    private String teamStatus;

    public Team(ParseObject object) {
        this.objectId = object.getObjectId();
        this.teamName = object.getString("team_name");
        this.sport = object.getString("sport");
        this.abbreviation = object.getString("abbreviation");
        this.leagueName = object.getString("league_name");
        this.country = object.getString("country");
        if (object.has("created_by")) {
            // Only the creator's object id is kept, not the user object.
            this.createdById = object.getParseUser("created_by").getObjectId();
        }

        //Getting the managers array from PFObject
        managerIds = new ArrayList();
        // Each array entry is read with getString; an entry that throws JSONException is skipped
        // after its stack trace is printed, and the loop carries on, so one bad entry shortens the
        // list without aborting the constructor.
        if (object.has("managers_array")) {
            if (object.get("managers_array") != null) {
                JSONArray jsonArray = object.getJSONArray("managers_array");

                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        this.managerIds.add(jsonArray.getString(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        //Getting the members array from PFObject
        memberIds = new ArrayList();
        // Filled the same way as managerIds.
        if (object.has("members_array")) {
            if (object.get("members_array") != null) {
                JSONArray jsonArray = object.getJSONArray("members_array");

                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        this.memberIds.add(jsonArray.getString(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (object.has("image_file")) {
            if (object.get("image_file") != null) {
                this.imageUrl = object.getParseFile("image_file").getUrl();
            }
        }

        this.linkedEmail = object.getString("linked_email_address");

        // These flags check only that the key exists, not that its value is non-null; a missing
        // key leaves each flag at the Java default false.
        if (object.has("is_verified")) {
            this.verified = object.getBoolean("is_verified");
        }

        if (object.has("is_live")) {
            this.live = object.getBoolean("is_live");
        }

        if (object.has("enable_live_chat")) {
            this.enableLiveChat = object.getBoolean("enable_live_chat");
        }

        if (object.has("is_private_team")) {
            this.privateTeam = object.getBoolean("is_private_team");
        }

        if (object.has("sharing_enabled")) {
            this.sharingEnabled = object.getBoolean("sharing_enabled");
        }

        // gameStatus, state and sponsorLink likewise have only a has check and otherwise stay
        // null.
        if (object.has("game_status")) {
            this.gameStatus = object.getString("game_status");
        }

        if (object.has("state")) {
            this.state = object.getString("state");
        }

        // Both image fields keep just the file URL and stay null when the key is absent or null.
        if (object.has("sponsor_image")) {
            if (object.get("sponsor_image") != null) {
                this.sponsorImageUrl = object.getParseFile("sponsor_image").getUrl();
            }
        }

        if (object.has("sponsor_link")) {
            this.sponsorLink = object.getString("sponsor_link");
        }

        //Getting the last game object for a team
        if (object.has("last_game_object")) {
            if (object.get("last_game_object") != null) {
                // Builds a full Match from the pointed record through Match's constructor, so the
                // same defaults apply; lastGame stays null without the pointer.
                this.lastGame = new Match(object.getParseObject("last_game_object"));
            }
        }

        // Unlike gameStatus, teamStatus is also guarded against a null value.
        if (object.has("team_status")) {
            if (object.get("team_status") != null) {
                this.teamStatus = object.getString("team_status");
            }
        }

        //Getting the games result array from team object
        gamesResults = new ArrayList();
        if (object.has("games_result_array")) {
            if (object.get("games_result_array") != null) {
                // Entries are read as strings by the same skip-on-error loop as the manager list.
                JSONArray jsonArray = object.getJSONArray("games_result_array");

                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        this.gamesResults.add(jsonArray.getString(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    public String getCountry() {
        return country;
    }

    public String getCreatedById() {
        return createdById;
    }

    public String getLinkedEmail() {
        return linkedEmail;
    }

    /**
     * Returns the list held by this object, not a copy, so changes made by the caller show up here
     * too; the same holds for getManagerIds and getMemberIds.
     */
    public ArrayList getGamesResults() {
        return gamesResults;
    }

    public Match getLastGame() {
        return lastGame;
    }

    public String getLeagueName() {
        return leagueName;
    }

    public ArrayList getManagerIds() {
        return managerIds;
    }

    public ArrayList getMemberIds() {
        return memberIds;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getSponsorLink() {
        return sponsorLink;
    }

    public String getSport() {
        return sport;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTeamName() {
        return teamName;
    }

    public String getState() {
        return state;
    }

    public String getTeamStatus() {
        return teamStatus;
    }

    public boolean isEnableLiveChat() {
        return enableLiveChat;
    }

    public boolean isPrivateTeam() {
        return privateTeam;
    }

    public boolean isSharingEnabled() {
        return sharingEnabled;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setTeamName(String teamName) {
        this.teamName = teamName;
    }

    /**
     * Changes only the in-memory flag; nothing here saves it to Parse.
     */
    public void setVerified(boolean verified) {
        this.verified = verified;
    }
}
