/*
 * Shows one AFL live game for a followed team in four tabs: a list header with the scoreboard and
 * quarter scores above the live feed, a lineup formation, finished games, and match-day games.
 * When no team was passed in, loadTeam fetches it first. refreshViews then either fetches the game
 * through loadCurrentGame, which calls it again, or fills the header and starts the feed, lineup,
 * archive and match-day queries. Parse callbacks write into shared fields such as currentLiveGame,
 * liveFeedItems and canEdit, which later steps read. Score edits and feed deletions save the
 * LiveGame, refresh the header and announce the change by local broadcast.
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
import android.text.Editable;
import android.text.TextWatcher;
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapters.AFLLiveFeedAdapter;
import app.adapters.LiveFeedAdapter;
import app.adapters.GameAdapter;
import app.adapters.MatchdayAdapter;

import app.model.FeedItem;
import app.model.LineupPlayer;
import app.model.Match;
import app.model.Team;
import app.model.TeamSummary;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.StackingBehavior;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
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
import java.util.List;
import java.util.Random;

import me.grantland.widget.AutofitTextView;

import org.json.JSONException;
import org.json.JSONObject;

import bradazo.live.scoring.app.BaseActivity;
import bradazo.live.scoring.app.R;
import bradazo.live.scoring.app.utilities.PhotoViewActivity;

/**
 * Helpers such as showProgress, showErrorAlert, loadImage, getInitials, isNotBlank, findViewByTag
 * and getAppPrefs are inherited from BaseActivity and used here without being defined in this
 * class.
 */
public class ViewAFLLiveFeedActivity extends BaseActivity {

    /**
     * The feed list's first row is the score header inflated in onCreate, so the header scrolls
     * together with the feed items.
     */
    private ListView liveFeedList;
    private ImageView bradazoIcon;
    private AutofitTextView titleText, leagueText, followersText;
    private TextView teamMembersText, kickOffDateText;
    private TextView gameIndicator, gameTimeText;
    private AutofitTextView homeTeamInitial, homeTeamName, homeQuarterTeamName,
            awayTeamInitial, awayTeamName, awayQuarterTeamName;
    /**
     * One box per quarter and side, each showing a "goals.behinds" string. updateQuarterScores
     * fills them from the game's quarter JSON.
     */
    private EditText homeQ1Input, awayQ1Input, homeQ2Input, awayQ2Input, homeQ3Input, awayQ3Input,
            homeQ4Input, awayQ4Input;
    /**
     * The big total and the "goals.behinds" subscore for each side of the header.
     */
    private TextView homeScoreText, homeSubscoreText, awayScoreText, awaySubscoreText;
    private ImageButton editButton, optionButton;
    /**
     * These four containers are toggled by showTab, and only the selected one is visible.
     */
    private RelativeLayout liveFeedView, archivesView, groupChatLayout, badgeView;
    private ScrollView lineUpView;
    private LinearLayout tabButtonsView;
    /**
     * Each tab with a list has its own pull-to-refresh container. The live feed one stops spinning
     * when loadLiveFeed's results arrive, and the other two stop when their own queries return.
     */
    private SwipeRefreshLayout liveFeedSwipeLayout, archiveSwipeLayout, matchDaySwipeLayout;
    private ListView archiveListView, matchDayListView;

    /**
     * Null until loadTeam finishes when the intent carried only a team id. refreshViews and most
     * click handlers read it without a null check.
     */
    private Team currentTeam;
    /**
     * Null until loadCurrentGame finishes when no game was passed in. Its home fields and HomeQn
     * keys hold the followed team's figures and its away fields the opposition's, whatever the
     * venue. The views swap the two sides when getPlayAsHome is false.
     */
    private Match currentLiveGame;
    /**
     * archiveGames holds Match objects and matchDayGames holds TeamSummary objects. The item click
     * listeners cast list entries to these types, and each load replaces the whole list.
     */
    private ArrayList archiveGames, matchDayGames;
    /**
     * Used only by loadTeam, when no Team object came with the intent.
     */
    private String teamId;
    private ParseUser currentUser;

    /**
     * Rebuilt on every feed load and null before the first one completes. The delete paths and
     * captureFeedBitmap use it.
     */
    AFLLiveFeedAdapter liveFeedAdapter;
    private GameAdapter archiveAdapter;
    private MatchdayAdapter matchDayAdapter;

    /**
     * Ordered newest first, because loadLiveFeed sorts by updated_date descending.
     * removeFeedItemWithScore depends on this: lower indices are newer items.
     */
    private ArrayList liveFeedItems;

    /**
     * Formats kickoff dates as day and short month, for example "07 Mar", in the header and for
     * pre-game dates that are already past.
     */
    private SimpleDateFormat dateFormat;

