/*
 * Displays nasheeds in horizontal_cell rows. Tapping a row opens NasheedPlayerActivity with the
 * whole list, and the more button opens a popup for liking, saving to a playlist and downloading.
 * onBindViewHolder copies the nasheed, the context and the adapter's current list into the holder
 * and starts an asynchronous user fetch. The holder's click listeners are set once in its
 * constructor and read those fields when clicked, so they act on the latest bind. The like and
 * download choices change the cached DBUser's id lists first, then call NasheedsUserManager or
 * NasheedDownloadManager with that user.
 */
package rensabex.nasheedify.RecyclerViews.HorizontalLists;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.squareup.picasso.Picasso;

import rensabex.nasheedify.DetailViews.PlayerViews.NasheedPlayerActivity;
import rensabex.nasheedify.DetailViews.PlaylistSelectionActivity;
import rensabex.nasheedify.Model.AuthDataResultModel;
import rensabex.nasheedify.Model.DBUser;
import rensabex.nasheedify.Model.Nasheed;
import rensabex.nasheedify.R;
import rensabex.nasheedify.Utilities.Authentication.AuthenticationManager;
import rensabex.nasheedify.Utilities.DownloadManagers.NasheedDownloadManager;
import rensabex.nasheedify.Utilities.RevenueCatManager;
import rensabex.nasheedify.Utilities.UserManagers.FirebaseUserManager;
import rensabex.nasheedify.Utilities.UserManagers.NasheedsUserManager;

import java.util.ArrayList;

public class NasheedRecyclerViewAdapter extends RecyclerView.Adapter<NasheedRecyclerViewAdapter.RecyclerViewHolder>{
    private ArrayList<Nasheed> nasheeds;
    /**
     * The context is handed to every holder, which uses it to start the player and to pass to
     * NasheedDownloadManager.
     */
    private Context context;

    public NasheedRecyclerViewAdapter(ArrayList<Nasheed> nasheeds, Context context) {
        this.nasheeds = nasheeds;
        this.context = context;
    }

