// Stand-in for RevenueCat Purchases (an in-app billing service, not served here): a store that answers
// UNPAID (no entitlement is ever active, every purchase fails). The customer's entitlements: always none.
// Written for this project's calls only.
package com.revenuecat.purchases;

public class EntitlementInfos {
    EntitlementInfos() {}

    /** No entitlement is ever granted by this stand-in, so every lookup finds nothing. */
    public EntitlementInfo get(String identifier) {
        return null;
    }
}
