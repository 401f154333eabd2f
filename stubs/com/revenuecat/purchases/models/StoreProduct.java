// Stand-in for RevenueCat Purchases (an in-app billing service, not served here): a store that answers
// UNPAID (no entitlement is ever active, every purchase fails). A product the store sells. Written for this
// project's calls only.
package com.revenuecat.purchases.models;

public class StoreProduct {
    private final String title;
    private final Price price;

    /** Used by the stand-in store's test hook (Purchases.addStorePackage). */
    public StoreProduct(String title, Price price) {
        this.title = title;
        this.price = price;
    }

    public String getTitle() {
        return title;
    }

    public Price getPrice() {
        return price;
    }
}
