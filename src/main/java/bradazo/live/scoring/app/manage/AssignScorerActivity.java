/*
 * Lets a user pick, from a team's members, who scores a live game, and stores that choice in the
 * game's scorer_id field on Parse. onCreate reads the team and game from the intent, then
 * loadTeamUsers fetches the members. Its callback calls refreshLists, which splits the members
 * into the current scorer and everyone else and shows both groups in a sectioned list. Tapping a
 * row opens a dialog that leads to assignScorer or dischargeScorer. Each of those saves the field,
 * updates the shared currentLiveGame, rebuilds the lists and broadcasts "ScorerChanged" so other
 * screens can pick up the new game state.
 */
package bradazo.live.scoring.app.manage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.adapters.ScorerListAdapter;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.StackingBehavior;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import app.model.AppUser;
import app.model.Match;
import app.model.Team;

import bradazo.live.scoring.app.BaseActivity;
import bradazo.live.scoring.app.R;

public class AssignScorerActivity extends BaseActivity {

    private ListView listView;

    private ScorerListAdapter adapter;

    /**
     * Team passed in through the intent; its member ids and creator id shape the member query.
     */
    private Team currentTeam;

    /**
     * Local copy of the game; its scorer id decides how refreshLists splits users, and
     * dischargeScorer replaces it with a freshly fetched copy.
     */
    private Match currentLiveGame;

    /**
     * Team members loaded from Parse; stays null until the first successful query callback.
     */
    private ArrayList allUsers;

    /**
     * Users whose objectId equals the game's scorer id, shown in the adapter's scorer section.
     */
    private ArrayList scorers;

    private ArrayList nonScorers;

    /**
     * Holds whichever dialog was built last; each builder call replaces it.
     */
    private MaterialDialog dialog;

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // The list position is converted by the adapter, and the result is used as an index
            // into scorers or nonScorers depending on the row type.
            int sectionPosition = adapter.toFollowerIndex(position);
            final int itemType = adapter.getRowType(position);
            // Any row type other than 2 or 3 returns without a dialog, so taps on those rows do
            // nothing.
            if (itemType != 2 && itemType != 3) return;
            final AppUser selectedUser;
            String title;
            // item type 2 is the scorer section
            if (itemType == 2) {
                selectedUser = (AppUser) scorers.get(sectionPosition);
                title = "Discharge from scoring";
            } else {
                selectedUser = (AppUser) nonScorers.get(sectionPosition);
                title = "Assign as Scorer";
            }

            dialog = new MaterialDialog.Builder(AssignScorerActivity.this)
                    .title(selectedUser.getName())
                    .content(selectedUser.getName())
                    .positiveText(title)
                    .stackingBehavior(StackingBehavior.ALWAYS)
                    .btnStackedGravity(GravityEnum.CENTER)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();

