/*
 * Shows the packages of the current RevenueCat offering in a list and adds a restore-purchases
 * action plus links to the terms and privacy pages. The list is filled asynchronously: customer
 * info is fetched first, then offerings. The packages are appended to the list the adapter already
 * holds, and the adapter is then notified. Restore results are shown as toasts, and each link
 * opens in whatever app handles the URL.
 */
package rensabex.nasheedify.DetailViews.Account;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;

import rensabex.nasheedify.R;
import rensabex.nasheedify.RecyclerViews.OfferingsRecyclerViewAdapter;
import rensabex.nasheedify.Utilities.RevenueCatManager;

import java.util.ArrayList;

public class SubscriptionActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    OfferingsRecyclerViewAdapter adapter;
    /**
     * This is the same list instance the adapter was built with; loadPackages appends to it in
     * place.
     */
    ArrayList<com.revenuecat.purchases.Package> packages;
    TextView restore, terms, privacy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);

        recyclerView = findViewById(R.id.recyclerView);
        restore = findViewById(R.id.restore);
        terms = findViewById(R.id.terms);
        privacy = findViewById(R.id.privacy);

        packages = new ArrayList<>();
        adapter = new OfferingsRecyclerViewAdapter(packages, this, this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);

        // Called once from onCreate; the list stays empty until both RevenueCat callbacks succeed.
        loadPackages();

        restore.setOnClickListener(view -> {
            restorePurchase();
        });

        terms.setOnClickListener(view -> {
            openURL("https://site.example/policies/terms-and-conditions");
        });

        privacy.setOnClickListener(view -> {
            openURL("https://site.example/policies/privacy-policy");
        });
    }

    /**
     * Does nothing unless the Purchases SDK has been configured. Offerings are requested only
     * after customer info arrives. An error at either step leaves the list empty with no message.
     */
    private void loadPackages() {
        if (Purchases.isConfigured()) {
            RevenueCatManager.getCustomerInfo(new RevenueCatManager.RevenueCatCustomerInfoCallback() {
                @Override
                public void onReceived(CustomerInfo customerInfo) {
                    RevenueCatManager.getOfferings(new RevenueCatManager.RevenueCatOfferingsCallback() {
                        @Override
                        public void onReceived(Offerings offerings) {
                            // Prints the package list to standard output, which Android routes to
                            // logcat.
                            System.out.println(new ArrayList<>(offerings.getCurrent().getAvailablePackages()));
                            // Appends rather than replaces, so a second load would list every
                            // package twice.
                            packages.addAll(offerings.getCurrent().getAvailablePackages());
                            adapter.notifyDataSetChanged();
                        }
                        @Override
                        public void onError(PurchasesError error) {

                        }
                    });
                }

                @Override
                public void onError(PurchasesError error) {

                }
            });
        }
    }

    /**
     * The outcome is shown only as a toast; nothing on this screen is refreshed after a restore.
     */
    private void restorePurchase() {
        RevenueCatManager.restorePurchases(new RevenueCatManager.RevenueCatCustomerInfoCallback() {
            @Override
            public void onReceived(CustomerInfo customerInfo) {
                Toast.makeText(SubscriptionActivity.this, "Successfully restored purchases", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(PurchasesError error) {
                Toast.makeText(SubscriptionActivity.this, "Failed to restore purchases", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Sends an ACTION_VIEW intent for the parsed URL, letting the system pick the app that opens
     * it.
     */
    private void openURL(String url) {
        // Create an intent and set the data (URI) to the specified URL
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        // Start the intent, which will open the URL in a web browser
        startActivity(intent);
    }

}
