/*
 * Shows one followed team's game on a live screen with four tabs, all read from Parse: a feed of
 * posts, the published lineup, an archive or fixtures list, and the user's match-day games.
 * onCreate reads the team and game from the intent, then loadTeam or loadGameData leads to
 * loadLiveGame, which settles currentLiveGame and triggers updateHeader, loadLiveFeed,
 * loadFormation and, unless the screen shows a single game, loadArchivedGames and
 * loadMatchDayGames. The first updateHeader starts a 30-second timer that repeats loadLiveGame
 * until onDestroy cancels it. Owners can correct the score, delete goal posts with the scores
 * rewound, and export the feed as an image; results are packed into intents for the local
 * broadcast manager, and three receivers react to such intents. Stored home_team_score is treated
 * as the followed team's score and away_team_score as the opponent's, and every display path swaps
 * them when the team plays away.
 */
package bradazo.live.scoring.app.following;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapters.LiveFeedAdapter;
import app.adapters.FixturesAdapter;
import app.adapters.GameAdapter;
import app.adapters.MatchdayAdapter;
import app.model.FeedItem;
import app.model.LineupPlayer;
import app.model.Match;
import app.model.Team;
import app.model.TeamSummary;
import app.util2.GameResults;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.StackingBehavior;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import me.grantland.widget.AutofitTextView;

import bradazo.live.scoring.app.BaseActivity;
import bradazo.live.scoring.app.R;
import bradazo.live.scoring.app.utilities.PhotoViewActivity;

public class ViewLiveFeedActivity extends BaseActivity {

    /**
     * liveFeedListView gets a header view in onCreate, so its list positions are one higher than
     * the matching liveFeedItems indices; the match-day and archive lists have no header, so their
     * positions index their data lists directly.
     */
    private ListView liveFeedListView, matchDayListView, archiveListView;
    /**
     * Created once by the first updateHeader and cancelled and cleared in onDestroy; the null
     * check in updateHeader keeps repeated header updates from starting a second timer, and its
     * isDestroyed check keeps a late load from starting one after onDestroy.
     */
    private Timer refreshTimer;
    private Team currentTeam;
    private AutofitTextView titleText, followersText, awayTeamInitialText, awayTeamNameText, homeTeamInitialText, homeTeamNameText,
    gameTimeText, awayTeamNameDialog, homeTeamNameDialog;
    private TextView membersText, gameIndicatorView, homeScoreText, awayScoreText, leagueText, kickOffDateText, noLineUpText;
    private RelativeLayout badgeLayout, groupChatLayout, liveFeedView, lineUpView, fieldLayout, archivesView;
    private LinearLayout benchLayout, tabButtonLayout, gameScoreHeader;
    private ScrollView lineUpScrollView;
    private AutofitTextView badgeCountText;
    /**
     * Number of chat messages for the current game, as last counted by loadChatCount;
     * refreshBadgeCount subtracts the stored read count from it.
     */
    private int chatCount;
    private EditText homeScoreInput, awayScoreInput;
    private Button lineUpButton, archiveButton;
    private SwipeRefreshLayout liveFeedSwipeContainer, matchDaySwipeContainer, archiveSwipeContainer;
    private View formationView;
    /**
     * currentLiveGame is the game on screen and is replaced by a fresh Match on every refresh;
     * currentArchiveGame is the fixture groupGamesByMonth picks and passes to the FixturesAdapter.
     */
    private Match currentLiveGame, currentArchiveGame;
    /**
     * Raw lists: liveFeedItems holds FeedItem objects in feed order (newest first), matchDayGames
     * holds TeamSummary objects and archivedGames holds Match objects. Each is replaced wholesale
     * on every query callback; only the delete paths remove single entries in place.
     */
    private ArrayList liveFeedItems, matchDayGames, archivedGames;
    private ImageButton editButton, optionButton;
    private ImageView bradazoIconView, homeTeamImageView, awayTeamImageView;
    private SimpleDateFormat monthFormat, dayFormat;
    /**
     * Month labels in the order first seen in the newest-first game list, rebuilt by
     * groupGamesByMonth; they are the keys of archiveGroups.
     */
    private ArrayList archiveMonths;
    /**
     * archiveGroups maps a month label to the list of its games; lineUpPlayers maps a lineup tag
     * position string to its LineupPlayer and is rebuilt on each lineup callback.
     */
    private Hashtable archiveGroups, lineUpPlayers;
    private String teamId;
    /**
     * isOwner enables editing and is only ever set to true after onCreate resets it, so once
     * earned it holds for this activity's life. withoutArchive and isFromMatchDay come from intent
     * extras; when either is set, the archive and match-day loads, swipes and tabs are suppressed.
     */
    boolean isOwner, isFromMatchDay, withoutArchive;
    /**
     * Package-private, like isOwner and the two delete methods below, so other classes in this
     * package can reach it.
     */
    LiveFeedAdapter liveFeedAdapter;
    private MatchdayAdapter matchDayListAdapter;
    private GameAdapter archiveAdapter;
    /**
     * Holds the FixturesAdapter shown in archiveListView for premium users;
     * archiveItemClickListener resolves taps through it, while matchDayListAdapter serves the
     * match-day tab.
     */
    private FixturesAdapter fixturesAdapter;
    /**
     * fixturesLoaded is cleared before the premium archive query and set after each of its
     * callbacks, so the spinner is stopped only from the second callback on. isOwnTeam records
     * whether the current user created the team and is handed to GameAdapter.
     */
    private boolean fixturesLoaded, isOwnTeam;
    /**
     * Flattened row index in the fixtures list, computed by groupGamesByMonth and used with
     * setSelection after the adapter is set.
     */
    private int scrollPosition;
    private MaterialDialog updateScoreDialog;
    MaterialDialog optionsDialog;

