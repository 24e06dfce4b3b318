/*
 * Wraps a Play Billing client for subscription products: loading their details, then launching a
 * purchase for one of them. loadSkus queries SUBS details and caches both the SkuDetails and their
 * original JSON strings; later calls answer from the JSON cache without a query. purchase looks up
 * a cached SkuDetails, so it only works after a successful loadSkus. The outcome arrives through
 * the client's PurchasesUpdatedListener, which forwards it to the callback given to the latest
 * purchase call. withConnectedClient builds the client on first use and runs each action once it
 * is ready.
 */
package com.quavavel.internetbooster.system;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.List;

public class BillingManager {

    private final Activity activity;
    private BillingClient billingClient;
    /**
     * Holds the original JSON string of each loaded SkuDetails; an empty list means nothing is
     * cached and loadSkus will query again.
     */
    private List<String> skuNames = new ArrayList<>();
    private List<SkuDetails> skuDetails = new ArrayList<>();
    /**
     * Replaced by each purchase call, so only the most recent caller hears about purchase updates.
     */
    private PurchaseCallback purchaseListener;

    private final PurchasesUpdatedListener purchasesUpdatedListener =
            (billingResult, purchases) -> {
                onPurchasesUpdated(billingResult, purchases);
            };

    public interface SkuCallback {
        void onSkus(List<String> skuNames);
    }

    public interface PurchaseCallback {
        void onPurchases(List<Purchase> purchases, int responseCode);
    }

    public BillingManager(Activity activity) {
        this.activity = activity;
    }

    private SkuDetails findSkuDetails(String sku) {
        for (SkuDetails skuDetails : skuDetails) {
            if (skuDetails.getSku().equals(sku)) {
                return skuDetails;
            }
        }
        return null;
    }

    private void onSkuDetailsResponse(SkuCallback callback, BillingResult billingResult,
                                      List<SkuDetails> newSkuDetailsList) {

        com.quavavel.internetbooster.NetworkOptimizer.logDebug("response code: " + billingResult.getResponseCode() + " skuDetails List: " + (newSkuDetailsList != null ? newSkuDetailsList.size() : "null"));
        // The cache is cleared before the result is checked, so a failed or null response leaves
        // it empty, calls no callback, and lets the next loadSkus retry.
        skuNames = new ArrayList<>();
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || newSkuDetailsList == null) {
            return;
        }

        // skuDetails is replaced only on success, so details from an earlier successful load stay
        // usable by purchase after a failed retry.
        skuDetails = new ArrayList<>(newSkuDetailsList);

        for (SkuDetails sd : newSkuDetailsList) {
            com.quavavel.internetbooster.NetworkOptimizer.logDebug(sd.getOriginalJson());
            skuNames.add(sd.getOriginalJson());
        }
        // The callback gets the very list kept as the cache.
        callback.onSkus(skuNames);
    }

    private void querySkuDetails(List subSkusToQuery, SkuCallback callback) {
        com.quavavel.internetbooster.NetworkOptimizer.logDebug("querying products");

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder()
                .setSkusList(subSkusToQuery)
                .setType(BillingClient.SkuType.SUBS);

        billingClient.querySkuDetailsAsync(
                params.build(),
                (billingResult, skuDetailsList) -> {
                    onSkuDetailsResponse(callback, billingResult, skuDetailsList);
                }
        );
    }

    private void launchBillingFlow(SkuDetails skuDetails, String accountName) {
        BillingFlowParams billingFlowParams =
                BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .setObfuscatedAccountId(accountName)
                        .build();
        billingClient.launchBillingFlow(activity, billingFlowParams);
    }

    private void onPurchasesUpdated(BillingResult billingResult, List purchases) {

        com.quavavel.internetbooster.NetworkOptimizer.logDebug("responseCode: " + billingResult.getResponseCode() + (purchases != null ? "purchase: " + ((Purchase) purchases.get(0)).getOriginalJson() : ""));
        if (purchaseListener != null) {
            purchaseListener.onPurchases(purchases, billingResult.getResponseCode());
        }
    }

    public void loadSkus(List<String> skusToQuery, SkuCallback callback) {

        // Answers from the cache without checking that skusToQuery matches the SKUs that filled
        // it.
        if (!skuNames.isEmpty()) {
            callback.onSkus(skuNames);
            return;
        }

        withConnectedClient(() ->
                querySkuDetails(skusToQuery,callback)
        );
    }

    public void purchase(String sku, String accountName, PurchaseCallback purchaseListener) {
        this.purchaseListener = purchaseListener;
        final SkuDetails skuDetails = findSkuDetails(sku);

        // With no cached details nothing is launched, and purchaseListener is never called for
        // this attempt.
        if (skuDetails == null) {
            com.quavavel.internetbooster.NetworkOptimizer.logDebug("could not find SKU");
            return;
        }

        withConnectedClient(() -> {
            launchBillingFlow(skuDetails, accountName);
        });
    }

    public void withConnectedClient(Runnable runAfterClientInitialized) {
        // Built once and reused; the purchase listener and pending-purchase support are fixed at
        // build time.
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(activity)
                    .enablePendingPurchases()
                    .setListener(purchasesUpdatedListener)
                    .build();
        }

        com.quavavel.internetbooster.NetworkOptimizer.logDebug("client initialized, connecting");

        // When already connected, the action runs at once on the calling thread.
        if (billingClient.isReady()) {
            com.quavavel.internetbooster.NetworkOptimizer.logDebug("already connected");
            if (runAfterClientInitialized != null) {
                runAfterClientInitialized.run();
            }
        } else {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // Any other setup result drops the action without telling the caller, so that
                    // loadSkus or purchase never answers.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        com.quavavel.internetbooster.NetworkOptimizer.logDebug("client initialized, connected!");
                        if (runAfterClientInitialized != null) {
                            runAfterClientInitialized.run();
                        }
                    }
                }

                // Disconnects are ignored; a later withConnectedClient call finds the client not
                // ready and starts a new connection.
                @Override
                public void onBillingServiceDisconnected() {

                }
            });
        }
    }
}
