// Stand-in for Google Play Billing's purchase, read from its JSON like a purchase history record,
// and the result of a purchases query.
package com.android.billingclient.api;

import java.util.List;

/**
 * Play Billing's Purchase does not extend PurchaseHistoryRecord; this stub's does.
 */
public class Purchase extends PurchaseHistoryRecord {

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public BillingResult getBillingResult() {
            return billingResult;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }

    Purchase(String jsonPurchaseInfo, String signature) {
        super(jsonPurchaseInfo, signature);
    }
}