    private AdapterView.OnItemClickListener archiveItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Premium users see FixturesAdapter's sectioned list of months and games, so the
            // tapped position must be resolved into a month section and a row in it before a game
            // can be picked; other users see the flat archivedGames list.
            if(isPremiumUser()) {
                int type = fixturesAdapter.resolvePosition(i);
                // row type 1 is a game entry
                if (type == 1) {
                    // FixturesAdapter exposes sectionIndex and rowIndex as static fields; they are
                    // read right after resolvePosition to find the month label and the game's
                    // index inside that month's group.
                    String month = (String) archiveMonths.get(FixturesAdapter.sectionIndex);
                    ArrayList<Match> list = (ArrayList) archiveGroups.get(month);
                    Match match = list.get(FixturesAdapter.rowIndex);

                    // Opens another instance of this activity for the chosen game with
                    // withoutArchieve set, so that screen skips the archive and match-day loads
                    // and ignores those tabs.
                    Intent intent = new Intent(ViewLiveFeedActivity.this, ViewLiveFeedActivity.class);
                    intent.putExtra("currentTeam", currentTeam);
                    intent.putExtra("currentLiveGame", match);
                    intent.putExtra("withoutArchieve", true);
                    startActivity(intent);

                    overridePendingTransition(R.anim.push_to_left_in, R.anim.push_to_left_out);
                }
            }
            else {
                // Non-premium rows map one-to-one onto archivedGames because archiveListView has
                // no header, so the tapped position indexes the list directly; an empty or
                // unloaded list makes taps do nothing.
                if(archivedGames != null && archivedGames.size() > 0) {
                    Match match = (Match) archivedGames.get(i);
                    Intent intent = new Intent(ViewLiveFeedActivity.this, ViewLiveFeedActivity.class);
                    intent.putExtra("currentTeam", currentTeam);
                    intent.putExtra("currentLiveGame", match);
                    intent.putExtra("withoutArchieve", true);
                    startActivity(intent);

                    overridePendingTransition(R.anim.push_to_left_in, R.anim.push_to_left_out);
                }
            }
        }
    };
    private AdapterView.OnItemClickListener matchDayItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Taps are ignored until the match-day list has loaded at least one game.
            if (matchDayGames != null && matchDayGames.size() > 0) {
                TeamSummary summary = (TeamSummary) matchDayGames.get(position);

                // Tapping the game already on screen just switches to the live feed tab instead of
                // opening the same game on a second screen.
                if (summary.getMatch().getObjectId().equals(currentLiveGame.getObjectId())) {
                    selectTab(1);
                } else {
                    Intent intent;

                    // AFL games open a separate activity and every other sport reuses this one.
                    // The new screen gets only the team id, so it loads the team itself through
                    // loadTeam, and isFromMatchDay makes it skip its own archive and match-day
                    // tabs.
                    if (summary.getSport().equals("AFL")) {
                        intent = new Intent(ViewLiveFeedActivity.this, ViewAFLLiveFeedActivity.class);
                    } else {
                        intent = new Intent(ViewLiveFeedActivity.this, ViewLiveFeedActivity.class);
                    }
                    intent.putExtra("teamID", summary.getTeamId());
                    intent.putExtra("currentLiveGame", summary.getMatch());
                    intent.putExtra("isFromMatchDay", true);
                    startActivity(intent);

                    overridePendingTransition(R.anim.push_to_left_in, R.anim.push_to_left_out);
                }
            }
        }
    };

    /**
     * Set by deleteGoalAndUpdateScores: true when the deleted goal was the followed team's own,
     * false when it was the opponent's; the save callback reads it to decide which side of each
     * score string to lower.
     */
    boolean teamScoreDecremented;

    private GameAdapter.OnGameDeleteListener archiveDeleteListener = new GameAdapter.OnGameDeleteListener() {
        @Override
        public void onDelete(final int position, final Match match) {
            // Deletion is by object id only; nothing else about the game is fetched before the
            // delete request.
            showProgress("Deleting...");

            ParseObject liveGameObject = ParseObject.createWithoutData("LiveGame", match.getObjectId());
            liveGameObject.deleteInBackground(new DeleteCallback() {

                // Runs on the UI thread after the team results are saved: it builds an
                // ArchivesHadDeleted intent for the local broadcast manager, drops the row at the
                // position the adapter reported, and leaves the screen once the last archived game
                // is gone, since the list would be empty.
                private void removeArchivedGame(int position) {
                    Intent intent = new Intent("ArchivesHadDeleted");
                    LocalBroadcastManager.getInstance(ViewLiveFeedActivity.this).sendBroadcast(
                            intent);

                    archivedGames.remove(position);
                    archiveAdapter.notifyDataSetChanged();

                    dismissProgressDialog();
                    if (archivedGames.size() == 0) {
                        onBackPressed();
                    }
                }

                // Runs on a worker thread because teamObject.save() blocks on the network.
                // GameResults.getTeamResults recomputes the team's result array after the
                // deletion; if the blocking save throws, saveEventually takes over, and either way
                // the list work is posted back with runOnUiThread because the list and adapter may
                // only be touched on the main thread.
                private void saveTeamResults(final int position) {
                    ArrayList results = GameResults.getTeamResults(teamId);
                    final ParseObject teamObject = ParseObject.createWithoutData("Team",
                            teamId);
                    teamObject.put("games_result_array", results);

                    try {
                        teamObject.save();
                    } catch (ParseException e) {
                        e.printStackTrace();
                        teamObject.saveEventually();
                    }

                    runOnUiThread(() -> removeArchivedGame(position));
                }

                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        // Success hands off to a new thread for the team results; failure leaves
                        // the list untouched and only closes the progress dialog and reports the
                        // error.
                        new Thread(() -> saveTeamResults(position)).start();
                    } else {
                        dismissProgressDialog();
                        showErrorAlert("Oopps!",
                                "There is a problem while deleting archived game.\nPlease try again.");
                    }
                }
            });
        }
    };

    /**
     * Opens the tapped feed photo full screen by passing its URL, sliding the viewer in from the
     * bottom.
     */
    private LiveFeedAdapter.ImageClickListener photoClickListener = new LiveFeedAdapter.ImageClickListener() {
        @Override
        public void onImageClick(String imageUrl) {
            Intent intent = new Intent(ViewLiveFeedActivity.this, PhotoViewActivity.class);
            intent.putExtra("imageURL", imageUrl);
            startActivity(intent);

            overridePendingTransition(R.anim.push_to_top_in, R.anim.push_to_top_out);
        }
    };

    /**
     * Built with this activity so it can call back into it; deleteGoalAndUpdateScores and
     * deleteLiveFeedItem are package-private for calls from this package.
     */
    private LiveFeedAdapter.DeleteListener feedDeleteListener = new LiveFeedDeleteListener(this);

    /**
     * Fetches up to 1000 LiveFeed posts of the current game, newest updated_date first, with their
     * player objects included. With CACHE_THEN_NETWORK Parse runs the callback twice, once with
     * cached rows and once with fresh ones, and each run rebuilds liveFeedItems and a new
     * LiveFeedAdapter from scratch. On an error the previous list stays on screen.
     */
    private void loadLiveFeed() {
        ParseQuery<ParseObject> feedQuery = ParseQuery.getQuery("LiveFeed");
        feedQuery.whereEqualTo("live_game_object", ParseObject.createWithoutData("LiveGame", currentLiveGame.getObjectId()));
        feedQuery.orderByDescending("updated_date");
        feedQuery.include("player_object");
        feedQuery.setLimit(1000);
        feedQuery.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        feedQuery.findInBackground((list, e) -> {
            if (e == null) {
                liveFeedItems = new ArrayList<>();

                for (int i = 0; i < list.size(); i++) {
                    ParseObject object = list.get(i);
                    FeedItem item = new FeedItem(object);
                    // An info post with no minute, null or empty, is retyped to 'info only' before
                    // it reaches LiveFeedAdapter.
                    if (item.getFeedType().equals("info")
                            && (item.getMinutes() == null || item
                            .getMinutes().equals(""))) {
                        item.setFeedType("info only");
                    }
                    // Stoppage-time minutes keep only the part before the plus sign: '45+2' splits
                    // on the escaped '+' into '45' and '2', so the item shows '45'.
                    if (isNotBlank(item.getMinutes())) {
                        String[] arrayString = item.getMinutes().split("\\+");
                        item.setMinutes(arrayString[0]);
                    }

                    liveFeedItems.add(item);
                }

                // The list state is saved before the adapter swap and restored after it, so a
                // refresh every 30 seconds does not throw the user back to the top of the feed.
                Parcelable state = liveFeedListView.onSaveInstanceState();
                liveFeedAdapter = new LiveFeedAdapter(ViewLiveFeedActivity.this,
                        liveFeedItems, isOwner);
                // The adapter is told which side the team plays and given the team's feed settings
                // before it is attached, so the first draw already uses them.
                liveFeedAdapter.setMatch(currentLiveGame);
                liveFeedAdapter.setTeam(currentTeam);
                liveFeedAdapter.setImageClickListener(photoClickListener);
                liveFeedAdapter.setDeleteListener(feedDeleteListener);
                liveFeedListView.setAdapter(liveFeedAdapter);

                // Restore previous state (including selected item index and scroll
                // position)
                liveFeedListView.onRestoreInstanceState(state);

                if(liveFeedSwipeContainer.isRefreshing()) {
                    liveFeedSwipeContainer.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Settles currentLiveGame and then reloads everything shown for it. With no game yet, it lists
     * every non-deleted game of the team, newest kickoff first; once a game is known, later calls
     * from the timer or a swipe only refetch that same game by id, so the screen stays on one
     * game.
     */
    private void loadLiveGame() {
        if (currentLiveGame == null) {
            ParseQuery<ParseObject> query = new ParseQuery<>("LiveGame");
            query.whereEqualTo("team_object", ParseObject.createWithoutData("Team", teamId));
            query.whereNotEqualTo("is_deleted", new Boolean(true));
            query.addDescendingOrder("kickoff_time");
            // The error argument is not checked; a null or empty list simply leaves the screen as
            // it is.
            query.findInBackground((list, e) -> {
                if (list != null && list.size() > 0) {
                    ArrayList<Match> games = new ArrayList<>();
                    for (int i = 0; i < list.size(); i++) {
                        ParseObject object = list.get(i);
                        Match match = new Match(object);

                        // Every game not yet over overwrites currentLiveGame, so with newest-first
                        // order the loop ends on the unfinished game with the earliest kickoff.
                        // E.g. games A, B and C in that order with A and B not over and C over: A
                        // is set, B replaces it and C is skipped, so B is chosen.
                        if (match.getIsGameOver() == null || !match.getIsGameOver()) {
                            currentLiveGame = match;
                        }
                        games.add(match);
                    }
                    // When every game is over, index 0, the game with the newest kickoff, is
                    // shown.
                    if (currentLiveGame == null) {
                        currentLiveGame = games.get(0);
                    }

                    // updateHeader runs before loadLiveFeed because it decides isOwner, which the
                    // new LiveFeedAdapter is built with.
                    updateHeader();
                    loadLiveFeed();
                    loadFormation();

                    if (!withoutArchive && !isFromMatchDay) {
                        loadArchivedGames();
                        loadMatchDayGames();
                    }
                }
            });
        } else {
            // Refetching builds a new Match, so scores and status changed elsewhere show up; a
            // failed fetch is only logged and the screen keeps its last state.
            ParseObject.createWithoutData("LiveGame", currentLiveGame.getObjectId())
                    .fetchInBackground((object, e) -> {
                        if (e == null) {
                            currentLiveGame = new Match(object);

                            updateHeader();
                            loadLiveFeed();
                            loadFormation();

                            if (!withoutArchive && !isFromMatchDay) {
                                loadArchivedGames();
                                loadMatchDayGames();
                            }
                        } else {
                            e.printStackTrace();
                        }
                    });
        }
    }

    /**
     * Counts chat messages of the current game, at most 1000 because of the query limit, and only
     * when the team has live chat enabled. The cached count arrives first and the network count
     * replaces it, each followed by a badge refresh.
     */
    private void loadChatCount() {
        if (currentTeam.isEnableLiveChat()) {
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Chat");
            query.whereEqualTo("live_game_object", ParseObject
                    .createWithoutData("LiveGame", currentLiveGame.getObjectId()));
            query.setLimit(1000);
            query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
            query.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> list, ParseException e) {
                    if (e == null) {
                        chatCount = list.size();
                        refreshBadgeCount();
                    } else {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * The stored home score is the followed team's and the away score the opponent's, while the
     * header's home slot shows whoever plays at home. E.g. a team playing away with stored home 2
     * and away 1 shows 1 in the home slot for the opponent and 2 in the away slot for itself.
     */
    private void updateScoreText() {
        if (!currentLiveGame.getPlayAsHome()) {
            homeScoreText.setText(currentLiveGame.getAwayScore().intValue() + "");
            awayScoreText.setText(currentLiveGame.getHomeScore().intValue() + "");
        } else {
            homeScoreText.setText(currentLiveGame.getHomeScore().intValue() + "");
            awayScoreText.setText(currentLiveGame.getAwayScore().intValue() + "");
        }
    }

    /**
     * Redraws the score header from currentLiveGame and currentTeam, decides ownership, sets the
     * status strip, and starts the refresh timer on the first call. The followed team's side gets
     * its image through loadImage when it has an image URL, otherwise a white circle with
     * initials; the opponent always gets a white circle with initials from
     * currentLiveGame.getTeamName().
     */
    private void updateHeader() {
        loadChatCount();

        kickOffDateText.setText(dayFormat.format(currentLiveGame
                .getKickoffTime()));

        if (!currentLiveGame.getPlayAsHome()) {
            homeTeamNameText.setText(currentLiveGame.getTeamName());
            awayTeamNameText.setText(currentTeam.getTeamName());

            if (isNotBlank(currentTeam.getImageUrl())) {
                // The initials are blanked so they do not draw over the loaded team image.
                awayTeamInitialText.setText("");
                loadImage(currentTeam.getImageUrl(), awayTeamImageView, true);
            } else {
                awayTeamImageView.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(),
                        R.drawable.white_circle));
                awayTeamInitialText.setText(getInitials(currentTeam
                        .getTeamName()));
            }

            homeTeamImageView.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(),
                    R.drawable.white_circle));
            homeTeamInitialText.setText(getInitials(currentLiveGame
                    .getTeamName()));
        } else {
            awayTeamNameText.setText(currentLiveGame.getTeamName());
            homeTeamNameText.setText(currentTeam.getTeamName());

            if (isNotBlank(currentTeam.getImageUrl())) {
                homeTeamInitialText.setText("");
                loadImage(currentTeam.getImageUrl(), homeTeamImageView, true);
            } else {
                homeTeamImageView.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(),
                        R.drawable.white_circle));
                homeTeamInitialText.setText(getInitials(currentTeam
                        .getTeamName()));
            }

            awayTeamImageView.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(),
                    R.drawable.white_circle));
            awayTeamInitialText.setText(getInitials(currentLiveGame
                    .getTeamName()));
        }

        updateScoreText();

        // With no scorer assigned, an admin or the game's creator owns the game; with a scorer
        // assigned, only that scorer does. Owners get the edit button in place of the icon.
        if (currentLiveGame.getScorerId() == null || currentLiveGame.getScorerId().equals("")) {
            if (isAdmin() || currentLiveGame.getCreatedBy().equals(getUserId2())) {
                isOwner = true;
            }
        } else {
            if (currentLiveGame.getScorerId().equals(getUserId2()))
                isOwner = true;
        }

        if (isOwner) {
            editButton.setVisibility(View.VISIBLE);
            bradazoIconView.setVisibility(View.GONE);
        } else {
            editButton.setVisibility(View.GONE);
            bradazoIconView.setVisibility(View.VISIBLE);
        }

        // A game counts as upcoming only when it has not started, not ended and is not over.
        boolean hasStarted = currentLiveGame.getHasStarted();
        boolean hasEnded = currentLiveGame.getHasEnded();
        boolean isGameOver = currentLiveGame.getIsGameOver();

        boolean isUpcoming = !hasStarted && !hasEnded && !isGameOver;
        int period = currentLiveGame.getCurrentPeriod().intValue();

        if (isUpcoming) {
            gameIndicatorView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.yellowBreak));
            // days is derived through Joda-Time from the current time and the kickoff time. A
            // negative value shows the kickoff date, 0 shows Today, 1 Tomorrow, and anything
            // larger a count, e.g. 4 shows '4 days'.
            org.joda.time.DateTime today = new org.joda.time.DateTime(System.currentTimeMillis());
            org.joda.time.DateTime day = new org.joda.time.DateTime(currentLiveGame.getKickoffTime());

            int days = org.joda.time.Days.daysBetween(today.toLocalDate(), day.toLocalDate()).getDays();
            if (days < 0) {
                gameTimeText.setText(dayFormat.format(currentLiveGame
                        .getKickoffTime()));
            } else if (days == 0) // today
            {
                gameTimeText.setText("Today");
            } else if (days == 1) // tomorrow
            {
                gameTimeText.setText("Tomorrow");
            } else {
                gameTimeText.setText(days + " days");
            }
        } else if (!isUpcoming && !isGameOver) {
            // A game that is neither upcoming nor over is live. The clock text from formatGameTime
            // is set first and stays as the fallback when play has stopped in a period other than
            // 1 to 3.
            gameIndicatorView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.greenLive));
            gameTimeText.setText(getMatchClockText(currentLiveGame));

            // While play runs (started and not ended) the clock shows; once ended, the period
            // picks the label: 1 gives HT, 2 FT and 3 ET.
            if (hasStarted && !hasEnded) {
                gameTimeText.setText(getMatchClockText(currentLiveGame));
            } else if(period == 1) {
                gameTimeText.setText("HT");
            } else if(period == 2) {
                gameTimeText.setText("FT");
            } else if(period == 3) {
                gameTimeText.setText("ET");
            }
        } else if (isGameOver) {
            gameIndicatorView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.redOver));
            // For a finished game an owner gets the option button, which opens the export and
            // edit-score menu, instead of the edit button.
            if (isOwner) {
                bradazoIconView.setVisibility(View.GONE);
                editButton.setVisibility(View.GONE);
                optionButton.setVisibility(View.VISIBLE);
            }

            // Period 4 shows AET; any other period of a finished game shows FT.
            if(period == 4) {
                gameTimeText.setText("AET");
            } else {
                gameTimeText.setText("FT");
            }
        }

        // Only the first header update starts the timer; later calls, which the timer itself
        // causes, find it already set, and a load that answers after onDestroy starts none.
        if (refreshTimer == null && !isDestroyed()) {
            startRefreshTimer();
        }
    }

    /**
     * Used once the team is known. With a game from the intent it loads every part for that game
     * directly; otherwise picking the game is left to loadLiveGame. The team texts are filled
     * either way because they need only currentTeam.
     */
    private void loadGameData() {
        if (currentLiveGame != null) {
            updateHeader();
            loadLiveFeed();
            loadFormation();

            if (!withoutArchive && !isFromMatchDay) {
                loadArchivedGames();
                loadMatchDayGames();
            }
        } else {
            loadLiveGame();
        }
        titleText.setText(currentTeam.getAbbreviation() + " - "
                + currentTeam.getSport());

        // The follower count is the number of member ids minus one, with 's' added only above one:
        // 3 ids give '2 followers' and 2 ids give '1 follower'. The same text goes to the title
        // bar and the list header.
        int followerCount = currentTeam.getMemberIds().size() - 1;
        membersText.setText(followerCount + " follower"
                + (followerCount > 1 ? "s" : ""));
        followersText.setText(followerCount + " follower"
                + (followerCount > 1 ? "s" : ""));
        leagueText.setText(currentTeam.getLeagueName());

        // The group chat entry shows only when the team enables live chat, the same flag that
        // gates loadChatCount.
        if (currentTeam.isEnableLiveChat()) {
            groupChatLayout.setVisibility(View.VISIBLE);
        } else {
            groupChatLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Used when the intent carried only a teamID. CACHE_ELSE_NETWORK gives a single callback, from
     * the cache when it holds the team, else from the network. A failure is only logged and
     * nothing loads. teamId is rebuilt from the loaded object before loadGameData uses it in the
     * archive queries.
     */
    private void loadTeam() {
        ParseQuery<ParseObject> teamQuery = ParseQuery.getQuery("Team");
        teamQuery.whereEqualTo("objectId", teamId);
        teamQuery.include("last_game_object");
        teamQuery.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);

        teamQuery.getFirstInBackground((object, e) -> {
            if (e == null) {
                currentTeam = new Team(object);
                teamId = new String(currentTeam.getObjectId());

                loadGameData();
            } else {
                e.printStackTrace();
            }
        });
    }

    /**
     * Skipped when nobody is logged in. The inner query picks every team whose members_array
     * matches the user's id; the game query keeps those teams' games that have a started_time and
     * are neither over nor deleted, up to 1000, with the team object included so TeamSummary can
     * be built from both. The callback can run twice and rebuilds the adapter each time while
     * keeping the scroll state.
     */
    private void loadMatchDayGames() {
        if (ParseUser.getCurrentUser() != null) {
            ParseQuery<ParseObject> teamQuery = ParseQuery.getQuery("Team");
            teamQuery.whereContainsAll("members_array", java.util.Arrays.asList(getUserId2()));

            final ParseQuery<ParseObject> gameQuery = ParseQuery
                    .getQuery("LiveGame");
            gameQuery.setLimit(1000);
            gameQuery.whereNotEqualTo("is_game_over", new Boolean(true));
            gameQuery.whereNotEqualTo("is_deleted", new Boolean(true));
            gameQuery.whereMatchesQuery("team_object", teamQuery);
            gameQuery.whereExists("started_time");
            gameQuery.include("team_object");
            gameQuery
                    .setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
            gameQuery.findInBackground((list, e) -> {
                if (e == null) {
                    matchDayGames = new ArrayList<>();
                    for (int i = 0; i < list.size(); i++) {
                        ParseObject game = list.get(i);
                        ParseObject team = game.getParseObject("team_object");

                        TeamSummary summary = new TeamSummary(game, team);
                        matchDayGames.add(summary);
                    }

                    Parcelable state = matchDayListView.onSaveInstanceState();
                    matchDayListAdapter = new MatchdayAdapter(ViewLiveFeedActivity.this, matchDayGames);
                    matchDayListView.setAdapter(matchDayListAdapter);

                    // Restore previous state (including selected item index and scroll
                    // position)
                    matchDayListView.onRestoreInstanceState(state);

                    if(matchDaySwipeContainer.isRefreshing()) {
                        matchDaySwipeContainer.setRefreshing(false);
                    }
                }
            });
        }
    }

    /**
     * Fills the archive tab. Premium users get every non-deleted game of the team, grouped by
     * month in a FixturesAdapter and scrolled near the current fixture; other users get only
     * finished games in a flat GameAdapter that receives isOwnTeam and the delete listener.
     */
    private void loadArchivedGames() {
        // monthFormat is created here because groupGamesByMonth formats with it and is only called
        // from this method's callback.
        monthFormat = new SimpleDateFormat("MMMM yyyy");

        if (getUserId2().equals(currentTeam.getCreatedById())) {
            isOwnTeam = true;
        } else {
            isOwnTeam = false;
        }

        ParseQuery<ParseObject> query = ParseQuery.getQuery("LiveGame");
        if (isPremiumUser()) {
            query.whereEqualTo("team_object", ParseObject.createWithoutData(
                    "Team", teamId));
            query.whereNotEqualTo("is_deleted", new Boolean(true));
            query.orderByDescending("kickoff_time");
            query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);

            // Cleared before the query so the first of the two CACHE_THEN_NETWORK callbacks leaves
            // the spinner running.
            fixturesLoaded = false;
            query.findInBackground((list, e) -> {
                if (e == null) {
                    ArrayList<Match> games = new ArrayList<>();
                    if (list != null) {
                        for (int i = 0; i < list.size(); i++) {
                            ParseObject match = list.get(i);
                            games.add(new Match(match));
                        }
                    }

                    // groupGamesByMonth also sets currentArchiveGame and scrollPosition, which the
                    // new adapter and setSelection use right after.
                    groupGamesByMonth(games);

                    fixturesAdapter = new FixturesAdapter(getApplicationContext(), archiveGroups, archiveMonths,
                            currentArchiveGame, currentTeam);
                    archiveListView.setAdapter(fixturesAdapter);
                    archiveListView.setSelection(scrollPosition);

                    // The spinner is stopped only when fixturesLoaded is already true, which
                    // happens from the second callback of this query on, since the flag is set at
                    // the end of every callback.
                    if (archiveSwipeContainer.isRefreshing() && fixturesLoaded) {
                        archiveSwipeContainer.setRefreshing(false);
                    }
                } else {
                    e.printStackTrace();
                }

                // Set after both successful and failed callbacks, so a failed first callback still
                // lets the second one stop the spinner.
                fixturesLoaded = true;
            });
        } else {
            query.whereEqualTo("team_object", ParseObject.createWithoutData(
                    "Team", teamId));
            // The non-premium list holds only finished games, ordered newest kickoff first.
            query.whereEqualTo("is_game_over", new Boolean(true));
            query.whereNotEqualTo("is_deleted", new Boolean(true));
            query.orderByDescending("kickoff_time");
            query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
            query.findInBackground((list, e) -> {
                if (e == null) {
                    archivedGames = new ArrayList<>();
                    for (int i = 0; i < list.size(); i++) {
                        ParseObject object = list.get(i);

                        Match match = new Match(object);
                        archivedGames.add(match);
                    }

                    Parcelable state = archiveListView.onSaveInstanceState();
                    archiveAdapter = new GameAdapter(
                            getApplicationContext(), archivedGames, currentTeam, isOwnTeam);
                    // Deletions from GameAdapter come back through archiveDeleteListener, which
                    // removes the row from archivedGames by position.
                    archiveAdapter.setOnGameDeleteListener(archiveDeleteListener);
                    archiveListView.setAdapter(archiveAdapter);

                    // Restore previous state (including selected item index and scroll
                    // position)
                    archiveListView.onRestoreInstanceState(state);

                    if (archiveSwipeContainer.isRefreshing()) {
                        archiveSwipeContainer.setRefreshing(false);
                    }
                }
            });
        }
    }

    /**
     * Renders the score header and every feed row into one tall bitmap for export. Each row is
     * made off-screen by getView without a recycled view, measured at the list's exact width with
     * unlimited height, laid out and copied from its drawing cache; the heights add up to the
     * canvas height. E.g. a 200 px header and rows of 120, 80 and 100 px give a 500 px bitmap with
     * rows drawn at y 200, 320 and 400.
     */
    private Bitmap captureFeedBitmap() {
        gameScoreHeader = (LinearLayout) findViewById(
                R.id.gameScoreHeader);
        gameScoreHeader.setDrawingCacheEnabled(true);
        gameScoreHeader.buildDrawingCache();

        int count = liveFeedAdapter.getCount();
        View view;

        // collect a bitmap of the header and of each feed row, summing their
        // heights to get the total height of the image.
        List<Bitmap> bitmaps = new ArrayList<Bitmap>();

        // The pieces are kept in a list until the total height is known, since the canvas has to
        // be created at full size before anything is drawn onto it.
        bitmaps.add(Bitmap.createBitmap(gameScoreHeader.getDrawingCache(true)));
        int iHeight = gameScoreHeader.getMeasuredHeight();

        for (int i = 0; i < count; i++) {
            view = liveFeedAdapter.getView(i, null, liveFeedListView);
            view.measure(View.MeasureSpec.makeMeasureSpec(liveFeedListView.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            view.setDrawingCacheEnabled(true);
            view.buildDrawingCache();

            bitmaps.add(Bitmap.createBitmap(view.getDrawingCache(true)));
            iHeight += view.getMeasuredHeight();
        }

        // The canvas width comes from the list, the same width every row was measured to, so rows
        // line up edge to edge.
        Bitmap bigb = Bitmap.createBitmap(liveFeedListView.getMeasuredWidth(), iHeight,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bigb);
        Paint paint = new Paint();
        int iTop = 0;

        for (int i = 0; i < bitmaps.size(); i++) {
            Bitmap btemp = bitmaps.get(i);
            canvas.drawBitmap(btemp, 0, iTop, paint);
            iTop += btemp.getHeight();
            // Each piece is recycled right after it is drawn, since only the composite bitmap is
            // returned.
            if (!btemp.isRecycled())
                btemp.recycle();
        }

        return bigb;
    }

    /**
     * Writes the bitmap as a JPEG at quality 90 into a feed_images folder under external storage,
     * named 'Image-' plus a random number from 0 to 9999, e.g. Image-4821.jpg; an existing file of
     * that name is deleted first, so it is replaced. Returns the file URI after the media scanner
     * intent is sent, or null when any step throws, which the callers treat as failure.
     */
    private Uri saveBitmapToGallery(Bitmap bitmap) {
        String root = Environment.getExternalStorageDirectory().toString();
        File myDir = new File(root + "/feed_images");
        myDir.mkdirs();
        Random generator = new Random();
        int n = 10000;
        n = generator.nextInt(n);
        String fname = "Image-" + n + ".jpg";
        File file = new File(myDir, fname);
        if (file.exists())
            file.delete();
        Uri uri = null;
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.flush();
            } finally {
                out.close();
            }

            uri = Uri.fromFile(file);

            // Tell the media scanner about the new file so that it is
            // immediately available to the user.
            Intent mediaScannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScannerIntent.setData(uri);
            this.sendBroadcast(mediaScannerIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return uri;
    }

    /**
     * Timer runs its task on its own background thread, at once and then every 30000 ms, so the
     * task moves to the UI thread before loadLiveGame touches views. The currentTeam check keeps
     * refreshes from running before the team has loaded.
     */
    private void startRefreshTimer() {
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (currentTeam != null) {
                            loadLiveGame();
                        }
                    }
                });
            }
        }, 0, 30000); // 30 seconds
    }

    /**
     * Groups newest-first games by their 'MMMM yyyy' month label and works out which row the
     * fixtures list should scroll to. i counts rows as if each month header and each game took one
     * row. Trace: G1 and G2 in month A, both unfinished, then G3 in month B, finished: header 0,
     * G1 1, G2 2, header 3, G3 4; scrollPosition ends at 2, the last unfinished game seen, which
     * has the earliest unfinished kickoff.
     */
    private void groupGamesByMonth(ArrayList list) {
        archiveGroups = new Hashtable<>();
        archiveMonths = new ArrayList<>();
        currentArchiveGame = null;
        scrollPosition = 0;
        int i = -1;

        for (Iterator iter = list.iterator(); iter.hasNext(); ) {
            Match match = (Match) iter.next();

            String month = monthFormat.format(match.getKickoffTime());
            ArrayList<Match> matches;
            // A month already seen reuses its group; a new month adds its label and counts one row
            // for its header.
            if (archiveMonths.contains(month)) {
                matches = (ArrayList) archiveGroups.get(month);
            } else {
                i++; // for month header
                matches = new ArrayList<>();
                archiveMonths.add(month);
            }
            i++; // for each match
            matches.add(match);

            archiveGroups.put(month, matches);

            // Every unfinished game overwrites the choice, so the last one met in the loop wins.
            if (match.getIsGameOver() == null || !match.getIsGameOver()) {
                currentArchiveGame = match;
                scrollPosition = i;
            }
        }

        // With no unfinished games the newest game becomes the current one and the list starts at
        // the top; an empty list leaves currentArchiveGame null.
        if (currentArchiveGame == null && list.size() > 0) {
            currentArchiveGame = (Match) list.get(0);
            scrollPosition = 0;
        }

        // Moving two rows up keeps some rows visible above the target, e.g. 5 becomes 3; values of
        // 2 or less are kept as they are so the index never goes negative.
        if (scrollPosition > 2) {
            scrollPosition = scrollPosition - 2;
        }
    }

    /**
     * Blanks every pitch label (tags '101' to '111') and bench label (tags '41' to '50') before a
     * new lineup is written, so players removed since the last load disappear. Bench labels are
     * only cleared when a formation has been inflated.
     */
    private void clearFormationTexts() {
        if (formationView != null) {
            for (int i = 1; i <= 11; i++) {
                String tag = (i + 100) + "";

                if (formationView.findViewWithTag(tag) != null) {
                    AutofitTextView textView = (AutofitTextView) formationView
                            .findViewWithTag(tag);
                    textView.setText("");
                }
            }

            for (int i = 41; i <= 50; i++) {
                String tag = i + "";
                if (benchLayout.findViewWithTag(tag)!= null) {
                    AutofitTextView textView = (AutofitTextView) benchLayout.findViewWithTag(tag);
                    textView.setText("");
                }
            }
        }
    }

    /**
     * Puts the team image into the eleven pitch image views tagged '201' to '211', only when the
     * team has a non-blank image URL and a formation is shown.
     */
    private void loadPlayerImages() {
        if (currentTeam.getImageUrl() != null
                && !currentTeam.getImageUrl().trim().equals("")
                && formationView != null) {
            for (int i = 1; i <= 11; i++) {
                String tag = (i + 200) + "";

                if (formationView.findViewWithTag(tag) != null) {
                    ImageView imageView = (ImageView) formationView
                            .findViewWithTag(tag);
                    if (imageView != null)
                        loadImage(currentTeam.getImageUrl(), imageView, true);
                }
            }
        }
    }

    /**
     * Drops leading words one at a time until what is left fits in 12 characters, for the narrow
     * pitch labels. E.g. 'Aaaa Bbbbbbb Cccccc' (19 characters) becomes 'Bbbbbbb Cccccc' (14) and
     * then 'Cccccc' (6), which is returned. If even the last word is longer than 12, the loop runs
     * out of words and returns that word whole; null or blank input gives an empty string.
     */
    private String shortenName(String name) {
        if (name == null || name.trim().equals("")) {
            return "";
        }

        String[] array = name.split(" ");
        boolean isFinish = false;
        int count = 0;
        String string = "";
        while (!isFinish && count < array.length) {
            string = "";
            for (int i = count; i < array.length; i++) {
                string += (" " + array[i]);
            }
            string = string.trim();
            count++;

            if (string.length() <= 12)
                isFinish = true;
        }
        return string;
    }

    /**
     * Shows the lineup when the game has a formation and its publish flag is missing or true; a
     * missing flag counts as published. The formation string picks one of fourteen pitch layouts
     * inflated into fieldLayout. Because inflate with attachToRoot true returns the root,
     * formationView holds fieldLayout itself, and the tag lookups below search the inflated pitch
     * through it.
     */
    private void loadFormation() {
        if (currentLiveGame.getFormation() != null
                && !currentLiveGame.getFormation().equals("")
                && (currentLiveGame.getPublishFormation() == null || currentLiveGame
                .getPublishFormation())) {
            lineUpButton.setTextColor(ContextCompat.getColor(getApplicationContext(),
                    R.color.bradazo_blue));

            lineUpScrollView.setVisibility(View.VISIBLE);

            noLineUpText.setVisibility(View.GONE);

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Old pitch views are removed first so layouts from earlier refreshes do not stack up
            // inside fieldLayout.
            fieldLayout.removeAllViews();

            if (currentLiveGame.getFormation().equals("442")) {
                formationView = inflater.inflate(R.layout.formation_442, fieldLayout, true);
            } else if (currentLiveGame.getFormation().equals("424")) {
                formationView = inflater.inflate(R.layout.formation_424, fieldLayout, true);
            } else if (currentLiveGame.getFormation().equals("433")) {
                formationView = inflater.inflate(R.layout.formation_433, fieldLayout, true);
            } else if (currentLiveGame.getFormation().equals("3223")) {
                formationView = inflater.inflate(R.layout.formation_3223, fieldLayout, true);
            } else if (currentLiveGame.getFormation().equals("41212")) {
                formationView = inflater.inflate(R.layout.formation_41212, fieldLayout, true);
            } else if (currentLiveGame.getFormation().equals("343")) {
                formationView = inflater.inflate(R.layout.formation_343, fieldLayout, true);
            } else if (currentLiveGame.getFormation().equals("4231")) {
                formationView = inflater.inflate(R.layout.formation_4231, fieldLayout, true);
            } else if (currentLiveGame.getFormation().equals("41221")) {
                formationView = inflater.inflate(R.layout.formation_41221, fieldLayout, true);
            } else if (currentLiveGame.getFormation().equals("3313")) {
                formationView = inflater.inflate(R.layout.formation_3313, fieldLayout, true);
            } else if (currentLiveGame.getFormation().equals("352")) {
                formationView = inflater.inflate(R.layout.formation_352, fieldLayout, true);
            } else if (currentLiveGame.getFormation().equals("1321")) {
                formationView = inflater.inflate(R.layout.formation_1321, fieldLayout, true);
            } else if (currentLiveGame.getFormation().equals("122")) {
                formationView = inflater.inflate(R.layout.formation_122, fieldLayout, true);
            } else if (currentLiveGame.getFormation().equals("431")) {
                formationView = inflater.inflate(R.layout.formation_431, fieldLayout, true);
            } else if (currentLiveGame.getFormation().equals("3131")) {
                formationView = inflater.inflate(R.layout.formation_3131, fieldLayout, true);
            }

            // On a first load whose formation string matches no layout, formationView is still
            // null, so the field stays hidden and no lineup query runs.
            if (formationView != null) {
                fieldLayout.setVisibility(View.VISIBLE);
                benchLayout.setVisibility(View.VISIBLE);

                ParseQuery<ParseObject> query = ParseQuery.getQuery("LineUp");
                query.include("player_object");
                query.whereEqualTo("live_game_object", ParseObject
                        .createWithoutData("LiveGame", currentLiveGame.getObjectId()));
                query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);

                // With CACHE_THEN_NETWORK this callback can run twice; each run resets the map,
                // clears the labels and reloads the images before writing players, so the network
                // result fully replaces the cached one.
                query.findInBackground((list, e) -> {
                    if (e == null) {
                        lineUpPlayers = new Hashtable<>();
                        clearFormationTexts();
                        loadPlayerImages();
                        for (int i = 0; i < list.size(); i++) {
                            ParseObject object = list.get(i);
                            LineupPlayer player = new LineupPlayer(object);
                            lineUpPlayers.put(player.getTagPosition(), player);

                            if (formationView != null) {
                                // tagPosition is a number string. Positions 41 to 50 are bench
                                // slots found by their own tag; any other number is a pitch slot
                                // whose label tag is the number plus 100, e.g. position 7 writes
                                // into the view tagged '107'.
                                int no = Integer.valueOf(player.getTagPosition());
                                String tag = (no + 100) + "";

                                if (no >= 41 && no <= 50) {
                                    tag = no + "";
                                    AutofitTextView textView = (AutofitTextView) benchLayout.findViewWithTag(tag);
                                    if (textView != null) {
                                        String name = player.getPlayerName();
                                        // Bench names get a 'number. ' prefix unless the number is
                                        // missing or '999', e.g. number 9 gives '9. ' before the
                                        // name; pitch names are shortened instead and never
                                        // numbered.
                                        if (player.getPlayerNumber() != null
                                                && !player.getPlayerNumber().equals("999")) {
                                            name = player.getPlayerNumber() + ". " + name;
                                        }

                                        textView.setText(name);
                                    }
                                } else {
                                    AutofitTextView textView = (AutofitTextView)
                                            formationView.findViewWithTag(tag);
                                    if (textView != null) {
                                        textView.setText(shortenName(player.getPlayerName()));
                                    }
                                }
                            }
                        }
                    } else {
                        e.printStackTrace();
                    }
                });
            }
        } else {
            // Without a published formation the placeholder text shows and the lineup button is
            // greyed.
            noLineUpText.setVisibility(View.VISIBLE);
            lineUpScrollView.setVisibility(View.GONE);
            lineUpButton.setTextColor(ContextCompat.getColor(getApplicationContext(),
                    R.color.grey_153));
        }
    }

    /**
     * Switches between the four tabs: 1 live feed, 2 lineup, 3 archive, 4 match day. Tabs 3 and 4
     * are ignored entirely on a single-game screen. Button tag i and indicator tag i+100 are
     * looked up in tabButtonLayout; all are greyed and hidden, then the chosen pair is set black
     * and visible.
     */
    private void selectTab(int id) {
        if ((id != 3 && id != 4) || (!withoutArchive && !isFromMatchDay)) {
            for (int i = 1; i <= 4; i++) {
                ((Button) findViewByTag(tabButtonLayout, String.valueOf(i))).setTextColor(
                        ContextCompat.getColor(getApplicationContext(), R.color.grey_153));
                ((TextView) findViewByTag(tabButtonLayout, String.valueOf(i + 100))).setVisibility(View.INVISIBLE);
            }

            ((Button) findViewByTag(tabButtonLayout, String.valueOf(id))).setTextColor(
                    ContextCompat.getColor(getApplicationContext(), android.R.color.black));
            ((TextView) findViewByTag(tabButtonLayout, String.valueOf(id + 100))).setVisibility(View.VISIBLE);

            // The reset above also greys the lineup button, so it is turned blue again when a
            // formation exists and its publish flag is missing or true, the same rule
            // loadFormation uses.
            if (currentLiveGame != null && currentLiveGame.getFormation() != null &&
                    !currentLiveGame.getFormation().equals("")) {
                if (currentLiveGame.getPublishFormation() == null) {
                    lineUpButton.setTextColor(ContextCompat.getColor(getApplicationContext(),
                            R.color.bradazo_blue));
                } else if (currentLiveGame.getPublishFormation() != null &&
                        currentLiveGame.getPublishFormation()) {
                    lineUpButton.setTextColor(ContextCompat.getColor(getApplicationContext(),
                            R.color.bradazo_blue));
                }
            }

            // Every content view is hidden before the chosen one is shown, so exactly one tab body
            // is visible afterwards.
            liveFeedView.setVisibility(View.GONE);
            archivesView.setVisibility(View.GONE);
            lineUpView.setVisibility(View.GONE);
            matchDaySwipeContainer.setVisibility(View.GONE);

            if (id == 1) {
                liveFeedView.setVisibility(View.VISIBLE);
            } else if (id == 2) {
                lineUpView.setVisibility(View.VISIBLE);
            } else if (id == 3) {
                archivesView.setVisibility(View.VISIBLE);
            } else if (id == 4) {
                matchDaySwipeContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * On a ChatHadRead intent the stored read count may have changed, so the badge is recomputed
     * from the existing chatCount without a new query.
     */
    private BroadcastReceiver chatReadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshBadgeCount();
        }
    };

    /**
     * The unread count is chatCount minus the number stored in app prefs under 'badgeCount-' plus
     * the game id, 0 if never stored. E.g. 12 chats with 9 stored shows '3'; zero or a negative
     * result leaves the badge hidden.
     */
    private void refreshBadgeCount() {
        badgeLayout.setVisibility(View.GONE);

        if (currentLiveGame != null) {
            String key = "badgeCount-" + currentLiveGame.getObjectId();
            int count = getAppPrefs().getInt(key, 0);
            count = chatCount - count;

            if (count > 0) {
                badgeLayout.setVisibility(View.VISIBLE);
                badgeCountText.setText("" + count);
            }
        }
    }

    /**
     * A GameInfoDidChanged intent for this screen's game carries a whole Match, which replaces
     * currentLiveGame; intents for other games are ignored. Only the score texts are redrawn here,
     * and the rest of the header waits for the next refresh.
     */
    private BroadcastReceiver gameInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Match match = (Match) intent
                    .getSerializableExtra("currentLiveGame");
            if (currentLiveGame == null || !currentLiveGame.getObjectId().equals(match.getObjectId())) {
                return;
            }
            currentLiveGame = match;

            updateScoreText();
        }
    };

    /**
     * Builds the score dialog on first use and keeps it in updateScoreDialog; later calls show the
     * stored dialog again. The four field references are looked up once from view and then reused.
     * Inputs are filled in display order, so the home input holds whatever the header's home slot
     * shows, the opponent's stored away score when the team plays away. Button listeners are set
     * again on every call.
     */
    private void showUpdateScoreDialog() {
        if (updateScoreDialog == null) {
            updateScoreDialog = new MaterialDialog.Builder(ViewLiveFeedActivity.this)
                    .customView(R.layout.update_score_dialog, false).show();
        } else {
            updateScoreDialog.show();
        }

        View view = updateScoreDialog.getCustomView();

        if (homeTeamNameDialog == null || homeScoreInput == null
                || awayTeamNameDialog == null || awayScoreInput == null) {
            homeTeamNameDialog = (AutofitTextView) view.findViewById(R.id.homeTeamName);
            homeScoreInput = (EditText) view.findViewById(R.id.homeTeamScore);
            awayTeamNameDialog = (AutofitTextView) view.findViewById(R.id.awayTeamName);
            awayScoreInput = (EditText) view.findViewById(R.id.awayTeamScore);
        }

        // Focus starts in the home score input each time the dialog opens.
        homeScoreInput.requestFocus();

        if (currentLiveGame.getPlayAsHome() != null && currentLiveGame.getPlayAsHome()) {
            awayTeamNameDialog.setText(currentLiveGame.getTeamName());
            homeTeamNameDialog.setText(currentTeam.getTeamName());

            awayScoreInput.setText(currentLiveGame.getAwayScore().toString());
            homeScoreInput.setText(currentLiveGame.getHomeScore().toString());
        } else {
            homeTeamNameDialog.setText(currentLiveGame.getTeamName());
            awayTeamNameDialog.setText(currentTeam.getTeamName());

            homeScoreInput.setText(currentLiveGame.getAwayScore().toString());
            awayScoreInput.setText(currentLiveGame.getHomeScore().toString());
        }

        ((Button) view.findViewById(R.id.btnCancel)).setOnClickListener(cancelClickListener);
        ((Button) view.findViewById(R.id.btnUpdate)).setOnClickListener(updateClickListener);
    }

    /**
     * Closes the dialog without saving; the inputs keep their text until the next open refills
     * them.
     */
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (updateScoreDialog.isShowing()) {
                updateScoreDialog.dismiss();
            }
        }
    };

    /**
     * Closes the dialog, checks both inputs, then writes the scores back in stored orientation and
     * saves them. E.g. for a team playing away, entering 2 in the home input and 1 in the away
     * input saves away_team_score 2 for the opponent and home_team_score 1 for the team.
     */
    private View.OnClickListener updateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (updateScoreDialog.isShowing()) {
                updateScoreDialog.dismiss();
            }

            // A score counts as missing when empty after trimming; an error alert then replaces
            // the closed dialog and nothing is saved.
            if (homeScoreInput.getText().toString().trim().equals("")) {
                showErrorAlert("Field Required", "All scores must be filled");
            }
            else if (awayScoreInput.getText().toString().trim().equals("")) {
                showErrorAlert("Field Required", "All scores must be filled");
            }
            else {
                showProgress("Updating score...");
                // The result before the change is captured so a finished game's team results are
                // recomputed only when the edit changes that result.
                String previousResult = GameResults.getMatchResult(currentLiveGame);

                final ParseObject liveObject = ParseObject.createWithoutData(
                        "LiveGame", currentLiveGame.getObjectId());
                if(currentLiveGame.getPlayAsHome() != null && currentLiveGame.getPlayAsHome()) {
                    liveObject.put("home_team_score", Integer.parseInt(homeScoreInput.getText().toString()));
                    liveObject.put("away_team_score", Integer.parseInt(awayScoreInput.getText().toString()));
                } else {
                    liveObject.put("away_team_score", Integer.parseInt(homeScoreInput.getText().toString()));
                    liveObject.put("home_team_score", Integer.parseInt(awayScoreInput.getText().toString()));
                }

                liveObject.saveInBackground(new SaveCallback() {

                    // Builds a RefreshArchive intent for the local broadcast manager;
                    // refreshArchiveReceiver in this class listens for that action.
                    private void broadcastRefreshArchive() {
                        Intent intent = new Intent("RefreshArchive");
                        LocalBroadcastManager.getInstance(ViewLiveFeedActivity.this).sendBroadcast(
                                intent);
                    }

                    // Runs on its own thread because save() blocks; it recomputes and saves the
                    // team's result array, falls back to saveEventually when the save throws, then
                    // posts the RefreshArchive intent from the UI thread.
                    private void saveTeamResultsAndRefresh() {
                        ArrayList results = GameResults.getTeamResults(teamId);
                        final ParseObject teamObject = ParseObject.createWithoutData("Team", teamId);
                        teamObject.put("games_result_array", results);

                        try {
                            teamObject.save();
                        } catch (ParseException e) {
                            e.printStackTrace();
                            teamObject.saveEventually();
                        }

                        runOnUiThread(() -> broadcastRefreshArchive());
                    }

                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            // The scores are read back from the saved object, so currentLiveGame
                            // holds exactly what was written.
                            if (liveObject.has("home_team_score")) {
                                currentLiveGame.setHomeScore(liveObject.getNumber("home_team_score"));
                            }
                            if (liveObject.has("away_team_score")) {
                                currentLiveGame.setAwayScore(liveObject.getNumber("away_team_score"));
                            }

                            updateScoreText();

                            // The updated Match travels in a GameInfoDidChanged intent, the same
                            // action gameInfoReceiver listens for.
                            Intent intent = new Intent("GameInfoDidChanged");
                            intent.putExtra("currentLiveGame", currentLiveGame);
                            LocalBroadcastManager.getInstance(ViewLiveFeedActivity.this).sendBroadcast(intent);

                            // Team results only change for finished games, and only when the new
                            // scores give a different result from the one captured before the
                            // save.
                            if(currentLiveGame.getIsGameOver() != null && currentLiveGame.getIsGameOver()) {
                                String result = GameResults.getMatchResult(currentLiveGame);

                                if(!result.equals(previousResult)) {
                                    new Thread(() -> saveTeamResultsAndRefresh()).start();
                                }
                            }

                            dismissProgressDialog();

                            showSuccessAlert("Update Score", "Success");
                        } else {
                            // On failure the dialog is reopened and refilled from currentLiveGame,
                            // which the failed save did not change.
                            dismissProgressDialog();

                            showUpdateScoreDialog();
                        }
                    }
                });
            }
        }
    };

    /**
     * Removes a goal post and rewinds the scores it affected. The scoring side's stored score is
     * lowered by one first: the followed team's home score for its own goal, the opponent's away
     * score otherwise. After that save succeeds, every scored or highlight post from the deleted
     * one up to the newest, indices position down to 0 since the feed is newest first, has its
     * score string lowered on the same side and saved in the background; only then is the post
     * itself deleted.
     */
    final void deleteGoalAndUpdateScores(final FeedItem item, final int position) {
        teamScoreDecremented = false;

        // getIsOpposition false means the followed team scored the goal being deleted.
        if (!item.getIsOpposition()) {
            // update home score
            currentLiveGame.setHomeScore(currentLiveGame.getHomeScore().intValue() - 1);
            teamScoreDecremented = true;
        } else {
            currentLiveGame.setAwayScore(currentLiveGame.getAwayScore().intValue() - 1);
        }

        final ParseObject liveObject = ParseObject.createWithoutData(
                "LiveGame", currentLiveGame.getObjectId());
        liveObject.put("home_team_score", currentLiveGame.getHomeScore());
        liveObject.put("away_team_score", currentLiveGame.getAwayScore());
        liveObject.saveInBackground(new SaveCallback() {

            @Override
            public void done(ParseException e) {
                if (e == null) {
                    // updateHeader redraws the header with the lowered scores before the feed
                    // strings are rewound.
                    updateHeader();

                    for (int i = position; i >= 0; i--) {
                        FeedItem feedItem = (FeedItem) liveFeedItems.get(i);
                        String scoreText = "";
                        // Score strings read 'h - a' in display orientation, and highlight posts
                        // wrap them in square brackets, so the brackets are stripped before
                        // splitting on '-'.
                        if (feedItem.getFeedType().equals("highlight")
                                || feedItem.getFeedType().equals("scored")) {
                            scoreText = feedItem.getScore();
                            if (feedItem.getFeedType().equals("highlight")) {
                                scoreText = scoreText.replace("[", "");
                                scoreText = scoreText.replace("]", "");
                            }

                            String[] scoreComps = scoreText.split("-");

                            int homeScore = Integer.valueOf(scoreComps[0]
                                    .trim());
                            int awayScore = Integer.valueOf(scoreComps[1]
                                    .trim());

                            // In display orientation the followed team's number is first when it
                            // plays at home and second when away, so the side to lower follows
                            // from the home/away choice and teamScoreDecremented; a number already
                            // at 0 is left alone. E.g. a team playing away deletes its own goal:
                            // '[ 1 - 3 ]' becomes '1 - 3', awayScore 3 drops to 2 and '[ 1 - 2 ]'
                            // is written.
                            if (currentLiveGame.getPlayAsHome()) // self = home
                            {
                                if (teamScoreDecremented && homeScore > 0) {
                                    homeScore--;
                                } else if (!teamScoreDecremented
                                        && awayScore > 0) {
                                    awayScore--;
                                }
                            } else // self = away
                            {
                                if (teamScoreDecremented && awayScore > 0) {
                                    awayScore--;
                                } else if (!teamScoreDecremented
                                        && homeScore > 0) {
                                    homeScore--;
                                }
                            }

                            // The string is rebuilt in the format of the post's type, brackets and
                            // spaces included.
                            if (feedItem.getFeedType().equals("highlight")) {
                                scoreText = "[ " + homeScore + " - "
                                        + awayScore + " ]";
                            } else {
                                scoreText = homeScore + " - " + awayScore;
                            }

                            // update live feed score here
                            ParseObject feedObject = ParseObject
                                    .createWithoutData("LiveFeed",
                                            feedItem.getObjectId());
                            feedObject.put("score", scoreText);

                            // Each post is saved in the background; the local item changes only
                            // when its save succeeds, and a failure is logged while the loop goes
                            // on to the next post.
                            final String savedScore = scoreText;
                            feedObject.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e1) {
                                    if (e1 == null) {
                                        feedItem.setScore(savedScore);
                                        liveFeedAdapter.notifyDataSetChanged();
                                    } else {
                                        e1.printStackTrace();
                                    }
                                }
                            });
                        }
                    }

                    // The post is deleted only after the score rewinding, so the loop still finds
                    // the deleted post at its position.
                    deleteLiveFeedItem(item, position);

                } else {
                    // On failure no feed post is changed or deleted, and the progress dialog is
                    // closed before the error alert.
                    e.printStackTrace();
                    dismissProgressDialog();
                    showErrorAlert("Oopps!",
                            "There is a problem while deleting a post.\nPlease try again later");
                }
            }

        });
    }

    /**
     * Deletes the post by its object id and, on success, removes it from liveFeedItems at the same
     * position and sends the game in a LiveGameHadEdited intent. The progress dialog is closed
     * whatever the outcome, which also ends the dialog the goal path leaves open.
     */
    final void deleteLiveFeedItem(final FeedItem item, final int position) {
        // delete the selected live feed
        final ParseObject liveFeedObject = ParseObject.createWithoutData(
                "LiveFeed", item.getObjectId());
        liveFeedObject.deleteInBackground(new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                dismissProgressDialog();

                if (e != null) {
                    showErrorAlert("Oopps!",
                            "There is a problem while deleting a post.\nPlease try again later");
                } else {
                    liveFeedItems.remove(position);
                    liveFeedAdapter.notifyDataSetChanged();

                    Intent intent = new Intent("LiveGameHadEdited");
                    intent.putExtra("currentLiveGame", currentLiveGame);
                    LocalBroadcastManager
                            .getInstance(ViewLiveFeedActivity.this)
                            .sendBroadcast(intent);
                }
            }
        });
    }

    // ============================ Public Methods =================================

    public void groupChatClicked(View view) {
        // Chat opens only when both the team and the game have loaded, since both travel in the
        // intent.
        if (currentLiveGame != null && currentTeam != null) {
            Intent intent = new Intent(this, GroupChatActivity.class);
            intent.putExtra("currentTeam", currentTeam);
            intent.putExtra("currentLiveGame", currentLiveGame);
            startActivity(intent);

            overridePendingTransition(R.anim.push_to_left_in, R.anim.push_to_left_out);
        }
    }

    /**
     * Opens the owner's menu, reached through the option button shown for finished games. The
     * title puts the home side first: team v opponent when playing at home, otherwise opponent v
     * team, with a missing home flag counted as away.
     */
    public void btnOptionClicked(View view) {
        String dialogTitle = currentTeam.getTeamName() + " v " +
                currentLiveGame.getTeamName() + " Live Feed";
        if (currentLiveGame.getPlayAsHome() == null || !currentLiveGame.getPlayAsHome()) {
            dialogTitle = currentLiveGame.getTeamName() + " v " +
                    currentTeam.getTeamName() + " Live Feed";
        }
        optionsDialog = new MaterialDialog.Builder(this)
                .title("Live Feed")
                .content(dialogTitle)
                .positiveText("Export Live Feed")
                .stackingBehavior(StackingBehavior.ALWAYS)
                .btnStackedGravity(GravityEnum.CENTER)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // This callback swaps the menu for an export dialog whose callbacks either
                        // save the feed image to the gallery or share it.
                        dialog.dismiss();

                        optionsDialog = new MaterialDialog.Builder(ViewLiveFeedActivity.this)
                                .title("Export Live Feed")
                                .content(currentTeam.getTeamName() + " v " + currentLiveGame.getTeamName())
                                .positiveText("Save to Gallery")
                                .stackingBehavior(StackingBehavior.ALWAYS)
                                .btnStackedGravity(GravityEnum.CENTER)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        dialog.dismiss();

                                        // Capture and save both run inside this callback; success
                                        // is judged only by whether saveBitmapToGallery returned a
                                        // URI.
                                        showLoading();

                                        Bitmap bitmap = captureFeedBitmap();
                                        Uri uri = saveBitmapToGallery(bitmap);

                                        dismissProgressDialog();

                                        if (uri != null) {
                                            showSuccessAlert("Save to Gallery", "Success");
                                        } else {
                                            showErrorAlert("Export Live Feed", "Failed to save image.\nPlease try again");
                                        }
                                    }
                                })
                                .negativeText("Send via email")
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        dialog.dismiss();

                                        // The share subject uses the same home-first title rule as
                                        // the menu.
                                        String dialogTitle = currentTeam.getTeamName() + " v " + currentLiveGame.getTeamName() + " Live Feed";
                                        if (currentLiveGame.getPlayAsHome() == null || !currentLiveGame.getPlayAsHome()) {
                                            dialogTitle = currentLiveGame.getTeamName() + " v " + currentTeam.getTeamName() + " Live Feed";
                                        }

                                        Bitmap bitmap = captureFeedBitmap();
                                        Uri uri = saveBitmapToGallery(bitmap);

                                        // The saved image file is passed as EXTRA_STREAM, a
                                        // FileProvider content URI the chosen app may read, with the
                                        // title as subject, and the user picks the app through a
                                        // chooser.
                                        Intent intent = new Intent(Intent.ACTION_SEND);
                                        intent.setType("image/jpeg");
                                        intent.putExtra(Intent.EXTRA_SUBJECT, dialogTitle);
                                        intent.putExtra(Intent.EXTRA_STREAM, uri == null ? null : FileProvider.getUriForFile(
                                                ViewLiveFeedActivity.this, "bradazo.live.scoring.app.fileprovider", new File(uri.getPath())));
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                        startActivity(Intent.createChooser(intent, "Send mail..."));
                                    }
                                })
                                .neutralText("Cancel")
                                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        dialog.dismiss();
                                    }
                                })
                                .build();
                        optionsDialog.show();
                    }
                })
                .negativeText("Edit Score")
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Edit Score closes the menu and opens the same score dialog as the edit
                        // button.
                        dialog.dismiss();
                        showUpdateScoreDialog();
                    }
                })
                .neutralText("Cancel")
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .build();
        optionsDialog.show();
    }

    /**
     * When this is the only activity in its task there is nothing behind it, so FollowingActivity
     * is started with NEW_TASK and CLEAR_TOP and this screen finishes; otherwise normal back
     * navigation runs.
     */
    public void btnBackClicked(View view) {
        if (isTaskRoot()) {
            Intent intent = new Intent(this, FollowingActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            overridePendingTransition(R.anim.push_to_right_in, R.anim.push_to_right_out);
            finish();
        } else {
            onBackPressed();
        }
    }

    /**
     * Each tab button carries its tab number, '1' to '4', as its tag.
     */
    public void tabBtnClicked(View view) {
        selectTab(Integer.valueOf(view.getTag().toString()));
    }

    public void btnEditClicked(View view) {
        showUpdateScoreDialog();
    }

    public void playerTapped(View view) {
        // do nothing here
    }

    /**
     * Opens the full archive screen for the team, only on a full screen and only once the team has
     * loaded.
     */
    public void archiveClicked(View view) {
        if (!withoutArchive && !isFromMatchDay && currentTeam != null) {
            Intent intent = new Intent(this, ArchivedGamesActivity.class);
            intent.putExtra("currentTeam", currentTeam);
            startActivity(intent);

            overridePendingTransition(R.anim.push_to_left_in, R.anim.push_to_left_out);
        }
    }

    /**
     * Opens the sponsor link in a viewer only when the team has a non-blank link.
     */
    public void sponsorClicked(View view) {
        if (isNotBlank(currentTeam.getSponsorLink())) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(currentTeam.getSponsorLink()));
            startActivity(intent);
        }
    }

    /**
     * Opens an email composer with a fixed recipient and subject for reporting that the team has a
     * sponsor, through a chooser.
     */
    public void noSponsorClicked(View view) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "contact@mail.example" });
        intent.putExtra(Intent.EXTRA_SUBJECT, "Our team has a sponsor");
        intent.setType("text/html");
        startActivity(Intent.createChooser(intent, "Send mail"));
    }

    public void substitutionClicked(View view) {
    }

    /**
     * Binds views, wires the three swipe refreshers and three local receivers, reads the intent
     * and starts loading. Score-header views are looked up in the inflated header rather than the
     * activity, because the header lives inside the live feed list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_live_feed);

        liveFeedListView = (ListView) findViewById(R.id.listView);

        // Inflate header and add it to the list view
        View header = getLayoutInflater().inflate(R.layout.livefeed_header, null);
        // As a list header the score header scrolls with the feed and shifts every list position
        // by one.
        liveFeedListView.addHeaderView(header);

        groupChatLayout = (RelativeLayout) findViewById(R.id.groupChatLayout);

        titleText = (AutofitTextView) findViewById(R.id.title);
        membersText = (TextView) findViewById(R.id.teamMembers);

        gameIndicatorView = (TextView) header.findViewById(R.id.gameIndicator);
        gameTimeText = (AutofitTextView) header.findViewById(R.id.gameTime);

        homeTeamImageView = (ImageView) header.findViewById(R.id.homeTeamImage);
        homeTeamNameText = (AutofitTextView) header.findViewById(R.id.homeTeamName);
        homeTeamInitialText = (AutofitTextView) header.findViewById(R.id.homeTeamInitial);
        homeScoreText = (TextView) header.findViewById(R.id.homeTeamScore);

        awayTeamImageView = (ImageView) header.findViewById(R.id.awayTeamImage);
        awayTeamInitialText = (AutofitTextView) header.findViewById(R.id.awayTeamInitial);
        awayTeamNameText = (AutofitTextView) header.findViewById(R.id.awayTeamName);
        awayScoreText = (TextView) header.findViewById(R.id.awayTeamScore);

        leagueText = (TextView) header.findViewById(R.id.teamLeague);
        kickOffDateText = (TextView) header.findViewById(R.id.kickOffDate);
        followersText = (AutofitTextView) header.findViewById(R.id.teamFollowers);

        badgeLayout = (RelativeLayout) findViewById(R.id.badgeView);
        badgeCountText = (AutofitTextView) findViewById(R.id.badgeCount);

        bradazoIconView = (ImageView) findViewById(R.id.bradazoIcon);
        editButton = (ImageButton) findViewById(R.id.btnEdit);
        optionButton = (ImageButton) findViewById(R.id.btnOption);
        lineUpButton = (Button) findViewById(R.id.btnLineUp);
        archiveButton = (Button) findViewById(R.id.btnArchive);
        liveFeedView = (RelativeLayout) findViewById(R.id.liveFeedView);
        lineUpView = (RelativeLayout) findViewById(R.id.lineUpView);
        lineUpScrollView = (ScrollView) findViewById(R.id.lineUpScrollView);
        noLineUpText = (TextView) findViewById(R.id.noLineUpText);
        fieldLayout = (RelativeLayout) findViewById(R.id.fieldLayout);
        benchLayout = (LinearLayout) findViewById(R.id.benchLayout);
        archivesView = (RelativeLayout) findViewById(R.id.archivesView);
        archiveListView = (ListView) findViewById(R.id.archiveListView);

        // Until updateHeader decides ownership, everyone sees the icon and neither the edit nor
        // the option button.
        bradazoIconView.setVisibility(View.VISIBLE);
        optionButton.setVisibility(View.GONE);
        editButton.setVisibility(View.GONE);

        tabButtonLayout = (LinearLayout) findViewById(R.id.tabBtnView);

        liveFeedSwipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        // A swipe on the feed reruns loadLiveGame, which refreshes the header, feed and lineup
        // and, on a full screen, the other tabs too; it does nothing until the team has loaded.
        liveFeedSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (currentTeam != null) {
                    loadLiveGame();
                }
            }
        });
        liveFeedSwipeContainer.setColorSchemeColors(ContextCompat.getColor(getApplicationContext(), android.R.color.holo_blue_bright),
                ContextCompat.getColor(getApplicationContext(), android.R.color.holo_green_light),
                ContextCompat.getColor(getApplicationContext(), android.R.color.holo_orange_light),
                ContextCompat.getColor(getApplicationContext(), android.R.color.holo_red_light));

        matchDaySwipeContainer = (SwipeRefreshLayout) findViewById(R.id.matchDaySwipeContainer);
        // A match-day swipe reloads only the match-day list, and only on a full screen.
        matchDaySwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!withoutArchive && !isFromMatchDay) {
                    loadMatchDayGames();
                }
            }
        });
        matchDaySwipeContainer.setColorSchemeColors(ContextCompat.getColor(getApplicationContext(), android.R.color.holo_blue_bright),
                ContextCompat.getColor(getApplicationContext(), android.R.color.holo_green_light),
                ContextCompat.getColor(getApplicationContext(), android.R.color.holo_orange_light),
                ContextCompat.getColor(getApplicationContext(), android.R.color.holo_red_light));

        matchDayListView = (ListView) findViewById(R.id.matchDayListView);
        matchDayListView
                .setOnItemClickListener(matchDayItemClickListener);

        archiveSwipeContainer = (SwipeRefreshLayout) findViewById(R.id.archiveSwipeContainer);
        archiveSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!withoutArchive && !isFromMatchDay) {
                    loadArchivedGames();
                }
            }
        });
        archiveSwipeContainer.setColorSchemeColors(ContextCompat.getColor(getApplicationContext(), android.R.color.holo_blue_bright),
                ContextCompat.getColor(getApplicationContext(), android.R.color.holo_green_light),
                ContextCompat.getColor(getApplicationContext(), android.R.color.holo_orange_light),
                ContextCompat.getColor(getApplicationContext(), android.R.color.holo_red_light));
        archiveListView.setOnItemClickListener(archiveItemClickListener);

        // dayFormat must exist before the first updateHeader, which formats the kickoff date with
        // it.
        dayFormat = new SimpleDateFormat("dd MMM");

        // Receivers are registered before any load starts; refreshArchiveReceiver is already set
        // here because field initializers run before onCreate.
        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(chatReadReceiver,
                        new IntentFilter("ChatHadRead"));

        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(gameInfoReceiver,
                        new IntentFilter("GameInfoDidChanged"));

        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(refreshArchiveReceiver,
                        new IntentFilter("RefreshArchive"));

        // A Team extra takes precedence over a teamID string; with a Team, teamId is rebuilt from
        // its getObjectId value.
        if (getIntent().getSerializableExtra("currentTeam") != null) {
            currentTeam = (Team) getIntent().getSerializableExtra("currentTeam");
            teamId = new String(currentTeam.getObjectId());
        } else {
            teamId = getIntent().getStringExtra("teamID");
        }
        // The game is optional; without it loadLiveGame picks one from the team's games.
        if (getIntent().getSerializableExtra("currentLiveGame") != null) {
            currentLiveGame = (Match) getIntent().getSerializableExtra("currentLiveGame");
        }

        isOwner = false;
        // 'withoutArchieve' is the key the archive taps put into their intents, so both spellings
        // must match.
        withoutArchive = getIntent().getBooleanExtra("withoutArchieve", false);
        isFromMatchDay = getIntent().getBooleanExtra("isFromMatchDay", false);

        // The arrow is hidden on single-game screens, where archiveClicked does nothing.
        if (withoutArchive || isFromMatchDay) {
            ImageView arrowImage = (ImageView) findViewById(R.id.arrow);
            arrowImage.setVisibility(View.GONE);
        }

        // Premium users get the fixtures list in the archive tab, so the button label follows the
        // same check as loadArchivedGames.
        if(isPremiumUser()) {
            archiveButton.setText("FIXTURES");
        } else {
            archiveButton.setText("PAST GAMES");
        }

        // Without a Team object the team is fetched first; loadTeam then calls loadGameData
        // itself.
        if (currentTeam == null) {
            loadTeam();
        } else {
            loadGameData();
        }
    }

    /**
     * Cancelling the timer stops further loadLiveGame runs, and the three receivers are
     * unregistered so no more intents reach this activity after it is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(chatReadReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gameInfoReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshArchiveReceiver);

        super.onDestroy();
    }

    /**
     * A RefreshArchive intent reloads only the match-day games; the archive list itself reloads on
     * a swipe or through loadLiveGame.
     */
    private BroadcastReceiver refreshArchiveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadMatchDayGames();
        }
    };
}
