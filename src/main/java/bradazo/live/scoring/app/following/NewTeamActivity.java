/*
 * Shows one team's hub screen and decides, from the signed-in user's role and the team's current
 * game, which actions are enabled, then sends each button to the matching screen for the team's
 * sport. onCreate reads the Team from the intent, sets the owner and premium flags, and wires the
 * views and local broadcast receivers. It then runs updateTeamInfo, disableAllButtons,
 * updateButtonStates and loadLiveGames in that order. loadLiveGames queries Parse for the team's
 * games, picks currentLiveGame and hands off to updateLiveGameState, which sets the game-related
 * buttons. Receivers and onActivityResult take the team or game sent back by other screens and
 * rerun the same refresh steps, and the comment dialog posts a feed entry and then asks a cloud
 * function to notify the team's members.
 */
package bradazo.live.scoring.app.following;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import me.grantland.widget.AutofitTextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import app.model.Match;
import app.model.Team;

import bradazo.live.scoring.app.BaseActivity;
import bradazo.live.scoring.app.R;
import bradazo.live.scoring.app.afl.AFLTimerActivity;
import bradazo.live.scoring.app.afl.CreateAFLLiveGameActivity;
import bradazo.live.scoring.app.manage.AssignScorerActivity;
import bradazo.live.scoring.app.manage.CreateLiveGameActivity;
import bradazo.live.scoring.app.manage.FixtureActivity;
import bradazo.live.scoring.app.manage.TimerActivity;
import bradazo.live.scoring.app.setup.CreateTeamActivity;

public class NewTeamActivity extends BaseActivity {

    // View Components
    private RelativeLayout manageButton, addPlayerButton, createGameButton, makeCommentButton;
    /**
     * These rows are all found by ID in onCreate after the manager menu is attached; the enable
     * helpers below dim a disabled row to half opacity as well as disabling it.
     */
    private RelativeLayout viewFeedButton, followersButton, editTeamButton, assignScorerButton;
    private Button deleteTeamButton;
    private ScrollView scrollView;
    private LinearLayout managerMenuLayout;
    private RelativeLayout badgeLayout;
    private AutofitTextView badgeCountText;
    private AutofitTextView teamNameText;
    private TextView teamMembersText;

