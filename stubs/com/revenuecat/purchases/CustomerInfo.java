// Stand-in for RevenueCat Purchases (an in-app billing service, not served here): a store that answers
// UNPAID (no entitlement is ever active, every purchase fails). The customer's state: no active
// entitlement. Written for this project's calls only.
package com.revenuecat.purchases;

public class CustomerInfo {
    private final EntitlementInfos entitlements = new EntitlementInfos();

    CustomerInfo() {}

    public EntitlementInfos getEntitlements() {
        return entitlements;
    }
}
