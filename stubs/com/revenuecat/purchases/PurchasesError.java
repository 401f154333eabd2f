// Stand-in for RevenueCat Purchases (an in-app billing service, not served here): a store that answers
// UNPAID (no entitlement is ever active, every purchase fails). An error handed to the error callbacks.
// Written for this project's calls only.
package com.revenuecat.purchases;

public class PurchasesError {
    /**
     * No getCode or getMessage here, unlike the real class.
     */
    private final String message;

    PurchasesError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "PurchasesError(" + message + ")";
    }
}