    // Non-SuperClass Properties
    private Team currentTeam;
    /**
     * The game that the buttons are computed from; it is null until loadLiveGames finds a game or
     * when the team has none, and the receivers can also replace it with a game sent in a
     * broadcast.
     */
    private Match currentLiveGame;
    /**
     * Request codes for startActivityForResult; onActivityResult uses them as switch case labels,
     * which compiles only because each is a final int with a constant initializer, and they must
     * stay distinct. followersRequestCode is also reused for grant access and for assign scorer
     * from the info screen, so those results refresh the follower count too.
     */
    private final int editTeamRequestCode= 1;
    private final int followersRequestCode= 2;
    private final int infoRequestCode= 3;
    /**
     * isOwner is set when the user created the team or is an admin, isManager when the user is
     * premium, and isPremium only when both hold. isInfoOpen stops a second info screen from
     * opening until its result comes back, and justCreated changes where the back button goes.
     */
    private boolean justCreated, isManager, isOwner, isPremium, isInfoOpen;
    // Failed live-games loads in a row; loadLiveGames retries a failed load at most three times.
    private int liveGamesRetries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_team);
        isInfoOpen= false;
        isManager= isPremiumUser();
        // The starting intent must carry a Team under "currentTeam" with a creator id; the next
        // line dereferences both without a null check.
        currentTeam= (Team)getIntent().getSerializableExtra("currentTeam");
        if(currentTeam.getCreatedById().equals(getUserId2()) || isAdmin()) isOwner = true;
        // isPremium picks the menu layout below and the tutorial shown by the info button.
        // Example: a premium user viewing someone else's team who is not an admin has isManager
        // true but isOwner false, so they get the free menu.
        if(isManager && isOwner) isPremium= true;
        View v;
        if(isPremium)
            v= getLayoutInflater().inflate(R.layout.manager_menu_premium, null);
        else
            v= getLayoutInflater().inflate(R.layout.manager_menu_free, null);
        // The inflated menu is attached before the findViewById lookups that follow, so any of the
        // buttons it contains can be found through the activity's view tree.
        managerMenuLayout =(LinearLayout)findViewById(R.id.managerMenuLayout);
        managerMenuLayout.addView(v);
        badgeLayout= (RelativeLayout)findViewById(R.id.badgeView);
        badgeCountText= (AutofitTextView)findViewById(R.id.badgeCount);
        scrollView=(ScrollView)findViewById(R.id.scrollView);
        manageButton =(RelativeLayout)findViewById(R.id.btnManage);
        addPlayerButton =(RelativeLayout)findViewById(R.id.btnAddPlayer);
        createGameButton =(RelativeLayout)findViewById(R.id.btnCreateGame);
        makeCommentButton =(RelativeLayout)findViewById(R.id.btnMakeComment);
        viewFeedButton =(RelativeLayout)findViewById(R.id.btnViewFeed);
        followersButton =(RelativeLayout)findViewById(R.id.btnFollowers);
        editTeamButton =(RelativeLayout)findViewById(R.id.btnEditTeam);
        assignScorerButton =(RelativeLayout)findViewById(R.id.btnAssignScorer);
        deleteTeamButton =(Button)findViewById(R.id.btnDeleteTeam);
        teamNameText =(AutofitTextView)findViewById(R.id.teamName);
        teamMembersText =(TextView)findViewById(R.id.teamMembers);

        // Each of these six receivers has a matching unregister in onDestroy; a receiver added
        // here needs one there as well, or LocalBroadcastManager keeps a reference to it after the
        // activity is destroyed.
        LocalBroadcastManager.getInstance(this).registerReceiver(liveGameEditedReceiver,
                new IntentFilter("LiveGameHadEdited"));
        LocalBroadcastManager.getInstance(this).registerReceiver(gameInfoChangedReceiver,
                new IntentFilter("GameInfoDidChanged"));
        LocalBroadcastManager.getInstance(this).registerReceiver(followersEditedReceiver,
                new IntentFilter("FollowersHadEdited"));
        LocalBroadcastManager.getInstance(this).registerReceiver(archivesDeletedReceiver,
                new IntentFilter("ArchivesHadDeleted"));
        LocalBroadcastManager.getInstance(this).registerReceiver(scorerChangedReceiver,
                new IntentFilter("ScorerChanged"));
        LocalBroadcastManager.getInstance(this).registerReceiver(fixturesChangedReceiver,
                new IntentFilter("FixturesHadChanged"));

        // Only a true extra sets justCreated; an absent extra leaves it at its default of false.
        if(getIntent().getBooleanExtra("justCreated", false))
            justCreated= true;

        // Order matters: disableAllButtons also disables followers and add player, and
        // updateButtonStates then re-enables them for owners, so swapping the two would leave
        // owners with those rows off. The game rows stay disabled until loadLiveGames finishes its
        // network query and calls updateLiveGameState.
        updateTeamInfo();
        disableAllButtons();
        updateButtonStates();
        loadLiveGames();
    }

    @Override
    protected void onDestroy() {
        // Unregisters exactly the receivers registered in onCreate, before handing over to
        // super.onDestroy.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(liveGameEditedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(followersEditedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(archivesDeletedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gameInfoChangedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(scorerChangedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(fixturesChangedReceiver);
        super.onDestroy();
    }

    /**
     * Shows the team name and a follower count one lower than the size of the member id list.
     * Example: five member ids give "4 followers", two give "1 follower", and one gives "0
     * follower" because the plural suffix is added only above one.
     */
    private void updateTeamInfo() {
        teamNameText.setText(currentTeam.getTeamName());
        int teamMembers= currentTeam.getMemberIds().size()-1;
        teamMembersText.setText(teamMembers+" follower"+(teamMembers>1? "s": ""));
    }

    /**
     * Turns off every row whose state depends on ownership or on the game; it leaves the edit and
     * delete buttons alone, since updateButtonStates sets those directly.
     */
    private void disableAllButtons() {
        setManageEnabled(false);
        setViewFeedEnabled(false);
        setMakeCommentEnabled(false);
        setFollowersEnabled(false);
        setAssignScorerEnabled(false);
        setCreateGameEnabled(false);
        setAddPlayerEnabled(false);
    }

    /**
     * Each of these setters pairs setEnabled with an alpha of 1.0 or 0.5, so a disabled row is
     * both unclickable and visibly dimmed.
     */
    private void setManageEnabled(boolean enabled) {
        manageButton.setEnabled(enabled);
        manageButton.setAlpha(enabled? 1.0f: 0.5f);
    }

    private void setViewFeedEnabled(boolean enabled) {
        viewFeedButton.setEnabled(enabled);
        viewFeedButton.setAlpha(enabled? 1.0f: 0.5f);
    }

    private void setMakeCommentEnabled(boolean enabled) {
        makeCommentButton.setEnabled(enabled);
        makeCommentButton.setAlpha(enabled? 1.0f: 0.5f);
    }

    private void setFollowersEnabled(boolean enabled) {
        followersButton.setEnabled(enabled);
        followersButton.setAlpha(enabled? 1.0f: 0.5f);
    }

    private void setAssignScorerEnabled(boolean enabled) {
        assignScorerButton.setEnabled(enabled);
        assignScorerButton.setAlpha(enabled? 1.0f: 0.5f);
    }

    /**
     * Besides enable and alpha, this restyles the row's children found by the string tags "301"
     * (an ImageView), "302" (the TextView) and "303" (the arrow ImageView). The layout must give
     * those children exactly these tags, or findViewWithTag returns null and the setters below
     * throw.
     */
    private void setCreateGameEnabled(boolean enabled) {
        createGameButton.setEnabled(enabled);
        createGameButton.setAlpha(enabled? 1.0f: 0.5f);
        ImageView ball= (ImageView)createGameButton.findViewWithTag("301");
        TextView text= (TextView)createGameButton.findViewWithTag("302");
        ImageView arrow= (ImageView)createGameButton.findViewWithTag("303");
        if(enabled) {
            // Enabled state: green background, white label and arrow. The ball icon is the AFL one
            // only when the sport string equals "AFL" exactly; any other sport gets the soccer
            // one.
            createGameButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.btn_green));
            text.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.white));
            arrow.setImageResource(R.drawable.ic_right_white);
            if(currentTeam.getSport().equals("AFL"))
                ball.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_aflball_on));
            else
                ball.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_soccerball_on));
        } else {
            // The disabled state mirrors the enabled one with a transparent background, a black
            // label and the plain icon variants.
            createGameButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.btn_transparent));
            text.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.black));
            arrow.setImageResource(R.drawable.ic_arrow_right);
            if(currentTeam.getSport().equals("AFL"))
                ball.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_aflball));
            else
                ball.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_soccerball));
        }
    }

    private void setAddPlayerEnabled(boolean enabled) {
        addPlayerButton.setEnabled(enabled);
        addPlayerButton.setAlpha(enabled? 1.0f: 0.5f);
    }

    /**
     * With no game, create game is the only game row turned on. With a game, the feed is always
     * viewable and the other rows depend on who the user is.
     */
    private void updateLiveGameState() {
        if(currentLiveGame == null) {
            setManageEnabled(false);
            setViewFeedEnabled(false);
            setMakeCommentEnabled(false);
            setAssignScorerEnabled(false);
            setCreateGameEnabled(true);
        } else {
            setViewFeedEnabled(true);
            // This branch is taken by anyone who did not create the team and is either not an
            // admin or is the game's scorer. These users can never assign a scorer or create a
            // game, and they can manage and comment only when they are the scorer. Example: an
            // admin who is not the scorer and did not create the team skips this branch and gets
            // the owner controls.
            if (!currentTeam.getCreatedById().equals(getUserId2()) && (!isAdmin() || getUserId2().equals(currentLiveGame.getScorerId()))) {
                setAssignScorerEnabled(false);
                setCreateGameEnabled(false);
                if (currentLiveGame.getScorerId() != null &&
                        currentLiveGame.getScorerId().equals(getUserId2())) {
                    setManageEnabled(true);
                    setMakeCommentEnabled(true);
                } else {
                    setManageEnabled(false);
                    setMakeCommentEnabled(false);
                }
            } else {
                // Owner branch (the team creator, or an admin who is not the scorer): scorer
                // assignment is always allowed, and a new game only once the current one is over.
                setAssignScorerEnabled(true);
                if(currentLiveGame.getIsGameOver()) {
                    setCreateGameEnabled(true);
                } else {
                    setCreateGameEnabled(false);
                }
                // Once a non-empty scorer is set, the owner loses manage and comment to that
                // scorer; with no scorer, the game's creator or an admin can manage it.
                if (currentLiveGame.getScorerId() != null && !currentLiveGame.getScorerId().equals("")) {
                    setManageEnabled(false);
                    setMakeCommentEnabled(false);
                } else {
                    if (currentLiveGame.getCreatedBy().equals(getUserId2()) || isAdmin()) {
                        setManageEnabled(true);
                        setMakeCommentEnabled(true);
                    } else {
                        setManageEnabled(false);
                        setMakeCommentEnabled(false);
                    }
                }
            }
            // Restyles the manage row for whether the game is live; it is reached only with a
            // non-null currentLiveGame, which updateManageButton depends on.
            updateManageButton();
        }
    }

    /**
     * Applies the ownership flag computed in onCreate: for non-owners the delete, edit, followers
     * and add player controls are dimmed, and only owners get a follower badge refresh.
     */
    private void updateButtonStates() {
        deleteTeamButton.setEnabled(isOwner);
        deleteTeamButton.setAlpha(isOwner? 1.0f: 0.5f);
        editTeamButton.setEnabled(isOwner);
        editTeamButton.setAlpha(isOwner? 1.0f: 0.5f);
        setFollowersEnabled(isOwner);
        setAddPlayerEnabled(isOwner);
        if(isOwner) {
            refreshFollowerBadge();
        }
    }

    /**
     * Treats a game as live when it has started or ended but is not over, and then styles the
     * manage row green with white icons, otherwise transparent with dark icons. isManager chooses
     * between two sets of background drawables. Example: started true, ended false and over false
     * is live; all three false is idle and gets the plain style.
     */
    private void updateManageButton() {
        boolean hasStarted= currentLiveGame.getHasStarted();
        boolean hasEnded= currentLiveGame.getHasEnded();
        boolean isGameOver= currentLiveGame.getIsGameOver();
        boolean isIdleState= (!hasStarted && !hasEnded && !isGameOver)?true: false;
        ImageView manageStatusIcon= (ImageView)findViewByTag(manageButton, "101");
        TextView manageStatusText= (TextView)findViewByTag(manageButton, "102");
        ImageView manageStatusArrow= (ImageView)findViewByTag(manageButton, "103");
        if(!isIdleState && !isGameOver) {
            if(isManager)
                manageButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.btn_green));
            else
                manageButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.btn_manage_game_green));
            manageStatusText.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.white));
            manageStatusIcon.setImageResource(R.drawable.ic_manage_white);
            manageStatusArrow.setImageResource(R.drawable.ic_right_white);
        } else {
            if(isManager)
                manageButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.btn_transparent));
            else
                manageButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.btn_manage_game_white));
            manageStatusText.setTextColor(ContextCompat.getColor(getApplicationContext(), android.R.color.black));
            manageStatusIcon.setImageResource(R.drawable.ic_manage_game);
            manageStatusArrow.setImageResource(R.drawable.ic_arrow_right);
        }
    }

    /**
     * Computes the badge in one of two ways. For private teams it counts pending follow requests
     * for this team from users not yet in the member list; for public teams it compares the
     * current follower count with a count saved in the app preferences.
     */
    private void refreshFollowerBadge() {
        if(currentTeam.isPrivateTeam()) {
            ParseQuery<ParseObject> query= ParseQuery.getQuery("FollowersActivity");
            query.whereEqualTo("type", "request");
            query.whereEqualTo("team_object_id", currentTeam.getObjectId());
            query.whereNotContainedIn("user_object_id", currentTeam.getMemberIds());
            // With CACHE_THEN_NETWORK, Parse can call done twice, first with cached results and
            // then with network results, so the badge may update twice.
            query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK); // Get requests count from cache first
            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> requests, ParseException e) {
                    // A failed query leaves the badge as it was.
                    if (e == null) {
                        if (requests != null && requests.size() > 0) {
                            badgeLayout.setVisibility(View.VISIBLE);
                            badgeCountText.setText("" + requests.size());
                        } else {
                            badgeLayout.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            });
        } else {
            // The stored count is only read here and defaults to 0, so with no stored value every
            // follower counts as new. Example: seven member ids give 6 followers; with 4 stored
            // the badge shows 2, and with 6 or more stored it is hidden.
            String key= "followersCount-"+currentTeam.getObjectId();
            int oldFollowersCount= getAppPrefs().getInt(key, 0);
            int newFollowersCount= currentTeam.getMemberIds().size()-1;
            newFollowersCount-= oldFollowersCount;
            if(newFollowersCount > 0) {
                badgeLayout.setVisibility(View.VISIBLE);
                badgeCountText.setText(""+newFollowersCount);
            } else {
                badgeLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    // Load the team's live games to set button accessibility
    private void loadLiveGames() {
        // Finds the team's games that are not flagged deleted, newest kickoff first, so the
        // selection loop below can rely on that order.
        ParseQuery<ParseObject> query= new ParseQuery<>("LiveGame");
        query.whereEqualTo("team_object", ParseObject.createWithoutData("Team", currentTeam.getObjectId()));
        query.whereNotEqualTo("is_deleted", new Boolean(true));
        query.orderByDescending("kickoff_time");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> liveGames, ParseException e) {
                if (e == null) {
                    // A successful load resets the retry counter, so a later failure gets three
                    // fresh retries.
                    liveGamesRetries= 0;
                    boolean lastGameOver= false;
                    if(liveGames.size() == 0) {
                        currentLiveGame= null;
                    } else {
                        ArrayList<Match> gameReviews = new ArrayList<>();
                        currentLiveGame= null;
                        Match newGame= null;
                        // Each game that is not over overwrites currentLiveGame, so the last one
                        // in descending kickoff order wins, which is the unfinished game with the
                        // earliest kickoff. Example: games with kickoffs on Saturday (over),
                        // Friday (not over) and Thursday (not over) select Thursday. A null
                        // game-over flag counts as not over.
                        for(int i= 0; i<liveGames.size(); i++ ) {
                            newGame= new Match(liveGames.get(i));
                            if(newGame.getIsGameOver() == null || !newGame.getIsGameOver()) {
                                currentLiveGame= newGame;
                            }
                            gameReviews.add(newGame);
                        }

                        // When every game is over, this falls back to the first game in the list,
                        // the one with the latest kickoff.
                        if(currentLiveGame == null)
                            currentLiveGame= gameReviews.get(0);
                        if(currentLiveGame != null) {
                            // The flag is true when the team's stored last game already points at
                            // the chosen game, so the save below runs only when the chosen game
                            // differs.
                            if(currentTeam.getLastGame() != null &&
                                    currentTeam.getLastGame().getObjectId().equals(currentLiveGame.getObjectId()))
                                lastGameOver= true;
                            else {
                                lastGameOver= false;
                            }
                            if(!lastGameOver) {
                                // Save last game object
                                ParseObject teamObject= ParseObject.createWithoutData("Team", currentTeam.getObjectId());
                                // The Team object is a pointer built from its id, so only
                                // last_game_object is sent. The save result is only logged and
                                // does not hold up the button update.
                                teamObject.put("last_game_object", ParseObject.createWithoutData("LiveGame", currentLiveGame.getObjectId()));
                                teamObject.saveInBackground(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e != null) {
                                            e.printStackTrace();
                                        } else {
                                            Log.i("Bradazo", "Save Last Game Object Succeeded");
                                        }
                                    }
                                });
                            }
                        }
                    }
                    // Runs after both the empty and the non-empty case, so the buttons are set
                    // before the last-game save completes.
                    updateLiveGameState();
                } else {
                    e.printStackTrace();
                    // The counter is compared before it is incremented, so failures seen at 0, 1
                    // and 2 retry and the fourth failure in a row stops. Once the retries are used
                    // up, later loads started by receivers are not retried either until one
                    // succeeds.
                    if(liveGamesRetries++ < 3)
                        loadLiveGames();
                }
            }
        });
    }

    public void btnInfoClicked(View v) {
        // isInfoOpen stops repeated taps from stacking info screens; it is cleared in
        // onActivityResult for infoRequestCode, whatever the result code.
        if(!isInfoOpen) {
            isInfoOpen= true;
            // The scroll is posted so it runs on the UI thread after pending layout work, which
            // puts the hub back at the top; the tutorial is given scrollPos 0 to match.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, 0);
                }
            });
            Intent intent = null;
            // Non-premium users get the free tutorial, matching the menu layout chosen in
            // onCreate.
            if(!isPremium) {
                intent = new Intent(this, NewTeamTutorialActivity.class);
            } else {
                intent = new Intent(this, NewTeamPremiumTutorialActivity.class);
            }
            // The tutorial receives each row's current enabled state, and the page it picks comes
            // back as the "Page" extra handled in onActivityResult.
            intent.putExtra("CreateGameEnabled", createGameButton.isEnabled());
            if(currentLiveGame != null) {
                // This uses the same live rule as updateManageButton, but null flags count as
                // false here, so a game with no flags set is idle and GameIsLive is left out.
                boolean hasStarted= currentLiveGame.getHasStarted() == null? false: currentLiveGame.getHasStarted().booleanValue();
                boolean hasEnded=currentLiveGame.getHasEnded() == null? false:  currentLiveGame.getHasEnded().booleanValue();
                boolean isGameOver= currentLiveGame.getIsGameOver() == null? false: currentLiveGame.getIsGameOver();
                boolean isIdleState= (!hasStarted && !hasEnded && !isGameOver)?true: false;
                if(!isIdleState && !isGameOver) {
                    intent.putExtra("GameIsLive", true);
                }
            }
            intent.putExtra("currentTeam", currentTeam);
            intent.putExtra("scrollPos",0);
            intent.putExtra("ManageEnabled", manageButton.isEnabled());
            intent.putExtra("AddPlayerEnabled", addPlayerButton.isEnabled());
            intent.putExtra("ViewFeedEnabled", viewFeedButton.isEnabled());
            intent.putExtra("MakeCommentEnabled", makeCommentButton.isEnabled());
            intent.putExtra("FollowersEnabled", followersButton.isEnabled());
            intent.putExtra("AssignScorerEnabled", assignScorerButton.isEnabled());
            startActivityForResult(intent, infoRequestCode);
            overridePendingTransition(R.anim.push_to_top_in, R.anim.push_to_top_out);
        }
    }

    public void btnBackClicked(View view) {
        // A newly created team goes to FollowingActivity and finishes this screen instead of using
        // the normal back navigation.
        if(justCreated) {
            Intent intent = new Intent(this, FollowingActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.push_to_right_in, R.anim.push_to_right_out);
            finish();
        } else {
            onBackPressed();
        }
    }

    public void editTeamCLicked(View v) {
        // The edit result comes back under editTeamRequestCode, where only the team name text is
        // refreshed.
        Intent intent = new Intent(this, CreateTeamActivity.class);
        intent.putExtra("currentTeam", currentTeam);
        startActivityForResult(intent, editTeamRequestCode);
        overridePendingTransition(R.anim.push_to_left_in, R.anim.push_to_left_out);
    }

    public void followersClicked(View v) {
        // Returns under followersRequestCode so that the follower count is refreshed from the team
        // that comes back.
        Intent intent = new Intent(this, FollowersActivity.class);
        intent.putExtra("currentTeam", currentTeam);
        startActivityForResult(intent, followersRequestCode);
        overridePendingTransition(R.anim.push_to_left_in, R.anim.push_to_left_out);
    }

    public void deleteTeamClicked(View v) {
        // Asks for confirmation, then marks the team unpublished rather than deleting the row;
        // only the positive button starts the save.
        new MaterialDialog.Builder(this)
                .title("Delete " + currentTeam.getTeamName())
                .content("Are you sure?")
                .positiveText("Yes")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {

                        showProgress("Deleting team..."); // show progress dialog
                        // Delete Team
                        ParseObject team = ParseObject.createWithoutData("Team", currentTeam.getObjectId());
                        team.put("is_unpublished", new Boolean(true));
                        team.saveInBackground(new SaveCallback() {
                            public void done(ParseException e) {
                                dismissProgressDialog();
                                if (e == null) {
                                    showSuccessAlert("Deleted", null);
                                    // The screen closes after 1.5 seconds. TimerTask runs on the
                                    // timer's own background thread, so the timer is cancelled
                                    // there to end that thread, and finish is handed to the UI
                                    // thread.
                                    Timer timer= new Timer();
                                    timer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            timer.cancel();
                                            runOnUiThread(() -> {
                                                finish();
                                                overridePendingTransition(R.anim.push_to_right_in, R.anim.push_to_right_out);
                                            });
                                        }
                                    }, 1500);
                                } else {
                                    // On failure the screen stays open so the user can try again.
                                    e.printStackTrace();
                                    showErrorAlert("Oops!", "There is a problem while deleting team.\nPlease try again later.");
                                }
                            }
                        });
                        // The confirmation dialog closes right away while the save continues in
                        // the background.
                        materialDialog.dismiss();
                    }
                })
                .negativeText("No")
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        materialDialog.dismiss();
                    }
                })
                .build().show();
    }

    public void addPlayerClicked(View v) {
        // Started without a result, so nothing here refreshes after players are added.
        Intent intent = new Intent(this, AddPlayerActivity.class);
        intent.putExtra("currentTeam", currentTeam);
        startActivity(intent);
        overridePendingTransition(R.anim.push_to_left_in, R.anim.push_to_left_out);
    }

    public void fixturesClicked(View v) {
        // No result is requested, so fixture changes reach this screen only through the
        // FixturesHadChanged receiver.
        Intent intent = new Intent(this, FixtureActivity.class);
        intent.putExtra("currentTeam", currentTeam);
        startActivity(intent);
        overridePendingTransition(R.anim.push_to_left_in, R.anim.push_to_left_out);
    }

    public void assignScorerClicked(View v) {
        // The assign scorer row is enabled only by updateLiveGameState with a non-null game.
        // Scorer changes come back through the ScorerChanged receiver rather than a result.
        Intent intent= new Intent(this, AssignScorerActivity.class);
        intent.putExtra("currentTeam", currentTeam);
        intent.putExtra("currentLiveGame", currentLiveGame);
        startActivity(intent);
        overridePendingTransition(R.anim.push_to_left_in, R.anim.push_to_left_out);
    }

    public void grantAccessClicked(View v) {
        // Reuses followersRequestCode, so a RESULT_OK carrying the team refreshes the follower
        // count just as the followers screen does.
        Intent intent= new Intent(this, GrantAccessActivity.class);
        intent.putExtra("currentTeam", currentTeam);
        startActivityForResult(intent, followersRequestCode);
        overridePendingTransition(R.anim.push_to_left_in, R.anim.push_to_left_out);
    }

    public void inviteFriendsClicked(View v) {
        // Shares a plain-text invite with store links through the system chooser; no result is
        // expected.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Update your score with Bradazo!\n" +
                "For iOS:\n" +
                "https://itunes.apple.com/us/app/bradazo/idAPP_STORE_ID?ls=1&mt=8\n\n" +
                "For Android:\n" +
                "https://play.google.com/store/apps/details?id=bradazo.live.scoring.app");
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Invite Friends via"));
    }

    public void manageGameClicked(View v) {
        Intent intent = new Intent(this, TimerActivity.class);
        // The AFL timer is chosen only when the sport equals "AFL" exactly, and every other sport
        // uses the default timer; the feed and new game handlers below use the same sport rule.
        if(currentTeam.getSport().equals("AFL")) {
            intent = new Intent(this, AFLTimerActivity.class);
        }
        intent.putExtra("currentTeam", currentTeam);
        intent.putExtra("currentLiveGame", currentLiveGame);
        startActivity(intent);
        overridePendingTransition(R.anim.push_to_left_in, R.anim.push_to_left_out);
    }

    public void viewLiveFeedClicked(View v) {
        // Only the feed screen class depends on the sport; both variants receive the team and the
        // current game.
        Intent intent = new Intent(this, ViewLiveFeedActivity.class);
        if(currentTeam.getSport().equals("AFL")) {
            intent = new Intent(this, ViewAFLLiveFeedActivity.class);
        }
        intent.putExtra("currentTeam", currentTeam);
        intent.putExtra("currentLiveGame", currentLiveGame);
        startActivity(intent);
        overridePendingTransition(R.anim.push_to_left_in, R.anim.push_to_left_out);
    }

    public void makeCommentClicked(View v) {
        showCommentDialog();
    }

    public void newGameClicked(View v) {
        // No result is requested, so a new game shows up here only when one of the broadcast
        // receivers triggers a reload.
        Intent intent= new Intent(this, CreateLiveGameActivity.class);
        if(currentTeam.getSport().equals("AFL")) {
            intent = new Intent(this, CreateAFLLiveGameActivity.class);
        }
        intent.putExtra("currentTeam", currentTeam);
        startActivity(intent);
        overridePendingTransition(R.anim.push_to_left_in, R.anim.push_to_left_out);
    }

    public void archiveClicked(View v) {
        // Archive deletions come back through the ArchivesHadDeleted receiver, which reloads the
        // games.
        if(currentTeam != null) {
            Intent intent= new Intent(this, ArchivedGamesActivity.class);
            intent.putExtra("currentTeam", currentTeam);
            startActivity(intent);
            overridePendingTransition(R.anim.push_to_left_in, R.anim.push_to_left_out);
        }
    }

    /**
     * The dialog is built on first use and reused after that, so its text field keeps whatever was
     * typed until a successful post clears it.
     */
    MaterialDialog commentDialog;
    private EditText commentInput;
    /**
     * Shows the dialog only when both a game and a team are set. The custom view is looked up
     * again on each show and the listeners are set again, so commentInput always points at the
     * reused dialog's field.
     */
    private void showCommentDialog() {
        if(currentLiveGame != null && currentTeam != null) {
            if (commentDialog == null) {
                commentDialog = new MaterialDialog.Builder(this)
                        .customView(R.layout.makecomment_dialog, false)
                        .show();
            } else {
                commentDialog.show();
            }
            View v = commentDialog.getCustomView();
            commentInput = (EditText) v.findViewById(R.id.comment);
            commentInput.requestFocus();
            Button cancelButton = (Button) v.findViewById(R.id.btnCancel);
            cancelButton.setOnClickListener(commentCancelListener);
            Button okButton = (Button) v.findViewById(R.id.btnOK);
            okButton.setOnClickListener(commentPostListener);
        }
    }

    private View.OnClickListener commentCancelListener= new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            // Hides the keyboard and clears focus before dismissing; the typed text is kept for
            // the next time the dialog opens.
            if(commentDialog.isShowing()) {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).
                        hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
                commentInput.clearFocus();
                commentDialog.dismiss();
            }
        }
    };

    private View.OnClickListener commentPostListener= new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            // Blank or whitespace-only input does nothing and shows no message. The trimmed text
            // goes through filterBadWords before saving, and the filtered text is also used as the
            // notification message.
            if (isNotBlank(commentInput.getText().toString().trim())) {
                showProgress("Posting feed...");
                final String message= filterBadWords(commentInput.getText().toString().trim());
                // Create Live Feed and send
                final ParseObject liveFeed = new ParseObject("LiveFeed");
                liveFeed.put("live_game_object", ParseObject.createWithoutData("LiveGame", currentLiveGame.getObjectId()));
                liveFeed.put("message", message);
                liveFeed.put("feed_type", "info");
                liveFeed.put("updated_date", new Date());
                // The clock text for the feed entry comes from getMatchTimeText for AFL and from
                // getMatchClockText otherwise; the minutes field is left out when that text is
                // blank.
                String minutes = currentTeam.getSport().equals("AFL") ? getMatchTimeText(currentLiveGame) : getMatchClockText(currentLiveGame);
                if (isNotBlank(minutes)) {
                    liveFeed.put("minutes", minutes);
                }
                liveFeed.saveInBackground(new SaveCallback() {
                    public void done(ParseException e) {
                        // The dialog is dismissed and the notification requested only after the
                        // feed entry has saved.
                        if (e == null) {
                            // Refresh view
                            commentInput.setText("");
                            if (commentDialog.isShowing()) {
                                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).
                                        hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
                                commentInput.clearFocus();
                                commentDialog.dismiss();
                            }
                            dismissProgressDialog();
                            // Notify success
                            showSuccessAlert("Make a Comment", "Success");
                            // Send Notification

                            String liveGameTitle= currentTeam.getTeamName()+" v "+currentLiveGame.getTeamName();
                            // The title puts this team first unless the game's play-as-home flag
                            // is true, and then the game's team name comes first. Example: team
                            // "Hawks" and game team "Crows" give "Hawks v Crows", or "Crows v
                            // Hawks" with the flag set.
                            if (currentLiveGame.getPlayAsHome() != null && currentLiveGame.getPlayAsHome()) {
                                liveGameTitle= currentLiveGame.getTeamName()+" v "+currentTeam.getTeamName();
                            }
                            // The whole member id list goes to the SendNotification cloud
                            // function. A failure there is only logged, and by then the user has
                            // already seen the success alert.
                            HashMap<String, Object> params = new HashMap<>();
                            params.put("message", message);
                            params.put("teamId", currentTeam.getObjectId());
                            params.put("liveGameId", currentLiveGame.getObjectId());
                            params.put("pushType", "live_feed");
                            params.put("notificationType", "feed_notification");
                            params.put("membersArray", currentTeam.getMemberIds());
                            params.put("liveGameTitle", liveGameTitle);
                            params.put("sport", currentTeam.getSport());
                            ParseCloud.callFunctionInBackground("SendNotification", params, new FunctionCallback<String>() {
                                @Override
                                public void done(String success, ParseException e) {
                                    if (e == null) {
                                        Log.i("PUSH_NOTIFICATION", "Push Notification is sent successfully");
                                    } else {
                                        Log.e("PUSH_NOTIFICATION", e.getMessage());
                                    }
                                }
                            });
                        } else {
                            // On a failed save the dialog and the typed text stay, so the user can
                            // post again.
                            dismissProgressDialog();
                            e.printStackTrace();
                            showErrorAlert("Oopps!", "Failed to make comment\nPlease try again later.");
                        }
                    }
                });
            }
        }
    };

    /**
     * Takes the game from the broadcast, then resets all rows and reloads from Parse, which
     * replaces that game with the one loadLiveGames selects.
     */
    private BroadcastReceiver liveGameEditedReceiver= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            currentLiveGame= (Match)intent.getSerializableExtra("currentLiveGame");
            disableAllButtons();
            updateButtonStates();
            loadLiveGames();
        }
    };

    /**
     * Takes the game from the broadcast and restyles the buttons without a network query.
     */
    private BroadcastReceiver gameInfoChangedReceiver= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            currentLiveGame= (Match)intent.getSerializableExtra("currentLiveGame");
            updateLiveGameState();
        }
    };

    /**
     * Only the badge changes here; the follower count text is updated through onActivityResult
     * instead.
     */
    private BroadcastReceiver followersEditedReceiver= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshFollowerBadge();
        }
    };

    /**
     * Deleted archives can change which game is selected, so the full query runs again; the
     * buttons keep their current state until it finishes.
     */
    private BroadcastReceiver archivesDeletedReceiver= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadLiveGames();
        }
    };

    /**
     * Like the game-info receiver, this uses the broadcast's game directly; this matters because
     * the scorer decides who can manage and comment.
     */
    private BroadcastReceiver scorerChangedReceiver= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            currentLiveGame= (Match)intent.getSerializableExtra("currentLiveGame");
            updateLiveGameState();
        }
    };

    /**
     * Repeats the reset-and-reload sequence from the end of onCreate, without updateTeamInfo.
     */
    private BroadcastReceiver fixturesChangedReceiver= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            disableAllButtons();
            updateButtonStates();
            loadLiveGames();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the three request codes are handled here; any other code goes to the superclass.
        switch(requestCode) {
            case editTeamRequestCode:
                if(resultCode == RESULT_OK) {
                    // Edit results replace currentTeam but refresh only the name text; the
                    // follower count and button states keep their earlier values.
                    currentTeam = (Team)data.getSerializableExtra("currentTeam");
                    teamNameText.setText(currentTeam.getTeamName());
                }
                break;
            case followersRequestCode:
                if(resultCode == RESULT_OK) {
                    currentTeam= (Team)data.getSerializableExtra("currentTeam");
                    // Same count formula and plural rule as updateTeamInfo.
                    int teamMembers= currentTeam.getMemberIds().size()-1;
                    teamMembersText.setText(teamMembers+" follower"+(teamMembers>1? "s": ""));
                }
                break;
            case infoRequestCode:
                // Cleared before the result code is checked, so backing out of the tutorial also
                // lets the info button work again.
                isInfoOpen= false;
                Intent intent;
                if(resultCode == RESULT_OK) {
                    // A RESULT_OK must come with a "Page" extra. Each known page, compared
                    // ignoring case, repeats the matching button handler, and an unknown page does
                    // nothing.
                    String target= data.getStringExtra("Page");
                    if(target.equalsIgnoreCase("Add Player")) {
                        intent = new Intent(this, AddPlayerActivity.class);
                        intent.putExtra("currentTeam", currentTeam);
                        startActivity(intent);
                        overridePendingTransition(R.anim.push_to_left_in, R.anim.push_to_left_out);
                    } else if(target.equalsIgnoreCase("Create Game")) {
                        intent = new Intent(this, CreateLiveGameActivity.class);
                        if(currentTeam.getSport().equals("AFL")) {
                            intent = new Intent(this, CreateAFLLiveGameActivity.class);
                        }
                        intent.putExtra("currentTeam", currentTeam);
                        startActivity(intent);
                        overridePendingTransition(R.anim.push_to_left_in, R.anim.push_to_left_out);
                    } else if(target.equalsIgnoreCase("Manage Game")) {
                        intent = new Intent(this, TimerActivity.class);
                        if(currentTeam.getSport().equals("AFL")) {
                            intent = new Intent(this, AFLTimerActivity.class);
                        }
                        intent.putExtra("currentTeam", currentTeam);
                        intent.putExtra("currentLiveGame", currentLiveGame);
                        startActivity(intent);
                        overridePendingTransition(R.anim.push_to_left_in, R.anim.push_to_left_out);
                    } else if(target.equalsIgnoreCase("View Live Feed")) {
                        intent = new Intent(this, ViewLiveFeedActivity.class);
                        if(currentTeam.getSport().equals("AFL")) {
                            intent = new Intent(this, ViewAFLLiveFeedActivity.class);
                        }
                        intent.putExtra("currentTeam", currentTeam);
                        intent.putExtra("currentLiveGame", currentLiveGame);
                        startActivity(intent);
                        overridePendingTransition(R.anim.push_to_left_in, R.anim.push_to_left_out);
                    } else if(target.equalsIgnoreCase("Followers")) {
                        intent = new Intent(this, FollowersActivity.class);
                        intent.putExtra("currentTeam", currentTeam);
                        startActivityForResult(intent, followersRequestCode);
                        overridePendingTransition(R.anim.push_to_left_in, R.anim.push_to_left_out);
                    } else if(target.equalsIgnoreCase("Make Comments")) {
                        showCommentDialog();
                    } else if(target.equalsIgnoreCase("Assign Scorer")) {
                        intent= new Intent(this, AssignScorerActivity.class);
                        intent.putExtra("currentTeam", currentTeam);
                        intent.putExtra("currentLiveGame", currentLiveGame);
                        // Unlike assignScorerClicked, this path asks for a result under
                        // followersRequestCode, so a RESULT_OK that carries a team refreshes the
                        // follower count.
                        startActivityForResult(intent, followersRequestCode);
                        overridePendingTransition(R.anim.push_to_left_in, R.anim.push_to_left_out);
                    } else if(target.equalsIgnoreCase("Fixtures")) {
                        intent = new Intent(this, FixtureActivity.class);
                        intent.putExtra("currentTeam", currentTeam);
                        startActivity(intent);
                        overridePendingTransition(R.anim.push_to_left_in, R.anim.push_to_left_out);
                    }
                }
                break;
            default:
                // Results for codes this screen did not issue are passed on to BaseActivity's
                // handling.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
