/*
 * Loads a team's followers, follow dates and, for a private team, pending requests into three
 * lists that one FollowingAdapter shows, and applies removals and acceptances to the Team's
 * members_array on Parse. Each change edits the local member id list first, saves it, and undoes
 * the local edit if the save fails. The related Followers records are then created or deleted
 * without waiting. followersChanged records whether anything changed, so the team can be handed
 * back as the result when leaving.
 */
package bradazo.live.scoring.app.following;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

import app.adapters.FollowingAdapter;
import app.model.AppUser;
import app.model.Team;
import app.model.TeamMembership;

import bradazo.live.scoring.app.BaseActivity;
import bradazo.live.scoring.app.R;

// Followers of a team and, for a private team, its follow requests: accept, decline, remove.
public class FollowersActivity extends BaseActivity {

    private Team currentTeam;
    private FollowingAdapter adapter;
    /**
     * requests and requestObjects are parallel lists: the same index holds the requesting user and
     * the Parse record behind it, so they are always added and removed together.
     */
    private ArrayList requests = new ArrayList(), requestObjects = new ArrayList();
    private ArrayList followers = new ArrayList(), followDates = new ArrayList();
    /**
     * Set after any successful remove or accept; decides whether onBackPressed returns the updated
     * team.
     */
    private boolean followersChanged;