    /**
     * Replaces the backing list and redraws every row with notifyDataSetChanged, since no per-item
     * change is known. The given list is stored by reference, and later binds hand it to the
     * holders.
     */
    public void setFilteredList(ArrayList<Nasheed> filteredList) {
        this.nasheeds = filteredList;
        notifyDataSetChanged();
    }


    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.horizontal_cell, parent, false);
        return new RecyclerViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return nasheeds.size();
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {

        // The guard skips binding when the list is null or the position is past its end, so the
        // holder keeps whatever it showed before.
        if(nasheeds != null && position < nasheeds.size()) {
            Nasheed nasheed = nasheeds.get(position);
            // An empty thumbnail URL goes straight to the placeholder, and a failed Picasso load
            // falls back to it through error().
            if(!nasheed.thumbnail.isEmpty()){
                Picasso.get().load(nasheed.thumbnail).error(R.drawable.placeholder).into(holder.image);
            }else{
                holder.image.setImageResource(R.drawable.placeholder);
            }
            holder.title.setText(nasheed.title);
            holder.subtitle.setText(nasheed.artist);

            holder.nasheed = nasheed;
            holder.context = context;
            // The holder keeps the full list so the player is started with every nasheed of this
            // list, not only the tapped one.
            holder.allNasheeds = nasheeds;
            // The user is fetched on every bind; the more button does nothing until it returns.
            holder.getUser();
        }
    }

    public static class RecyclerViewHolder extends RecyclerView.ViewHolder {
        LinearLayout mainLinearLayout;
        ImageView image;
        TextView title;
        TextView subtitle;
        ImageView moreButton;
        /**
         * Signed-in user's record, filled in asynchronously by getUser and null until that fetch
         * returns. The like and download entries read and change its id lists.
         */
        DBUser dbUser;
        Nasheed nasheed;
        Context context;
        ArrayList<Nasheed> allNasheeds;


        public RecyclerViewHolder(View itemView) {
            super(itemView);
            mainLinearLayout = itemView.findViewById(R.id.mainLinearLayout);
            image = itemView.findViewById(R.id.image);
            title = itemView.findViewById(R.id.title);
            subtitle = itemView.findViewById(R.id.subtitle);
            moreButton = itemView.findViewById(R.id.moreButton);


            mainLinearLayout.setOnClickListener(view -> {

                // Player Activity
                Intent intent = new Intent(context, NasheedPlayerActivity.class);
                // Sends the tapped nasheed and the full list as extras under "nasheed" and
                // "nasheeds", with "isShuffling" set to false.
                intent.putExtra("nasheed", nasheed);
                intent.putExtra("nasheeds", allNasheeds);
                intent.putExtra("isShuffling", false);
                context.startActivity(intent);
            });


            moreButton.setOnClickListener(view -> {
                // Without a user there are no liked or downloaded ids to read, so no popup is
                // built.
                if (dbUser == null) return;
                PopupMenu popupMenu = new PopupMenu(itemView.getContext(), view);
                popupMenu.inflate(R.menu.horizontal_cell_menu);
                // Follow, save and share are removed from the inflated menu, so this row's popup
                // keeps the like, save-to-playlist and download entries handled below.
                popupMenu.getMenu().removeItem(R.id.follow);
                popupMenu.getMenu().removeItem(R.id.save);
                popupMenu.getMenu().removeItem(R.id.share);

                // Check if user has access to downloads
                if (Purchases.isConfigured()) {
                    // The entitlement check is asynchronous, so the popup may already be on screen
                    // when the download entry is removed or retitled.
                    RevenueCatManager.getCustomerInfo(new RevenueCatManager.RevenueCatCustomerInfoCallback() {
                        @Override
                        public void onReceived(CustomerInfo customerInfo) {
                            // access latest customerInfo
                            if (!RevenueCatManager.isActive("pro_access", customerInfo)) {
                                // if user has no access, remove the downloads option
                                popupMenu.getMenu().removeItem(R.id.download);
                            }else{
                                // user has access so let their layout show appropriate download button
                                popupMenu.getMenu().getItem(1).setTitle(dbUser.downloadedNasheeds.contains(nasheed.id) ? "Remove from Downloads" : "Download");
                            }
                        }

                        // On error the download entry is left as inflated.
                        @Override
                        public void onError(PurchasesError purchasesError) {
                            // Error fetching purchaser info
                        }
                    });
                }

                // get like state
                popupMenu.getMenu().getItem(0).setTitle(dbUser.likedNasheeds.contains(nasheed.id) ? "Liked" : "Like");

                // Each toggle updates the local DBUser list before calling the manager, so the
                // retitle at the end of the branch shows the new state at once. Example: if
                // likedNasheeds holds this id, tapping the like entry removes the id, calls
                // unlikeNasheed and sets the title to "Like".
                popupMenu.setOnMenuItemClickListener(item -> {
                    int itemId = item.getItemId();
                    if (itemId == R.id.like) {
                        // add like
                        if (dbUser.likedNasheeds.contains(nasheed.id)) {
                            dbUser.likedNasheeds.remove(nasheed.id);
                            NasheedsUserManager.getInstance().unlikeNasheed(nasheed, dbUser);
                        }else{
                            dbUser.likedNasheeds.add(nasheed.id);
                            NasheedsUserManager.getInstance().likeNasheed(nasheed, dbUser);
                        }

                        // set button state
                        popupMenu.getMenu().getItem(0).setTitle(dbUser.likedNasheeds.contains(nasheed.id) ? "Liked" : "Like");
                    } else if (itemId == R.id.saveToPlaylist) {
                        // let the user pick a playlist to save to
                        Intent intent = new Intent(itemView.getContext(), PlaylistSelectionActivity.class);
                        intent.putExtra("nasheed", nasheed);
                        itemView.getContext().startActivity(intent);
                    } else if (itemId == R.id.download) {
                        // perform download or remove it
                        if (dbUser.downloadedNasheeds.contains(nasheed.id)) {
                            // Download works like the like toggle: an id already present means
                            // delete, an absent id means download.
                            dbUser.downloadedNasheeds.remove(nasheed.id);
                            NasheedDownloadManager.getInstance().deleteNasheed(context, nasheed, dbUser);
                        }else{
                            dbUser.downloadedNasheeds.add(nasheed.id);
                            NasheedDownloadManager.getInstance().downloadNasheed(context, nasheed, dbUser);
                        }
                        // set button state
                        popupMenu.getMenu().getItem(1).setTitle(dbUser.downloadedNasheeds.contains(nasheed.id) ? "Remove from Downloads" : "Download");
                    }
                    // Returning true marks the menu click as handled.
                    return true;
                });

                popupMenu.show();
            });

        }


        /**
         * Reads the signed-in user's uid and asks FirebaseUserManager for the matching DBUser.
         * Each callback overwrites dbUser, so the fetch that returns last decides what the popup
         * sees.
         */
        private void getUser(){
            AuthDataResultModel currentUser = AuthenticationManager.getInstance().getAuthenticatedUser();
            FirebaseUserManager.getInstance().getUser(currentUser.uid, returnedUser -> {
                dbUser = returnedUser;
            });
        }
    }

}
