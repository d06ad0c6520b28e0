// Stand-in for Xiaomi's billing client (com.xiaomi.billingclient.api): the product to buy, the ids
// the app attaches and the address the payment is announced to. The stand-in keeps the two ids,
// which a paid checkout's purchase carries; it announces nothing.
package com.xiaomi.billingclient.api;

public final class BillingFlowParams {
    final String obfuscatedAccountId;
    final String obfuscatedProfileId;

    private BillingFlowParams(String obfuscatedAccountId, String obfuscatedProfileId) {
        this.obfuscatedAccountId = obfuscatedAccountId;
        this.obfuscatedProfileId = obfuscatedProfileId;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private String obfuscatedAccountId;
        private String obfuscatedProfileId;

        public Builder setSkuDetails(SkuDetails skuDetails) {
            // The product is dropped, so a purchase paid in this stub does not say which product
            // was bought.
            return this;
        }

        public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
            this.obfuscatedAccountId = obfuscatedAccountId;
            return this;
        }

        public Builder setObfuscatedProfileId(String obfuscatedProfileId) {
            this.obfuscatedProfileId = obfuscatedProfileId;
            return this;
        }

        public Builder setWebHookUrl(String webHookUrl) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(obfuscatedAccountId, obfuscatedProfileId);
        }
    }
}
