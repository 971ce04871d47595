/*
 * Lists a team's members other than its creator in a managers section and a non-managers section,
 * and edits the team's managers_array on the server. Tapping a non-manager asks for confirmation
 * and grants access, while the adapter's action on a manager row revokes it. Both paths change the
 * Team's id lists first and save a pointer object. On success they move the user between the two
 * lists and set accessChanged. While accessChanged is set, leaving through the back button or
 * btnBackClicked returns RESULT_OK with the updated Team under currentTeam.
 */
package bradazo.live.scoring.app.following;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

import app.adapters.FollowersAdapter;

import app.model.AppUser;
import app.model.Team;

import bradazo.live.scoring.app.R;
import bradazo.live.scoring.app.BaseActivity;

public class GrantAccessActivity extends BaseActivity {

    private ListView listView;

    private FollowersAdapter adapter;
    private Team team;

    /**
     * Filled by loadUsers; the adapter's row indices point into these lists.
     */
    private ArrayList managers, nonManagers;
    /**
     * Set after any successful save and never cleared in this screen; it decides whether a result
     * is returned.
     */
    private boolean accessChanged;

    private FollowersAdapter.FollowersActionListener adapterListener = new FollowersAdapter.FollowersActionListener() {
        @Override
        public void onUserAction(int position, final AppUser user, final int index, int sectionType) {
            // Only manager rows act; the id is removed before saving and restored if the save
            // fails, so the local list matches the server.
            if (sectionType == 2){
                showProgress("Revoking Access...");
                // The index is kept so that a failed save can reinsert the id at its old place.
                final int userIndex = team.getManagerIds().indexOf(user.getObjectId());
                team.getManagerIds().remove(userIndex);

                // Update Parse
                ParseObject po = ParseObject.createWithoutData("Team", team.getObjectId());
                po.put("managers_array", team.getManagerIds());
                po.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        dismissProgressDialog();

                        if (e == null){
                            accessChanged = true;
                            // index is the user's place in managers; the user is appended to the
                            // end of nonManagers.
                            managers.remove(index);
                            nonManagers.add(user);
                            adapter.notifyDataSetChanged();
                        }else{
                            e.printStackTrace();
                            team.getManagerIds().add(userIndex, user.getObjectId());
                            showErrorAlert("Oopps!", "There is a problem while revoking access.\nPlease try again later");
                        }
                    }
                });
            }
        }
    };

    /**
     * When access has changed, finishes with RESULT_OK, the team and the push-right transition;
     * otherwise it goes through onBackPressed, which sets no result in that case.
     */
    public void btnBackClicked(View v){
        if (accessChanged){
            Intent intent = new Intent();
            intent.putExtra("currentTeam", team);
            setResult(RESULT_OK, intent);
            finish();
            overridePendingTransition(R.anim.push_to_right_in, R.anim.push_to_right_out);
        }else{
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed(){
        if (accessChanged){
            setResult(RESULT_OK, new Intent().putExtra("currentTeam", team));
        }
        super.onBackPressed();
    }

    /**
     * Queries up to 1000 users whose objectId is in members_array, excluding the creator. With
     * CACHE_THEN_NETWORK the callback can run for both cache and network, and each success
     * rebuilds both lists and the adapter.
     */
    private void loadUsers(){

        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.whereContainedIn("objectId", team.getMemberIds());
        query.whereNotEqualTo("objectId", team.getCreatedById());
        query.setLimit(1000);
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        query.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> objects, ParseException e) {
                if (e == null){
                    managers = new ArrayList();
                    nonManagers = new ArrayList();

                    for (int i = 0; i < objects.size(); i++) {
                        ParseUser user = objects.get( i );
                        AppUser u = new AppUser(user);

                        // Whether a user is a manager depends only on managers_array.
                        if (team.getManagerIds().contains(u.getObjectId())){
                            managers.add(u);
                        }else{
                            nonManagers.add(u);
                        }
                    }

                    adapter = new FollowersAdapter(GrantAccessActivity.this, managers, nonManagers);
                    adapter.setActionListener( adapterListener );
                    listView.setAdapter(adapter);
                } else if (e.getCode() != ParseException.CACHE_MISS) {
                    // the cache's miss is no failure: the network's answer follows
                    e.printStackTrace();
                    showErrorAlert("Oopps!", "There is a problem while loading members.\nPlease try again later");
                }
            }
        });

    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_grant_access);

        // Every other method reads this team, so the currentTeam extra must be present.
        this.team = (Team) getIntent().getSerializableExtra("currentTeam");

		listView = (ListView)findViewById( R.id.listView );

        // Tapping a non-manager offers to grant manager access
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
                // Row type 3 is a non-manager row; taps on any other row type are ignored.
                int viewType = adapter.getRowType(position);
                if (viewType == 3){
                     // Add to managers list
                    final int userIndex = adapter.getUserIndex(position);
                    final AppUser user = (AppUser) nonManagers.get(userIndex);

                    new MaterialDialog.Builder(GrantAccessActivity.this)
                            .title("Grant Access")
                            .content("Grant Access to " + user.getName() + " for managing " + team.getTeamName() + "?")
                            .positiveText("Yes")
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                    showProgress("Granting Access...");

                                    // The id is added locally before the save, and only the
                                    // manager id is taken back out by value if the save fails.
                                    team.getManagerIds().add(user.getObjectId());

                                    ParseObject po = ParseObject.createWithoutData("Team", team.getObjectId());
                                    po.put("managers_array", team.getManagerIds());

                                    // If user wasnt a member before, then add the user to members_array
                                    if (!team.getMemberIds().contains(user.getObjectId())){
                                        // A manager must also be a member, because loadUsers loads
                                        // only ids from members_array; a missing id is therefore
                                        // added and saved too.
                                        team.getMemberIds().add(user.getObjectId());
                                        po.put("members_array", team.getMemberIds());
                                    }

                                    po.saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {

                                            dismissProgressDialog();
                                            if (e == null) {
                                                accessChanged = true;
                                                showSuccessAlert("Grant Access", "Success");
                                                managers.add(user);
                                                nonManagers.remove(userIndex);
                                                adapter.notifyDataSetChanged();
                                            } else {
                                                e.printStackTrace();
                                                team.getManagerIds().remove(user.getObjectId());
                                                showErrorAlert("Oopps!", "There is a problem while accepting request\nPlease try again later.");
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
        });

        // Runs once per creation; the list and adapter exist only after its callback succeeds.
        loadUsers();
	}

}
