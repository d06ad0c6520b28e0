// Stand-in for Xiaomi's billing client (com.xiaomi.billingclient.api): the product to buy, the ids
// the app attaches and the address the payment is announced to; the stand-in's checkout is never
// paid, so it keeps none of them.
package com.xiaomi.billingclient.api;

public final class BillingFlowParams {
    private BillingFlowParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder setSkuDetails(SkuDetails skuDetails) {
            return this;
        }

        public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
            return this;
        }

        public Builder setObfuscatedProfileId(String obfuscatedProfileId) {
            return this;
        }

        public Builder setWebHookUrl(String webHookUrl) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}