                            // itemType is final, so this callback still knows which section was
                            // tapped when the button is pressed later.
                            if (itemType == 2) {
                                dischargeScorer(selectedUser);
                            } else {
                                assignScorer(selectedUser);
                            }
                        }
                    })
                    .negativeText("Cancel")
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .build();
            dialog.show();
        }
    };

    /**
     * Builds both lists again from allUsers and the current scorer id, so it must run after
     * allUsers is loaded and again after every scorer change. A new adapter is created each time
     * rather than updating the old one.
     */
    private void refreshLists() {
        scorers = new ArrayList();
        nonScorers = new ArrayList();

        for (AppUser user : (ArrayList<AppUser>) allUsers) {
            // The null check lets a game with no scorer yet put every member in nonScorers.
            if (currentLiveGame.getScorerId() != null &&
                    currentLiveGame.getScorerId().equals(user.getObjectId())) {
                scorers.add(user);
            } else {
                nonScorers.add(user);
            }
        }

        adapter = new ScorerListAdapter(AssignScorerActivity.this, scorers, nonScorers);
        listView.setAdapter(adapter);
    }

    private void loadTeamUsers() {
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        // Limits the results to the team's members and leaves out the team's creator, so the
        // creator never appears as a candidate.
        query.whereContainedIn("objectId", currentTeam.getMemberIds());
        query.whereNotEqualTo("objectId", currentTeam.getCreatedById());
        query.orderByAscending("name");
        // Raises the result cap so a large team is not cut short at the query's default page size.
        query.setLimit(1000);
        // With this policy the callback can run twice, first with cached results and then with
        // network results.
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        query.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> parseUsers, ParseException e) {
                if (e == null) {
                    // allUsers is started afresh on each callback run, so a cached result followed
                    // by a network result replaces the list instead of adding to it.
                    allUsers = new ArrayList();
                    for (int i = 0; i < parseUsers.size(); i++) {
                        ParseUser parseUser = parseUsers.get(i);
                        AppUser user = new AppUser(parseUser);
                        // Keeps a user only if the team's member ids still contain the user's
                        // objectId.
                        if (currentTeam.getMemberIds().contains(user.getObjectId())) {
                            allUsers.add(user);
                        }
                    }
                    refreshLists();
                } else {
                    e.printStackTrace();
                    // the cache's miss is no failure: the network's answer follows
                    if (e.getCode() != ParseException.CACHE_MISS) {
                        showErrorAlert("Oopps!", "There's a problem while loading members.\nPlease try again later.");
                    }
                }
            }
        });
    }

    private void assignScorer(final AppUser user) {
        dialog = new MaterialDialog.Builder(AssignScorerActivity.this)
                .title("Assign " + user.getName() + " as Scorer?")
                .content("WARNING! This will allow " + user.getName() + " to manage the current game.\nAre you sure?")
                .positiveText("Yes")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();

                        // Assigning is allowed only before play starts. Example: a game at period
                        // 1 that is not over is refused by the second check, while a game at
                        // period 0 goes on to the save.
                        if (currentLiveGame.getIsGameOver() != null && currentLiveGame.getIsGameOver()) {
                            showErrorAlert("The Game is already ended", "Please start a new game.");
                        } else if (currentLiveGame.getCurrentPeriod() > 0) {
                            showErrorAlert("The Game is already started", "Assigning a scorer must be before the game started.");
                        } else {
                            showProgress("Assigning...");

                            // A pointer object with only the id set lets the save send just the
                            // scorer_id field without fetching the whole LiveGame first.
                            ParseObject liveGameObj = ParseObject.createWithoutData("LiveGame", currentLiveGame.getObjectId());
                            liveGameObj.put("scorer_id", user.getObjectId());
                            liveGameObj.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    dismissProgressDialog();
                                    if (e == null) {
                                        // The local copy is updated only after the save succeeds,
                                        // so a failed save leaves the list unchanged.
                                        currentLiveGame.setScorerId(user.getObjectId());

                                        refreshLists();

                                        Intent intent = new Intent("ScorerChanged");
                                        // Listeners receive the whole updated Match, not just the
                                        // scorer id.
                                        intent.putExtra("currentLiveGame", currentLiveGame);
                                        LocalBroadcastManager.getInstance(AssignScorerActivity.this).sendBroadcast(intent);
                                    } else {
                                        e.printStackTrace();
                                        showErrorAlert("Oopps!", "There's a problem while assigning scorer.\nPlease try again later.");
                                    }
                                }
                            });
                        }
                    }
                })
                .negativeText("No")
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .build();
        dialog.show();
    }

    private void dischargeScorer(final AppUser user) {
        dialog = new MaterialDialog.Builder(AssignScorerActivity.this)
                .title("Discharge " + user.getName() + " from scoring?")
                .content("Are you sure?")
                .positiveText("Yes")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();

                        // Every path out of the fetch and save callbacks below calls
                        // dismissProgressDialog, so the spinner never stays open.
                        showProgress("Discharging...");
                        //꼭 최신의 LiveGame 상태를 파악한 다음 Discharge해야 함.
                        ParseObject parseObject = ParseObject.createWithoutData("LiveGame", currentLiveGame.getObjectId());
                        parseObject.fetchInBackground(new GetCallback<ParseObject>() {
                            @Override
                            public void done(ParseObject object, ParseException e) {
                                if (e != null) {
                                    e.printStackTrace();

                                    dismissProgressDialog();
                                    showErrorAlert("Oopps!", "There's a problem while discharging scorer. Please try again later.");
                                } else {
                                    // From here on the fetched server state replaces the copy
                                    // passed in through the intent, so later assign checks use it
                                    // too.
                                    currentLiveGame = new Match(object);

                                    // Sent before the discharge rule is checked, so listeners get
                                    // the fresh game state even when the discharge is refused.
                                    Intent intent = new Intent("GameInfoDidChanged");
                                    intent.putExtra("currentLiveGame", currentLiveGame);
                                    LocalBroadcastManager.getInstance(AssignScorerActivity.this).sendBroadcast(intent);

                                    // Discharging is allowed before play starts or after the game
                                    // ends. Example: period 2 and not over is refused; period 3
                                    // and over, or period 0, goes on to the save.
                                    if (currentLiveGame.getCurrentPeriod() > 0 && !currentLiveGame.getIsGameOver()) {
                                        dismissProgressDialog();
                                        showErrorAlert("The game is already started.", "Discharging a scorer must be before the game started or after the game is ended.");
                                    } else {
                                        ParseObject liveGameObj = ParseObject.createWithoutData("LiveGame", currentLiveGame.getObjectId());
                                        // Clears the scorer by writing an empty string into the
                                        // field instead of removing it.
                                        liveGameObj.put("scorer_id", "");
                                        liveGameObj.saveInBackground(new SaveCallback() {
                                            @Override
                                            public void done(ParseException e) {
                                                dismissProgressDialog();
                                                if (e == null) {
                                                    // Sets the local copy to the same value that was
                                                    // saved, so the rebuilt lists match the server.
                                                    currentLiveGame.setScorerId("");

                                                    refreshLists();

                                                    Intent intent = new Intent("ScorerChanged");
                                                    intent.putExtra("currentLiveGame", currentLiveGame);
                                                    LocalBroadcastManager.getInstance(AssignScorerActivity.this).sendBroadcast(intent);

                                                } else {
                                                    e.printStackTrace();
                                                    showErrorAlert("Oopps!", "There's a problem while discharging scorer. Please try again later.");
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        });
                    }
                })
                .negativeText("No")
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .build();
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assign_scorer);

        listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(itemClickListener);

        // Both extras must be present before loadTeamUsers runs, because the query and
        // refreshLists read them.
        currentTeam = (Team) getIntent().getSerializableExtra("currentTeam");
        currentLiveGame = (Match) getIntent().getSerializableExtra("currentLiveGame");

        loadTeamUsers();
    }

    /**
     * Click handler for a view in the layout; it behaves like the system back button.
     */
    public void btnBackClicked(View v) {
        onBackPressed();
    }
}
