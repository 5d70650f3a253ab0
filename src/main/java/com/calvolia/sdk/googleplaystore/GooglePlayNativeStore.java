/*
 * Bridges a Unity game to the Google Play Billing client. Each request method wraps its work in a
 * BillingRunnable. The runnable runs at once when the client is ready; otherwise it runs, or
 * reports its error, once a connection attempt finishes. Results arrive asynchronously in listener
 * classes, which never hand data back directly. Instead they store an EventArgs payload in a map
 * under a fresh UUID and send that id to the Unity game object, and the receiver then reads the
 * payload through getEventArgs. Product details and restored purchases are cached in two maps that
 * getInventory and getPurchases copy out. initialize must run before any other request, because
 * the other paths dereference billingClient and only initialize assigns it.
 */
package com.calvolia.sdk.googleplaystore;

import android.support.annotation.Nullable;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

/**
 * Process-wide singleton. It holds the billing client, the caches, the pending-request queue and
 * the in-flight purchase id shared by every request and listener below.
 */
@SuppressWarnings("unused")
public final class GooglePlayNativeStore {
    private static final String TAG = "GooglePlayNativeStore";
    /**
     * Name of the Unity game object that receives every UnitySendMessage call. The constants below
     * are the method names called on it, and each is sent either an empty string or an event id
     * for getEventArgs.
     */
    private static final String UNITY_GAME_OBJECT = "GooglePlayNativeStore";
    private static final String UNITY_ON_INITIALIZE_SUCCEEDED = "OnInitializeSucceeded";
    private static final String UNITY_ON_INITIALIZE_FAILED = "OnInitializeFailed";
    private static final String UNITY_ON_PURCHASE_SUCCEEDED = "OnPurchaseSucceeded";
    private static final String UNITY_ON_PURCHASE_FAILED = "OnPurchaseFailed";
    private static final String UNITY_ON_PURCHASE_CANCELLED = "OnPurchaseCancelled";
    private static final String UNITY_ON_PURCHASE_OWNED = "OnPurchaseOwned";
    private static final String UNITY_ON_CONSUME_SUCCEEDED = "OnConsumeSucceeded";
    private static final String UNITY_ON_CONSUME_FAILED = "OnConsumeFailed";
    private static final String UNITY_ON_ACKNOWLEDGE_SUCCEEDED = "OnAcknowledgeSucceeded";
    private static final String UNITY_ON_ACKNOWLEDGE_FAILED = "OnAcknowledgeFailed";
    private static final String UNITY_ON_QUERY_INVENTORY_SUCCEEDED = "OnQueryInventorySucceeded";
    private static final String UNITY_ON_QUERY_INVENTORY_FAILED = "OnQueryInventoryFailed";
    private static final String UNITY_ON_QUERY_PURCHASES_STARTED = "OnQueryPurchasesStarted";
    private static final String UNITY_ON_QUERY_PURCHASES_SUCCEEDED = "OnQueryPurchasesSucceeded";
    private static final String UNITY_ON_QUERY_PURCHASES_FAILED = "OnQueryPurchasesFailed";

    /**
     * Null until initialize runs. initialize replaces it with a new client whenever the existing
     * one is missing or not ready.
     */
    private BillingClient billingClient;

    /**
     * Keyed by product id and filled only by SkuDetailsResponseListener. purchase takes its
     * SkuDetails from here, so a product must come back from queryInventory before it can be
     * bought. Later queries overwrite entries by id but do not clear old ones.
     */
    private final Map<String, ProductInfo> skus = new HashMap<>();
    /**
     * Keyed by purchase token and filled by PurchaseHistoryResponseListener with restored set to
     * true. The consume error path reads that flag from here.
     */
    private final Map<String, PurchaseSucceededEventArgs> purchases = new HashMap<>();
    /**
     * Event id to payload. Every callback to Unity that carries an id adds one entry here under a
     * new random UUID, so ids never collide between events.
     */
    private final Map<String, EventArgs> eventArgs = new HashMap<>();
    /**
     * Requests that arrive while a connection attempt is already running. They are drained in
     * arrival order when that attempt's setup callback fires.
     */
    private final Queue<BillingRunnable> runnablesQueue = new LinkedList<>();
    /**
     * Product of the purchase flow in progress. It is set just before launchBillingFlow and
     * cleared when the purchase result or an error arrives. onPurchasesUpdated uses it as the
     * product id when the result carries no purchases.
     */
    private String currentlyProcessedSku;
    /**
     * True from startConnection until the setup or disconnect callback. While it is set, further
     * requests are queued instead of opening a second connection.
     */
    private boolean billingClientConnecting;

