// Stand-in for RevenueCat Purchases (an in-app billing service, not served here): a store that answers
// UNPAID (no entitlement is ever active, every purchase fails). A finished purchase; since every purchase
// fails here, none is ever made. Written for this project's calls only.
package com.revenuecat.purchases.models;

public class StoreTransaction {
    private StoreTransaction() {}
}
