/*
 * Shows podcast episodes as cells of a horizontal list, with an optional thumbnail, the title and
 * a formatted date, and lets the user play one or like or download it from a popup menu. The
 * adapter binds an episode, its own context and the whole episode list into each holder. Each
 * holder also fetches the signed-in user's record once, when it is built. Tapping a cell starts
 * the player with the tapped episode and the full list. The menu asks RevenueCatManager whether
 * downloads should be offered. Each toggle updates the user's local list first and then calls
 * PodcastsUserManager or PodcastEpisodeDownloadManager.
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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.squareup.picasso.Picasso;

import rensabex.nasheedify.DetailViews.PlayerViews.PodcastEpisodePlayerActivity;
import rensabex.nasheedify.Model.AuthDataResultModel;
import rensabex.nasheedify.Model.DBUser;
import rensabex.nasheedify.Model.Podcast.PodcastEpisode;
import rensabex.nasheedify.R;
import rensabex.nasheedify.Utilities.Authentication.AuthenticationManager;
import rensabex.nasheedify.Utilities.DownloadManagers.PodcastEpisodeDownloadManager;
import rensabex.nasheedify.Utilities.RevenueCatManager;
import rensabex.nasheedify.Utilities.UserManagers.FirebaseUserManager;
import rensabex.nasheedify.Utilities.UserManagers.PodcastsUserManager;

import java.util.ArrayList;
import java.util.Objects;
import java.util.stream.Collectors;

public class PodcastEpisodeRecyclerViewAdapter extends RecyclerView.Adapter<PodcastEpisodeRecyclerViewAdapter.RecyclerViewHolder> {
    private ArrayList<PodcastEpisode> episodes;
    private Context context;
    /**
     * When false, every bound cell hides its image view instead of loading a thumbnail.
     */
    private boolean showImages;

    public PodcastEpisodeRecyclerViewAdapter(ArrayList<PodcastEpisode> episodes, boolean showImages, Context context) {
        this.episodes = episodes;
        this.context = context;
        this.showImages = showImages;
    }

    /**
     * Replaces the backing list with the one passed in, which is kept rather than copied, and
     * redraws every cell.
     */
    public void setFilteredList(ArrayList<PodcastEpisode> list) {
        this.episodes = list;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.horizontal_cell, parent, false);
        return new RecyclerViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return episodes.size();
    }

    /*
     * Binds the episode's thumbnail, title and formatted date to the cell.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerViewHolder holder, int position) {
        // Skips binding when the list is null or the position is past its end; the holder then
        // keeps its earlier content.
        if (episodes != null && position < episodes.size()) {
            PodcastEpisode podcastEpisode = episodes.get(position);
            if(showImages) {
                // An empty thumbnail string gets the placeholder directly. Otherwise Picasso loads
                // the image and shows the placeholder if the load fails.
                if(!podcastEpisode.thumbnail.isEmpty()) {
                    Picasso.get().load(podcastEpisode.thumbnail).error(R.drawable.placeholder).into(holder.image);
                } else {
                    holder.image.setImageResource(R.drawable.placeholder);
                }
            } else {
                // With images off the image view is set to GONE, so the cell shows only its texts.
                holder.image.setVisibility(View.GONE);
            }

            holder.title.setText(podcastEpisode.title);
            holder.subtitle.setText(podcastEpisode.getFormattedDate());
            holder.podcastEpisode = podcastEpisode;
            // The adapter's context is copied into the holder because the tap listener starts the
            // player from context, not from the item view.
            holder.context = context;
            // The whole list goes to the player together with the tapped episode, so the player
            // receives the episodes around it as well.
            holder.podcastEpisodes = episodes;
        }

    }

    /*
     * A ViewHolder class that contains the views of the cell.
     * This includes the image, title, subtitle, menu button,
     * and the on click listeners for the cell
     * */
    public static class RecyclerViewHolder extends RecyclerView.ViewHolder {
        LinearLayout mainLinearLayout;
        ImageView image;
        TextView title;
        TextView subtitle;
        ImageView moreButton;
        /**
         * These three fields are filled on each bind and read only inside the click listeners; the
         * bound context is null until the first bind.
         */
        PodcastEpisode podcastEpisode;
        /**
         * Stays null until the callback started by getUser runs; the menu button returns early
         * while it is null.
         */
        DBUser dbUser;
        Context context;
        ArrayList<PodcastEpisode> podcastEpisodes;

        public RecyclerViewHolder(@NonNull View itemView) {
            super(itemView);
            mainLinearLayout = itemView.findViewById(R.id.mainLinearLayout);
            image = itemView.findViewById(R.id.image);
            title = itemView.findViewById(R.id.title);
            subtitle = itemView.findViewById(R.id.subtitle);
            moreButton = itemView.findViewById(R.id.moreButton);
            getUser();

            mainLinearLayout.setOnClickListener(view -> {
                Intent i = new Intent(context, PodcastEpisodePlayerActivity.class);
                i.putExtra("episode", podcastEpisode);
                i.putExtra("episodes", podcastEpisodes);
                context.startActivity(i);
            });

            moreButton.setOnClickListener(view -> {
                if (dbUser == null) return;
                PopupMenu popupMenu = new PopupMenu(itemView.getContext(), view);
                popupMenu.inflate(R.menu.horizontal_cell_menu);
                // Trims the shared menu down to its like and download entries; the code treats
                // item 0 as like and item 1 as download.
                popupMenu.getMenu().removeItem(R.id.follow);
                popupMenu.getMenu().removeItem(R.id.save);
                popupMenu.getMenu().removeItem(R.id.share);
                popupMenu.getMenu().removeItem(R.id.saveToPlaylist);
                // Downloading is only offered to users with pro access
                if(Purchases.isConfigured()) {
                    // If Purchases is not configured, this block is skipped and the download entry
                    // stays in the menu with its default title.
                    RevenueCatManager.getCustomerInfo(new RevenueCatManager.RevenueCatCustomerInfoCallback() {
                        @Override
                        public void onReceived(CustomerInfo customerInfo) {
                            // Without an active "pro_access" entitlement the download entry is
                            // removed. With one, its title shows whether the episode id is among
                            // the user's downloads.
                            if(!RevenueCatManager.isActive("pro_access", customerInfo)) {
                                popupMenu.getMenu().removeItem(R.id.download);
                            } else {
                                popupMenu.getMenu().getItem(1).setTitle(dbUser.downloadedPodcastEpisodes.stream().map(p -> p.id).collect(Collectors.toCollection(ArrayList::new)).contains(podcastEpisode.id) ? "Downloaded" : "Download");
                            }
                        }

                        // On error nothing is changed, so the download entry stays with its
                        // default title.
                        @Override
                        public void onError(PurchasesError error) {

                        }
                    });
                }
                // The like title comes from the local liked list. For example, liked ids [e1] and
                // episode e1 give "Liked".
                popupMenu.getMenu().getItem(0).setTitle(dbUser.likedPodcastEpisodes.stream().map(p -> p.id).collect(Collectors.toCollection(ArrayList::new)).contains(podcastEpisode.id) ? "Liked" : "Like");

                popupMenu.setOnMenuItemClickListener(item -> {
                    switch (item.getItemId()) {
                        case R.id.like:
                            // Either removes every liked entry with this id and calls
                            // unlikePodcastEpisode, or adds an entry holding the episode and
                            // podcast ids and calls likePodcastEpisode. The local change comes
                            // first so the title below is recomputed from it.
                            if(dbUser.likedPodcastEpisodes.stream().map(p -> p.id).collect(Collectors.toCollection(ArrayList::new)).contains(podcastEpisode.id)) {
                                dbUser.likedPodcastEpisodes.removeIf(p -> Objects.equals(p.id, podcastEpisode.id));
                                PodcastsUserManager.getInstance().unlikePodcastEpisode(podcastEpisode, dbUser);
                            } else {
                                dbUser.likedPodcastEpisodes.add(new DBUser.SavedPodcastEpisode(podcastEpisode.id, podcastEpisode.podcastId));
                                PodcastsUserManager.getInstance().likePodcastEpisode(podcastEpisode, dbUser);
                            }
                            popupMenu.getMenu().getItem(0).setTitle(dbUser.likedPodcastEpisodes.stream().map(p -> p.id).collect(Collectors.toCollection(ArrayList::new)).contains(podcastEpisode.id) ? "Liked" : "Like");
                            break;
                        case R.id.download:
                            // Follows the same order for downloads: the local list changes first,
                            // then deleteEpisode or downloadEpisode runs with the context copied
                            // in on bind.
                            if(dbUser.downloadedPodcastEpisodes.stream().map(p -> p.id).collect(Collectors.toCollection(ArrayList::new)).contains(podcastEpisode.id)) {
                                dbUser.downloadedPodcastEpisodes.removeIf(p -> Objects.equals(p.id, podcastEpisode.id));
                                PodcastEpisodeDownloadManager.getInstance().deleteEpisode(context, podcastEpisode, dbUser);
                            } else {
                                dbUser.downloadedPodcastEpisodes.add(new DBUser.SavedPodcastEpisode(podcastEpisode.id, podcastEpisode.podcastId));
                                PodcastEpisodeDownloadManager.getInstance().downloadEpisode(context, podcastEpisode, dbUser);
                            }
                            popupMenu.getMenu().getItem(1).setTitle(dbUser.downloadedPodcastEpisodes.stream().map(p -> p.id).collect(Collectors.toCollection(ArrayList::new)).contains(podcastEpisode.id) ? "Downloaded" : "Download");
                            break;
                    }
                    return true;
                });

                popupMenu.show();
            });

        }

        /**
         * Reads the authenticated user's uid and stores the record that FirebaseUserManager hands
         * back; each holder runs this once, from its constructor.
         */
        private void getUser() {
            AuthDataResultModel authUser = AuthenticationManager.getInstance().getAuthenticatedUser();
            FirebaseUserManager.getInstance().getUser(authUser.uid, dbUser -> {
                this.dbUser = dbUser;
            });
        }
    }
}
