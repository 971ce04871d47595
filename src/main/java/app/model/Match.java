/*
 * Copies one Parse game record into a serializable object that carries the match setup, timer and
 * period state, plain scores, goal and behind counts, penalty scores and several timestamps. The
 * constructor reads everything once; after that the object changes only through its setters, and
 * nothing here writes back to Parse. Optional keys are guarded in different ways: some get
 * defaults while others stay null, so callers must check a boxed getter's result before unboxing
 * it.
 */
package app.model;

import com.parse.ParseObject;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

public class Match implements Serializable {
    private Boolean useTimer;
    private Boolean hasEnded;
    private Boolean hasStarted;
    /**
     * Read with getNumber and kept as a boxed Number, so it may be null or any numeric subtype
     * Parse returns.
     */
    private Number timePerHalf;
    private String objectId;

    private String formation;

    private Boolean hasExtraTime;
    private Number extraTimePeriod;
    /**
     * May be null after construction; getCurrentPeriod maps null to 0.
     */
    private Number currentPeriod;

    private String teamName;
    private Date kickoffTime;
    private String matchLocation;
    private Number homeScore;
    private Number homePenaltyScore;
    private Number awayPenaltyScore;
    private Number awayScore;
    private Boolean playAsHome;
    private Date timeStart;
    private Date timeEnd;
    private Date startedTime;
    private Date endedTime;
    private Boolean isGameOver;
    private String otherInformation;
    private String createdBy;
    private Boolean publishFormation;
    /**
     * Copied as a plain string, not resolved from a pointer.
     */
    private String scorerId;

    //Variable to keep track of AFL scoring
    private int homeGoals;
    private int awayGoals;
    private int homeBehinds;
    private int awayBehinds;
    /**
     * After construction this holds JSON text: either the stored object turned into a string, or
     * the text of an empty JSONObject when the key is missing or null.
     */
    private String aflJson;

    private Date createdAt;

    /**
     * Fields read without a has check may end up null, and the getters return them as stored,
     * except getCurrentPeriod.
     */
    public Match(ParseObject object) {
        objectId = object.getObjectId();

        if (object.getCreatedAt() != null) {
            createdAt = object.getCreatedAt();
        }

        this.teamName = object.getString("team_name");
        this.kickoffTime = object.getDate("kickoff_time");
        this.matchLocation = object.getString("match_location");
        this.homeScore = object.getNumber("home_team_score");
        this.awayScore = object.getNumber("away_team_score");
        // These four flags go straight to getBoolean with no has or null check, unlike isGameOver
        // and hasExtraTime below, which set an explicit false default.
        this.useTimer = object.getBoolean("use_timer");
        this.playAsHome = object.getBoolean("play_as_home");
        this.hasEnded = object.getBoolean("has_ended");
        this.hasStarted = object.getBoolean("has_started");
        this.timePerHalf = object.getNumber("time_per_half");

        // The four timestamps stay null unless their key exists with a non-null date; no default
        // time is filled in.
        if (object.has("time_start")) {
            if (object.get("time_start") != null) {
                timeStart = object.getDate("time_start");
            }
        }

        if (object.has("time_end")) {
            if (object.get("time_end") != null) {
                timeEnd = object.getDate("time_end");
            }
        }

        if (object.has("started_time")) {
            if (object.get("started_time") != null) {
                startedTime = object.getDate("started_time");
            }
        }

        if (object.has("ended_time")) {
            if (object.get("ended_time") != null) {
                endedTime = object.getDate("ended_time");
            }
        }

        // isGameOver and hasExtraTime are never null after construction, because a missing or null
        // entry becomes false.
        if (object.has("is_game_over") && object.get("is_game_over") != null) {
            isGameOver = object.getBoolean("is_game_over");
        } else {
            isGameOver = false;
        }

        if (object.has("other_information")) {
            if (object.get("other_information") != null) {
                otherInformation = object.getString("other_information");
            }
        }

        if (object.has("formation")) {
            if (object.get("formation") != null) {
                formation = object.getString("formation");
            }
        }

        // current_period is read unguarded and may be null here.
        this.currentPeriod = object.getNumber("current_period");
        this.createdBy = object.getString("created_by");

        if (object.has("publish_formation")) {
            if (object.get("publish_formation") != null) {
                // Cast directly instead of read with getBoolean, so the stored value must be a
                // Boolean; when absent or null, publishFormation stays null, not false.
                publishFormation = (Boolean) object.get("publish_formation");
            }
        }

        if (object.has("has_extra_time") && object.get("has_extra_time") != null) {
            hasExtraTime = object.getBoolean("has_extra_time");
        } else {
            hasExtraTime = false;
        }

        // A missing or null extra_time_period becomes the boxed Integer 0, so a freshly built
        // match never returns null from getExtraTimePeriod.
        if (object.has("extra_time_period") && object.get("extra_time_period") != null) {
            extraTimePeriod = object.getNumber("extra_time_period");
        } else {
            extraTimePeriod = 0;
        }

        // Each goal and behind count ends up 0 both when its key is missing and when it is present
        // but null: the int field starts at 0 and the inner branch skips the assignment.
        if (object.has("home_goals")) {
            if (object.get("home_goals") != null) {
                homeGoals = object.getInt("home_goals");
            }
        } else {
            homeGoals = 0;
        }

        if (object.has("away_goals")) {
            if (object.get("away_goals") != null) {
                awayGoals = object.getInt("away_goals");
            }
        } else {
            awayGoals = 0;
        }

        if (object.has("home_behinds")) {
            if (object.get("home_behinds") != null) {
                homeBehinds = object.getInt("home_behinds");
            }
        } else {
            homeBehinds = 0;
        }

        if (object.has("away_behinds")) {
            if (object.get("away_behinds") != null) {
                awayBehinds = object.getInt("away_behinds");
            }
        } else {
            awayBehinds = 0;
        }
        // The JSON object is kept as its text form, and setAflJson and getAflJson pass that text.
        if (object.has("afl_object") && object.get("afl_object") != null) {
            aflJson = object.getJSONObject("afl_object").toString();
        } else {
            aflJson = new JSONObject().toString();
        }

        this.scorerId = object.getString("scorer_id");
        
        // Penalty scores have no default; they stay null unless the key holds a non-null number.
        if (object.has("home_penalty_score")) {
            if (object.get("home_penalty_score") != null) {
                homePenaltyScore = object.getNumber("home_penalty_score");
            }
        }

        if (object.has("away_penalty_score")) {
            if (object.get("away_penalty_score") != null) {
                awayPenaltyScore = object.getNumber("away_penalty_score");
            }
        }

    }

