// Stand-in for RevenueCat Purchases (an in-app billing service, not served here): a store that answers
// UNPAID (no entitlement is ever active, every purchase fails). A product's price as display text. Written
// for this project's calls only.
package com.revenuecat.purchases.models;

public class Price {
    private final String formatted;

    /** Used by the stand-in store's test hook (Purchases.addStorePackage). */
    public Price(String formatted) {
        this.formatted = formatted;
    }

    public String getFormatted() {
        return formatted;
    }
}
