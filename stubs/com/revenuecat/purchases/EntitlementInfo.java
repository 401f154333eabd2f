// Stand-in for RevenueCat Purchases (an in-app billing service, not served here): a store that answers
// UNPAID (no entitlement is ever active, every purchase fails). One entitlement; none is ever made here, so
// nothing is ever active. Written for this project's calls only.
package com.revenuecat.purchases;

public class EntitlementInfo {
    private EntitlementInfo() {}

    public boolean isActive() {
        return false;
    }
}
