/*
 * Wraps the RevenueCat Purchases SDK behind static helpers. configure sets up the shared Purchases
 * instance from a context and a public key, and each other call goes through
 * Purchases.getSharedInstance(), so configure must run first. Each async helper adapts the SDK's
 * callback to one of the app's own callback interfaces, forwarding success and error unchanged.
 * isActive reads one entitlement out of the CustomerInfo that those calls return.
 */
package rensabex.nasheedify.Utilities;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesConfiguration;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.LogInCallback;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;
import com.revenuecat.purchases.models.StoreTransaction;

import java.util.HashMap;

public class RevenueCatManager {
    Context context;

    public RevenueCatManager(Context context){
        this.context = context;
    }

    /**
     * Returns the configured instance; the same instance is then reachable through
     * Purchases.getSharedInstance() for the other helpers.
     */
    public static Purchases configure(Context context, String publicKey){
        PurchasesConfiguration.Builder configuration = new PurchasesConfiguration.Builder(context, publicKey);
        return Purchases.configure(configuration.build());
    }

    public static void setFirebaseAppInstanceId(String applicationInstanceId){
        HashMap<String, String> attributes = new HashMap<>();
        // Sent under the reserved $firebaseAppInstanceId attribute key, which ties this RevenueCat
        // customer to the given Firebase app instance id.
        attributes.put("$firebaseAppInstanceId", applicationInstanceId);

        Purchases.getSharedInstance().setAttributes(attributes);
    }

    /**
     * Identifies the customer to RevenueCat by the app's user id; the callback receives the
     * customer info and whether the SDK reports the id as newly created, boxed to Boolean.
     */
    public static void logIn(String userID, RevenueCatLogInCallback completion) {
        Purchases.getSharedInstance().logIn(userID, new LogInCallback() {
            @Override
            public void onReceived(@NonNull CustomerInfo customerInfo, boolean created) {
                completion.onReceived(customerInfo, created);
            }

            @Override
            public void onError(@NonNull PurchasesError error) {
                completion.onError(error);
            }
        });
    }

    public static void getCustomerInfo(RevenueCatCustomerInfoCallback completionCallback) {
        Purchases.getSharedInstance().getCustomerInfo(new ReceiveCustomerInfoCallback() {
            @Override
            public void onReceived(@NonNull CustomerInfo customerInfo) {
                completionCallback.onReceived(customerInfo);
            }

            @Override
            public void onError(@NonNull PurchasesError error) {
                completionCallback.onError(error);
            }
        });
    }

    public static void getOfferings(RevenueCatOfferingsCallback onReceiveCallback) {
        Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsCallback() {
            @Override
            public void onReceived(@NonNull Offerings offerings) {
                onReceiveCallback.onReceived(offerings);
            }

            @Override
            public void onError(@NonNull PurchasesError error) {
                onReceiveCallback.onError(error);
            }
        });
    }

    /**
     * Restoring returns updated customer info through the same callback type as getCustomerInfo,
     * so one handler can serve both calls.
     */
    public static void restorePurchases(RevenueCatCustomerInfoCallback onRestoreCompleteCallback) {
        Purchases.getSharedInstance().restorePurchases(new ReceiveCustomerInfoCallback() {
            @Override
            public void onReceived(@NonNull CustomerInfo customerInfo) {
                onRestoreCompleteCallback.onReceived(customerInfo);
            }

            @Override
            public void onError(@NonNull PurchasesError error) {
                onRestoreCompleteCallback.onError(error);
            }
        });
    }

    /**
     * Starts the store purchase flow from the given activity; on error, userCancelled tells a
     * purchase the user cancelled apart from a failed one.
     */
    public static void purchase(@NonNull Activity activity, @NonNull com.revenuecat.purchases.Package packageToPurchase, RevenueCatPurchaseCallback onPurchaseCompletionCallback) {
        Purchases.getSharedInstance().purchasePackage(activity, packageToPurchase, new PurchaseCallback() {
            @Override
            public void onCompleted(@NonNull StoreTransaction purchase, @NonNull CustomerInfo customerInfo) {
                onPurchaseCompletionCallback.onReceived(purchase, customerInfo);
            }

            @Override
            public void onError(@NonNull PurchasesError error, boolean userCancelled) {
                onPurchaseCompletionCallback.onError(error, userCancelled);
            }
        });
    }

    /**
     * Looks the entitlement up by name and returns false when it is absent, otherwise its isActive
     * flag. For example, asking for a name that is not in the entitlements map returns false
     * without reaching isActive, and a present but inactive entitlement also returns false.
     */
    public static boolean isActive(@NonNull String premiumEntitlementName, @NonNull CustomerInfo customerInfo) {
        if (customerInfo.getEntitlements().get(premiumEntitlementName) == null){
            return false;
        }
        return customerInfo.getEntitlements().get(premiumEntitlementName).isActive();
    }

    /**
     * Completion for purchase: success carries the store transaction and the refreshed customer
     * info.
     */
    public interface RevenueCatPurchaseCallback {
        void onReceived(StoreTransaction purchase, CustomerInfo customerInfo);
        void onError(PurchasesError error, boolean userCancelled);
    }

    public interface RevenueCatCustomerInfoCallback {
        void onReceived(CustomerInfo customerInfo);
        void onError(PurchasesError error);
    }

    public interface RevenueCatOfferingsCallback {
        void onReceived(Offerings offerings);
        void onError(PurchasesError error);
    }

    interface RevenueCatLogInCallback {
        void onReceived(CustomerInfo customerInfo, Boolean created);
        void onError(PurchasesError error);
    }
}