    /**
     * Shows how many chat messages are unread, as computed by updateBadge.
     */
    private AutofitTextView badgeCountText;
    /**
     * Binds every view, sets up the three refresh containers and both broadcast receivers, reads
     * the intent extras, and then loads the team or goes straight to refreshViews. Because the
     * header is a separate inflated view, the score widgets are looked up on it rather than on the
     * activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_afllive_feed);

        liveFeedList = (ListView) findViewById(R.id.listView);
        // The header is inflated without a parent and added to the list, so its views are found
        // through listViewHeader rather than through the activity.
        View listViewHeader = getLayoutInflater().inflate(R.layout.afl_livefeed_header, null);
        liveFeedList.addHeaderView(listViewHeader);

        titleText = (AutofitTextView) findViewById(R.id.title);
        teamMembersText = (TextView)findViewById(R.id.teamMembers);
        leagueText = (AutofitTextView)listViewHeader.findViewById(R.id.teamLeague);
        kickOffDateText = (TextView)listViewHeader.findViewById(R.id.kickOffDate);
        followersText = (AutofitTextView)listViewHeader.findViewById(R.id.teamFollowers);

        gameIndicator = (TextView)listViewHeader.findViewById(R.id.gameIndicator);
        gameTimeText = (TextView)listViewHeader.findViewById(R.id.gameTime);

        homeTeamImage = (ImageView)listViewHeader.findViewById(R.id.homeTeamImage);
        homeTeamInitial = (AutofitTextView)listViewHeader.findViewById(R.id.homeTeamInitial);
        homeTeamName = (AutofitTextView)listViewHeader.findViewById(R.id.homeTeamName);
        homeQuarterTeamName = (AutofitTextView)listViewHeader.findViewById(R.id.homeTeamName2);
        homeScoreText = (TextView)listViewHeader.findViewById(R.id.homeTeamScore);
        homeSubscoreText = (TextView)listViewHeader.findViewById(R.id.homeTeamSubscore);

        awayTeamImage = (ImageView)listViewHeader.findViewById(R.id.awayTeamImage);
        awayTeamInitial = (AutofitTextView)listViewHeader.findViewById(R.id.awayTeamInitial);
        awayTeamName = (AutofitTextView)listViewHeader.findViewById(R.id.awayTeamName);
        awayQuarterTeamName = (AutofitTextView)listViewHeader.findViewById(R.id.awayTeamName2);
        awayScoreText = (TextView)listViewHeader.findViewById(R.id.awayTeamScore);
        awaySubscoreText = (TextView)listViewHeader.findViewById(R.id.awayTeamSubscore);

        homeQ1Input = (EditText)listViewHeader.findViewById(R.id.homeQ1);
        awayQ1Input = (EditText)listViewHeader.findViewById(R.id.awayQ1);
        homeQ2Input = (EditText)listViewHeader.findViewById(R.id.homeQ2);
        awayQ2Input = (EditText)listViewHeader.findViewById(R.id.awayQ2);
        homeQ3Input = (EditText)listViewHeader.findViewById(R.id.homeQ3);
        awayQ3Input = (EditText)listViewHeader.findViewById(R.id.awayQ3);
        homeQ4Input = (EditText)listViewHeader.findViewById(R.id.homeQ4);
        awayQ4Input = (EditText)listViewHeader.findViewById(R.id.awayQ4);

        groupChatLayout = (RelativeLayout)findViewById(R.id.groupChatLayout);
        badgeView = (RelativeLayout)findViewById(R.id.badgeView);
        badgeCountText = (AutofitTextView)findViewById(R.id.badgeCount);

        bradazoIcon = (ImageView)findViewById(R.id.bradazoIcon);
        editButton = (ImageButton)findViewById(R.id.btnEdit);
        optionButton = (ImageButton)findViewById(R.id.btnOption);

        liveFeedView = (RelativeLayout)findViewById(R.id.liveFeedView);
        lineUpView = (ScrollView) findViewById(R.id.lineUpView);
        formationLayout = findViewById(R.id.formationLayout);
        archivesView = (RelativeLayout)findViewById(R.id.archivesView);
        archiveListView = (ListView)findViewById(R.id.archiveListView);
        tabButtonsView = (LinearLayout) findViewById(R.id.tabBtnView);

        // Initial toolbar state. updateGameHeader later swaps the icon for the edit button when
        // the user may edit, or for the option button once the game is over.
        bradazoIcon.setVisibility(View.VISIBLE);
        optionButton.setVisibility(View.GONE);
        editButton.setVisibility(View.GONE);

        liveFeedSwipeLayout = (SwipeRefreshLayout)findViewById(R.id.swipeContainer);
        liveFeedSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refetching the game leads to refreshViews, which reloads the header, feed and
                // lineup. The new feed adapter then stops the spinner.
                loadCurrentGame();
            }
        });

        // Scheme colors for animation
        liveFeedSwipeLayout.setColorSchemeColors(
                ContextCompat.getColor(getApplicationContext(), android.R.color.holo_blue_bright),
                ContextCompat.getColor(getApplicationContext(), android.R.color.holo_green_light),
                ContextCompat.getColor(getApplicationContext(), android.R.color.holo_orange_light),
                ContextCompat.getColor(getApplicationContext(), android.R.color.holo_red_light));

        archiveSwipeLayout = (SwipeRefreshLayout)findViewById(R.id.archiveSwipeContainer);
        archiveSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Screens opened from an archive row or a match-day row never load these lists, so
                // the refresh does nothing there.
                if (!isWithoutArchive && !isFromMatchDay) {
                    loadFinishedGames();
                }
            }
        });
        // Scheme colors for animation
        archiveSwipeLayout.setColorSchemeColors(
                ContextCompat.getColor(getApplicationContext(), android.R.color.holo_blue_bright),
                ContextCompat.getColor(getApplicationContext(), android.R.color.holo_green_light),
                ContextCompat.getColor(getApplicationContext(), android.R.color.holo_orange_light),
                ContextCompat.getColor(getApplicationContext(), android.R.color.holo_red_light));

        archiveListView.setOnItemClickListener(archiveItemClickListener);

        matchDaySwipeLayout = (SwipeRefreshLayout)findViewById(R.id.matchDaySwipeContainer);
        matchDaySwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!isWithoutArchive && !isFromMatchDay) {
                    loadMatchDayGames();
                }
            }
        });

        // Scheme colors for animation
        matchDaySwipeLayout.setColorSchemeColors(
                ContextCompat.getColor(getApplicationContext(), android.R.color.holo_blue_bright),
                ContextCompat.getColor(getApplicationContext(), android.R.color.holo_green_light),
                ContextCompat.getColor(getApplicationContext(), android.R.color.holo_orange_light),
                ContextCompat.getColor(getApplicationContext(), android.R.color.holo_red_light));

        matchDayListView = (ListView)findViewById(R.id.matchDayListView);
        matchDayListView.setOnItemClickListener(matchDayItemClickListener);
        // Shared by the kickoff date text and the pre-game countdown fallback in updateGameHeader.
        dateFormat = new SimpleDateFormat("dd MMM");

        // Both receivers are registered here and unregistered in onDestroy, so they live exactly
        // as long as the activity. chatReadReceiver recomputes the badge, and gameInfoReceiver
        // picks up score changes made here or on other screens.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(chatReadReceiver,
                new IntentFilter("ChatHadRead"));

        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(gameInfoReceiver,
                new IntentFilter("GameInfoDidChanged"));

        // Keyed by each player's tag position, so a position appears at most once. A later player
        // for the same tag replaces an earlier one.
        lineUpPlayers = new Hashtable<>();

        if(getIntent().getSerializableExtra("currentTeam") != null) {
            currentTeam = (Team) getIntent().getSerializableExtra("currentTeam");
        }

        if(getIntent().getSerializableExtra("currentLiveGame") != null) {
            currentLiveGame = (Match) getIntent().getSerializableExtra("currentLiveGame");
        }

        // The team id is read even when a Team was passed, but it is only used if currentTeam is
        // still null below.
        teamId = getIntent().getStringExtra("teamID");
        currentUser = ParseUser.getCurrentUser();
        // Starts false. Only updateGameHeader sets it to true, and nothing in this class resets
        // it.
        canEdit = false;
        // Set when this screen was opened from an archive row ("withoutArchieve") or from a
        // match-day row. Either flag turns off the archive and match-day loads and tabs.
        isWithoutArchive = getIntent().getBooleanExtra("withoutArchieve",false);
        isFromMatchDay = getIntent().getBooleanExtra("isFromMatchDay", false);

        // Hide the arrow when opened from match day or from an archived game
        if (isWithoutArchive || isFromMatchDay) {
            ImageView arrowImage = (ImageView)findViewById(R.id.arrow);
            arrowImage.setVisibility(View.GONE);
        }

        // Without a team, nothing can be shown. loadTeam fetches it and then calls refreshViews
        // itself.
        if (currentTeam == null) {
            loadTeam();
        } else {
            refreshViews();
        }
    }

    private Hashtable lineUpPlayers;
    /**
     * Holds the lineup position labels, each found by a numeric string tag.
     */
    private View formationLayout;
    private AutofitTextView awayTeamNameDialog,homeTeamNameDialog;
    /**
     * These dialog views belong to the score dialog and are looked up once in showEditScoreDialog.
     * They stay null until that dialog has been shown.
     */
    private EditText homeBehindsInput, homeGoalsInput, awayBehindsInput, awayGoalsInput;
    private TextView homeScoreDialogText, awayScoreDialogText;
    /**
     * Created on first use and reused afterwards, so the text watchers on its inputs are attached
     * only once.
     */
    private MaterialDialog scoreDialog;
    private ImageView homeTeamImage, awayTeamImage;

