/*
 * Lists a team's finished, undeleted live games, newest kickoff first, and lets each be opened or
 * deleted. Loading runs on creation and again whenever either of two local broadcasts arrives;
 * both receivers are registered in onCreate and unregistered in onDestroy. Deleting removes the
 * game on the server, then recomputes and saves the team's results on a worker thread, then
 * returns to the UI thread to drop the row and announce the change. Each successful load replaces
 * the list and adapter but keeps the list's scroll state.
 */
package bradazo.live.scoring.app.following;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.daimajia.swipe.SwipeLayout;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.adapters.GameAdapter;
import app.adapters.GameAdapter.OnGameDeleteListener;
import app.model.Match;
import app.model.Team;

import app.util2.GameResults;

import bradazo.live.scoring.app.R;
import bradazo.live.scoring.app.BaseActivity;

public class ArchivedGamesActivity extends BaseActivity {

	private Team team;
	private ListView listView;
	private GameAdapter gameAdapter;
	private ArrayList<Match> games;
	/**
	 * Passed to the adapter. loadArchivedGames sets it when the current user created the team.
	 */
	private boolean isOwner;


    private OnGameDeleteListener deleteListener = new OnGameDeleteListener() {
		
		@Override
		public void onDelete(final int position, Match match) {
			showProgress("Deleting...");
			ParseObject.createWithoutData("LiveGame", match.getObjectId()).deleteInBackground(new DeleteCallback() {
                // Runs on the UI thread. It announces the deletion through the
                // "ArchivesHadDeleted" broadcast, removes the row at the position captured when
                // delete was tapped, and leaves the screen once the last game is gone.
                private void removeGame(int pos){
                    dismissProgressDialog();
                    Intent refreshIntent = new Intent("ArchivesHadDeleted");
                    LocalBroadcastManager.getInstance(ArchivedGamesActivity.this).sendBroadcast(refreshIntent);
                    games.remove(pos);
                    gameAdapter.notifyDataSetChanged();

                    if(games.size() == 0){
                        onBackPressed();
                    }
                }


                // Runs on a worker thread because save blocks. The team's results are rebuilt and
                // written to games_result_array. If the direct save throws, saveEventually queues
                // it instead, and the row is removed either way.
                private void saveGameResults(int pos){
                    ArrayList<HashMap<String, Object>> results = GameResults.getTeamResults(team.getObjectId());
                    ParseObject object = ParseObject.createWithoutData("Team", team.getObjectId());
                    object.put("games_result_array", results);
                    try {
                        object.save();
                    } catch (ParseException e) {
                        e.printStackTrace();
                        object.saveEventually();
                    }

                    runOnUiThread(() -> removeGame(pos));
                }

				@Override
				public void done(ParseException e) {
					if (e == null) {
                        // The blocking save is moved off the callback's thread onto a new one.
                        Thread thread = new Thread(() -> saveGameResults(position));
                        thread.start();
                    } else {
						dismissProgressDialog();
						showErrorAlert("Oopps!","There is a problem while deleting archived game.\nPlease try again.");
					}
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_archived_games);

        LocalBroadcastManager.getInstance(this).registerReceiver(liveFeedDeletedReceiver, new IntentFilter("LiveFeedDeletedBroadcast"));
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("RefreshArchive"));

		team = (Team) getIntent().getSerializableExtra("currentTeam");

		listView = (ListView) findViewById(R.id.listView);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap on a row whose swipe layout is not fully closed does not open the game.
				SwipeLayout swipeLayout = (SwipeLayout) view;
				if(swipeLayout.getOpenStatus() == SwipeLayout.Status.Close){
					final Match liveGame = games.get(position);
					Intent intent = new Intent(ArchivedGamesActivity.this, ViewLiveFeedActivity.class);
					// AFL teams get a different feed screen. Both screens receive the same extras.
					if (team.getSport().equals("AFL")) {
						intent = new Intent(ArchivedGamesActivity.this, ViewAFLLiveFeedActivity.class);
					}
					intent.putExtra("currentTeam", team);
					intent.putExtra("currentLiveGame", liveGame);
					intent.putExtra("withoutArchieve", true);
					startActivity(intent);
					overridePendingTransition(R.anim.push_to_left_in, R.anim.push_to_left_out);
				}
			}
		});

		loadArchivedGames();
	}

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(liveFeedDeletedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    private BroadcastReceiver liveFeedDeletedReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			loadArchivedGames();
		}
	};

    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            loadArchivedGames();
        }
    };

	private void loadArchivedGames() {
		// Without a signed-in user or a team there is nothing to query, so the screen closes.
		if(ParseUser.getCurrentUser() == null || team == null){
			ArchivedGamesActivity.this.onBackPressed();
			return;
		}
		if(getUserId2().equals(team.getCreatedById())){
			isOwner = true;
		}

		ParseQuery<ParseObject> query = ParseQuery.getQuery("LiveGame");
		query.whereEqualTo("team_object", ParseObject.createWithoutData("Team", team.getObjectId()));
		// Only games flagged as over and not flagged as deleted are listed.
		query.whereEqualTo("is_game_over", new Boolean(true));
		query.whereNotEqualTo("is_deleted", new Boolean(true));
		query.orderByDescending("kickoff_time");
		// The callback may run twice, once with cached rows and once with the network's answer.
		query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);

		query.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(List<ParseObject> objects, ParseException e) {
				if (e == null) {
					games = new ArrayList<Match>();
					for (int i = 0; i < objects.size(); i++) {
						ParseObject object = objects.get(i);
						games.add(new Match(object));
					}

                    // The scroll state is saved before the adapter is swapped and restored after,
                    // so a refresh or the second callback does not jump the list back to the top.
                    Parcelable state = listView.onSaveInstanceState();
                    gameAdapter = new GameAdapter(getApplicationContext(), games, team, isOwner);
                    gameAdapter.setOnGameDeleteListener(deleteListener);

					listView.setAdapter(gameAdapter);
                    listView.onRestoreInstanceState(state);

				} else if (e.getCode() != ParseException.CACHE_MISS) {
					// the cache's miss is no failure: the network's answer follows
					e.printStackTrace();
					showErrorAlert("Oopps!","There is a problem while loading archived games.\nPlease try again.");
				}
			}
		});

	}

	public void btnBackClicked(View v) {
		onBackPressed();
	}
}
