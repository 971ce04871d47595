/*
 * Shows the teams the current user belongs to in two sections: teams they manage or last scored
 * for, and other followed teams. It can open a chosen team after an interstitial ad. On create it
 * runs a once-a-day remote check that may offer an update dialog and refresh the premium flag in
 * app preferences. It also loads the team list and, for non-premium users, an ad. A non-premium
 * result from the server starts Google Play Billing, whose subscription query writes the same
 * flag. Row taps store selectedPosition, which openSelectedTeam reads either at once or from the
 * ad callbacks.
 */
package bradazo.live.scoring.app.following;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import org.joda.time.Days;
import org.joda.time.LocalDate;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.adapters.FollowingTeamsAdapter;
import app.model.Match;
import app.model.Team;

import bradazo.live.scoring.app.BaseActivity;
import bradazo.live.scoring.app.R;
import bradazo.live.scoring.app.setup.PremiumUserActivity;

/**
 * Registered as the purchases-updated listener of the BillingClient built in setupBilling.
 */
public class FollowingActivity extends BaseActivity implements PurchasesUpdatedListener {

    private ListView listView;
    private FollowingTeamsAdapter teamAdapter;
    /**
     * Raw lists of Team that each successful loadTeams callback replaces with new ones; the
     * adapter's section indices point into them, and the unfollow callback removes entries from
     * them by index.
     */
    private ArrayList myTeams, otherTeams;
    /**
     * Built once in onCreate and attached to every adapter that loadTeams creates, so unfollow
     * actions reach this activity.
     */
    private FollowingTeamsAdapter.FollowingActionListener adapterListener;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Null while no ad is ready; it is set on load and cleared after the ad shows, fails to show
     * or fails to load, which lets loadAdIfNeeded request a new one.
     */
    private InterstitialAd interstitialAd;

    private BillingClient billingClient;

    /**
     * Lets onResume skip the first reload, because onCreate has already called loadTeams.
     */
    boolean firstResume = true;

    // Position of the selected row.
    // Kept so the team can be opened after the interstitial ad is closed.
    private int selectedPosition = -1;