    public String getTeamName() {
        return teamName;
    }

    public Number getTimePerHalf() {
        return timePerHalf;
    }

    public Boolean getUseTimer() {
        return useTimer;
    }

    /**
     * Setters only replace fields in memory, nothing is saved to Parse from here, and none of them
     * checks for null.
     */
    public void setAflJson(String aflJson) {
        this.aflJson = aflJson;
    }

    public void setAwayBehinds(int awayBehinds) {
        this.awayBehinds = awayBehinds;
    }

    public void setAwayGoals(int awayGoals) {
        this.awayGoals = awayGoals;
    }

    public void setAwayScore(Number awayScore) {
        this.awayScore = awayScore;
    }

    public void setCurrentPeriod(Number currentPeriod) {
        this.currentPeriod = currentPeriod;
    }

    public void setEndedTime(Date endedTime) {
        this.endedTime = endedTime;
    }

    public void setExtraTimePeriod(Number extraTimePeriod) {
        this.extraTimePeriod = extraTimePeriod;
    }

    public void setFormation(String formation) {
        this.formation = formation;
    }

    public void setHasEnded(Boolean hasEnded) {
        this.hasEnded = hasEnded;
    }

    public void setHasExtraTime(Boolean hasExtraTime) {
        this.hasExtraTime = hasExtraTime;
    }

    public void setHasStarted(Boolean hasStarted) {
        this.hasStarted = hasStarted;
    }

    public void setHomeBehinds(int homeBehinds) {
        this.homeBehinds = homeBehinds;
    }

    public void setHomeGoals(int homeGoals) {
        this.homeGoals = homeGoals;
    }

    public void setHomeScore(Number homeScore) {
        this.homeScore = homeScore;
    }

    public void setIsGameOver(Boolean isGameOver) {
        this.isGameOver = isGameOver;
    }

    public void setKickoffTime(Date kickoffTime) {
        this.kickoffTime = kickoffTime;
    }

    public void setMatchLocation(String matchLocation) {
        this.matchLocation = matchLocation;
    }

    public void setOtherInformation(String otherInformation) {
        this.otherInformation = otherInformation;
    }

    public void setPlayAsHome(Boolean playAsHome) {
        this.playAsHome = playAsHome;
    }

    public void setPublishFormation(Boolean publishFormation) {
        this.publishFormation = publishFormation;
    }

    public void setScorerId(String scorerId) {
        this.scorerId = scorerId;
    }

    public void setStartedTime(Date startedTime) {
        this.startedTime = startedTime;
    }

    public void setTeamName(String teamName) {
        this.teamName = teamName;
    }

    public String getAflJson() {
        return aflJson;
    }

    public void setTimePerHalf(Number timePerHalf) {
        this.timePerHalf = timePerHalf;
    }

    public int getAwayBehinds() {
        return awayBehinds;
    }

    public void setUseTimer(Boolean useTimer) {
        this.useTimer = useTimer;
    }

    public int getAwayGoals() {
        return awayGoals;
    }

    /**
     * Returns null when the record had no penalty score for the away side.
     */
    public Number getAwayPenaltyScore() {
        return awayPenaltyScore;
    }

    public Number getAwayScore() {
        return awayScore;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    /**
     * Returns 0 when currentPeriod is null; otherwise intValue drops any fraction, so a stored 2.7
     * gives 2.
     */
    public Integer getCurrentPeriod() {
        return currentPeriod == null ? 0 : currentPeriod.intValue();
    }

    public Number getExtraTimePeriod() {
        return extraTimePeriod;
    }

    public String getFormation() {
        return formation;
    }

    /**
     * Like getUseTimer and getHasStarted, returns the boxed value as getBoolean produced it, with
     * no default applied here.
     */
    public Boolean getHasEnded() {
        return hasEnded;
    }

    public Boolean getHasExtraTime() {
        return hasExtraTime;
    }

    public Boolean getHasStarted() {
        return hasStarted;
    }

    public int getHomeBehinds() {
        return homeBehinds;
    }

    public int getHomeGoals() {
        return homeGoals;
    }

    public Number getHomePenaltyScore() {
        return homePenaltyScore;
    }

    public Number getHomeScore() {
        return homeScore;
    }

    public Boolean getIsGameOver() {
        return isGameOver;
    }

    public Date getKickoffTime() {
        return kickoffTime;
    }

    public String getMatchLocation() {
        return matchLocation;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getOtherInformation() {
        return otherInformation;
    }

    public Boolean getPlayAsHome() {
        return playAsHome;
    }

    /**
     * Returns null when publish_formation was absent or null, since no default is set for it.
     */
    public Boolean getPublishFormation() {
        return publishFormation;
    }

    public String getScorerId() {
        return scorerId;
    }

    public Date getStartedTime() {
        return startedTime;
    }

}
