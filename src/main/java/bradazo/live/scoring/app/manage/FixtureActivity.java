/*
 * Lists a team's live games from Parse grouped into month sections, and lets the user open, add or
 * delete them. loadFixtures queries the team's LiveGame rows and wraps them as Match objects in
 * fixtures. groupFixturesByMonth then rebuilds the shared fixturesByMonth map, the monthKeys
 * order, nextFixture and scrollPosition, which the adapter and the click handler read. A tap
 * resolves a list row back to a section and row, picks the game, and opens either its timer or its
 * setup screen, chosen by sport. Deletes remove the row locally, regroup, and broadcast
 * FixturesHadChanged, which this activity also listens for and answers with a full reload.
 */
package bradazo.live.scoring.app.manage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import app.adapters.FixturesAdapter;
import app.model.Match;
import app.model.Team;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import bradazo.live.scoring.app.BaseActivity;
import bradazo.live.scoring.app.R;
import bradazo.live.scoring.app.afl.AFLTimerActivity;
import bradazo.live.scoring.app.afl.CreateAFLLiveGameActivity;

public class FixtureActivity extends BaseActivity {
    private Team team;
    /**
     * Match objects in the server's order, newest kickoff first; replaced wholesale by each
     * successful load and searched by deleteListener.
     */
    ArrayList fixtures;
    /**
     * Maps a month key ("MMMM yyyy" text) to the list of that month's Match objects; cleared and
     * refilled in place rather than replaced.
     */
    private Hashtable fixturesByMonth;
    /**
     * Month keys in first-seen order, so sections follow the descending order of fixtures, since
     * the Hashtable keeps no order of its own.
     */
    private ArrayList monthKeys;
    private SimpleDateFormat monthFormat;
    private SimpleDateFormat dayFormat;
    private SimpleDateFormat timeFormat;
    private FixturesAdapter adapter;
    private ListView listView;
    /**
     * List row, headers included, to jump to after each load or delete, as computed by
     * groupFixturesByMonth.
     */
    private int scrollPosition;
    private Match nextFixture;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Tells the current query's callback deliveries apart: false until the first answer (cache)
     * arrives, true for the second (network).
     */
    private boolean fixturesLoaded;
    /**
     * Position in fixtures of the match awaiting delete confirmation, kept in a field so the async
     * delete callback can remove it.
     */
    private int deleteIndex;

