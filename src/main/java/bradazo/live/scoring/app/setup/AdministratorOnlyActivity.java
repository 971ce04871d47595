/*
 * Shows every Team row in a verified and an unverified section, so an administrator can search
 * them and change their verified flag. loadTeams fills two master lists from the server. On each
 * search edit, filterTeams rebuilds the two displayed lists from those masters, and TeamAdapter
 * reads only the displayed lists. Row taps go to ItemClickListener, which uses these
 * package-visible fields. Its save callbacks, like actionListener here, move a team between
 * sections by editing both displayed and master lists and then notifying the adapter.
 */
package bradazo.live.scoring.app.setup;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

import app.adapters.TeamAdapter;
import app.model.Team;

import bradazo.live.scoring.app.BaseActivity;
import bradazo.live.scoring.app.R;

public class AdministratorOnlyActivity extends BaseActivity {

    private EditText   searchField;
    private ListView   teamList;
    /**
     * These are the lists the adapter shows. They are cleared and refilled in place, so the
     * adapter keeps the same references, and they stay null until the first query result arrives.
     */
    ArrayList          verifiedTeams, unverifiedTeams;
    /**
     * Master lists of every loaded team, split by verified flag. Searches filter from them and
     * never shrink them.
     */
    ArrayList          allVerifiedTeams, allUnverifiedTeams;
    TeamAdapter    adapter;
    /**
     * The section type is not read, and any action type other than 2 does nothing.
     */
    TeamAdapter.OnTeamDeleteListener  actionListener = new TeamAdapter.OnTeamDeleteListener() {
        @Override
        public void onDelete(int sectionType, final Team team, final int position, int actionType) {

            // action 2 unverifies the team
            if (actionType == 2) {
                showProgress("Unverifying Team...");
                ParseObject object = ParseObject.createWithoutData("Team", team.getObjectId());
                object.put("is_verified", new Boolean(false));
                object.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(com.parse.ParseException e) {
                        dismissProgressDialog();
                        if (e == null) {
                            // The displayed list is trimmed by index because position counts
                            // within the filtered list, while the master list is trimmed by
                            // object. The team is appended, so it sits at the end of the
                            // unverified section until the next load sorts by name again.
                            verifiedTeams.remove(position);
                            team.setVerified(false);
                            unverifiedTeams.add(team);
                            allVerifiedTeams.remove(team);
                            allUnverifiedTeams.add(team);
                            adapter.notifyDataSetChanged();

                        } else {
                            e.printStackTrace();
                            showErrorAlert("Oopps!", "There is a problem while unverifying team.\nPlease try again later.");
                        }
                    }
                });
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_administrator_only);

        searchField = findViewById(R.id.search_text);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
               String searchString = s.toString().trim().toLowerCase();
               filterTeams(searchString);
            }
        });
        teamList = findViewById(R.id.listView);
        teamList.setOnItemClickListener(new ItemClickListener(AdministratorOnlyActivity.this));
        loadTeams();
    }

    /**
     * Rebuilds each displayed list from its master list. A team is kept when its lowercased name,
     * country or league name starts with the search text, so "ca" keeps a team named Lions whose
     * country is Canada. Empty text restores every team, and the method does nothing before the
     * first load, while the lists are still null.
     */
    private void filterTeams(String searchString) {
        if (verifiedTeams == null || allVerifiedTeams ==null || unverifiedTeams == null || allUnverifiedTeams == null) {
            return;
        }
        if (searchString.equalsIgnoreCase("")) {
            verifiedTeams.clear();
            for (Team team : (ArrayList<Team>) allVerifiedTeams) {
                verifiedTeams.add(team);
            }

            unverifiedTeams.clear();
            for (Team team : (ArrayList<Team>) allUnverifiedTeams) {
                unverifiedTeams.add(team);
            }
        } else {
            verifiedTeams.clear();
            for (Team team : (ArrayList<Team>) allVerifiedTeams) {
                if ((team.getTeamName() != null && team.getTeamName().toLowerCase().startsWith(searchString)) ||
                        (team.getCountry() != null && team.getCountry().toLowerCase().startsWith(searchString)) ||
                        (team.getLeagueName() != null && team.getLeagueName().toLowerCase().startsWith(searchString))) {
                    verifiedTeams.add(team);
                }
            }
            unverifiedTeams.clear();
            for (Team team : (ArrayList<Team>) allUnverifiedTeams) {
                if ((team.getTeamName() != null && team.getTeamName().toLowerCase().startsWith(searchString)) ||
                        (team.getCountry() != null && team.getCountry().toLowerCase().startsWith(searchString)) ||
                        (team.getLeagueName() != null && team.getLeagueName().toLowerCase().startsWith(searchString))) {
                    unverifiedTeams.add(team);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    public void btnBackClicked(View v) {
        onBackPressed();
    }

    public void clearSearchClicked(View v) {
        // Setting the text fires afterTextChanged, which restores the full lists through
        // filterTeams.
        searchField.setText("");
    }

    private void loadTeams() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Team");
        query.include("created_by");
        query.include("last_game_object");
        query.orderByAscending("team_name");
        // Only the first 1000 teams by name are fetched. With cache-then-network the callback can
        // run twice, first with cached rows and then with the server's, and each run rebuilds
        // everything below.
        query.setLimit(1000);
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                if (e == null) {
                    // Fresh lists on each run keep a second callback from duplicating teams. The
                    // displayed lists start empty and are filled by the filterTeams call at the
                    // end.
                    verifiedTeams = new ArrayList();
                    allVerifiedTeams = new ArrayList();
                    unverifiedTeams = new ArrayList();
                    allUnverifiedTeams = new ArrayList();
                    for (int i=0; i<list.size(); i++) {
                        ParseObject parseObject = list.get(i);
                        Team team = new Team(parseObject);
                        if (team.isVerified()) {
                            allVerifiedTeams.add(team);
                        } else {
                            allUnverifiedTeams.add(team);
                        }
                    }
                    // Setting a new adapter resets the list's scroll position, so the state saved
                    // here is restored afterwards.
                    Parcelable state = teamList.onSaveInstanceState();
                    adapter = new TeamAdapter(AdministratorOnlyActivity.this, verifiedTeams, unverifiedTeams);
                    adapter.setOnDeleteListener(actionListener);
                    teamList.setAdapter(adapter);
                    teamList.onRestoreInstanceState(state);
                    // Reapplies any text already typed, so a search entered before the results
                    // arrived still takes effect.
                    filterTeams(searchField.getText().toString().toLowerCase());
                } else {
                    e.printStackTrace();
                    // the cache's miss is no failure: the network's answer follows
                    if (e.getCode() != ParseException.CACHE_MISS) {
                        showErrorAlert("Oopps!", "There is a problem while loading teams.\nPlease try again later.");
                    }
                }
            }
        });
    }
}
