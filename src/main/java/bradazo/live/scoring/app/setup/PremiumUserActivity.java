/*
 * Sells and restores a yearly premium subscription through the Google Play Billing client and
 * records it in Parse. onCreate loads the cached premium flag and opens the billing connection.
 * Once connected, the activity fetches the subscription's product details and the user's existing
 * subscriptions, stores the result under the premiumUser preference and updates the pager adapter.
 * A tap on the buy button launches the billing flow with the stored details, and the outcome
 * arrives in onPurchasesUpdated, which saves a PremiumUser row valid for one year. Restoring reads
 * that row back from Parse by email and expiry instead of asking the billing service.
 */
package bradazo.live.scoring.app.setup;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.adapters.PremiumPagerAdapter;

import bradazo.live.scoring.app.R;
import bradazo.live.scoring.app.BaseActivity;

/**
 * Implementing PurchasesUpdatedListener lets startBillingConnection register this activity, so the
 * results of launchBillingFlow arrive in onPurchasesUpdated.
 */
public class PremiumUserActivity extends BaseActivity implements PurchasesUpdatedListener {

    private ViewPager viewPager;
    private PremiumPagerAdapter pagerAdapter;

    private BillingClient billingClient;
    /**
     * Null until queryYearlyProduct finds the yearly product; becomePremiumTapped cannot start a
     * purchase before then.
     */
    private ProductDetails yearlyProductDetails;

    /**
     * Loaded from isPremiumUser() in onCreate. It is set to true by the purchase query or a new
     * purchase, and is read from isPremiumUser() again after a restore.
     */
    private boolean isPremium;
    String logTag = "Premium User IAP";

