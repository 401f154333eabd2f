/*
 * Displays nasheeds as numbered rows of numbered_horizontal_cell, with no artwork. Tapping a row
 * opens NasheedPlayerActivity with the whole list, and the more button opens a popup for liking,
 * saving to a playlist and downloading. onBindViewHolder writes the row number, text, nasheed,
 * list and context into the holder and starts an asynchronous user fetch. The holder's listeners
 * are set once in its constructor and read those fields at click time. The like and download
 * choices update the cached DBUser lists before calling NasheedsUserManager or
 * NasheedDownloadManager.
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

public class NumberedNasheedRecyclerViewAdapter extends RecyclerView.Adapter<NumberedNasheedRecyclerViewAdapter.RecyclerViewHolder>{
    private ArrayList<Nasheed> nasheeds;
    private Context context;

    public NumberedNasheedRecyclerViewAdapter(ArrayList<Nasheed> nasheeds, Context context) {
        this.nasheeds = nasheeds;
        this.context = context;
    }

    /**
     * Replaces the list and redraws all rows. The numbers shown follow positions in the new list.
     */
    public void setFilteredList(ArrayList<Nasheed> filteredList) {
        this.nasheeds = filteredList;
        notifyDataSetChanged();
    }


    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.numbered_horizontal_cell, parent, false);
        return new RecyclerViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return nasheeds.size();
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {

        // A null list or a position past its end skips binding and leaves the holder unchanged.
        if(nasheeds != null && position < nasheeds.size()) {
            Nasheed nasheed = nasheeds.get(position);

            // Positions are zero-based, so the first row shows 1 and the tenth shows 10.
            holder.number.setText(String.valueOf(position + 1));
            holder.title.setText(nasheed.title);
            holder.subtitle.setText(nasheed.artist);
            holder.nasheed = nasheed;
            // The whole list is kept so the player starts with every nasheed here, not only the
            // tapped one.
            holder.nasheeds = nasheeds;
            holder.context = context;
            // The user load is asynchronous; the more button does nothing until it completes.
            holder.getUser();


        }
    }

    public static class RecyclerViewHolder extends RecyclerView.ViewHolder {
        LinearLayout mainLinearLayout;
        TextView number;
        TextView title;
        TextView subtitle;
        ImageView moreButton;
        /**
         * Null until getUser's callback arrives. The popup reads and changes its liked and
         * downloaded id lists.
         */
        DBUser dbUser;
        Nasheed nasheed;
        Context context;
        ArrayList<Nasheed> nasheeds;

        public RecyclerViewHolder(View itemView) {
            super(itemView);
            mainLinearLayout = itemView.findViewById(R.id.mainLinearLayout);
            number = itemView.findViewById(R.id.number);
            title = itemView.findViewById(R.id.title);
            subtitle = itemView.findViewById(R.id.subtitle);
            moreButton = itemView.findViewById(R.id.moreButton);

            mainLinearLayout.setOnClickListener(view -> {

                // Player Activity
                Intent intent = new Intent(context, NasheedPlayerActivity.class);
                // Passes the tapped nasheed and the full list under "nasheed" and "nasheeds", with
                // "isShuffling" set to false.
                intent.putExtra("nasheed", nasheed);
                intent.putExtra("nasheeds", nasheeds);
                intent.putExtra("isShuffling", false);
                context.startActivity(intent);
            });

            moreButton.setOnClickListener(view -> {
                // With no user loaded there is no like or download state to show, so no popup is
                // built.
                if (dbUser == null) return;
                PopupMenu popupMenu = new PopupMenu(itemView.getContext(), view);
                popupMenu.inflate(R.menu.horizontal_cell_menu);
                // Follow, save and share are stripped from the inflated menu, keeping the like,
                // save-to-playlist and download entries that the handler below reacts to.
                popupMenu.getMenu().removeItem(R.id.follow);
                popupMenu.getMenu().removeItem(R.id.save);
                popupMenu.getMenu().removeItem(R.id.share);

                // Check if user has access to downloads
                if (Purchases.isConfigured()) {
                    // The answer comes asynchronously and may arrive after the popup is shown,
                    // removing or retitling the download entry in place.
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

                        // On error the menu is left as inflated.
                        @Override
                        public void onError(PurchasesError purchasesError) {
                            // Error fetching purchaser info
                        }
                    });
                }

                // get like state
                popupMenu.getMenu().getItem(0).setTitle(dbUser.likedNasheeds.contains(nasheed.id) ? "Liked" : "Like");

                // Example: if downloadedNasheeds lacks this id, tapping the download entry adds
                // the id, calls downloadNasheed and retitles the entry "Remove from Downloads";
                // tapping it again reverses both.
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
                        // Only the nasheed is sent; the chosen playlist is picked in
                        // PlaylistSelectionActivity.
                        intent.putExtra("nasheed", nasheed);
                        itemView.getContext().startActivity(intent);
                    } else if (itemId == R.id.download) {
                        // perform download or remove it
                        if (dbUser.downloadedNasheeds.contains(nasheed.id)) {
                            dbUser.downloadedNasheeds.remove(nasheed.id);
                            // The download manager gets the row view's context here, not the
                            // adapter's stored one.
                            NasheedDownloadManager.getInstance().deleteNasheed(itemView.getContext(), nasheed, dbUser);
                        }else{
                            dbUser.downloadedNasheeds.add(nasheed.id);
                            NasheedDownloadManager.getInstance().downloadNasheed(itemView.getContext(), nasheed, dbUser);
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
         * Each holder keeps its own copy of the user, fetched again on every bind so that likes
         * toggled in another row are seen.
         */
        private void getUser(){
            // The signed-in account's uid keys the lookup, and the callback replaces dbUser
            // whenever it arrives.
            AuthDataResultModel currentUser = AuthenticationManager.getInstance().getAuthenticatedUser();
            FirebaseUserManager.getInstance().getUser(currentUser.uid, returnedUser -> {
                dbUser = returnedUser;
            });
        }
    }

}
