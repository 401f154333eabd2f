// Stand-in for RevenueCat Purchases (an in-app billing service, not served here): a store that answers
// UNPAID (no entitlement is ever active, every purchase fails). Callbacks are delivered on the main looper.
// The store holds no package until a test adds one with addStorePackage. Written for this project's calls
// only.
package com.revenuecat.purchases;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.revenuecat.purchases.interfaces.LogInCallback;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;
import com.revenuecat.purchases.models.Price;
import com.revenuecat.purchases.models.StoreProduct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Purchases {
    private static Purchases shared;
    /** The stand-in store's packages (process-wide); only addStorePackage adds to it. */
    private static final List<Package> storePackages = new ArrayList<>();

    private final PurchasesConfiguration configuration;
    // Recorded values (nothing is sent anywhere).
    private String appUserID = "$RCAnonymousID:" + UUID.randomUUID().toString().replace("-", "");
    private final Set<String> loggedInUserIDs = new HashSet<>();
    private final Map<String, String> attributes = new HashMap<>();
    private String firebaseAppInstanceID;

    private Purchases(PurchasesConfiguration configuration) {
        this.configuration = configuration;
    }

    public static synchronized Purchases configure(PurchasesConfiguration configuration) {
        shared = new Purchases(configuration);
        return shared;
    }

    public static synchronized boolean isConfigured() {
        return shared != null;
    }

    /** Throws IllegalStateException when configure has not been called. */
    public static synchronized Purchases getSharedInstance() {
        if (shared == null) {
            throw new IllegalStateException("Purchases has not been configured; call Purchases.configure first.");
        }
        return shared;
    }

    /**
     * TEST HOOK (the only one): adds a package to the stand-in store, so later getOfferings calls list it in
     * the current offering. It does not grant anything; buying it still fails.
     */
    public static Package addStorePackage(String identifier, String title, String formattedPrice) {
        Package p = new Package(identifier, new StoreProduct(title, new Price(formattedPrice)));
        synchronized (Purchases.class) {
            storePackages.add(p);
        }
        return p;
    }

    public synchronized void setAttributes(Map<String, String> attributes) {
        this.attributes.putAll(attributes);
    }

    public synchronized void setFirebaseAppInstanceID(String firebaseAppInstanceID) {
        this.firebaseAppInstanceID = firebaseAppInstanceID;
    }

    /** Records the user id; created is true the first time an id is logged in on this instance. */
    public void logIn(String newAppUserID, LogInCallback callback) {
        if (newAppUserID == null || newAppUserID.trim().isEmpty()) {
            PurchasesError error = new PurchasesError("The app user id must not be empty.");
            post(() -> callback.onError(error));
            return;
        }
        boolean created;
        synchronized (this) {
            appUserID = newAppUserID;
            // created follows only the ids seen by this instance; the real service reports whether
            // its backend made a new customer.
            created = loggedInUserIDs.add(newAppUserID);
        }
        CustomerInfo info = new CustomerInfo();
        post(() -> callback.onReceived(info, created));
    }

    public void getCustomerInfo(ReceiveCustomerInfoCallback callback) {
        CustomerInfo info = new CustomerInfo();
        // Never calls onError; the real call can fail, for example offline with no cached info.
        post(() -> callback.onReceived(info));
    }

    public void restorePurchases(ReceiveCustomerInfoCallback callback) {
        CustomerInfo info = new CustomerInfo();
        post(() -> callback.onReceived(info));
    }

    public void getOfferings(ReceiveOfferingsCallback callback) {
        List<Package> packages;
        synchronized (Purchases.class) {
            packages = new ArrayList<>(storePackages);
        }
        Offerings offerings = new Offerings(new Offering(packages));
        post(() -> callback.onReceived(offerings));
    }

    /** Always fails: this store takes no payment. userCancelled is false. */
    public void purchasePackage(Activity activity, Package packageToPurchase, PurchaseCallback callback) {
        PurchasesError error = new PurchasesError("Purchases are not available (billing stand-in).");
        post(() -> callback.onError(error, false));
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