    FixturesAdapter.OnDeleteListener deleteListener = new FixturesAdapter.OnDeleteListener() {
        @Override
        public void onDelete(final String objectId) {

            // Find the fixture to delete
            Match fixtureToDelete = null;
            // A value of -1 means no match was found; the dialog is then skipped and nothing
            // happens.
            deleteIndex = -1;

            for (int i = 0; i < fixtures.size(); i++) {
                Match match = (Match)fixtures.get(i);
                // Object ids are compared with equals, and the loop stops at the first match with
                // that id.
                if (match.getObjectId().equals(objectId)) {
                    fixtureToDelete = match;
                    deleteIndex = i;
                    break;
                }
            }

            if (fixtureToDelete != null && deleteIndex != -1) {
                new MaterialDialog.Builder(FixtureActivity.this)
                        .title("Delete a Fixture")
                        .content("Are you sure want to delete the match against " + fixtureToDelete.getTeamName() + " ?")
                        .positiveText("Yes")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                dialog.dismiss();
                                showProgress("Deleting...");
                                // Deletes by id alone, without fetching the row first.
                                ParseObject gameToDelete = ParseObject.createWithoutData("LiveGame", objectId);
                                gameToDelete.deleteInBackground(new DeleteCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e == null) {
                                            // Regrouping after the local removal recomputes
                                            // nextFixture and scrollPosition before they are
                                            // pushed to the adapter and the list.
                                            fixtures.remove(deleteIndex);
                                            groupFixturesByMonth();
                                            adapter.setLastGame(nextFixture);
                                            adapter.notifyDataSetChanged();
                                            listView.setSelection(scrollPosition);

                                            // This activity's own refreshReceiver also gets this
                                            // broadcast, so a successful delete is followed by a
                                            // full reload from Parse.
                                            Intent intent = new Intent("FixturesHadChanged");
                                            LocalBroadcastManager.getInstance(FixtureActivity.this).sendBroadcast(intent);

                                            dismissProgressDialog();

                                        } else {
                                            e.printStackTrace();
                                            dismissProgressDialog();
                                            showErrorAlert("Oops!", "There is a problem while deleting fixture.\nPlease try again later.");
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
                        .build().show();


            }
        }
    };

    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadFixtures();
        }
    };

    private void loadFixtures() {
        ParseQuery query = ParseQuery.getQuery("LiveGame");
        // Filters by a pointer to the team, built from its id without a fetch.
        query.whereEqualTo("team_object", ParseObject.createWithoutData("Team", team.getObjectId()));
        // whereNotEqualTo keeps rows whose is_deleted is false or unset, dropping only those set
        // to true.
        query.whereNotEqualTo("is_deleted", new Boolean(true));
        query.orderByDescending("kickoff_time");
        // With CACHE_THEN_NETWORK the callback can run twice, first with cached results and then
        // with the network's; fixturesLoaded tells the two apart.
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        fixturesLoaded = false;
        query.findInBackground(new FindCallback<ParseObject>() {
            public void onFixturesFound(List fixturesFound, ParseException e) {
                if (e == null) {
                    fixtures = new ArrayList();
                    if (fixturesFound != null) {
                        for (int i = 0; i < fixturesFound.size() ; i++) {
                            Match fixture = new Match((ParseObject)fixturesFound.get(i));
                            fixtures.add(fixture);
                        }
                    }
                    groupFixturesByMonth();
                    // A fresh adapter is built on every successful answer, so the cached list
                    // shows first and is then replaced by the network list.
                    adapter = new FixturesAdapter(FixtureActivity.this.getApplicationContext(), fixturesByMonth, monthKeys, nextFixture, team);
                    adapter.setDeleteListener(deleteListener);
                    listView.setAdapter(adapter);
                    listView.setSelection(scrollPosition);
                    // The pull spinner is stopped only on the second answer, so it keeps spinning
                    // while the network result is still outstanding.
                    if (swipeRefreshLayout.isRefreshing() && fixturesLoaded) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                } else {
                    e.printStackTrace();
                    // the network's answer (the second) failed: stop the pull's spinner and say so
                    if (fixturesLoaded) {
                        swipeRefreshLayout.setRefreshing(false);
                        showErrorAlert("Oops!", "There is a problem while loading fixtures.\nPlease try again later.");
                    }
                }
                // Set after either outcome, so the next delivery is treated as the network one.
                fixturesLoaded = true;

            }

            @Override
            public void done(List<ParseObject> result, ParseException e) {
                onFixturesFound(result, e);
            }
        });
    }

    /**
     * Rebuilds the month sections from fixtures and picks the game to highlight and scroll to.
     * Because fixtures runs newest first, the last unfinished game met in the loop is the
     * unfinished one with the earliest kickoff. Example: Jun A (unfinished), May B (over), May C
     * (unfinished) give rows Jun header 0, A 1, May header 2, B 3, C 4, so nextFixture is C and
     * scrollPosition is 4, later trimmed to 2.
     */
    private void groupFixturesByMonth() {
        if (fixturesByMonth == null) {
            fixturesByMonth = new Hashtable();
        } else {
            fixturesByMonth.clear();
        }

        if (monthKeys == null) {
            monthKeys = new ArrayList();
        } else {
            monthKeys.clear();
        }

        // Reset so that a previous run's pick cannot survive when no fixture qualifies.
        nextFixture = null;
        scrollPosition = 0;

        // List row index, counting one header row per month section
        int index = -1;

        // Loop through fixtures
        for (Match fixture : (ArrayList<Match>)fixtures) {
            // The same month name in different years gives different keys, since the year is part
            // of the pattern.
            String monthKey = monthFormat.format(fixture.getKickoffTime());

            ArrayList games;
            if (monthKeys.contains(monthKey)) {
                games = (ArrayList)fixturesByMonth.get(monthKey);
            } else {
                // Extra step for the header row that a new month section adds before its first
                // game.
                index ++;
                games = new ArrayList();
                monthKeys.add(monthKey);
            }
            index ++;

            games.add(fixture);
            fixturesByMonth.put(monthKey, games);

            // A null game-over flag counts as not over.
            if (fixture.getIsGameOver() == null || !fixture.getIsGameOver()) {
                nextFixture = fixture;
                scrollPosition = index;
            }
        }

        // When every game is over, the newest fixture (first in the list) is used and the list
        // starts at the top.
        if (nextFixture == null && fixtures != null && fixtures.size() > 0) {
            nextFixture = (Match)fixtures.get(0);
            scrollPosition = 0;
        }

        // Backs up two rows so some context above the target stays visible; positions 0 to 2 are
        // left as they are.
        if (scrollPosition > 2) {
            scrollPosition -= 2;
        }
    }


    /**
     * Opens the game-creation screen, swapped for the AFL variant when the team's sport is exactly
     * "AFL", and passes the team along.
     */
    public void btnAddClicked(View view) {
        Intent intent = new Intent(this, CreateLiveGameActivity.class);
        if (team.getSport().equals("AFL")) {
            intent = new Intent(this, CreateAFLLiveGameActivity.class);
        }
        intent.putExtra("currentTeam", team);
        startActivity(intent);
        overridePendingTransition(R.anim.push_to_left_in, R.anim.push_to_left_out);
    }

    public void btnBackClicked(View view) {
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fixture);

        monthFormat = new SimpleDateFormat("MMMM yyyy");
        dayFormat = new SimpleDateFormat("EEEE");

        timeFormat = new SimpleDateFormat("EEEE\ndd MMM hh:mm a");


        // The team comes only from the launching intent; loadFixtures and every screen opened from
        // here need it.
        team = (Team)getIntent().getSerializableExtra("currentTeam");


        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull to refresh reruns the same cache-then-network query.
                loadFixtures();

            }
        });

        swipeRefreshLayout.setColorSchemeColors(
                ContextCompat.getColor(getApplicationContext(), android.R.color.holo_blue_bright),
                ContextCompat.getColor(getApplicationContext(), android.R.color.holo_green_light),
                ContextCompat.getColor(getApplicationContext(), android.R.color.holo_orange_light),
                ContextCompat.getColor(getApplicationContext(), android.R.color.holo_red_light));


        listView = (ListView)findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Type 1 is the only row type acted on; other rows, such as month headers, do
                // nothing.
                int itemType = adapter.resolvePosition(position);
                if (itemType == 1) {
                    // Relies on FixturesAdapter's static sectionIndex and rowIndex holding this
                    // position's values right after resolvePosition, so that call must come first.
                    String key = (String)monthKeys.get(FixturesAdapter.sectionIndex);
                    ArrayList games = (ArrayList)fixturesByMonth.get(key);
                    Match game =  (Match)games.get(FixturesAdapter.rowIndex);

                    // A game with a start time has begun and opens on its timer; otherwise it
                    // opens the setup screen for editing.
                    if (game.getStartedTime() != null) {
                        Intent intent = new Intent(FixtureActivity.this, TimerActivity.class);
                        if (team.getSport().equals("AFL")) {
                            intent = new Intent(FixtureActivity.this, AFLTimerActivity.class);
                        }
                        intent.putExtra("currentTeam", team);
                        intent.putExtra("currentLiveGame", game);
                        startActivity(intent);
                        overridePendingTransition(R.anim.push_to_left_in, R.anim.push_to_left_out);
                    } else {
                        Intent intent = new Intent(FixtureActivity.this, CreateLiveGameActivity.class);
                        if (team.getSport().equals("AFL")) {
                            intent = new Intent(FixtureActivity.this, CreateAFLLiveGameActivity.class);
                        }
                        intent.putExtra("currentTeam", team);
                        intent.putExtra("currentLiveGame", game);
                        startActivity(intent);
                        overridePendingTransition(R.anim.push_to_left_in, R.anim.push_to_left_out);
                    }
                }
            }
        });

        // Load fixtures
        loadFixtures();
        // Registered only after the first load has started, and unregistered in onDestroy so the
        // receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("FixturesHadChanged"));



    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }
}
