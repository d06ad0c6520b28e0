// Stand-in for Google Play Billing's QueryPurchasesParams (billing 5-7): the product type to list;
// the stand-in sells one-time products only, so it lists all it owns.
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    private QueryPurchasesParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * The product type is ignored here, unlike the library, which keeps it for the query.
         */
        public Builder setProductType(String productType) {
            return this;
        }

        public QueryPurchasesParams build() {
            return new QueryPurchasesParams();
        }
    }
}
