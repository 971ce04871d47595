/*
 * Builds each match-day row from a TeamSummary and its Match: kickoff date, league, follower
 * count, both team names, scores, logos or initials, and a clock or period label. getView decides
 * which side the summary's team sits on and fills the other side from the match's opponent name.
 * It calls initials for any side without a logo, and formatGameTime for matches in progress.
 * Picasso requests are cancelled before a placeholder is set, so a recycled row cannot later
 * receive a logo loaded for an earlier row.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import me.grantland.widget.AutofitTextView;

import app.model.Match;
import app.model.TeamSummary;
import app.util2.CircleTransform;

import bradazo.live.scoring.app.R;

public class MatchdayAdapter extends ArrayAdapter {

    Context context;
    /**
     * The pattern gives a two-digit day and a short month name, e.g. "07 Mar", with the month name
     * taken from the default locale.
     */
    private SimpleDateFormat dateFormat;

    public MatchdayAdapter(Context context, ArrayList items) {
        super(context, 0, items);
        this.context = context;

        dateFormat = new SimpleDateFormat("dd MMM");
    }

    /**
     * Builds at most two capital letters from the first two space-separated words and skips empty
     * words. "Real Madrid" gives "RM". "North  Star FC" splits into "North", "", "Star", "FC" and
     * gives only "N", because the loop stops after index 1. The name must be non-null, or split
     * throws.
     */
    private String initials(String name) {
        String[] words = name.split(" ");
        String initials = "";
        for (int i=0; i < words.length; i++) {

            if (!words[i].trim().equals(""))
                initials += words[i].substring(0, 1).toUpperCase();

            if (i == 1)
                break;
        }

        return initials;
    }

    /**
     * Returns an empty string before the first period or once the game is over. Elapsed minutes
     * since getStartedTime are treated as minutes into the current period and offset by the
     * earlier periods' length.
     */
    private String formatGameTime(Match m) {
        if (m.getCurrentPeriod() <= 0 || m.getIsGameOver()) return "";

        Date now = new Date();

        long milliSeconds = now.getTime() - m.getStartedTime().getTime();

        int mins = (int) TimeUnit.MILLISECONDS.toMinutes(milliSeconds);

        int period = m.getCurrentPeriod();
        int timePerPeriod = m.getTimePerHalf().intValue();

        if (m.getUseTimer()) {
            if (period <= 2) {
                // first, 2nd period

                int lastTime = ((period - 1) * timePerPeriod);
                // Past one period's length, the label shows the period's end plus stoppage time
                // capped at 5. With 45-minute halves in period 1, 52 minutes gives "45'+5", and in
                // period 2, 48 minutes gives "90'+3". Under the limit, period 2 at 20 minutes
                // gives 20 + 45 = "65'".
                if (mins > timePerPeriod) {
                    int injuryTime = (mins - timePerPeriod);
                    if (injuryTime > 5) injuryTime = 5; // maximum 5min

                    return "" + (( period * timePerPeriod) + "'+" + injuryTime);
                } else
                    return "" + (mins + lastTime) + "'";
            } else {
                // Periods 3 and above are extra time. Minutes are capped at one extra-time period
                // and then offset by the earlier extra-time periods. With 15-minute periods in
                // period 4, 7 minutes gives 7 + 15 = "ET22'", and 20 minutes is capped to 15,
                // giving "ET30'".
                int timePerET = m.getExtraTimePeriod().intValue();

                if (mins > timePerET) {
                    mins = timePerET;
                }

                mins += (m.getCurrentPeriod() - 3) * timePerET;

                return "ET" + mins + "'";
            }
        } else {
            // Without the timer, the raw elapsed minutes are shown with no period offset and no
            // cap.
            return "" + mins + "'";
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The list handed to the constructor must hold TeamSummary objects or this cast throws.
        TeamSummary item = (TeamSummary) getItem(position);

        // No view holder is kept, so every child view is looked up again on each call.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.matchday_football_listview_item, parent, false);
        }

        Match m = item.getMatch();
        AutofitTextView kickoffDate = (AutofitTextView) convertView.findViewById(R.id.kickOffDate);
        kickoffDate.setText(dateFormat.format(m.getKickoffTime()));

        AutofitTextView leagueNameText = (AutofitTextView) convertView.findViewById(R.id.teamLeague);
        leagueNameText.setText(item.getLeagueName());

        AutofitTextView teamFollowersText = (AutofitTextView) convertView.findViewById(R.id.teamFollowers);
        // The "s" is added only when the count exceeds 1, e.g. "1 follower" but "2 followers".
        teamFollowersText.setText(item.getMembersCount() + " follower" + ((item.getMembersCount() > 1)? "s" : ""));

        AutofitTextView homeTeamName = (AutofitTextView) convertView.findViewById(R.id.homeTeamName);
        AutofitTextView awayTeamName = (AutofitTextView) convertView.findViewById(R.id.awayTeamName);

        AutofitTextView homeTeamScore = (AutofitTextView) convertView.findViewById(R.id.homeTeamScore);
        AutofitTextView awayTeamScore = (AutofitTextView) convertView.findViewById(R.id.awayTeamScore);

        AutofitTextView homeTeamInitial = (AutofitTextView) convertView.findViewById(R.id.homeTeamInitial);
        AutofitTextView awayTeamInitial = (AutofitTextView) convertView.findViewById(R.id.awayTeamInitial);

        ImageView awayTeamImage = (ImageView) convertView.findViewById(R.id.awayTeamImage);
        ImageView homeTeamImage = (ImageView) convertView.findViewById(R.id.homeTeamImage);


        // When the summary's team does not play at home, it goes on the away side and the opponent
        // on the home side. The score labels are crossed: the home label shows getAwayScore and
        // the away label shows getHomeScore.
        if (!m.getPlayAsHome()) {
            homeTeamName.setText(m.getTeamName());
            awayTeamName.setText(item.getTeamName());

            homeTeamScore.setText(m.getAwayScore().toString());
            awayTeamScore.setText(m.getHomeScore().toString());

            // A missing or blank URL cancels any pending load on the recycled ImageView before the
            // grey circle and initials are set. Otherwise a 100x100 circular logo is loaded and
            // the initials are cleared so they do not overlay it.
            if (item.getImageUrl() == null || item.getImageUrl().trim().equals("")) {
                Picasso.get().cancelRequest(awayTeamImage);
                awayTeamImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.circle_grey));
                awayTeamInitial.setText(initials(item.getTeamName()));
            }
            else {
                Picasso.get()
                        .load(item.getImageUrl())
                        .placeholder(R.drawable.logohead)
                        .error(R.drawable.logohead)
                        .resize(100, 100)
                        .transform(new CircleTransform())
                        .into(awayTeamImage);
                awayTeamInitial.setText("");
            }

            // The opponent side never gets a loaded logo; it always shows the grey circle with the
            // opponent's initials.
            Picasso.get().cancelRequest(homeTeamImage);
            homeTeamImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.circle_grey));
            homeTeamInitial.setText(initials(m.getTeamName()));
        } else {
            // This is the mirror case: the summary's team sits on the home side, and the scores
            // are shown uncrossed.
            awayTeamName.setText(m.getTeamName());
            homeTeamName.setText(item.getTeamName());

            awayTeamScore.setText(m.getAwayScore().toString());
            homeTeamScore.setText(m.getHomeScore().toString());

            if (item.getImageUrl() == null || item.getImageUrl().trim().equals("")) {
                Picasso.get().cancelRequest(homeTeamImage);
                homeTeamImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.circle_grey));
                homeTeamInitial.setText(initials(item.getTeamName()));
            }
            else {
                Picasso.get()
                        .load(item.getImageUrl())
                        .placeholder(R.drawable.logohead)
                        .error(R.drawable.logohead)
                        .resize(100, 100)
                        .transform(new CircleTransform())
                        .into(homeTeamImage);

                homeTeamInitial.setText("");
            }
            Picasso.get().cancelRequest(awayTeamImage);
            awayTeamImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.circle_grey));

            awayTeamInitial.setText(initials(m.getTeamName()));
        }

        boolean isStarted = m.getHasStarted();
        boolean isEnded = m.getHasEnded();

        TextView gameIndicator = (TextView) convertView.findViewById(R.id.gameIndicator);
        AutofitTextView gameTime = (AutofitTextView) convertView.findViewById(R.id.gameTime);


        // The indicator is set to the live green whatever the match state.
        gameIndicator.setBackgroundColor(ContextCompat.getColor(context, R.color.greenLive));

        // For a game not yet started or already ended, the label follows the period number: 1
        // gives "HT", 2 gives "FT", 3 gives "ET", and anything else gives an empty label. Running
        // games go through formatGameTime, which itself returns an empty label when the period is
        // 0 or below or the game is over.
        if (!isStarted || isEnded) {
            int period = m.getCurrentPeriod();

            if (period == 1)
                gameTime.setText("HT");
            else if (period == 2)
                gameTime.setText("FT");
            else if (period == 3)
                gameTime.setText("ET");
            else
                gameTime.setText("");
        } else {
            gameTime.setText(formatGameTime(m));
        }

        return convertView;
    }
}
