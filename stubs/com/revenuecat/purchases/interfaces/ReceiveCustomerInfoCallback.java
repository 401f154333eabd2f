// Stand-in for RevenueCat Purchases (an in-app billing service, not served here): a store that answers
// UNPAID (no entitlement is ever active, every purchase fails). This is the customer-info result callback.
// Written for this project's calls only.
package com.revenuecat.purchases.interfaces;

import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.PurchasesError;

public interface ReceiveCustomerInfoCallback {
    void onReceived(CustomerInfo customerInfo);

    void onError(PurchasesError error);
}