    /**
     * Looked up in captureFeedBitmap each time an export is made.
     */
    private LinearLayout gameScoreHeader;
    /**
     * Opens another instance of this activity for the tapped finished game, passing the team and
     * the game. "withoutArchieve" is set so the nested screen skips its own archive and match-day
     * loading. The position indexes archiveGames directly because the archive list has no header
     * row.
     */
    private AdapterView.OnItemClickListener archiveItemClickListener = new AdapterView.OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            if (archiveGames != null && archiveGames.size() > 0) {
                final Match archiveGame = (Match) archiveGames.get(position);
                Intent archiveIntent = new Intent(ViewAFLLiveFeedActivity.this, ViewAFLLiveFeedActivity.class);
                archiveIntent.putExtra("currentTeam", currentTeam);
                archiveIntent.putExtra("currentLiveGame", archiveGame);
                archiveIntent.putExtra("withoutArchieve", true);
                startActivity(archiveIntent);
                overridePendingTransition(R.anim.push_to_left_in, R.anim.push_to_left_out);

            }
        }
    };

    /**
     * Tapping the game already on screen switches to the feed tab. Any other game opens a new
     * screen chosen by sport, with "isFromMatchDay" set. currentLiveGame is never null here,
     * because match-day games are only loaded from refreshViews after a game exists.
     */
    private AdapterView.OnItemClickListener matchDayItemClickListener = new AdapterView.OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            if (matchDayGames != null && matchDayGames.size() > 0) {

                TeamSummary teamSummary = (TeamSummary) matchDayGames.get(position);

                Match game = teamSummary.getMatch();
                // if current game is tapped
                if (game.getObjectId().equals(currentLiveGame.getObjectId())) {
                    showTab(1);
                } else {
                    Intent viewIntent = null;

                    // AFL games reuse this class, and every other sport opens
                    // ViewLiveFeedActivity.
                    if (teamSummary.getSport().equals("AFL")) {
                        viewIntent = new Intent(ViewAFLLiveFeedActivity.this, ViewAFLLiveFeedActivity.class);
                    } else {
                        viewIntent = new Intent(ViewAFLLiveFeedActivity.this, ViewLiveFeedActivity.class);
                    }

                    // Only the team id is passed, not a Team, so the new screen fetches the team
                    // through loadTeam before it shows anything.
                    viewIntent.putExtra("teamID", teamSummary.getTeamId());
                    viewIntent.putExtra("currentLiveGame", teamSummary.getMatch());
                    viewIntent.putExtra("isFromMatchDay", true);
                    startActivity(viewIntent);
                    overridePendingTransition(R.anim.push_to_left_in, R.anim.push_to_left_out);
                }
            }
        }
    };

    /**
     * Passed to the feed adapter in loadLiveFeed. It opens a full-screen view of the tapped feed
     * photo.
     */
    private LiveFeedAdapter.ImageClickListener photoClickListener = new LiveFeedAdapter.ImageClickListener() {
        @Override
        public void onImageClick(String imageUrl) {
            // Show Image Preview
            Intent photoIntent = new Intent(ViewAFLLiveFeedActivity.this, PhotoViewActivity.class);
            photoIntent.putExtra("imageURL", imageUrl);
            startActivity(photoIntent);
            overridePendingTransition(R.anim.push_to_top_in, R.anim.push_to_top_out);
        }
    };

    /**
     * Live preview of the totals in the score dialog: each side's total is goals times 6 plus
     * behinds. For example, 12 goals and 8 behinds show as 80. The saved values are computed again
     * in updateScoreListener.
     */
    private TextWatcher scoreTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence s, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Clearing a field leaves the previous totals on screen, and they update again once
            // the field has a value.
            if (!s.toString().equals("")) {
                // Totals can only be computed once every field holds a value
                if (homeGoalsInput.getText().toString().trim().equals("")
                        || homeBehindsInput.getText().toString().trim().equals("")
                        || awayGoalsInput.getText().toString().trim().equals("")
                        || awayBehindsInput.getText().toString().trim().equals("")) {
                    return;
                }

                // The fields are parsed as whole numbers. Non-numeric text makes Integer.valueOf
                // throw inside the watcher.
                int homeGoals = Integer.valueOf(homeGoalsInput.getText().toString());
                int homeBehinds = Integer.valueOf(homeBehindsInput.getText().toString());

                int awayGoals = Integer.valueOf(awayGoalsInput.getText().toString());
                int awayBehinds = Integer.valueOf(awayBehindsInput.getText().toString());

                homeScoreDialogText.setText("" + ( (homeGoals * 6) +  homeBehinds ));
                awayScoreDialogText.setText("" + ( (awayGoals * 6) + awayBehinds ));
            }
        }
    };

    /**
     * Closes the score dialog without saving. The inputs keep their text until showEditScoreDialog
     * fills them again.
     */
    private View.OnClickListener cancelScoreListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (scoreDialog.isShowing()) {
                scoreDialog.dismiss();
            }
        }
    };

    /**
     * Saves the dialog's scores to the LiveGame. The dialog's home row is the venue home side, so
     * its values are mapped back to the team's own fields according to getPlayAsHome. After a
     * successful save, the local game, the header and other screens are updated.
     */
    private View.OnClickListener updateScoreListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (scoreDialog.isShowing()) {
                scoreDialog.dismiss();
            }

            // Every one of the four inputs must hold text, and the first empty one shows the same
            // alert.
            if (homeGoalsInput.getText().toString().trim().equals("")) {
                showErrorAlert("Field Required", "All scores must be filled");
            } else if (homeBehindsInput.getText().toString().trim().equals("")) {
                showErrorAlert("Field Required", "All scores must be filled");
            } else if (awayGoalsInput.getText().toString().trim().equals("")) {
                showErrorAlert("Field Required", "All scores must be filled");
            } else if (awayBehindsInput.getText().toString().trim().equals("")) {
                showErrorAlert("Field Required", "All scores must be filled");
            } else {
                showProgress("Updating score...");
                int homeGoals = Integer.valueOf(homeGoalsInput.getText().toString());
                int homeBehinds = Integer.valueOf(homeBehindsInput.getText().toString());

                int awayGoals = Integer.valueOf(awayGoalsInput.getText().toString());
                int awayBehinds = Integer.valueOf(awayBehindsInput.getText().toString());

                // Same rule as the preview: goals are worth 6 and behinds 1. For example, 10 goals
                // and 7 behinds give 67.
                final int homeTeamScore = (homeGoals * 6) + homeBehinds;
                final int awayTeamScore = (awayGoals * 6) + awayBehinds;
                // A pointer with only the object id, so the save sends just the fields put below.
                final ParseObject liveGame = ParseObject.createWithoutData("LiveGame", currentLiveGame.getObjectId());

                JSONObject aflObject = null;

                // Check if your team is the home team and the opposition is the away team
                if (currentLiveGame.getPlayAsHome() != null && currentLiveGame.getPlayAsHome()) {
                    liveGame.put("home_team_score", homeTeamScore);
                    liveGame.put("away_team_score", awayTeamScore);
                    liveGame.put("home_goals", homeGoals);
                    liveGame.put("away_goals", awayGoals);
                    liveGame.put("home_behinds", homeBehinds);
                    liveGame.put("away_behinds", awayBehinds);
                    // Writes the new cumulative "goals.behinds" into the current period's quarter
                    // keys. getCurrentPeriod is above 0, because showEditScoreDialog only opens in
                    // that case.
                    aflObject = buildQuarterScoresJson(homeGoals, awayGoals, homeBehinds, awayBehinds, currentLiveGame.getCurrentPeriod().intValue());
                } else {
                    liveGame.put("away_team_score", homeTeamScore);
                    liveGame.put("home_team_score", awayTeamScore);
                    liveGame.put("away_goals", homeGoals);
                    liveGame.put("home_goals", awayGoals);
                    liveGame.put("away_behinds", homeBehinds);
                    liveGame.put("home_behinds", awayBehinds);
                    // The arguments are swapped so that the Home keys again receive the team's own
                    // figures, which were entered in the dialog's away row.
                    aflObject = buildQuarterScoresJson(awayGoals, homeGoals, awayBehinds, homeBehinds, currentLiveGame.getCurrentPeriod().intValue());
                }

                liveGame.put("afl_object", aflObject);
                liveGame.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException ex) {
                        dismissProgressDialog();
                        if (ex == null) {
                            // Copies the values just sent back into the in-memory game, so the
                            // header shows them without a refetch.
                            if (liveGame.has("home_team_score")) {
                                currentLiveGame.setHomeScore(liveGame.getNumber("home_team_score"));
                            }

                            if (liveGame.has("away_team_score")) {
                                currentLiveGame.setAwayScore(liveGame.getNumber("away_team_score"));
                            }

                            if (liveGame.has("home_goals")) {
                                currentLiveGame.setHomeGoals(liveGame.getInt("home_goals"));
                            }
                            if (liveGame.has("away_goals")) {
                                currentLiveGame.setAwayGoals(liveGame.getInt("away_goals"));
                            }
                            if (liveGame.has("home_behinds")) {
                                currentLiveGame.setHomeBehinds(liveGame.getInt("home_behinds"));
                            }
                            if (liveGame.has("away_behinds")) {
                                currentLiveGame.setAwayBehinds(liveGame.getInt("away_behinds"));
                            }

                            // The saved quarter JSON replaces the local copy before the header
                            // boxes are refilled.
                            currentLiveGame.setAflJson(liveGame.getJSONObject("afl_object").toString());
                            updateQuarterScores();
                            // Other screens showing this game are notified. This activity's own
                            // gameInfoReceiver also receives it and replaces currentLiveGame with
                            // the copy in the intent.
                            Intent intent = new Intent("GameInfoDidChanged");
                            intent.putExtra("currentLiveGame", currentLiveGame);
                            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(ViewAFLLiveFeedActivity.this).sendBroadcast(intent);
                            showSuccessAlert("Update Score","Success");
                        } else {
                            // On failure the dialog reopens, refilled from currentLiveGame, so the
                            // values that were just entered are shown as the stored ones again.
                            showEditScoreDialog();
                        }
                    }
                });
            }
        }
    };

    /**
     * Fired when chat messages have been read elsewhere. The badge is recomputed from chatCount
     * and the stored read count.
     */
    private BroadcastReceiver chatReadReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){
            updateBadge();
        }
    };

    /**
     * Ignores broadcasts for other games, and also any that arrive before a game has loaded. The
     * intent must carry a "currentLiveGame" extra, because its id is read without a null check.
     */
    private BroadcastReceiver gameInfoReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){
            Match match = (Match)intent.getSerializableExtra("currentLiveGame");
            if (currentLiveGame == null || !currentLiveGame.getObjectId().equals(match.getObjectId())) {
                return;
            }
            currentLiveGame = match;
            updateQuarterScores();
        }
    };

    /**
     * Resets the formation: tags 1 to 15 get "-", while tags 21 to 23 and 31 to 34 are emptied.
     * Every tag in these ranges must exist in formationLayout as an AutofitTextView, because the
     * lookup result is used directly.
     */
    private void clearFormation()
    {
        if (formationLayout != null) {
            for (int i = 1; i <= 15; i++) {
                String tag = String.valueOf(i);
                AutofitTextView nameText = (AutofitTextView) formationLayout.findViewWithTag(tag);
                nameText.setText("-");
            }

            for (int i = 21; i <= 23; i++) {
                String tag = String.valueOf(i);
                AutofitTextView nameText = (AutofitTextView) formationLayout.findViewWithTag(tag);
                nameText.setText("");
            }

            for (int i = 31; i <= 34; i++) {
                String tag = String.valueOf(i);
                AutofitTextView nameText = (AutofitTextView) formationLayout.findViewWithTag(tag);
                nameText.setText("");
            }
        }
    }

    /**
     * The number of chat messages for the game, capped at 1000 by the query limit.
     */
    private int chatCount;
    /**
     * Counts the game's chat messages only when the team has live chat enabled. With
     * CACHE_THEN_NETWORK, Parse can call back twice, first from the cache and then from the
     * network, so the badge may update twice.
     */
    private void loadChatCount() {
        if (currentTeam.isEnableLiveChat()) {
            ParseQuery query = ParseQuery.getQuery("Chat");
            query.whereEqualTo("live_game_object", ParseObject.createWithoutData("LiveGame", currentLiveGame.getObjectId()));
            query.setLimit(1000);
            query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List list, ParseException e) {
                    if (e == null) {
                        chatCount = list.size();
                        updateBadge();
                    } else {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * canEdit is passed to each new feed adapter. The two flags mark this screen as a secondary
     * one opened from an archive or match-day row.
     */
    boolean canEdit, isWithoutArchive, isFromMatchDay;
    /**
     * Requires currentTeam to be set, which both callers ensure. Without a game it only starts
     * loadCurrentGame, whose callback calls this again. The team texts below are therefore set on
     * both passes.
     */
    private void refreshViews()
    {
        if (currentLiveGame != null) {
            updateGameHeader();
            loadLiveFeed();
            loadLineUp();

            // Archive and match-day lists are loaded only on a primary screen, matching the guards
            // in showTab and the refresh listeners.
            if (!isWithoutArchive && !isFromMatchDay) {
                loadFinishedGames();
                loadMatchDayGames();
            }
        } else {
            loadCurrentGame();
        }

        titleText.setText(currentTeam.getAbbreviation() + " - " + currentTeam.getLeagueName());

        // One member id is not counted as a follower. With 5 ids the text is "4 followers", and
        // with 2 ids it is "1 follower". With 1 id it is "0 follower", because the plural only
        // applies above 1.
        int members = (currentTeam.getMemberIds().size() - 1);
        teamMembersText.setText(members + " follower" + ((members > 1) ? "s" : ""));

        followersText.setText(members + " follower" + ((members > 1) ? "s" : ""));
        leagueText.setText(currentTeam.getLeagueName());

        if (currentTeam.isEnableLiveChat()) {
            groupChatLayout.setVisibility(View.VISIBLE);
        } else {
            groupChatLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Removes a goal or behind from the feed. It first rewrites the score snapshots of newer
     * items, then rebuilds the quarter JSON, then lowers the game totals and saves them, and only
     * after that save deletes the feed object and its list row. position must index
     * clickedFeedItem in liveFeedItems when the delete callback runs.
     */
    final void removeFeedItemWithScore(FeedItem clickedFeedItem, int position) {
        boolean areWeHome = currentLiveGame.getPlayAsHome();
        boolean isOpposition = clickedFeedItem.getIsOpposition();
        // True when the item belongs to the side shown as home in the header: the team's own item
        // when it plays at home, or an opposition item when it plays away.
        boolean isHomeSideItem = ((!areWeHome && isOpposition) || (areWeHome && !isOpposition));

        // Step 1: Update the score shown in highlight, goal and behind items up to the removed item
        for (int i = position; i >= 0; i--) {
            try {
                FeedItem item = (FeedItem)liveFeedItems.get(i);
                if (item.getFeedType().equals("highlight") || item.getFeedType().equals("scored") || item.getFeedType().equals("behind")) {
                    String newScore = "";
                    String homeScore = item.getScore();

                    // Parse Old Score
                    if (item.getFeedType().equals("highlight")) {
                        // remove [ and ]
                        homeScore = homeScore.replace("[", "").replace("]", "");
                    }
                    // For example, "[ 3.2.20 - 1.4.10 ]" loses its brackets, splits on "-" into
                    // "3.2.20" and "1.4.10", and then on "." into goals 3, behinds 2 and total 20.
                    // The left-hand figures belong to the header's home side.
                    String[] scores = homeScore.split("-");
                    homeScore = scores[0].trim();
                    String awayScore = scores[1].trim();

                    String[] homeSubscores = homeScore.split("\\.");
                    String[] awaySubscores = awayScore.split("\\.");
                    int newHomeGoals = Integer.valueOf(homeSubscores[0]);
                    int newAwayGoals = Integer.valueOf(awaySubscores[0]);
                    int newHomeBehinds= Integer.valueOf(homeSubscores[1]);
                    int newAwayBehinds= Integer.valueOf(awaySubscores[1]);
                    int newHomeTotal = Integer.valueOf(homeSubscores[2]);
                    int newAwayTotal = Integer.valueOf(awaySubscores[2]);

                    // Check if the removed item is a goal or a behind
                    if (clickedFeedItem.getFeedType().equals("scored")) {
                        if (isHomeSideItem) {
                            newHomeGoals -= 1;
                            newHomeTotal -= 6;
                        } else {
                            newAwayGoals -= 1;
                            newAwayTotal -= 6;
                        }
                    } else if (clickedFeedItem.getFeedType().equals("behind")) {
                        if (isHomeSideItem) {
                            newHomeBehinds -= 1;
                            newHomeTotal -= 1;
                        } else {
                            newAwayBehinds -= 1;
                            newAwayTotal -= 1;
                        }
                    }

                    // Save the adjusted score to parse
                    if (item.getFeedType().equals("highlight")) {
                        newScore = "[ " + newHomeGoals + "." + newHomeBehinds + "." + newHomeTotal + " - " + newAwayGoals + "." + newAwayBehinds + "." + newAwayTotal + " ]";
                    } else {
                        newScore = newHomeGoals + "." + newHomeBehinds + "." + newHomeTotal + " - " + newAwayGoals + "." + newAwayBehinds + "." + newAwayTotal;
                    }

                    // Each rewritten snapshot is saved without a callback, so the outcome of these
                    // saves is not checked.
                    ParseObject liveFeed = ParseObject.createWithoutData("LiveFeed", item.getObjectId());
                    liveFeed.put("score", newScore);
                    liveFeed.saveInBackground();
                    item.setScore(newScore);
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Step 2, update subscore in Match JSON
        try {
            // Running totals of the remaining items
            int tempHomeGoals = 0;
            int tempAwayGoals = 0;
            int tempHomeBehinds = 0;
            int tempAwayBehinds = 0;
            int tempCurrentQuarter = 1;

            // Walk from the oldest item and rebuild the quarter scores JSON
            for (int i = liveFeedItems.size() -1; i >= 0; i--) {
                FeedItem feedItem = (FeedItem) liveFeedItems.get(i);
                // The removed item is skipped by object id. If it is the only item, the loop
                // writes nothing and the existing JSON is saved unchanged.
                if (!feedItem.getObjectId().equals(clickedFeedItem.getObjectId())) {
                    if (feedItem.getFeedType().equals("scored")) {
                        if ((!areWeHome && feedItem.getIsOpposition()) || (areWeHome && !feedItem.getIsOpposition())) {
                            tempHomeGoals += 1;
                        } else {
                            tempAwayGoals += 1;
                        }
                    } else if (feedItem.getFeedType().equals("behind")) {
                        if ((!areWeHome && feedItem.getIsOpposition()) || (areWeHome && !feedItem.getIsOpposition())) {
                            tempHomeBehinds += 1;
                        } else {
                            tempAwayBehinds += 1;
                        }
                    } else if (feedItem.getFeedType().equals("highlight")) {
                        tempCurrentQuarter += 1;
                    }

                    JSONObject aflObject = null;
                    // As in updateScoreListener, the argument order depends on where the team
                    // plays.
                    if (areWeHome) {
                        aflObject = buildQuarterScoresJson(tempHomeGoals, tempAwayGoals, tempHomeBehinds, tempAwayBehinds, tempCurrentQuarter);
                    } else {
                        aflObject = buildQuarterScoresJson(tempAwayGoals, tempHomeGoals, tempAwayBehinds, tempHomeBehinds, tempCurrentQuarter);
                    }
                    // Stored on each pass, because buildQuarterScoresJson starts from getAflJson
                    // and so builds on the previous item's result.
                    currentLiveGame.setAflJson(aflObject.toString());
                }
            }

            // Step 3: Update Parse
            final ParseObject liveGame = ParseObject.createWithoutData("LiveGame", currentLiveGame.getObjectId());
            liveGame.put("afl_object", new JSONObject(currentLiveGame.getAflJson()));

            if (!isOpposition) {
                if (clickedFeedItem.getFeedType().equals("scored")) {
                    currentLiveGame.setHomeGoals(currentLiveGame.getHomeGoals() -1);
                    currentLiveGame.setHomeScore(currentLiveGame.getHomeScore().intValue() - 6);
                } else if (clickedFeedItem.getFeedType().equals("behind")) {
                    currentLiveGame.setHomeBehinds(currentLiveGame.getHomeBehinds() -1);
                    currentLiveGame.setHomeScore(currentLiveGame.getHomeScore().intValue() -1);
                }
                liveGame.put("home_team_score", currentLiveGame.getHomeScore());
                liveGame.put("home_goals", currentLiveGame.getHomeGoals());
                liveGame.put("home_behinds", currentLiveGame.getHomeBehinds());
            } else {
                if (clickedFeedItem.getFeedType().equals("scored")) {
                    currentLiveGame.setAwayGoals(currentLiveGame.getAwayGoals() -1);
                    currentLiveGame.setAwayScore(currentLiveGame.getAwayScore().intValue() - 6);
                } else if (clickedFeedItem.getFeedType().equals("behind")) {
                    currentLiveGame.setAwayBehinds(currentLiveGame.getAwayBehinds() -1);
                    currentLiveGame.setAwayScore(currentLiveGame.getAwayScore().intValue() -1);
                }
                liveGame.put("away_team_score", currentLiveGame.getAwayScore());
                liveGame.put("away_goals", currentLiveGame.getAwayGoals());
                liveGame.put("away_behinds", currentLiveGame.getAwayBehinds());
            }

            // The feed object is deleted only after the game save succeeds. If the save fails, the
            // snapshots from step 1 and the local totals are already changed, but the item stays
            // in the list.
            liveGame.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e != null) {
                        e.printStackTrace();
                        dismissProgressDialog();
                        showErrorAlert("Oopps!","Failed to delete post.\nPlease try again later.");
                        return;
                    }
                    // Refreshes names, status and quarter boxes from the updated in-memory game
                    // before the delete finishes.
                    updateGameHeader();
                    // Step 4, delete feed item from parse and from the live feed list
                    ParseObject liveFeed = ParseObject.createWithoutData("LiveFeed", clickedFeedItem.getObjectId());
                    liveFeed.deleteInBackground(new DeleteCallback() {
                        @Override
                        public void done(ParseException exception) {
                            dismissProgressDialog();
                            if (exception == null) {
                                // The row is removed by index, not by object id, so position must
                                // still point to the deleted item.
                                liveFeedItems.remove(position);
                                liveFeedAdapter.notifyDataSetChanged();
                            }else {
                                showErrorAlert("Oopps!","Failed to delete post.\nPlease try again later.");
                            }
                        }
                    });

                    // Broadcast livefeed deleted
                    Intent livefeedDeleted = new Intent("LiveFeedDeletedBroadcast");
                    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(ViewAFLLiveFeedActivity.this).sendBroadcast(livefeedDeleted);

                    Intent intent = new Intent("LiveGameHadEdited");
                    intent.putExtra("currentLiveGame", currentLiveGame);
                    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(ViewAFLLiveFeedActivity.this).sendBroadcast(intent);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            dismissProgressDialog();
            showErrorAlert("Oopps!","Failed to delete post.\nPlease try again later.");
        }
    }

    /**
     * Removes a feed item without touching any scores. The local row is dropped and
     * "LiveGameHadEdited" is broadcast only once Parse confirms the delete, and on failure the
     * list stays as it is.
     */
    final void deleteFeedItem(final FeedItem feedItem, final int position) {
        // Delete Live Feed in parse
        ParseObject liveFeed = ParseObject.createWithoutData("LiveFeed", feedItem.getObjectId());
        liveFeed.deleteInBackground(new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                dismissProgressDialog();
                if (e != null) {
                    showErrorAlert("Oopps!","There is a problem while deleting a post.\nPlease try again later");
                } else {
                    liveFeedItems.remove(position);
                    liveFeedAdapter.notifyDataSetChanged();
                    Intent intent = new Intent("LiveGameHadEdited");
                    intent.putExtra("currentLiveGame", currentLiveGame);
                    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(ViewAFLLiveFeedActivity.this).sendBroadcast(intent);
                }
            }
        });
    }

    public void playerTapped(View view) { }
    /**
     * Opens the score-edit dialog only when a team and a game are loaded and the game's current
     * period is above 0. The dialog and its views are created and looked up once. Each call
     * refills the inputs from currentLiveGame and sets the button listeners again.
     */
    private void showEditScoreDialog() {
        if (currentTeam != null && currentLiveGame != null && currentLiveGame.getCurrentPeriod().intValue() > 0) {
            // A built dialog is reused, so its inputs and the watchers attached below are created
            // only once.
            if (scoreDialog == null) {
                scoreDialog = new MaterialDialog.Builder(ViewAFLLiveFeedActivity.this).customView(R.layout.afl_update_score_dialog, false).show();
            } else {
                scoreDialog.show();
            }

            View dialogView = scoreDialog.getCustomView();
            if (homeTeamNameDialog == null) {
                homeTeamNameDialog = (AutofitTextView)dialogView.findViewById(R.id.homeTeamName);
            }

            // The null checks mean each input gets scoreTextWatcher exactly once, no matter how
            // often the dialog is shown.
            if (homeGoalsInput == null) {
                homeGoalsInput = (EditText)dialogView.findViewById(R.id.homeGoals);
                homeGoalsInput.addTextChangedListener(scoreTextWatcher);
            }

            if (homeBehindsInput == null) {
                homeBehindsInput = (EditText)dialogView.findViewById(R.id.homeBehinds);
                homeBehindsInput.addTextChangedListener(scoreTextWatcher);
            }

            if (homeScoreDialogText == null) {
                homeScoreDialogText = (TextView)dialogView.findViewById(R.id.homeTeamScore);
            }

            if (awayTeamNameDialog == null) {
                awayTeamNameDialog = (AutofitTextView)dialogView.findViewById(R.id.awayTeamName);
            }

            if (awayGoalsInput == null) {
                awayGoalsInput = (EditText)dialogView.findViewById(R.id.awayGoals);
                awayGoalsInput.addTextChangedListener(scoreTextWatcher);
            }

            if (awayBehindsInput == null) {
                awayBehindsInput = (EditText)dialogView.findViewById(R.id.awayBehinds);
                awayBehindsInput.addTextChangedListener(scoreTextWatcher);
            }

            if (awayScoreDialogText == null) {
                awayScoreDialogText = (TextView)dialogView.findViewById(R.id.awayTeamScore);
            }

            homeScoreDialogText.requestFocus();
            // When the team plays at home, the dialog's home row shows its own figures, which are
            // the stored home fields. When it plays away, the home row shows the opponent, which
            // is the stored away fields. updateScoreListener reverses this mapping when saving.
            if (currentLiveGame.getPlayAsHome() != null && currentLiveGame.getPlayAsHome()) {
                awayTeamNameDialog.setText(currentLiveGame.getTeamName());
                homeTeamNameDialog.setText(currentTeam.getTeamName());
                awayGoalsInput.setText("" + currentLiveGame.getAwayGoals());
                awayBehindsInput.setText("" + currentLiveGame.getAwayBehinds());
                homeGoalsInput.setText("" + currentLiveGame.getHomeGoals());
                homeBehindsInput.setText("" + currentLiveGame.getHomeBehinds());
                // Setting the four inputs above triggers the watcher, which writes computed
                // totals. The stored totals written here replace them, so the dialog opens showing
                // the saved scores.
                awayScoreDialogText.setText(currentLiveGame.getAwayScore().toString());
                homeScoreDialogText.setText(currentLiveGame.getHomeScore().toString());
            } else {
                homeTeamNameDialog.setText(currentLiveGame.getTeamName());
                awayTeamNameDialog.setText(currentTeam.getTeamName());
                homeGoalsInput.setText("" + currentLiveGame.getAwayGoals());
                homeBehindsInput.setText("" + currentLiveGame.getAwayBehinds());
                awayGoalsInput.setText("" + currentLiveGame.getHomeGoals());
                awayBehindsInput.setText("" + currentLiveGame.getHomeBehinds());
                homeScoreDialogText.setText(currentLiveGame.getAwayScore().toString());
                awayScoreDialogText.setText(currentLiveGame.getHomeScore().toString());
            }

            // The listeners are set on every show. This is harmless, because it simply replaces
            // the same two listeners.
            Button btnCancel = (Button)dialogView.findViewById(R.id.btnCancel);
            Button btnUpdate = (Button)dialogView.findViewById(R.id.btnUpdate);
            btnCancel.setOnClickListener(cancelScoreListener);
            btnUpdate.setOnClickListener(updateScoreListener);
        }
    }

    /**
     * Copies the game's quarter JSON and overwrites the pair for one quarter with "goals.behinds"
     * strings. For example, arguments (5, 3, 4, 2, 2) set HomeQ2 "5.4" and AwayQ2 "3.2"; note the
     * order is home goals, away goals, home behinds, away behinds. Quarters 1 to 3 map directly
     * and any other number goes to Q4. Returns null if the stored JSON does not parse.
     */
    private JSONObject buildQuarterScoresJson(int homeGoals, int awayGoals, int homeBehinds, int awayBehinds, int quarter) {
        JSONObject result = null;

        try {
            result = new JSONObject(currentLiveGame.getAflJson());
            String homeScores = homeGoals + "." + homeBehinds;
            String awayScores = awayGoals + "." + awayBehinds;

            if (quarter == 1) {
                result.put("HomeQ1", homeScores);
                result.put("AwayQ1", awayScores);
            } else if (quarter == 2) {
                result.put("HomeQ2", homeScores);
                result.put("AwayQ2", awayScores);
            } else if (quarter == 3) {
                result.put("HomeQ3", homeScores);
                result.put("AwayQ3", awayScores);
            } else {
                result.put("HomeQ4", homeScores);
                result.put("AwayQ4", awayScores);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }

    /**
     * Fills the header totals, subscores and all eight quarter boxes from currentLiveGame,
     * swapping sides when the team plays away. Each of the eight JSON keys is read with getString,
     * so the first missing key throws. The update then stops there and the later boxes keep their
     * old text.
     */
    private void updateQuarterScores() {
        try {
            JSONObject quarterScoresObject = new JSONObject(currentLiveGame.getAflJson());
            String homeScore = "" + currentLiveGame.getHomeScore().intValue();
            String awayScore = "" + currentLiveGame.getAwayScore().intValue();

            // Subscores are built as "goals.behinds", for example "7.5" for 7 goals and 5 behinds,
            // worth 47 points.
            String homeSubscore = currentLiveGame.getHomeGoals() + "." + currentLiveGame.getHomeBehinds();
            String awaySubscore = currentLiveGame.getAwayGoals() + "." + currentLiveGame.getAwayBehinds();

            if (currentLiveGame.getPlayAsHome() == false) {
                // Your team is the away team
                homeScoreText.setText(awayScore);
                homeSubscoreText.setText(awaySubscore);

                awayScoreText.setText(homeScore);
                awaySubscoreText.setText(homeSubscore);

                awayQ1Input.setText(quarterScoresObject.getString("HomeQ1"));
                homeQ1Input.setText(quarterScoresObject.getString("AwayQ1"));

                awayQ2Input.setText(quarterScoresObject.getString("HomeQ2"));
                homeQ2Input.setText(quarterScoresObject.getString("AwayQ2"));

                awayQ3Input.setText(quarterScoresObject.getString("HomeQ3"));
                homeQ3Input.setText(quarterScoresObject.getString("AwayQ3"));

                awayQ4Input.setText(quarterScoresObject.getString("HomeQ4"));
                homeQ4Input.setText(quarterScoresObject.getString("AwayQ4"));
            } else {
                // Your team is the home team
                homeScoreText.setText(homeScore);
                homeSubscoreText.setText(homeSubscore);

                awayScoreText.setText(awayScore);
                awaySubscoreText.setText(awaySubscore);

                homeQ1Input.setText(quarterScoresObject.getString("HomeQ1"));
                awayQ1Input.setText(quarterScoresObject.getString("AwayQ1"));

                homeQ2Input.setText(quarterScoresObject.getString("HomeQ2"));
                awayQ2Input.setText(quarterScoresObject.getString("AwayQ2"));

                homeQ3Input.setText(quarterScoresObject.getString("HomeQ3"));
                awayQ3Input.setText(quarterScoresObject.getString("AwayQ3"));

                homeQ4Input.setText(quarterScoresObject.getString("HomeQ4"));
                awayQ4Input.setText(quarterScoresObject.getString("AwayQ4"));
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds the whole header. It starts the chat count load, then sets team names and images by
     * venue, decides who may edit, sets the status colour and time label, and finally fills the
     * quarter boxes.
     */
    private void updateGameHeader() {
        loadChatCount();
        kickOffDateText.setText(dateFormat.format(currentLiveGame.getKickoffTime()));

        // If current Team is Away Team
        if (currentLiveGame.getPlayAsHome() == false) {
            homeTeamName.setText(currentLiveGame.getTeamName());
            homeQuarterTeamName.setText(currentLiveGame.getTeamName());
            awayTeamName.setText(currentTeam.getTeamName());
            awayQuarterTeamName.setText(currentTeam.getTeamName());

            // Only the followed team's image is loaded from its URL. The opponent always gets the
            // white circle with its initials.
            if (isNotBlank(currentTeam.getImageUrl())) {
                loadImage(currentTeam.getImageUrl(), awayTeamImage, true);
                awayTeamInitial.setText("");
            } else {
                awayTeamImage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.white_circle));
                awayTeamInitial.setText(getInitials(currentTeam.getTeamName()));
            }

            homeTeamImage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.white_circle));
            homeTeamInitial.setText(getInitials(currentLiveGame.getTeamName()));
        } else {
            homeTeamName.setText(currentTeam.getTeamName());
            homeQuarterTeamName.setText(currentTeam.getTeamName());
            awayTeamName.setText(currentLiveGame.getTeamName());
            awayQuarterTeamName.setText(currentLiveGame.getTeamName());

            if (isNotBlank(currentTeam.getImageUrl())) {
                loadImage(currentTeam.getImageUrl(), homeTeamImage, true);
                homeTeamInitial.setText("");
            } else {
                homeTeamImage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.white_circle));
                homeTeamInitial.setText(getInitials(currentTeam.getTeamName()));
            }

            awayTeamImage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.white_circle));
            awayTeamInitial.setText(getInitials(currentLiveGame.getTeamName()));
        }

        // The user counts as admin only when the "is_admin" field exists, is not null and is true.
        boolean isAdmin = false;
        if (currentUser.has("is_admin") && currentUser.get("is_admin") != null) {
            isAdmin = currentUser.getBoolean("is_admin");
        }

        // If the game has an assigned scorer, only that user may edit. Without one, admins and the
        // game's creator may. The flag is only ever raised here, never lowered.
        if (currentLiveGame.getScorerId() != null && !currentLiveGame.getScorerId().equals("")) {
            if (currentLiveGame.getScorerId().equals(currentUser.getObjectId())) {
                canEdit = true;
            }
        } else if (isAdmin == true || currentLiveGame.getCreatedBy().equals(currentUser.getObjectId())) {
            canEdit = true;
        }

        if (canEdit == true) {
            editButton.setVisibility(View.VISIBLE);
            bradazoIcon.setVisibility(View.GONE);
        } else {
            editButton.setVisibility(View.GONE);
            bradazoIcon.setVisibility(View.VISIBLE);
        }

        // A game counts as pre-game only when it has not started, has not ended and is not over.
        boolean isPreGame = false;
        boolean isStarted = currentLiveGame.getHasStarted();
        boolean isEnded = currentLiveGame.getHasEnded();
        boolean isOver = currentLiveGame.getIsGameOver();

        if (isStarted == false && isEnded == false && isOver == false) {
            isPreGame = true;
        }
        int gameStatus =  currentLiveGame.getCurrentPeriod().intValue();

        if (isPreGame == true) {
            gameIndicator.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.yellowBreak));
            // days until kickoff
            org.joda.time.DateTime today = new org.joda.time.DateTime(System.currentTimeMillis());
            org.joda.time.DateTime gameDate = new org.joda.time.DateTime(currentLiveGame.getKickoffTime());
            // Compares calendar dates, not times. A kickoff at 09:00 tomorrow, viewed at 23:00
            // today, is 1 day away and shows "Tomorrow". A negative count means the date has
            // passed without a start, so the date itself is shown.
            org.joda.time.Days gameInDays = org.joda.time.Days.daysBetween(today.toLocalDate(), gameDate.toLocalDate());

            int gameInDaysValue = gameInDays.getDays();
            if (gameInDaysValue < 0) {
                gameTimeText.setText(dateFormat.format(currentLiveGame.getKickoffTime()));
            } else {
                if (gameInDaysValue == 0) {
                    gameTimeText.setText("Today");
                } else if (gameInDaysValue == 1) {
                    gameTimeText.setText("Tomorrow");
                } else {
                    gameTimeText.setText(gameInDaysValue + " days");
                }
            }

        } else if (isPreGame == false && isOver == false){
            // Game is live
            gameIndicator.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.greenLive));

            if (isEnded == false) {
                gameTimeText.setText(getMatchTimeText(currentLiveGame));
            } else {
                if (gameStatus == 1) {
                    gameTimeText.setText("Q1");
                } else if (gameStatus == 2) {
                    gameTimeText.setText("HT");
                } else if (gameStatus == 3) {
                    gameTimeText.setText("Q3");
                } else {
                    gameTimeText.setText("FT");
                }
            }
        } else if (isOver == true) {
            gameIndicator.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.redOver));
            gameTimeText.setText("FT");

            if (currentTeam.getManagerIds().contains(currentUser.getObjectId())) {
                bradazoIcon.setVisibility(View.GONE);
                editButton.setVisibility(View.GONE);
                optionButton.setVisibility(View.VISIBLE);
            }
        }

        updateQuarterScores();
    }

    /**
     * Without a game, fetches the team's newest LiveGame by creation time that is not flagged
     * deleted. Otherwise the current game is refetched by id. Either way it is wrapped in a new
     * Match and refreshViews runs again. If the team has no games, Parse reports an error, which
     * is only logged.
     */
    private void loadCurrentGame() {
        if (currentLiveGame == null) {
            ParseQuery query = ParseQuery.getQuery("LiveGame");
            query.whereEqualTo("team_object", ParseObject.createWithoutData("Team", currentTeam.getObjectId()));
            query.orderByDescending("createdAt");
            query.whereNotEqualTo("is_deleted", new Boolean(true));
            query.getFirstInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject parseObject, ParseException e) {
                    if (e == null) {
                        currentLiveGame = new Match(parseObject);
                        refreshViews();
                    } else {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            ParseObject.createWithoutData("LiveGame", currentLiveGame.getObjectId()).fetchInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject parseObject, ParseException e) {
                    if (e == null) {
                        currentLiveGame = new Match(parseObject);
                        refreshViews();
                    } else {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Drops leading words until what remains is under 13 characters. For example, "Alpha Bravo
     * Charlie" (19) becomes "Bravo Charlie" (13, still too long) and then "Charlie". If even the
     * last word is 13 or longer, that word is returned. Null or blank input gives "".
     */
    private String shortenName(String string) {
        if (string == null || string.trim().equals("")) {
            return "";
        }

        String[] allParts = string.split(" ");
        boolean finished = false;
        int searchIndex = 0;
        String result = "";

        // Drop leading words until the name is shorter than 13 characters
        while(finished == false && searchIndex < allParts.length) {
            result = "";
            for (int i = searchIndex; i < allParts.length; i++) {
                String part = allParts[i];
                part = " " + part;
                result += part;
            }

            result = result.trim();
            searchIndex++;
            if (result.length() < 13) {
                finished = true;
            }
        }
        return result;
    }

    /**
     * Writes each loaded player's shortened name into the formation view whose tag is that
     * player's tag position. Every stored tag must match a view, because the lookup result is used
     * directly.
     */
    private void updateLineUpPlayers() {
        for(Object o : lineUpPlayers.keySet()) {
            String key = (String)o;
            LineupPlayer lineUpPlayer = (LineupPlayer)lineUpPlayers.get(key);

            AutofitTextView nameText = (AutofitTextView) formationLayout.findViewWithTag(lineUpPlayer.getTagPosition());
            nameText.setText(shortenName(lineUpPlayer.getPlayerName()));
        }
    }

    /**
     * Fetches the game's lineup with player objects included and rebuilds lineUpPlayers on every
     * callback, which may come twice with CACHE_THEN_NETWORK. Clearing the formation first blanks
     * positions that no longer have a player.
     */
    private void loadLineUp() {
        if (formationLayout != null) {
            ParseQuery query = ParseQuery.getQuery("LineUp");
            query.include("player_object");
            query.whereEqualTo("live_game_object", ParseObject.createWithoutData("LiveGame", currentLiveGame.getObjectId()));
            query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List list, ParseException e) {
                    if (e == null) {
                        lineUpPlayers.clear();
                        for(int i = 0; i < list.size(); i++) {
                            ParseObject parseObject = (ParseObject)list.get(i);
                            LineupPlayer lineUpPlayer = new LineupPlayer(parseObject);
                            lineUpPlayers.put(lineUpPlayer.getTagPosition(), lineUpPlayer);
                        }

                        clearFormation();
                        updateLineUpPlayers();
                    } else {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Lists games that are started, not over and not deleted, for every team whose members_array
     * contains the current user's id, not only this team. Each row is a TeamSummary built from the
     * game and its included team.
     */
    private void loadMatchDayGames() {
        ParseQuery teamQuery = ParseQuery.getQuery("Team");
        teamQuery.whereContainsAll("members_array", java.util.Arrays.asList(getUserId2()));

        ParseQuery query = ParseQuery.getQuery("LiveGame");
        query.setLimit(1000);
        query.whereNotEqualTo("is_game_over", new Boolean(true));
        query.whereMatchesQuery("team_object", teamQuery);
        query.whereNotEqualTo("is_deleted", new Boolean(true));
        query.whereExists("started_time");
        query.include("team_object");
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List list, ParseException e) {
                if (e == null) {
                    matchDayGames = new ArrayList<>();

                    for (int i = 0; i < list.size(); i++) {
                        ParseObject liveGame = (ParseObject)list.get(i);
                        ParseObject teamObject = liveGame.getParseObject("team_object");
                        TeamSummary teamSummary = new TeamSummary(liveGame, teamObject);
                        matchDayGames.add(teamSummary);
                    }

                    // The list's scroll state is saved before the adapter is replaced and restored
                    // afterwards, so a reload does not jump to the top.
                    Parcelable state = matchDayListView.onSaveInstanceState();
                    matchDayAdapter = new MatchdayAdapter(ViewAFLLiveFeedActivity.this, matchDayGames);
                    matchDayListView.setAdapter(matchDayAdapter);
                    matchDayListView.onRestoreInstanceState(state);


                    if (matchDaySwipeLayout.isRefreshing()) {
                        matchDaySwipeLayout.setRefreshing(false);
                    }
                }
            }
        });
    }

    /**
     * Loads this team's finished games that are not deleted, newest kickoff first, for the archive
     * tab.
     */
    private void loadFinishedGames() {
        ParseQuery query = ParseQuery.getQuery("LiveGame");
        query.whereEqualTo("team_object", ParseObject.createWithoutData("Team", currentTeam.getObjectId()));
        query.whereEqualTo("is_game_over", new Boolean(true));
        query.whereNotEqualTo("is_deleted", new Boolean(true));
        query.orderByDescending("kickoff_time");
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List list, ParseException e) {
                if (e == null) {
                    archiveGames = new ArrayList<>();

                    for (int i = 0; i < list.size(); i++) {
                        ParseObject liveGame = (ParseObject)list.get(i);
                        archiveGames.add(new Match(liveGame));
                    }

                    Parcelable state = archiveListView.onSaveInstanceState();
                    archiveAdapter = new GameAdapter(getApplicationContext(), archiveGames, currentTeam, true);
                    archiveListView.setAdapter(archiveAdapter);
                    archiveListView.onRestoreInstanceState(state);

                    if (archiveSwipeLayout.isRefreshing()) {
                        archiveSwipeLayout.setRefreshing(false);
                    }
                }
            }
        });
    }

    /**
     * Looks up the team by teamId, using the cached copy when one exists. On success it sets
     * currentTeam and calls refreshViews. On failure it only logs, and the screen stays empty.
     */
    private void loadTeam() {
        ParseQuery query = ParseQuery.getQuery("Team");
        query.whereEqualTo("objectId", teamId);
        query.include("last_game_object");
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);

        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, ParseException e) {
                if (e == null) {
                    currentTeam = new Team(parseObject);
                    refreshViews();
                } else {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Loads up to 1000 feed items for the game, newest first, and rebuilds the adapter on every
     * callback. The adapter receives canEdit as it is at that moment, plus the game, the team and
     * both listeners.
     */
    private void loadLiveFeed() {
        ParseQuery query = ParseQuery.getQuery("LiveFeed");
        query.whereEqualTo("live_game_object", ParseObject.createWithoutData("LiveGame", currentLiveGame.getObjectId()));
        query.orderByDescending("updated_date");
        query.include("player_object");
        query.setLimit(1000);
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List list, ParseException e) {
                if (e == null) {
                    liveFeedItems = new ArrayList<>();
                    for (int i = 0; i < list.size(); i++) {
                        ParseObject liveFeed = (ParseObject)list.get(i);
                        FeedItem feedItem = new FeedItem(liveFeed);

                        // An "info" item without minutes is retyped to "info only" for the
                        // adapter.
                        if (feedItem.getFeedType().equals("info")) {
                            if (feedItem.getMinutes() == null || feedItem.getMinutes().equals("")) {
                                feedItem.setFeedType("info only");
                            }
                        }

                        // Minutes are cut at the first "+", so "20+3" is shown as "20".
                        if (isNotBlank(feedItem.getMinutes())) {
                            String[] minutes = feedItem.getMinutes().split("\\+");
                            feedItem.setMinutes(minutes[0]);
                        }

                        liveFeedItems.add(feedItem);
                    }

                    Parcelable state = liveFeedList.onSaveInstanceState();
                    liveFeedAdapter = new AFLLiveFeedAdapter(ViewAFLLiveFeedActivity.this, liveFeedItems, canEdit);
                    liveFeedAdapter.setMatch(currentLiveGame);
                    liveFeedAdapter.setTeam(currentTeam);
                    liveFeedAdapter.setImageClickListener(photoClickListener);
                    liveFeedAdapter.setDeleteListener(liveFeedActionListener);

                    liveFeedList.setAdapter(liveFeedAdapter);
                    liveFeedList.onRestoreInstanceState(state);

                    if (liveFeedSwipeLayout.isRefreshing()) {
                        liveFeedSwipeLayout.setRefreshing(false);
                    }
                }
            }
        });
    }

    /**
     * Handed to every new feed adapter. removeFeedItemWithScore and deleteFeedItem are not
     * private, so code in this package outside the class can call them.
     */
    private LiveFeedAdapter.DeleteListener liveFeedActionListener = new AFLLiveFeedDeleteListener(this);

    /**
     * Tab 1 is the feed, 2 the lineup, 3 the archive and 4 match day. Tabs 3 and 4 are ignored on
     * secondary screens. Buttons are tagged "1" to "4" and their underlines "101" to "104", so tab
     * 2 darkens button "2" and shows line "102".
     */
    private void showTab(int tab) {
        if ((tab == 3) || (tab == 4)) {
            if (isWithoutArchive == true || isFromMatchDay == true) {
                return;
            }
        }

        // All Gray First
        for (int i = 1; i <= 4; i++) {
            Button btn = (Button)findViewByTag(tabButtonsView, String.valueOf(i));
            btn.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.grey_153));
            TextView line = (TextView)findViewByTag(tabButtonsView, String.valueOf(i + 100));
            line.setVisibility(View.INVISIBLE);
        }

        // Black the selected Tab Item
        Button blackBtn = (Button)findViewByTag(tabButtonsView, String.valueOf(tab));
        blackBtn.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.black));
        TextView blackLine = (TextView)findViewByTag(tabButtonsView, String.valueOf(tab + 100));
        blackLine.setVisibility(View.VISIBLE);

        // Hide All Views and only show the selected tab item
        liveFeedView.setVisibility(View.GONE);
        archivesView.setVisibility(View.GONE);
        lineUpView.setVisibility(View.GONE);
        // The match-day tab toggles its refresh container directly, while the other tabs toggle
        // their parent views.
        matchDaySwipeLayout.setVisibility(View.GONE);

        if (tab == 1) {
            liveFeedView.setVisibility(View.VISIBLE);
        } else if (tab == 2) {
            lineUpView.setVisibility(View.VISIBLE);
        } else if (tab == 3) {
            archivesView.setVisibility(View.VISIBLE);
        } else if (tab == 4) {
            matchDaySwipeLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unread count is chatCount minus the count stored under "badgeCount-" plus the game id, which
     * defaults to 0. For example, 12 messages with 9 stored shows "3". A zero or negative result
     * hides the badge, which is also what happens before chatCount has loaded.
     */
    private void updateBadge() {
        String key = "badgeCount-" + currentLiveGame.getObjectId();
        int oldCount = getAppPrefs().getInt(key, 0);
        int newCount = chatCount - oldCount;

        if (newCount > 0) {
            badgeView.setVisibility(View.VISIBLE);
            badgeCountText.setText("" + newCount);
        } else {
            badgeView.setVisibility(View.GONE);
        }
    }

    /**
     * Each tab button's tag must be a numeric string, which is parsed and passed to showTab.
     */
    public void tabBtnClicked(View view) {
        int tabIndex = Integer.valueOf(view.getTag().toString());
        showTab(tabIndex);
    }

    /**
     * Opens the full archived games screen, but only from a primary screen and only once the team
     * has loaded.
     */
    public void archiveClicked(View view) {
        if (isWithoutArchive == false && isFromMatchDay == false) {
            if (currentTeam != null) {
                Intent intent = new Intent(this, ArchivedGamesActivity.class);
                intent.putExtra("currentTeam", currentTeam);
                startActivity(intent);
                overridePendingTransition(R.anim.push_to_left_in, R.anim.push_to_left_out);
            }
        }
    }

    /**
     * When this screen is the root of its task, there is nothing to go back to, so
     * FollowingActivity is started with a cleared stack and this screen finishes. Otherwise normal
     * back handling runs.
     */
    public void btnBackClicked(View view) {
        if (isTaskRoot()) {
            Intent mainIntent = new Intent(this, FollowingActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainIntent);
            overridePendingTransition(R.anim.push_to_right_in,R.anim.push_to_right_out);
            finish();
        } else {
            onBackPressed();
        }
    }

    MaterialDialog optionsDialog;
    /**
     * Menu for managers of a finished game. The title lists the home side first. The positive
     * button leads to a second dialog offering gallery save or email, and the negative button
     * opens the score editor.
     */
    public void btnOptionClicked(View view) {
        String emailTitle = currentTeam.getTeamName() + " v " + currentLiveGame.getTeamName() + " Live Feed";
        if (currentLiveGame.getPlayAsHome() != null && currentLiveGame.getPlayAsHome() == true) {
            // Do nothing as it is already assigned
        } else {
            emailTitle = currentLiveGame.getTeamName() + " v " + currentTeam.getTeamName() + " Live Feed";
        }

        optionsDialog = new MaterialDialog.Builder(ViewAFLLiveFeedActivity.this)
                .title("Live Feed")
                .content(emailTitle)
                .positiveText("Export Live Feed")
                .stackingBehavior(StackingBehavior.ALWAYS)
                .btnStackedGravity(GravityEnum.CENTER)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        materialDialog.dismiss();
                        optionsDialog = new MaterialDialog.Builder(ViewAFLLiveFeedActivity.this)
                                .title("Export Live Feed")
                                .content(currentTeam.getTeamName() + " v " + currentLiveGame.getTeamName())
                                .positiveText("Save to Gallery")
                                .stackingBehavior(StackingBehavior.ALWAYS)
                                .btnStackedGravity(GravityEnum.CENTER)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                        materialDialog.dismiss();

                                        // save to gallery
                                        showLoading();
                                        Bitmap bitmap = captureFeedBitmap();
                                        Uri fileUri = saveBitmapToGallery(bitmap);
                                        dismissProgressDialog();
                                        if (fileUri != null) {
                                            showSuccessAlert("Save to Gallery","Success");
                                        } else {
                                            showErrorAlert("Export Live Feed","Failed to save image.\nPlease try again");
                                        }
                                    }
                                })
                                .negativeText("Send via email")
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                        materialDialog.dismiss();
                                        // send mail
                                        String emailTitle = currentTeam.getTeamName() + " v " + currentLiveGame.getTeamName() + " Live Feed";
                                        if (currentLiveGame.getPlayAsHome() != null && currentLiveGame.getPlayAsHome() == true) {
                                            // Do nothing as it is already assigned
                                        } else {
                                            emailTitle = currentLiveGame.getTeamName() + " v " + currentTeam.getTeamName() + " Live Feed";
                                        }

                                        // The email path also saves the image to the gallery
                                        // first, then shares that file through the FileProvider.
                                        // The read permission lets the chosen app open it.
                                        Bitmap bitmap = captureFeedBitmap();
                                        Uri fileUri = saveBitmapToGallery(bitmap);
                                        if (fileUri == null) {
                                            showErrorAlert("Export Live Feed","Failed to save image.\nPlease try again");
                                            return;
                                        }

                                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                        sendIntent.setType("image/jpeg");
                                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, emailTitle);
                                        sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                                                ViewAFLLiveFeedActivity.this, "bradazo.live.scoring.app.fileprovider", new File(fileUri.getPath())));
                                        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        startActivity(Intent.createChooser(sendIntent, "Send mail..."));
                                    }
                                })
                                .neutralText("Cancel")
                                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                                        materialDialog.dismiss();
                                    }
                                }).build();
                        optionsDialog.show();
                    }
                })
                .negativeText("Edit Score")
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        materialDialog.dismiss();
                        showEditScoreDialog();
                    }
                })
                .neutralText("Cancel")
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        materialDialog.dismiss();
                    }
                }).build();
        optionsDialog.show();
    }

    public void btnEditClicked(View view) {
        showEditScoreDialog();
    }

    /**
     * Draws the score header and every feed row, each measured at the list's width with unlimited
     * height, and stacks them top to bottom into one ARGB_8888 bitmap. For example, a header of
     * 300 px with rows of 120 and 80 px gives a 500 px tall image. At 1080 px wide that needs 1080
     * × 500 × 4 = 2,160,000 bytes. Each part is recycled once it is drawn.
     */
    private Bitmap captureFeedBitmap() {
        gameScoreHeader = (LinearLayout) findViewById(R.id.gameScoreHeader);
        gameScoreHeader.setDrawingCacheEnabled(true);
        gameScoreHeader.buildDrawingCache();

        // generate list of bitmaps for each item in the ListView
        int itemsCount = liveFeedAdapter.getCount();
        List bmps = new ArrayList<Bitmap>();

        // add header bitmaps
        bmps.add(Bitmap.createBitmap(gameScoreHeader.getDrawingCache(true)));

        // add item bitmaps
        int totalHeight = 0 + gameScoreHeader.getMeasuredHeight();
        for (int i = 0; i < itemsCount; i++){
            // Rows are created fresh from the adapter rather than taken from the screen, so items
            // that are scrolled out of view are included as well.
            View childView = liveFeedAdapter.getView(i, null, liveFeedList);
            int measuredWidth = View.MeasureSpec.makeMeasureSpec(liveFeedList.getWidth(), View.MeasureSpec.EXACTLY);
            int measuredHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            childView.measure(measuredWidth, measuredHeight);
            childView.layout(0, 0, childView.getMeasuredWidth(), childView.getMeasuredHeight());
            childView.setDrawingCacheEnabled(true);
            childView.buildDrawingCache();
            bmps.add(Bitmap.createBitmap(childView.getDrawingCache(true)));
            totalHeight += childView.getMeasuredHeight();
        }

        // The width comes from the list, so header and rows must be laid out at the list's width
        // for them to line up.
        Bitmap bigBitmap = Bitmap.createBitmap(liveFeedList.getMeasuredWidth(), totalHeight, Bitmap.Config.ARGB_8888);
        Canvas bigCanvas = new Canvas(bigBitmap);
        Paint paint = new Paint();
        int iHeight = 0;

        for (int i = 0; i < bmps.size(); i++) {
            Bitmap bmp = (Bitmap)bmps.get(i);
            bigCanvas.drawBitmap(bmp, 0, iHeight, paint);
            iHeight+=bmp.getHeight();
            if (!bmp.isRecycled()) {
                bmp.recycle();
            }
        }
        return bigBitmap;
    }

    /**
     * Writes the bitmap as a JPEG at quality 90 into a fixed folder under external storage, named
     * "Image-" plus a random number from 0 to 9999. A file with the same name is deleted first, so
     * a repeated number replaces an earlier export. Returns the file Uri after asking the media
     * scanner to index it, or null if writing fails.
     */
    private Uri saveBitmapToGallery(Bitmap bitmap) {
        String root = Environment.getExternalStorageDirectory().toString();
        File myDir = new File(root + "/bradazo_images");
        myDir.mkdirs();
        Random generator = new Random();
        int n = 10000;
        n = generator.nextInt(n);
        String fname = "Image-" + n + ".jpg";
        File file = new File(myDir, fname);
        if (file.exists())
            file.delete();
        Uri fileUri = null;
        try {
            FileOutputStream out = new FileOutputStream(file);
            // The inner finally closes the stream even when compress or flush throws. The outer
            // catch then leaves fileUri null.
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.flush();
            } finally {
                out.close();
            }
            fileUri = Uri.fromFile(file);
            Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scanFileIntent.setData(fileUri);
            sendBroadcast(scanFileIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileUri;
    }

    /**
     * Opens the game's chat only once both the team and the game are loaded.
     */
    public void groupChatClicked(View view) {
        if (currentLiveGame != null && currentTeam != null) {
            Intent intent = new Intent(this, GroupChatActivity.class);
            intent.putExtra("currentTeam", currentTeam);
            intent.putExtra("currentLiveGame", currentLiveGame);
            startActivity(intent);
            overridePendingTransition(R.anim.push_to_left_in, R.anim.push_to_left_out);
        }
    }

    /**
     * Unregisters the two receivers registered in onCreate, before the superclass teardown.
     */
    @Override
    protected void onDestroy() {
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(gameInfoReceiver);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(chatReadReceiver);
        super.onDestroy();
    }
}
