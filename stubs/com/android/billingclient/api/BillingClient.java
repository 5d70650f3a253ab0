// Stand-in for Google Play Billing's client (the Play Store's billing service is not rebuilt
// here). Its products are the app's store listing in billing-products.json. It answers unpaid: a
// purchase flow ends cancelled unless a test's own call to setFlowsPaid makes it paid. Like the
// real service, it answers through the main looper, never inside the call.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static Map<String, SkuDetails> products;
    /** The purchases the user owns, by token. */
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static boolean flowsPaid;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Makes every later purchase flow paid; only tests call it. */
    public static void setFlowsPaid(boolean paid) {
        flowsPaid = paid;
    }

    private static synchronized Map<String, SkuDetails> products() {
        if (products == null) {
            products = new LinkedHashMap<>();
            try (InputStream in = BillingClient.class.getResourceAsStream("/billing-products.json")) {
                JSONArray array = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                for (int i = 0; i < array.length(); i++) {
                    SkuDetails details = new SkuDetails(array.getJSONObject(i).toString());
                    products.put(details.getSku(), details);
                }
            } catch (Exception e) {
                throw new IllegalStateException("billing-products.json can't be read", e);
            }
        }
        return products;
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            SkuDetails details = products().get(sku);
            if (details != null && details.getType().equals(params.getSkuType())) {
                found.add(details);
            }
        }
        mainHandler.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!flowsPaid) {
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
            return new BillingResult(BillingResponseCode.OK);
        }
        String token = UUID.randomUUID().toString();
        String json = "{\"productId\":\"" + params.getSkuDetails().getSku() + "\",\"purchaseToken\":\"" + token
                + "\",\"purchaseTime\":" + System.currentTimeMillis() + "}";
        final Purchase purchase = new Purchase(json, "");
        synchronized (owned) {
            // A purchase that replaces an old one (setOldSku) ends the old one.
            owned.remove(params.getOldSkuPurchaseToken());
            owned.put(token, purchase);
        }
        mainHandler.post(() -> {
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(purchase);
            purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), purchases);
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    private static List<Purchase> ownedOfType(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        synchronized (owned) {
            for (Purchase purchase : owned.values()) {
                if (products().get(purchase.getSku()).getType().equals(skuType)) {
                    purchases.add(purchase);
                }
            }
        }
        return purchases;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), ownedOfType(skuType));
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener listener) {
        final List<PurchaseHistoryRecord> records = new ArrayList<>(ownedOfType(skuType));
        mainHandler.post(() -> listener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK), records));
    }

    public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
        final String token = params.getPurchaseToken();
        final BillingResult result;
        synchronized (owned) {
            result = new BillingResult(owned.remove(token) != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
        }
        mainHandler.post(() -> listener.onConsumeResponse(result, token));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        final BillingResult result;
        synchronized (owned) {
            result = new BillingResult(owned.containsKey(params.getPurchaseToken()) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
        }
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(result));
    }
}
