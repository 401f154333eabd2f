/*
 * Lists purchasable packages, each cell showing the product title, a fixed description and the
 * formatted price, and starts a purchase when a cell is tapped. Binding stores the package and the
 * activity on the holder. The click listener is installed once per holder and reads both fields
 * when tapped, then passes them to RevenueCatManager.purchase. The callback from that call reports
 * the outcome with a long toast.
 */
package rensabex.nasheedify.RecyclerViews;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Package;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.models.StoreTransaction;

import rensabex.nasheedify.R;
import rensabex.nasheedify.Utilities.RevenueCatManager;

import java.util.ArrayList;

public class OfferingsRecyclerViewAdapter extends RecyclerView.Adapter<OfferingsRecyclerViewAdapter.RecyclerViewHolder>{
    private ArrayList<Package> packages;
    private Context context;
    /**
     * Handed to each holder at bind time, because both the purchase call and the toasts use it.
     */
    private Activity activity;

    public OfferingsRecyclerViewAdapter(ArrayList<Package> packages, Context context, Activity activity) {
        this.packages = packages;
        this.context = context;
        this.activity = activity;
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.packages_cell, parent, false);
        return new RecyclerViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return packages.size();
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        if(packages != null) {
            if (position < packages.size()) {
                Package p = packages.get(position);

                holder.title.setText(p.getProduct().getTitle());
                // Every package gets this same text; only the title and the price come from the
                // product.
                holder.description.setText("Unlocks Pro");
                holder.price.setText(p.getProduct().getPrice().getFormatted());
                // Both fields must be written on every bind, because the listener set in the
                // constructor reads them when the tap happens instead of capturing them.
                holder.revenueCatPackage = p;
                holder.activity = activity;
            }
        }
    }

    public static class RecyclerViewHolder extends RecyclerView.ViewHolder{
        TextView title;
        TextView description;
        TextView price;
        LinearLayout linearLayout;

        Package revenueCatPackage;
        Activity activity;

        public RecyclerViewHolder(View view) {
            super(view);
            linearLayout = view.findViewById(R.id.linearLayout);
            title = view.findViewById(R.id.title);
            description = view.findViewById(R.id.description);
            price = view.findViewById(R.id.price);

            // Installed once per holder, so a tap always uses the package and activity from the
            // holder's most recent bind.
            linearLayout.setOnClickListener(view1 -> RevenueCatManager.purchase(activity, revenueCatPackage, new RevenueCatManager.RevenueCatPurchaseCallback() {
                @Override
                public void onReceived(StoreTransaction purchase, CustomerInfo customerInfo) {
                    Toast.makeText(activity, "Welcome to Pro!", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onError(PurchasesError error, boolean userCancelled) {
                    Toast.makeText(activity, "Failed to purchase", Toast.LENGTH_LONG).show();
                }
            }));
        }
    }
}
