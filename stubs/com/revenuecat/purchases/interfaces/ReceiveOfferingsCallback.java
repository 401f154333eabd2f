// Stand-in for RevenueCat Purchases (an in-app billing service, not served here): a store that answers
// UNPAID (no entitlement is ever active, every purchase fails). This is the offerings result callback.
// Written for this project's calls only.
package com.revenuecat.purchases.interfaces;

import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.PurchasesError;

public interface ReceiveOfferingsCallback {
    void onReceived(Offerings offerings);

    void onError(PurchasesError error);
}