    private FollowingAdapter.FollowActionListener actionListener = new FollowingAdapter.FollowActionListener() {
        @Override
        public void onRemove(int position, final AppUser appUser, final int followingIndex, int rowType) {
            showProgress("Removing...");
            // The id is removed locally before the save so the whole updated array can be written;
            // the error branch adds it back to keep the local list in step with the server.
            currentTeam.getMemberIds().remove(appUser.getObjectId());
            ParseObject po = ParseObject.createWithoutData("Team", currentTeam.getObjectId());
            po.put("members_array", currentTeam.getMemberIds());
            po.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    dismissProgressDialog();
                    if (e == null) {
                        // Only after the member list is saved are the matching Followers records
                        // looked up and deleted; that deletion's own outcome is not waited for or
                        // reported.
                        ParseQuery<ParseObject> query = ParseQuery.getQuery("Followers");
                        query.whereEqualTo("user_object_id", appUser.getObjectId());
                        query.whereEqualTo("team_object_id", currentTeam.getObjectId());
                        query.findInBackground(new FindCallback<ParseObject>() {
                            @Override
                            public void done(List<ParseObject> objects, ParseException e) {
                                if (objects != null) {
                                    ParseObject.deleteAllInBackground(objects);
                                }
                            }
                        });
                        followersChanged = true;
                        // followingIndex is used as an index into followers, so the adapter must
                        // report it relative to that list.
                        followers.remove(followingIndex);
                        adapter.notifyDataSetChanged();
                    } else {
                        currentTeam.getMemberIds().add(appUser.getObjectId());
                        showErrorAlert("Oopps!", "There is a problem while removing follower.\nPlease try again later.");
                    }
                }
            });
        }

        @Override
        public void onRespond(int position, final AppUser appUser, final int followingIndex, int rowType, String response) {
            // The request record is taken by index from requestObjects before the branch, so both
            // decline and accept act on the same row.
            final ParseObject request = (ParseObject) requestObjects.get(followingIndex);
            // Any response other than DECLINE is treated as acceptance.
            if (response.equals("DECLINE")) {
                showProgress("Declining...");
                request.deleteInBackground(new DeleteCallback() {
                    @Override
                    public void done(ParseException e) {
                        dismissProgressDialog();
                        if (e == null) {
                            requests.remove(followingIndex);
                            requestObjects.remove(followingIndex);
                            adapter.notifyDataSetChanged();
                        } else {
                            showErrorAlert("Oopps!", "There is a problem while declining request.\nPlease try again later.");
                        }
                    }
                });
                return;
            }
            showProgress("Accepting...");
            // Mirror of removal: the id is added locally, the array saved, and the add undone if
            // the save fails.
            currentTeam.getMemberIds().add(appUser.getObjectId());
            ParseObject po = ParseObject.createWithoutData("Team", currentTeam.getObjectId());
            po.put("members_array", currentTeam.getMemberIds());
            po.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    dismissProgressDialog();
                    if (e == null) {
                        ParseObject follow = new ParseObject("Followers");
                        follow.put("user_object", ParseObject.createWithoutData(ParseUser.class, appUser.getObjectId()));
                        follow.put("user_object_id", appUser.getObjectId());
                        follow.put("team_object", ParseObject.createWithoutData("Team", currentTeam.getObjectId()));
                        follow.put("team_object_id", currentTeam.getObjectId());
                        // The Followers record and the request deletion use the eventually
                        // variants, so Parse queues them instead of this callback waiting on them.
                        follow.saveEventually();
                        request.deleteEventually();
                        followersChanged = true;
                        requests.remove(followingIndex);
                        requestObjects.remove(followingIndex);
                        followers.add(appUser);
                        adapter.notifyDataSetChanged();
                    } else {
                        currentTeam.getMemberIds().remove(appUser.getObjectId());
                        showErrorAlert("Oopps!", "There is a problem while accepting request\nPlease try again later.");
                    }
                }
            });
        }
    };

    private void loadFollowers() {
        if (currentTeam.isPrivateTeam()) {
            // Requests are read from the FollowersActivity class with type request; users already
            // in members_array are left out, and rows whose included user_object is missing are
            // skipped.
            ParseQuery<ParseObject> requestQuery = ParseQuery.getQuery("FollowersActivity");
            requestQuery.whereEqualTo("type", "request");
            requestQuery.whereEqualTo("team_object_id", currentTeam.getObjectId());
            requestQuery.whereNotContainedIn("user_object_id", currentTeam.getMemberIds());
            requestQuery.include("user_object");
            requestQuery.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> objects, ParseException e) {
                    if (e == null) {
                        for (ParseObject o : objects) {
                            if (o.getParseUser("user_object") != null) {
                                requests.add(new AppUser(o.getParseUser("user_object")));
                                requestObjects.add(o);
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }

        // The three queries run in parallel and each refreshes the adapter on its own, so the
        // lists may fill in any order; a failed query leaves its list empty without an alert.
        ParseQuery<ParseObject> datesQuery = ParseQuery.getQuery("Followers");
        datesQuery.whereEqualTo("team_object_id", currentTeam.getObjectId());
        datesQuery.setLimit(1000);
        datesQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    for (ParseObject o : objects) {
                        followDates.add(new TeamMembership(o));
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });

        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.whereContainedIn("objectId", currentTeam.getMemberIds());
        // The team's creator is left out of the followers even when their id is in members_array.
        query.whereNotEqualTo("objectId", currentTeam.getCreatedById());
        query.setLimit(1000);
        query.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> objects, ParseException e) {
                if (e == null) {
                    for (ParseUser user : objects) {
                        followers.add(new AppUser(user));
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    public void btnBackClicked(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Stores the member count minus one under a key per team (four member ids store 3), and
        // the broadcast tells listeners to re-read it; this runs on every back press, whether or
        // not anything changed.
        getAppPrefs().edit().putInt("followersCount-" + currentTeam.getObjectId(), currentTeam.getMemberIds().size() - 1).apply();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("FollowersHadEdited"));
        if (followersChanged) {
            setResult(RESULT_OK, new Intent().putExtra("currentTeam", currentTeam));
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_followers);

        // The team comes from the intent extra and is the object whose member ids are edited here
        // and later returned.
        currentTeam = (Team) getIntent().getSerializableExtra("currentTeam");

        // The adapter holds the same list objects that the queries and listeners fill, so
        // notifyDataSetChanged is enough to show changes.
        adapter = new FollowingAdapter(this, requests, followers, followDates);
        adapter.setListener(actionListener);
        ((ListView) findViewById(R.id.listView)).setAdapter(adapter);

        loadFollowers();
    }
}