    private static GooglePlayNativeStore instance = null;

    private GooglePlayNativeStore() {
    }

    /**
     * Lazily creates the instance under the class lock. After destroy clears the instance, the
     * next call builds a fresh object with empty caches and no client.
     */
    public static synchronized GooglePlayNativeStore getInstance() {
        if (instance == null) {
            instance = new GooglePlayNativeStore();
        }

        return instance;
    }

    @SuppressWarnings("unused")
    private void initialize() {
        Log.d(TAG, "initialize");

        if (billingClient != null && billingClient.isReady()) {
            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_INITIALIZE_SUCCEEDED, "");
            return;
        }

        // enablePendingPurchases lets the client report purchases that are not yet completed.
        // setListener routes every launchBillingFlow result to mPurchasesUpdatedListener.
        billingClient = BillingClient
                .newBuilder(UnityPlayer.currentActivity)
                .enablePendingPurchases()
                .setListener(mPurchasesUpdatedListener)
                .build();

        startBillingServiceConnection(new BillingRunnable() {
            @Override
            public void run() {
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_INITIALIZE_SUCCEEDED, "");
            }

            @Override
            public void onRequestError() {
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_INITIALIZE_FAILED, "");
            }
        });
    }

    @SuppressWarnings("unused")
    private void destroy() {
        Log.d(TAG, "destroy");
        billingClient.endConnection();
        instance = null;
    }

    @SuppressWarnings("unused")
    private void queryInventory(final String[] skus) {
        Log.d(TAG, "querySkuDetails");

        executeBillingRequest(new BillingRunnable() {
            @Override
            public void run() {
                SkuDetailsResponseListener skuDetailsResponseListener = new SkuDetailsResponseListener();
                // The count must be set before either async call is issued. A listener whose count
                // is still zero ignores responses, so setting it afterwards could drop an early
                // reply.
                skuDetailsResponseListener.waitForResponses(2);

                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(Arrays.asList(skus));
                params.setType(BillingClient.SkuType.INAPP);
                billingClient.querySkuDetailsAsync(params.build(), skuDetailsResponseListener);

                // The builder is reused, and only the type changes for the second query. The first
                // SkuDetailsParams was already built, so it keeps the INAPP type.
                params.setType(BillingClient.SkuType.SUBS);
                billingClient.querySkuDetailsAsync(params.build(), skuDetailsResponseListener);
            }

            @Override
            public void onRequestError() {
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_QUERY_INVENTORY_FAILED, "");
            }
        });
    }

    @SuppressWarnings("unused")
    private void purchase(final String productId) {
        purchase(productId, null, null);
    }

    @SuppressWarnings("unused")
    private void purchase(final String productId, final String oldProductId, final String oldPurchaseToken) {
        Log.d(TAG, "purchase");

        executeBillingRequest(new BillingRunnable() {
            @Override
            public void run() {
                try {
                    BillingFlowParams.Builder builder = BillingFlowParams.newBuilder().setSkuDetails(skus.get(productId).skuDetails);

                    // setOldSku is applied only when both the old id and the old token are
                    // non-empty. If either is null or empty, a plain purchase is launched.
                    if (oldProductId != null && !oldProductId.isEmpty() && oldPurchaseToken != null && !oldPurchaseToken.isEmpty()) {
                        builder.setOldSku(oldProductId, oldPurchaseToken);
                    }

                    // Recorded before launching so that a result arriving with no purchase list
                    // can still be attributed to this product.
                    currentlyProcessedSku = productId;
                    billingClient.launchBillingFlow(UnityPlayer.currentActivity, builder.build());
                }
                catch (NullPointerException e) {
                    Log.e(TAG, String.format("No SkuDetails found for productId %s, possible misconfiguration in Google Play Console", productId));
                    onRequestError();
                }
            }

            @Override
            public void onRequestError() {
                String eventId = UUID.randomUUID().toString();
                eventArgs.put(eventId, new PurchaseFailedEventArgs(productId));
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_PURCHASE_FAILED, eventId);
                currentlyProcessedSku = null;
            }
        });
    }

    @SuppressWarnings("unused")
    private void consume(final String productId, final String token) {
        Log.d(TAG, "consume");

        if (token == null || token.isEmpty()) {
            fetchTokenAndConsume(productId);
        }
        else {
            executeBillingRequest(new BillingRunnable() {
                @Override
                public void run() {
                    ConsumeParams consumeParams = ConsumeParams.newBuilder()
                            .setPurchaseToken(token)
                            .build();

                    ConsumeListener consumeListener = new ConsumeListener(productId);
                    billingClient.consumeAsync(consumeParams, consumeListener);
                }

                @Override
                public void onRequestError() {
                    String eventId = UUID.randomUUID().toString();
                    // Marks the failure as restored only if queryPurchases has already cached this
                    // token; otherwise restored is false.
                    boolean restored = purchases.containsKey(token) && purchases.get(token).restored;

                    eventArgs.put(eventId, new ConsumeEventArgs(productId, token, restored));
                    UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_CONSUME_FAILED, eventId);
                }
            });
        }
    }

    /**
     * Looks up the purchase token for the product in the purchase history and consumes it.
     */
    private void fetchTokenAndConsume(final String productId) {
        Log.d(TAG, "fetchTokenAndConsume");

        // Queries only one-time-product history. The listener takes the first record whose sku
        // matches productId and re-enters consume with its token, so failures surface as
        // OnConsumeFailed either here or from the listener.
        executeBillingRequest(new BillingRunnable() {
            @Override
            public void run() {
                FetchTokenAndConsumePurchaseHistoryListener purchaseHistoryListener = new FetchTokenAndConsumePurchaseHistoryListener(productId);
                billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, purchaseHistoryListener);
            }

            @Override
            public void onRequestError() {
                String eventId = UUID.randomUUID().toString();
                eventArgs.put(eventId, new ConsumeEventArgs(productId));
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_CONSUME_FAILED, eventId);
            }
        });
    }

    @SuppressWarnings("unused")
    private void acknowledge(final String productId, final String token) {
        Log.d(TAG, "acknowledge");

        if (token == null || token.isEmpty()) {
            String eventId = UUID.randomUUID().toString();
            eventArgs.put(eventId, new ConsumeEventArgs(productId, token));
            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_ACKNOWLEDGE_FAILED, eventId);
        }
        else {
            executeBillingRequest(new BillingRunnable() {
                @Override
                public void run() {
                    AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(token)
                            .build();

                    AcknowledgeListener acknowledgeListener = new AcknowledgeListener(productId, token);
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener);
                }

                @Override
                public void onRequestError() {
                    String eventId = UUID.randomUUID().toString();
                    eventArgs.put(eventId, new ConsumeEventArgs(productId, token));
                    UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_ACKNOWLEDGE_FAILED, eventId);
                }
            });
        }
    }

    @SuppressWarnings("unused")
    private void queryPurchases() {
        Log.d(TAG, "queryPurchases");

        // Started is sent before any connection attempt. If the connection then fails, Unity
        // receives Started followed by Failed.
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_QUERY_PURCHASES_STARTED, "");

        executeBillingRequest(new BillingRunnable() {
            @Override
            public void run() {
                PurchaseHistoryResponseListener purchaseHistoryResponseListener = new PurchaseHistoryResponseListener();
                // Here the listener is never registered with the client. Instead, each synchronous
                // queryPurchases result is passed straight to processPurchaseHistoryResponse with
                // a null history list. For example, INAPP OK takes the count from 2 to 1 and SUBS
                // OK takes it to 0, which sends Succeeded. If INAPP fails, the count drops to 0
                // and the SUBS result is ignored.
                purchaseHistoryResponseListener.waitForResponses(2);

                Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                purchaseHistoryResponseListener.processPurchaseHistoryResponse(purchasesResult.getBillingResult(), null, purchasesResult.getPurchasesList());

                purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                purchaseHistoryResponseListener.processPurchaseHistoryResponse(purchasesResult.getBillingResult(), null, purchasesResult.getPurchasesList());
            }

            @Override
            public void onRequestError() {
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_QUERY_PURCHASES_FAILED, "");
            }
        });
    }

    @SuppressWarnings("unused")
    private void startBillingServiceConnection(final BillingRunnable runnable) {
        Log.d(TAG, "startBillingServiceConnection");

        if (billingClientConnecting) {
            runnablesQueue.add(runnable);
            return;
        }

        billingClientConnecting = true;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "BillingClientStateListener::onBillingSetupFinished billingResponseCode: " + getBillingResponse(billingResult.getResponseCode()));

                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    if (runnable != null) {
                        runnable.run();
                    }

                    while (runnablesQueue.peek() != null) {
                        BillingRunnable r = runnablesQueue.remove();
                        r.run();
                    }
                }
                else {
                    if (runnable != null) {
                        runnable.onRequestError();
                    }

                    while (runnablesQueue.peek() != null) {
                        BillingRunnable r = runnablesQueue.remove();
                        r.onRequestError();
                    }
                }

                // Cleared only after the queue is drained. The next request that finds the client
                // not ready therefore starts a new attempt rather than joining a finished one.
                billingClientConnecting = false;
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "BillingClientStateListener::onBillingServiceDisconnected");
                // Only resets the flag. Anything still queued stays queued until the next setup
                // callback drains it.
                billingClientConnecting = false;
            }
        });
    }

    /**
     * Runs the request at once on a ready client, otherwise connects first, or queues the request
     * if a connection is already in progress. If billingClient is still null, the connection path
     * dereferences it, so initialize must come first.
     */
    private void executeBillingRequest(BillingRunnable runnable) {
        Log.d(TAG, "executeBillingRequest");

        if (billingClient != null && billingClient.isReady()) {
            runnable.run();
        }
        else {
            startBillingServiceConnection(runnable);
        }
    }

    @SuppressWarnings("unused")
    private List<ProductInfo> getInventory() {
        return new ArrayList<>(skus.values());
    }

    @SuppressWarnings("unused")
    private List<PurchaseSucceededEventArgs> getPurchases() {
        return new ArrayList<>(purchases.values());
    }

    @SuppressWarnings("unused")
    private EventArgs getEventArgs(String eventId) {
        try {
            return eventArgs.get(eventId);
        }
        catch (Exception e) {
            return null;
        }
    }

    @SuppressWarnings("unused")
    private boolean isOperationInProgress() {
        Log.d(TAG, "isOperationInProgress");
        return currentlyProcessedSku != null || !billingClient.isReady();
    }

    /**
     * Maps a response code to a name for log lines only. A code not listed here is formatted with
     * its number, for example 42 gives "UNKNOWN(42)".
     */
    private String getBillingResponse(int code) {
        switch (code) {
            case BillingResponseCode.OK:
                return "OK";
            case BillingResponseCode.ERROR:
                return "ERROR";
            case BillingResponseCode.USER_CANCELED:
                return "USER_CANCELED";
            case BillingResponseCode.SERVICE_UNAVAILABLE:
                return "SERVICE_UNAVAILABLE";
            case BillingResponseCode.BILLING_UNAVAILABLE:
                return "BILLING_UNAVAILABLE";
            case BillingResponseCode.ITEM_UNAVAILABLE:
                return "ITEM_UNAVAILABLE";
            case BillingResponseCode.DEVELOPER_ERROR:
                return "DEVELOPER_ERROR";
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                return "ITEM_ALREADY_OWNED";
            case BillingResponseCode.ITEM_NOT_OWNED:
                return "ITEM_NOT_OWNED";
            case BillingResponseCode.SERVICE_DISCONNECTED:
                return "SERVICE_DISCONNECTED";
            case BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return "FEATURE_NOT_SUPPORTED";
            case BillingResponseCode.SERVICE_TIMEOUT:
                return "SERVICE_TIMEOUT";
            default:
                return String.format("UNKNOWN(%d)", code);
        }
    }

    /**
     * Receives the result of each purchase flow. With no purchases in the result, a single event
     * is sent for currentlyProcessedSku, chosen by response code; with purchases, one event is
     * sent per purchase. For example, OK with a null list falls into the first branch and sends
     * OnPurchaseFailed.
     */
    private final PurchasesUpdatedListener mPurchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
            Log.d(TAG, "PurchasesUpdatedListener::onPurchasesUpdated responseCode: " + getBillingResponse(billingResult.getResponseCode()) + " purchases: " + (purchases != null ? purchases.size() : 0));

            // Inside this method, purchases is the callback's list parameter and not the cached
            // purchases map field.
            if(purchases == null || purchases.size() <= 0) {
                String eventId = UUID.randomUUID().toString();
                // The result holds no purchase to read an id from, so the product recorded by
                // purchase is used instead. It may be null if no flow was launched from here.
                eventArgs.put(eventId, new PurchaseFailedEventArgs(currentlyProcessedSku));

                switch (billingResult.getResponseCode()) {
                    case BillingResponseCode.USER_CANCELED:
                        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_PURCHASE_CANCELLED, eventId);
                        break;

                    case BillingResponseCode.ITEM_ALREADY_OWNED:
                        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_PURCHASE_OWNED, eventId);
                        break;

                    default:
                        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_PURCHASE_FAILED, eventId);
                }
            }
            else {
                switch (billingResult.getResponseCode()) {
                    case BillingResponseCode.OK:
                        for(Purchase purchase : purchases) {
                            if(Log.isLoggable(TAG, Log.VERBOSE)) {
                                Log.v(TAG, purchase.getOriginalJson());
                            }

                            String eventId = UUID.randomUUID().toString();
                            // Only this branch builds a full payload with token, signature and
                            // JSON. restored is false here, which sets live purchases apart from
                            // those cached by queryPurchases.
                            eventArgs.put(eventId, new PurchaseSucceededEventArgs(purchase));
                            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_PURCHASE_SUCCEEDED, eventId);
                        }

                        break;

                    case BillingResponseCode.USER_CANCELED:
                        for(Purchase purchase : purchases) {
                            if(Log.isLoggable(TAG, Log.VERBOSE)) {
                                Log.v(TAG, purchase.getOriginalJson());
                            }

                            String eventId = UUID.randomUUID().toString();
                            eventArgs.put(eventId, new PurchaseFailedEventArgs(purchase.getSku()));
                            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_PURCHASE_CANCELLED, eventId);
                        }

                        break;

                    case BillingResponseCode.ITEM_ALREADY_OWNED:
                        for(Purchase purchase : purchases) {
                            if(Log.isLoggable(TAG, Log.VERBOSE)) {
                                Log.v(TAG, purchase.getOriginalJson());
                            }

                            String eventId = UUID.randomUUID().toString();
                            eventArgs.put(eventId, new PurchaseFailedEventArgs(purchase.getSku()));
                            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_PURCHASE_OWNED, eventId);
                        }

                        break;

                    default:
                        for(Purchase purchase : purchases) {
                            if(Log.isLoggable(TAG, Log.VERBOSE)) {
                                Log.v(TAG, purchase.getOriginalJson());
                            }

                            String eventId = UUID.randomUUID().toString();
                            eventArgs.put(eventId, new PurchaseFailedEventArgs(purchase.getSku()));
                            UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_PURCHASE_FAILED, eventId);
                        }
                }
            }

            // Cleared on every outcome so a new purchase can be started.
            currentlyProcessedSku = null;
        }
    };

    /**
     * Snapshot of one product's store details in the form returned to Unity by getInventory. It
     * keeps the SkuDetails object so purchase can launch a flow with it.
     */
    private final class ProductInfo {
        String productId;
        String type;
        String price;
        double priceAmount;
        String currencyCode;
        String originalJson;
        SkuDetails skuDetails;

        ProductInfo(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            productId = skuDetails.getSku();
            price = skuDetails.getPrice();
            // Converts micro-units to a decimal amount; for example, 1990000 micros gives 1.99.
            priceAmount = skuDetails.getPriceAmountMicros() / 1000000.0d;
            currencyCode = skuDetails.getPriceCurrencyCode();

            try {
                // Reads the private mOriginalJson field of SkuDetails by reflection. Any failure,
                // such as the field being absent or inaccessible, leaves an empty string instead
                // of an exception.
                Field field = skuDetails.getClass().getDeclaredField("mOriginalJson");
                field.setAccessible(true);
                originalJson = (String)field.get(skuDetails);
            } catch (Exception e) {
                originalJson = "";
            }
            // Anything other than a subscription type is reported as "IAP".
            type = skuDetails.getType().equals(BillingClient.SkuType.SUBS) ? "SUBSCRIPTION" : "IAP";
        }
    }

    /**
     * Base payload stored in eventArgs; every event at least names its product.
     */
    private class EventArgs {
        String productId;
    }

    /**
     * Payload for a successful or restored purchase, built either from a history record or from a
     * live Purchase. restored is true when it comes from queryPurchases and false from the
     * purchase flow.
     */
    private final class PurchaseSucceededEventArgs extends EventArgs {
        long purchaseTime;
        String purchaseToken;
        String originalJson;
        String signature;
        String oldPurchaseToken;
        boolean restored;

        PurchaseSucceededEventArgs(PurchaseHistoryRecord purchaseRecord, boolean restored) {
            this.productId = purchaseRecord.getSku();
            this.purchaseToken = purchaseRecord.getPurchaseToken();
            this.purchaseTime = purchaseRecord.getPurchaseTime();
            this.originalJson = purchaseRecord.getOriginalJson();
            this.signature = purchaseRecord.getSignature();
            this.restored = restored;
        }

        PurchaseSucceededEventArgs(PurchaseHistoryRecord purchaseRecord) {
            this(purchaseRecord, false);
        }


        PurchaseSucceededEventArgs(Purchase purchase, boolean restored) {
            this.productId = purchase.getSku();
            this.purchaseToken = purchase.getPurchaseToken();
            this.purchaseTime = purchase.getPurchaseTime();
            this.originalJson = purchase.getOriginalJson();
            this.signature = purchase.getSignature();
            this.restored = restored;
        }

        PurchaseSucceededEventArgs(Purchase purchase) {
            this(purchase, false);
        }
    }

    /**
     * Payload for failed, cancelled and already-owned purchases, carrying only the product id.
     * That id can be null when it comes from an unset currentlyProcessedSku.
     */
    private final class PurchaseFailedEventArgs extends EventArgs {
        PurchaseFailedEventArgs(String productId) {
            this.productId = productId;
        }
    }

    /**
     * Payload for both consume and acknowledge outcomes. restored defaults to false unless it is
     * passed in or copied from a purchase payload.
     */
    private final class ConsumeEventArgs extends EventArgs {
        String purchaseToken;
        boolean restored;

        /**
         * Used when no token is known; the token becomes an empty string rather than null.
         */
        ConsumeEventArgs(String productId) {
            this.productId = productId;
            this.purchaseToken = "";
        }

        ConsumeEventArgs(String productId, String purchaseToken) {
            this.productId = productId;
            this.purchaseToken = purchaseToken;
        }

        ConsumeEventArgs(String productId, String purchaseToken, boolean restored) {
            this.productId = productId;
            this.purchaseToken = purchaseToken;
            this.restored = restored;
        }

        ConsumeEventArgs(PurchaseSucceededEventArgs args) {
            this.productId = args.productId;
            this.purchaseToken = args.purchaseToken;
            this.restored = args.restored;
        }
    }

    /**
     * Counts outstanding SkuDetails replies for one inventory query. Each OK reply merges its
     * products into skus and lowers the count, and reaching zero sends Succeeded. The first non-OK
     * reply sends Failed and zeroes the count, so any later replies are ignored and at most one
     * outcome is sent.
     */
    private final class SkuDetailsResponseListener implements com.android.billingclient.api.SkuDetailsResponseListener{

        private int pendingResponses = 0;

        /**
         * Adds one expected reply and returns this, so it can be chained at creation.
         */
        SkuDetailsResponseListener waitForResponse() {
            pendingResponses++;
            return this;
        }

        SkuDetailsResponseListener waitForResponses(int count) {
            pendingResponses += count;
            return this;
        }

        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
            Log.d(TAG, "SkuDetailsResponseListener::onSkuDetailsResponse responseCode: " + getBillingResponse(billingResult.getResponseCode()));

            if (pendingResponses == 0) {
                Log.d(TAG, "SkuDetailsResponseListener::onSkuDetailsResponse Received response when none required, ignoring");
                return;
            }

            if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                for (SkuDetails skuDetails : skuDetailsList) {
                    // Keyed by product id, so a product returned by both type queries keeps the
                    // later reply's details.
                    skus.put(skuDetails.getSku(), new ProductInfo(skuDetails));
                }
            }
            else {
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_QUERY_INVENTORY_FAILED, "");
                pendingResponses = 0;
                return;
            }

            pendingResponses--;

            if (pendingResponses == 0) {
                Log.d(TAG, "SkuDetailsResponseListener::onSkuDetailsResponse Received all responses, sending message to Unity");
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_QUERY_INVENTORY_SUCCEEDED, "");
            }
        }
    }

    /**
     * Resolves a missing purchase token for one product from its purchase history. A non-OK code,
     * a null or empty history, or no matching record each send OnConsumeFailed with an empty
     * token. A match is consumed through the normal path.
     */
    private class FetchTokenAndConsumePurchaseHistoryListener implements com.android.billingclient.api.PurchaseHistoryResponseListener {

        private final String sku;

        FetchTokenAndConsumePurchaseHistoryListener(String sku) {
            this.sku = sku;
        }

        @Override
        public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
            Log.d(TAG, String.format("FetchTokenAndConsumePurchaseHistoryListener::onPurchaseHistoryResponse responseCode: %s sku: %s", getBillingResponse(billingResult.getResponseCode()), sku));

            if (billingResult.getResponseCode() != BillingResponseCode.OK || list == null || list.isEmpty()) {
                String eventId = UUID.randomUUID().toString();
                eventArgs.put(eventId, new ConsumeEventArgs(sku));
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_CONSUME_FAILED, eventId);
            }
            else {
                String token = null;

                for (PurchaseHistoryRecord record : list) {
                    // Takes the first matching record in the order the list supplies.
                    if (record.getSku().equals(sku)) {
                        token = record.getPurchaseToken();
                        break;
                    }
                }

                if (token == null || token.isEmpty()) {
                    String eventId = UUID.randomUUID().toString();
                    eventArgs.put(eventId, new ConsumeEventArgs(sku));
                    UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_CONSUME_FAILED, eventId);
                }
                else {
                    consume(sku, token);
                }
            }
        }
    }

    /**
     * Fills the purchases cache from two kinds of input: history records delivered through the
     * client callback, and Purchase lists passed in directly by queryPurchases. Either list may be
     * null. It uses the same counting scheme as SkuDetailsResponseListener, so at most one
     * Succeeded or Failed message is sent per query.
     */
    private final class PurchaseHistoryResponseListener implements com.android.billingclient.api.PurchaseHistoryResponseListener {

        private int pendingResponses = 0;

        PurchaseHistoryResponseListener waitForResponse() {
            pendingResponses++;
            return this;
        }

        PurchaseHistoryResponseListener waitForResponses(int count) {
            pendingResponses += count;
            return this;
        }

        @Override
        public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
            processPurchaseHistoryResponse(billingResult, purchaseHistoryRecordList, null);
        }

        public void processPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList, List<Purchase> purchasesList) {
            Log.d(TAG, "PurchaseHistoryResponseListener::onPurchaseHistoryResponse responseCode: " + getBillingResponse(billingResult.getResponseCode()));

            //this happens after calling queryPurchases(), which makes two calls to this method
            if (pendingResponses == 0) {
                Log.d(TAG, "PurchaseHistoryResponseListener::onPurchaseHistoryResponse Received response when none required, ignoring");
                return;
            }

            // The first non-OK result sends Failed and zeroes the count, so any result still to
            // come is dropped.
            if (billingResult.getResponseCode() != BillingResponseCode.OK) {
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_QUERY_PURCHASES_FAILED, "");
                pendingResponses = 0;
                return;
            }

            if (purchaseHistoryRecordList != null) {
                for (PurchaseHistoryRecord record : purchaseHistoryRecordList) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, record.getOriginalJson());
                    }
                    // Keyed by token, so a purchase reported again replaces its earlier entry
                    // instead of adding a duplicate.
                    purchases.put(record.getPurchaseToken(), new PurchaseSucceededEventArgs(record, true));
                }
            }

            if (purchasesList != null) {
                for (Purchase purchase : purchasesList) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, purchase.getOriginalJson());
                    }
                    purchases.put(purchase.getPurchaseToken(), new PurchaseSucceededEventArgs(purchase, true));
                }
            }

            pendingResponses--;

            if (pendingResponses == 0) {
                Log.d(TAG, "SkuDetailsResponseListener::onSkuDetailsResponse Received all responses, sending message to Unity");
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_QUERY_PURCHASES_SUCCEEDED, "");
            }
        }
    }

    /**
     * Reports a consume outcome using the token the client hands back in the callback. The same
     * payload, with restored false, is stored for both success and failure.
     */
    private class ConsumeListener implements ConsumeResponseListener {

        private final String sku;

        ConsumeListener(String sku) {
            this.sku = sku;
        }

        @Override
        public void onConsumeResponse(BillingResult result, String purchaseToken) {
            Log.d(TAG, String.format("ConsumeListener::onConsumeResponse responseCode: %s sku: %s", getBillingResponse(result.getResponseCode()), sku));

            String eventId = UUID.randomUUID().toString();
            eventArgs.put(eventId, new ConsumeEventArgs(sku, purchaseToken));

            if (result.getResponseCode() == BillingResponseCode.OK) {
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_CONSUME_SUCCEEDED, eventId);
            }
            else {
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_CONSUME_FAILED, eventId);
            }
        }
    }

    /**
     * Keeps the token itself because the acknowledge callback returns only a BillingResult.
     */
    private class AcknowledgeListener implements AcknowledgePurchaseResponseListener {

        private final String sku;
        private final String token;

        AcknowledgeListener(String sku, String token) {
            this.sku = sku;
            this.token = token;
        }

        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            Log.d(TAG, String.format("AcknowledgeListener::onAcknowledgePurchaseResponse responseCode: %s", getBillingResponse(billingResult.getResponseCode())));

            String eventId = UUID.randomUUID().toString();
            eventArgs.put(eventId, new ConsumeEventArgs(sku, token));

            if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_ACKNOWLEDGE_SUCCEEDED, eventId);
            }
            else {
                UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_ON_ACKNOWLEDGE_FAILED, eventId);
            }
        }
    }

    /**
     * run issues the request, and onRequestError tells Unity it failed. The connection logic calls
     * exactly one of the two for each request, and purchase also calls onRequestError directly
     * when the product is not cached.
     */
    private interface BillingRunnable extends Runnable {
        void onRequestError();
    }
}
