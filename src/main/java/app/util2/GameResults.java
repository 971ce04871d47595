package app.util2;

import android.os.Build;
import android.text.Html;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

import app.model.Match;

/**
 * Game results of a team ("W", "D", "L", from the team's side: home_team_score is always the
 * team's own score) and the HTML text helpers used with them.
 */
public class GameResults {

    /**
     * Result strings of the team's last 5 finished games, newest first, as stored in
     * Team.games_result_array. Blocks on the network: call it off the UI thread.
     */
    public static ArrayList getTeamResults(String teamId) {
        ArrayList results = new ArrayList();

        ParseQuery<ParseObject> query = ParseQuery.getQuery("LiveGame");
        query.whereEqualTo("team_object", ParseObject.createWithoutData("Team", teamId));
        query.whereEqualTo("is_game_over", true);
        query.whereNotEqualTo("is_deleted", true);
        query.orderByDescending("kickoff_time");
        query.setLimit(5);

        try {
            List<ParseObject> objects = query.find();
            for (ParseObject object : objects) {
                String result = getMatchResult(new Match(object));
                if (!result.equals("")) {
                    results.add(result);
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return results;
    }

    /**
     * "W", "D" or "L" for the team, "" when a score is missing.
     */
    public static String getMatchResult(Match match) {
        if (match.getHomeScore() == null || match.getAwayScore() == null) {
            return "";
        }

        int teamScore = match.getHomeScore().intValue();
        int opponentScore = match.getAwayScore().intValue();

        if (teamScore > opponentScore) {
            return "W";
        } else if (teamScore < opponentScore) {
            return "L";
        }
        return "D";
    }

    /**
     * Shows the text view's text with every occurrence of part in the given colour.
     */
    public static void highlight(TextView textView, String part, String color) {
        String text = textView.getText().toString().replace(part,
                "<font color=\"" + color + "\">" + part + "</font>");
        setHtmlText(textView, text);
    }

    public static void setHtmlText(TextView textView, String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            textView.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
        } else {
            textView.setText(Html.fromHtml(html));
        }
    }
}