    /**
     * Calls checkRemoteStatus when no LastVersionChecking date is stored or the stored dd/MMM/yyyy
     * date is not today.
     */
    private void checkVersionIfNeeded(){

        if (getAppPrefs().getString("LastVersionChecking", null) == null){

            checkRemoteStatus();

        }else{

            DateFormat df = new SimpleDateFormat("dd/MMM/yyyy");

            String savedDate = getAppPrefs().getString("LastVersionChecking", null);

            try {
                Date lastDate = df.parse(savedDate);
                LocalDate lastVersionCheckingTime = new LocalDate(lastDate.getTime());
                LocalDate now = new LocalDate(System.currentTimeMillis());

                // daysBetween(now, last) is negative for a past date, so a check saved yesterday
                // gives -1 and runs again; only a result of 0, the same calendar day, skips it.
                Days p = Days.daysBetween(now, lastVersionCheckingTime);

                if (p.getDays() != 0){
                    checkRemoteStatus();
                }else{
                    System.out.println("ALREADY CHECKED TODAY. SAVE IT FOR TOMORROW!");
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Starts two independent background queries: the android AppVersion row and any PremiumUser
     * row for the current email. It then stores the current user; the two callbacks can finish in
     * either order.
     */
    private void checkRemoteStatus(){

        ParseQuery<ParseObject> query = ParseQuery.getQuery("AppVersion");
        query.whereEqualTo("platform", "android");
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, com.parse.ParseException e) {
                // On a query error no dialog is shown, but the date below is still written, so the
                // next attempt waits for another day.
                if (e == null){
                    int latestBuildCode = Integer.parseInt(object.getString("latest_version_code"));
                    String latestVersionName = object.getString("latest_version_name");

                    // The dialog appears only when the server's build code is greater than 64.
                    if (64 < latestBuildCode){

                        new MaterialDialog.Builder(FollowingActivity.this)
                                .title("Update Available")
                                .content("Tallyboard version " + latestVersionName + " is available on Google Play Store.")
                                .positiveText("Update")
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        dialog.dismiss();
                                        final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                                        // Tries the Play Store app's market URI first and opens
                                        // the web page when no activity can handle it.
                                        try {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                        } catch (android.content.ActivityNotFoundException anfe) {
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                        }
                                    }
                                })
                                .negativeText("Not Now")
                                .build().show();

                    }
                }

                // Save Date to prefs so this version checking only occurs once a day
                DateFormat df = new SimpleDateFormat("dd/MMM/yyyy");
                String today = df.format(new Date());
                SharedPreferences.Editor editor = getAppPrefs().edit();
                editor.putString("LastVersionChecking", today);
                editor.apply();
            }
        });

        ParseQuery<ParseObject> premiumQuery = ParseQuery.getQuery("PremiumUser");
        premiumQuery.whereEqualTo("user_email", ParseUser.getCurrentUser().getEmail());
        // Only rows whose valid_until lies after the current time count, so expired premium rows
        // are ignored.
        premiumQuery.whereGreaterThan("valid_until", new Date());
        premiumQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, com.parse.ParseException e) {
                // The flag is written only on success; a failed query leaves the stored
                // premiumUser value unchanged.
                if (e == null){
                    SharedPreferences.Editor editor = getAppPrefs().edit();
                    // One matching row is enough to mark the user premium; otherwise billing is
                    // started, so an active yearly subscription can still set the flag to true.
                    if (objects != null && objects.size() > 0){
                        Log.i("Tallyboard", "User is a PREMIUM User");
                        editor.putBoolean("premiumUser", true);
                        editor.apply();
                    }else{
                        Log.i("Tallyboard", "User is NOT a Premium User");
                        editor.putBoolean("premiumUser", false);
                        editor.apply();

                        // Initialize Google Play Billing Service
                        setupBilling();
                    }
                }
            }
        });

        // Save user to prefs
        if (ParseUser.getCurrentUser() != null){
            saveUserToPrefs(ParseUser.getCurrentUser());
        }
    }

    /**
     * Fetches up to 1000 teams whose members_array holds the current user id, sorted by team_name,
     * with creator and last game included. It then rebuilds both lists and the adapter. With
     * CACHE_THEN_NETWORK the callback can run twice, once from cache and once from the network,
     * and each successful run rebuilds everything.
     */
    private void loadTeams(){

        if (ParseUser.getCurrentUser() != null){

            ParseQuery<ParseObject> query = ParseQuery.getQuery("Team");
            query.whereContainsAll("members_array", java.util.Arrays.asList(getUserId2()));
            // A not-equal filter also keeps teams whose is_unpublished is false or unset.
            query.whereNotEqualTo("is_unpublished", new Boolean(true));
            query.addAscendingOrder("team_name");
            query.include("created_by");
            query.include("last_game_object");
            query.setLimit(1000);
            query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
            query.findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> objects, com.parse.ParseException e) {
                    if (e == null){
                        myTeams = new ArrayList();
                        otherTeams = new ArrayList();

                        // Counts in-progress teams already placed at the front of otherTeams. Each
                        // new one goes after the earlier ones, so these teams keep the name order
                        // and come before all others.
                        int openSpot = 0;
                        for (int i = 0; i < objects.size(); i++) {
                            ParseObject o = objects.get( i );
                            Team t = new Team(o);

                            // The scorer test needs a last game with a scorer id equal to the
                            // current user's id.
                            boolean iAmScorer = t.getLastGame() != null && t.getLastGame().getScorerId() != null
                                    && t.getLastGame().getScorerId().equals(getUserId2());

                            // Either condition puts the team in myTeams, whatever its status.
                            boolean iAmManager = t.getManagerIds().contains(getUserId2());

                            if (iAmScorer || iAmManager){
                                myTeams.add(t);
                            }else{

                                // Checking Inactive Team before adding it to Other Teams List
                                if (t.getTeamStatus() != null && t.getTeamStatus().equals("Inactive")){
                                    // Do nothing, inactive teams are not shown
                                }else{

                                    if (t.getLastGame() != null){
                                        Match game = t.getLastGame();
                                        boolean hasStarted = game.getHasStarted();
                                        boolean hasEnded = game.getHasEnded();
                                        boolean isFinished = game.getIsGameOver();

                                        boolean isUpcomingMatch = !hasStarted && !hasEnded && !isFinished;
                                        // A game counts as in progress when it has started or
                                        // ended but is not over. For example, hasStarted true and
                                        // isGameOver false goes to the front, while an upcoming
                                        // game (all three false) or a finished game is appended.
                                        if (!isUpcomingMatch && !isFinished){
                                            otherTeams.add(openSpot, t);
                                            openSpot++;
                                        }else{
                                            otherTeams.add(t);
                                        }
                                    }else{
                                        // Teams with no last game are appended after the
                                        // in-progress ones.
                                        otherTeams.add(t);
                                    }

                                }

                            }

                        }

                        // Keep the ListView position while the adapter is replaced
                        Parcelable state = listView.onSaveInstanceState();
                        // The new adapter takes the freshly built lists and the shared listener;
                        // the view state saved just before is restored after setAdapter.
                        teamAdapter = new FollowingTeamsAdapter(getApplicationContext(), myTeams, otherTeams);
                        teamAdapter.setActionListener( adapterListener );
                        listView.setAdapter( teamAdapter );
                        listView.onRestoreInstanceState(state); // restore position

                    }else{
                        // On failure the previous lists and adapter stay in place.
                        e.printStackTrace();
                    }

                    // Stops the swipe spinner after both success and failure; with
                    // cache-then-network, the first callback can stop it before the network answer
                    // arrives.
                    if (swipeRefreshLayout.isRefreshing()){
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
            });
        }
    }

    /**
     * Stores the tapped position before anything else, because when an ad is shown, the team opens
     * later from the ad's dismiss or failure callback, which reads selectedPosition.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

            selectedPosition = position;

            // Premium users, and users with no loaded ad, open the team directly.
            if (!isPremiumUser() && interstitialAd != null){
                  // Show an interstitial ad
                interstitialAd.show(FollowingActivity.this);
            }else{
                openSelectedTeam();
            }
        }
    };

    /**
     * Queries subscription purchases on a ready client and writes premiumUser from whether any
     * purchase lists premium_subscription_yearly; it does nothing when the client is null or not
     * ready.
     */
    private void queryPurchases(){
        if (billingClient != null && billingClient.isReady()){

            QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                    .setProductType("subs")
                    .build();

            billingClient.queryPurchasesAsync(
                    params,
                    new PurchasesResponseListener() {
                        @Override
                        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {

                            int numberOfPurchases = list.size();
                            if (numberOfPurchases > 0){
                                for (Purchase p : list){

                                    // The yearly subscription makes the user premium
                                    if (p.getProducts().contains("premium_subscription_yearly")){
                                        // One matching purchase is enough, so the loop stops at
                                        // the first match.
                                        premiumPurchased = true;
                                        break;
                                    }

                                }
                            }

                            Log.i("Query Purchase", "User is " + (premiumPurchased ? "PREMIUM" : "NOT PREMIUM"));

                            SharedPreferences.Editor editor = getAppPrefs().edit();
                            editor.putBoolean("premiumUser", premiumPurchased);
                            editor.apply();
                        }
                    }
            );

        }
    }

    /**
     * A field so that the anonymous listener can assign it; it starts false, so a query with no
     * matching product writes false to the preference.
     */
    private boolean premiumPurchased = false;

    /**
     * Creates a client with pending purchases enabled and this activity as listener, then queries
     * purchases once the connection setup finishes.
     */
    private void setupBilling(){

        billingClient = BillingClient.newBuilder(FollowingActivity.this)
                .enablePendingPurchases()
                .setListener(FollowingActivity.this)
                .build();

        // Connect the billingClient to the Google Play
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                // Runs for any result code; queryPurchases itself requires isReady before it
                // queries.
                Log.i("Billing Service", "Billing Service is connected. Querying Purchase...");

                // Once a user is connected, you can query current user purchases
                queryPurchases();
            }

            @Override
            public void onBillingServiceDisconnected() {
                // No reconnect is attempted here; a later setupBilling call builds a new client.
                Log.e("Billing Service", "Billing Service is Disconnected. Try again later on the next request.");
            }
        });
    }

    /**
     * Requests one interstitial. On success it stores the ad and attaches callbacks that open the
     * selected team after the ad is dismissed or fails to show.
     */
    private void loadInterstitialAd() {

        String adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

        InterstitialAd.load(this, adUnitId,
                new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;
                        Log.i("AdMob Error", "onAdLoaded");

                        interstitialAd.setFullScreenContentCallback(
                                new FullScreenContentCallback() {
                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        // Called when fullscreen content is dismissed.
                                        Log.d("AdMob Error", "The ad was dismissed.");

                                        // Open the selected team
                                        openSelectedTeam();
                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                                        // Called when fullscreen content failed to show.
                                        Log.d("AdMob Error", "The ad failed to show.");
                                        // Cleared so that the next resume can load a fresh ad; the
                                        // team still opens without the ad.
                                        interstitialAd = null;
                                        openSelectedTeam();
                                    }

                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                        // When the ad is displayed set the interstitialAd reference
                                        // to null so you don't show the ad a second time.
                                        interstitialAd = null;
                                        Log.d("AdMob Error", "The ad was shown.");
                                    }
                                });

                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.i("AdMob Error", loadAdError.getMessage());
                        // A failed load leaves taps opening teams directly until a later load
                        // succeeds.
                        interstitialAd = null;
                    }
                });

    }

    /**
     * Called on every resume, so after an ad is dismissed and its team opened, a new ad is
     * requested when the user comes back.
     */
    private void loadAdIfNeeded(){

        // IF user is not a premium, LOAD AD IF Interstitial ad has been closed and set to null
        if (!isPremiumUser() && interstitialAd == null){
            loadInterstitialAd();
        }

    }

    /**
     * Converts selectedPosition through the adapter's row type. Type 2 opens NewTeamActivity with
     * the myTeams entry, type 3 opens a live feed for the otherTeams entry, and any other type
     * does nothing.
     */
    private void openSelectedTeam(){
        int type = teamAdapter.getRowType(selectedPosition);

        if (type == 2 || type == 3){

            // Converts the list row position into an index within the section's own list.
            int selectedTeamIndex = teamAdapter.getTeamIndex(selectedPosition);

            if (type == 2){
                Team t = (Team) myTeams.get(selectedTeamIndex);
                Intent i = new Intent(FollowingActivity.this, NewTeamActivity.class);
                // The Team is passed under the currentTeam extra.
                i.putExtra("currentTeam", t);
                startActivity(i);

                // Override open transition
                overridePendingTransition(R.anim.push_to_left_in, R.anim.push_to_left_out);

            }else{// other team row
                Team t = (Team) otherTeams.get(selectedTeamIndex);
                Intent i = new Intent(FollowingActivity.this, ViewLiveFeedActivity.class);
                // Teams whose sport is AFL get their own feed screen; every other sport uses
                // ViewLiveFeedActivity.
                if (t.getSport().equals("AFL")){
                    i = new Intent(FollowingActivity.this, ViewAFLLiveFeedActivity.class);
                }
                i.putExtra("currentTeam", t);
                startActivity(i);

                // Override open transition
                overridePendingTransition(R.anim.push_to_left_in, R.anim.push_to_left_out);
            }
        }

    }

	/**
	 * Wires the list and refresh views and builds the unfollow listener. It then starts the
	 * version check, the team load and, for non-premium users, the first ad load.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_folllowing);

        listView = (ListView)findViewById( R.id.listView );
        listView.setOnItemClickListener(itemClickListener);

        swipeRefreshLayout = (SwipeRefreshLayout)findViewById( R.id.swipeContainer );
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The pull-down reload ends the spinner inside the loadTeams callback.
                loadTeams();
            }
        });
        swipeRefreshLayout.setColorSchemeColors(
                ContextCompat.getColor(getApplicationContext(), android.R.color.holo_blue_bright),
                ContextCompat.getColor(getApplicationContext(), android.R.color.holo_green_light),
                ContextCompat.getColor(getApplicationContext(), android.R.color.holo_orange_light),
                ContextCompat.getColor(getApplicationContext(), android.R.color.holo_red_light));

        // sectionType 2 is the myTeams section, as the removal below shows; index is the team's
        // position within that section's list.
        adapterListener = new FollowingTeamsAdapter.FollowingActionListener() {
            @Override
            public void onTeamAction(int position, final Team team, final int index, final int sectionType) {


                 // Anyone but the team creator can unfollow.
                //  The user is removed from the team's arrays and from the "Followers" table.
                if (!team.getCreatedById().equals(getUserId2())){

                    // The loading indicator is dismissed in the save callback, whether the save
                    // succeeds or fails.
                    showLoading();
                    // A pointer object carries only the arrays put on it, so the save changes just
                    // those fields of the Team row.
                    ParseObject po = ParseObject.createWithoutData("Team", team.getObjectId());

                    // Removing current user from members array
                    for (int i = 0; i < team.getMemberIds().size(); i++) {
                        String memberId = (String) team.getMemberIds().get(i);
                        if (memberId.equals(getUserId2())){
                            // Only the first occurrence of the user's id is removed, and the loop
                            // stops immediately after the removal.
                            team.getMemberIds().remove(i);
                            break;
                        }
                    }
                    po.put("members_array", team.getMemberIds() );

                    // Also remove from managers_array
                    if (sectionType == 2){
                        // Rows in the myTeams section may belong to a manager, so the user's id is
                        // also taken out of managers_array in the same way.
                        for (int i = 0; i < team.getManagerIds().size(); i++) {
                            String memberId = (String) team.getManagerIds().get(i);
                            if (memberId.equals(getUserId2())){
                                team.getManagerIds().remove(i);
                                break;
                            }
                        }
                        po.put("managers_array", team.getManagerIds());
                    }

                    po.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(com.parse.ParseException e) {
                            dismissProgressDialog();
                            // Followers rows are deleted and the row is removed from its section
                            // only after the team save succeeds.
                            if (e == null){
                                // Delete from Followers table
                                ParseQuery<ParseObject> query = ParseQuery.getQuery("Followers");
                                query.whereEqualTo("user_object_id", getUserId2());
                                query.whereEqualTo("team_object_id", team.getObjectId());
                                query.findInBackground(new FindCallback<ParseObject>() {
                                    @Override
                                    public void done(List<ParseObject> objects, com.parse.ParseException e) {
                                        // Every Followers row matching this user and team is
                                        // deleted in the background; a null list skips the delete.
                                        if (objects != null){
                                            ParseObject.deleteAllInBackground(objects);
                                        }
                                    }
                                });

                                if (sectionType == 2){
                                    myTeams.remove(index);
                                }else{
                                    otherTeams.remove(index);
                                }

                                teamAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }
        };

        // The version check also refreshes the premium flag and the saved user, running alongside
        // the team load.
        checkVersionIfNeeded();
        loadTeams();

        // Load interstitialAd IF user is normal user. So if user is premium, no need to load ad
        if (!isPremiumUser()){
            loadInterstitialAd();
        }
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (firstResume){
            firstResume = false;
        }else{
            // Later resumes, for example returning from an opened team, reload the list to pick up
            // changes.
            loadTeams();
        }

        loadAdIfNeeded(); // Load an ad if the user is not premium and no ad is waiting
    }

    /**
     * Has the View-parameter signature used for a layout click handler, and opens the premium
     * screen with the push-left transition.
     */
    public void premiumClicked(View v){
        startActivity(new Intent(FollowingActivity.this, PremiumUserActivity.class));
        overridePendingTransition(R.anim.push_to_left_in, R.anim.push_to_left_out);
    }


}
