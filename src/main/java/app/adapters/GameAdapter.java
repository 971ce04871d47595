/*
 * Binds each Match in the backing list to an archived-game row. The row shows a location and date
 * line, the two team names and the score, a coloured W/D/L badge and a swipe-revealed delete
 * button. The owning team is fixed at construction and fills whichever side the match does not
 * name. Deletes go to an optional listener with the row position and its match.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.daimajia.swipe.SwipeLayout;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import me.grantland.widget.AutofitTextView;

import app.model.Match;
import app.model.Team;
import app.util2.GameResults;
import bradazo.live.scoring.app.R;

public class GameAdapter extends ArrayAdapter {
    public interface OnGameDeleteListener{
        void onDelete(int index, Match match);
    }

    /**
     * Read at click time rather than at bind time, so a listener set after rows are drawn still
     * receives deletes; while null, a click only closes the swipe.
     */
    OnGameDeleteListener deleteListener;
    private Team team;
    /**
     * Fixed for the adapter's lifetime; every row's delete button follows it.
     */
    private boolean showDelete;

    public GameAdapter(Context context, ArrayList matches, Team team, boolean showDelete) {
        super(context, 0, matches);
        this.team = team;
        this.showDelete = showDelete;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.archived_games_listview_item, parent, false);
        }

        //Get match from ArrayList
        final Match match = (Match) getItem(position);

        AutofitTextView info = (AutofitTextView) convertView.findViewById(R.id.info);
        // The pattern gives day, abbreviated month name and four-digit year in the default locale;
        // a new formatter is built for each row.
        DateFormat format = new SimpleDateFormat("dd/MMM/yyyy");
        info.setText(match.getMatchLocation() + " - " + format.format(match.getKickoffTime()));

        final AutofitTextView homeTeamName = (AutofitTextView) convertView.findViewById(R.id.homeTeamName);
        final AutofitTextView awayTeamName = (AutofitTextView) convertView.findViewById(R.id.awayTeamName);
        final TextView gameScore = (TextView) convertView.findViewById(R.id.gameScore);

        // A null play-as-home flag is handled like false, putting the match's team name on the
        // home side. In that case the match's away score is printed first, mirroring the swapped
        // names.
        if (match.getPlayAsHome() != null && match.getPlayAsHome()) {
            homeTeamName.setText(team.getTeamName());
            awayTeamName.setText(match.getTeamName());

            gameScore.setText(match.getHomeScore().intValue() + " - " + match.getAwayScore().intValue()); //home - away
        }
        else {
            homeTeamName.setText(match.getTeamName());
            awayTeamName.setText(team.getTeamName());

            gameScore.setText(match.getAwayScore().intValue() + " - " + match.getHomeScore().intValue()); //home - away
        }

        //gameResultBox
        final AutofitTextView resultBox = (AutofitTextView) convertView.findViewById(R.id.gameResultBox);
        // Reset on every bind because a recycled row may have had its badge hidden by an earlier
        // match.
        resultBox.setVisibility(View.VISIBLE);

        String result = GameResults.getMatchResult(match);
        resultBox.setText(result);

        // Only the exact strings W, D and L get a colour; any other result hides the badge.
        if (result.equals("W")) resultBox.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.greenLive));
        else if (result.equals("D")) resultBox.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.bradazo_blue));
        else if (result.equals("L")) resultBox.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.redOver));
        else resultBox.setVisibility(View.GONE);

        final SwipeLayout swipeLayout = convertView.findViewById(R.id.swipeLayout);

        // A fresh click handler is attached on each bind, replacing the one a recycled row held
        // for its previous position and match.
        Button btnDelete = convertView.findViewById(R.id.btnDelete);
        //set delete listener
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The swipe closes first, whether or not a listener handles the delete.
                swipeLayout.close();

                OnGameDeleteListener listener = GameAdapter.this.deleteListener;
                if (listener != null){
                    listener.onDelete(position, match);
                }
            }
        });

        if (showDelete)
            btnDelete.setVisibility(View.VISIBLE);
        else
            btnDelete.setVisibility(View.GONE);

        return convertView;
    }

    public void setOnGameDeleteListener(OnGameDeleteListener listener){
        this.deleteListener = listener;
    }
}