    /**
     * The client is built here and then connected. Every query and the buy button check isReady,
     * so no billing step runs until setup has finished.
     */
    private void startBillingConnection() {
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        BillingClient localBillingClient = billingClient;
        localBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Both queries start as soon as setup reports back, and each returns without doing
                // anything if the client is not ready.
                Log.i(logTag, "Billing Service is connected. Querying Inventory...");
                queryYearlyProduct();
                Log.i(logTag, "Querying Purchase...");
                queryPurchases();
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A lost connection calls updatePremiumView(true), which turns the adapter's
                // enabled flag off just as it would for a premium user.
                Log.e(logTag, "Billing Service is Disconnected. Try again later on the next request.");
                updatePremiumView(true);
            }
        });
    }

    /**
     * Requests details for the one subscription product and keeps the entry whose id matches; with
     * a null list or no match, the field keeps its previous value.
     */
    private void queryYearlyProduct() {

        if(billingClient != null && billingClient.isReady()) {
            ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId("premium_subscription_yearly")
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build());
            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(productList)
                    .build();

            billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                    new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(@NonNull BillingResult billingResult,
                                                             List<ProductDetails> list) {
                            if (list != null) {
                                for (ProductDetails productDetails : list) {
                                    if (productDetails.getProductId().equals("premium_subscription_yearly")) {
                                        yearlyProductDetails = productDetails;

                                    }
                                }

                                Log.i(logTag, "Query inventory finished.");
                            }
                        }
                    }
            );
        }
    }

    private void queryPurchases() {

        if(billingClient != null && billingClient.isReady()) {
            // "subs" is the value of BillingClient.ProductType.SUBS, so only subscriptions are
            // listed.
            QueryPurchasesParams queryPurchasesParams =
                    QueryPurchasesParams.newBuilder().setProductType("subs").build();

            billingClient.queryPurchasesAsync(queryPurchasesParams, new PurchasesResponseListener() {

                @Override
                public void onQueryPurchasesResponse(
                        @NonNull BillingResult billingResult,
                        @NonNull List<Purchase> list) {
                    // Any owned purchase that includes the yearly product makes the user premium;
                    // an empty list leaves isPremium as loaded in onCreate.
                    if (list.size() > 0) {
                        for (Purchase purchase : list) {
                            if (purchase.getProducts().contains("premium_subscription_yearly")) {
                                isPremium = true;
                                break;
                            }
                        }
                    }

                    Log.i("Query Purchase", "User is " + (isPremium ? "PREMIUM" : "NOT PREMIUM"));

                    // The preference is rewritten after every query, so the cached flag follows
                    // the latest result.
                    SharedPreferences.Editor editor = getAppPrefs().edit();
                    editor.putBoolean("premiumUser", isPremium);
                    editor.apply();
                    updatePremiumView(isPremium);
                }
            });
        }
    }

    /**
     * The adapter's enabled flag is the inverse of premium status, and notifyDataSetChanged asks
     * the pager to refresh with the new flag.
     */
    private void updatePremiumView(boolean isPremium) {
        pagerAdapter.enabled = !isPremium;
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Does nothing while billing is not connected. If the product details are still missing, it
     * only restarts the lookup, and the user has to tap again.
     */
    public void becomePremiumTapped(View v) {
        if(billingClient != null && billingClient.isReady()) {
            if (yearlyProductDetails != null) {
                // The first offer of the subscription supplies the offer token that the billing
                // flow requires.
                String offerToken = yearlyProductDetails.getSubscriptionOfferDetails().get(0).getOfferToken();
                if (offerToken == null || offerToken.trim().equals("")) {
                    Log.e(logTag, "Offer Token IS NOT Retrieved");
                }
                else {
                    ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = ImmutableList.of(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(yearlyProductDetails)
                                    .setOfferToken(offerToken)
                                    .build());

                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .build();

                    // Launch the billing flow
                    BillingResult billingResult = billingClient.launchBillingFlow(this, billingFlowParams);
                    // Only a failure to launch the flow is handled here; the outcome of the
                    // purchase itself arrives in onPurchasesUpdated.
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
                        showErrorAlert("Subscription Failed", "Subscription is Failed");
                }
            }
            else {
                queryYearlyProduct();
            }
        }
    }
    /**
     * Handles the first purchase of the yearly product while the user is not yet marked premium,
     * then returns. An OK code with a null list fails the first test and reaches the final failure
     * alert.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                list != null) {
            for (Purchase purchase : list) {
                // Purchases of other products are ignored.
                if (!purchase.getProducts().contains("premium_subscription_yearly"))
                    continue;
                // When the cached flag already says premium, nothing is stored again, so a
                // repeated callback writes no second PremiumUser row.
                if (!isPremiumUser()) {
                    Log.i(logTag, "Purchase successful.");
                    isPremium = true;

                    SharedPreferences.Editor editor = getAppPrefs().edit();
                    editor.putBoolean("premiumUser", isPremium);
                    editor.apply();

                    // This Parse row is what restorePurchaseTapped later searches for by email and
                    // expiry.
                    ParseObject obj = new ParseObject("PremiumUser");
                    obj.put("user_email", getEmail2());

                    Calendar cal = Calendar.getInstance();
                    // valid_until is one calendar year ahead: a purchase on day D of month M in
                    // year Y, at some time of day, is valid until the same day and time in year
                    // Y+1.
                    cal.add(Calendar.YEAR, 1);

                    obj.put("valid_until",cal.getTime());

                    // The save runs in the background and a failure is only logged, while the
                    // preference has already been set and the view is updated straight after.
                    obj.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e != null) {
                                e.printStackTrace();
                            }
                            else{
                                Log.i(logTag, "Purchase is saved into the cloud");
                            }
                        }
                    });

                    showSuccessAlert("Subscription Successfull", "Congratulation!");
                    updatePremiumView(isPremium);
                    return;
                }
            }
        }
        else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED){
            showErrorAlert("Subscription is cancelled", "Please try again later.");
        }
        else{
            showErrorAlert("Subscription is failed", "Please try again later.");
        }
    }

    // Life Cycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium_user);
        viewPager = findViewById(R.id.viewpager);
        pagerAdapter = new PremiumPagerAdapter(this,false);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Reading the cached flag before connecting lets onPurchasesUpdated skip users already
        // known to be premium.
        isPremium = isPremiumUser();
        startBillingConnection();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // endConnection is called only on a client that is ready.
        BillingClient localBillingClient = billingClient;
        if (localBillingClient != null && localBillingClient.isReady()) {
            localBillingClient.endConnection();
        }
    }

    /**
     * Restores access from the Parse record rather than the billing service: any PremiumUser row
     * with this user's email and a valid_until later than now.
     */
    public void restorePurchaseTapped(View v) {
        showLoading();

        ParseQuery query = new ParseQuery("PremiumUser");
        query.whereEqualTo("user_email", getEmail2());
        // Rows whose valid_until has passed are excluded, so an expired subscription is reported
        // as not found.
        query.whereGreaterThan("valid_until", new Date());
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                dismissProgressDialog();
                // A query error, a null result and an empty result all show the same not-found
                // alert.
                if (e != null || list == null || list.size() == 0){
                    showErrorAlert("Premium User", "Subscription is not found");
                }
                else {

                    SharedPreferences.Editor editor = getAppPrefs().edit();
                    editor.putBoolean("premiumUser", true);
                    editor.apply();

                    //Check premium user and update the view
                    isPremium = isPremiumUser();
                    // isPremiumUser() is read back after the preference is written, and the view
                    // follows that value.
                    updatePremiumView(isPremium);

                    showSuccessAlert("Premium User","Access is granted");
                }
            }
        });
    }

    public void btnBackClicked(View v) { onBackPressed(); }


}
