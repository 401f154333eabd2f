// Stand-in for RevenueCat Purchases (an in-app billing service, not served here): a store that answers
// UNPAID (no entitlement is ever active, every purchase fails). A package of the current offering. Written
// for this project's calls only.
package com.revenuecat.purchases;

import com.revenuecat.purchases.models.StoreProduct;

public class Package {
    private final String identifier;
    private final StoreProduct product;

    Package(String identifier, StoreProduct product) {
        this.identifier = identifier;
        this.product = product;
    }

    public StoreProduct getProduct() {
        return product;
    }

    @Override
    public String toString() {
        return "Package(" + identifier + ", " + product.getTitle() + ", " + product.getPrice().getFormatted() + ")";
    }
}
