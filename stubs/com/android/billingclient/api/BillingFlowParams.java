// Stand-in for Google Play Billing's purchase flow parameters: the product, and the purchase it replaces.
package com.android.billingclient.api;

public class BillingFlowParams {

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        /**
         * Drops oldSku here and keeps only the token; Play Billing's builder records both.
         */
        public Builder setOldSku(String oldSku, String purchaseToken) {
            params.oldSkuPurchaseToken = purchaseToken;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }

    private SkuDetails skuDetails;
    private String oldSkuPurchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    SkuDetails getSkuDetails() {
        return skuDetails;
    }

    String getOldSkuPurchaseToken() {
        return oldSkuPurchaseToken;
    }
}
