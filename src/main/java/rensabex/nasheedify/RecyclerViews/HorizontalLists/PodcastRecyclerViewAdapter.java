/*
 * Shows podcasts as cells of a horizontal list, with photo, title and author, and lets the user
 * open one or follow or share it from a popup menu. The adapter binds one podcast into each
 * holder. Each holder fetches the signed-in user's record once, when it is built. Both are read
 * only when a tap happens. The user's followed podcasts are kept as a list of plain ids, so
 * following is checked with contains on that list, without mapping entries.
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

import com.squareup.picasso.Picasso;

import rensabex.nasheedify.DetailViews.PodcastActivity;
import rensabex.nasheedify.Model.AuthDataResultModel;
import rensabex.nasheedify.Model.DBUser;
import rensabex.nasheedify.Model.Podcast.Podcast;
import rensabex.nasheedify.R;
import rensabex.nasheedify.Utilities.AnalyticsManagers.PodcastAnalyticsManager;
import rensabex.nasheedify.Utilities.Authentication.AuthenticationManager;
import rensabex.nasheedify.Utilities.UserManagers.FirebaseUserManager;
import rensabex.nasheedify.Utilities.UserManagers.PodcastsUserManager;

import java.util.ArrayList;

public class PodcastRecyclerViewAdapter extends RecyclerView.Adapter<PodcastRecyclerViewAdapter.RecyclerViewHolder> {
    private ArrayList<Podcast> podcasts;
    private Context context;

    public PodcastRecyclerViewAdapter(ArrayList<Podcast> podcasts, Context context) {
        this.podcasts = podcasts;
        this.context = context;
    }

    /**
     * Replaces the backing list with the one passed in, which is kept rather than copied, and
     * redraws every cell.
     */
    public void setFilteredList(ArrayList<Podcast> list) {
        this.podcasts = list;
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
        return podcasts.size();
    }

    /*
     * Binds the podcast's photo, title and author to the cell.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerViewHolder holder, int position) {
        // Skips binding when the list is null or the position is past its end; the holder then
        // keeps its earlier content.
        if (podcasts != null && position < podcasts.size()) {
            Podcast podcast = podcasts.get(position);
            // An empty photo string gets the placeholder directly. Otherwise Picasso loads it and
            // shows the placeholder if the load fails.
            if(!podcast.photo.isEmpty()) {
                Picasso.get().load(podcast.photo).error(R.drawable.placeholder).into(holder.image);
            } else {
                holder.image.setImageResource(R.drawable.placeholder);
            }
            holder.title.setText(podcast.title);
            holder.subtitle.setText(podcast.author);
            // Stored because the listeners set in the constructor must act on whichever podcast
            // this recycled holder shows now.
            holder.podcast = podcast;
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
        Podcast podcast;
        /**
         * Stays null until the callback started by getUser runs; the menu button returns early
         * while it is null.
         */
        DBUser dbUser;

        public RecyclerViewHolder(@NonNull View itemView) {
            super(itemView);
            mainLinearLayout = itemView.findViewById(R.id.mainLinearLayout);
            image = itemView.findViewById(R.id.image);
            title = itemView.findViewById(R.id.title);
            subtitle = itemView.findViewById(R.id.subtitle);
            moreButton = itemView.findViewById(R.id.moreButton);
            getUser();

            mainLinearLayout.setOnClickListener(view -> {
                Intent i = new Intent(itemView.getContext(), PodcastActivity.class);
                i.putExtra("podcast", podcast);
                itemView.getContext().startActivity(i);
            });

            moreButton.setOnClickListener(view -> {
                if (dbUser == null) return;
                PopupMenu popupMenu = new PopupMenu(itemView.getContext(), view);
                popupMenu.inflate(R.menu.horizontal_cell_menu);
                // Trims the shared menu down to its follow and share entries; the code treats item
                // 0 as the follow entry.
                popupMenu.getMenu().removeItem(R.id.like);
                popupMenu.getMenu().removeItem(R.id.save);
                popupMenu.getMenu().removeItem(R.id.download);
                popupMenu.getMenu().removeItem(R.id.saveToPlaylist);
                popupMenu.getMenu().getItem(0).setTitle(dbUser.followedPodcasts.contains(podcast.id) ? "Following" : "Follow");

                popupMenu.setOnMenuItemClickListener(item -> {
                    switch (item.getItemId()) {
                        case R.id.follow:
                            // Either removes the id and calls unfollowPodcast, or adds it and
                            // calls followPodcast. The local list changes first so the title below
                            // shows the new state. For example, with followed [x] and podcast x, a
                            // tap leaves [] and the title "Follow".
                            if(dbUser.followedPodcasts.contains(podcast.id)) {
                                dbUser.followedPodcasts.remove(podcast.id);
                                PodcastsUserManager.getInstance().unfollowPodcast(podcast, dbUser);
                            } else {
                                dbUser.followedPodcasts.add(podcast.id);
                                PodcastsUserManager.getInstance().followPodcast(podcast, dbUser);
                            }
                            popupMenu.getMenu().getItem(0).setTitle(dbUser.followedPodcasts.contains(podcast.id) ? "Following" : "Follow");
                            break;
                        case R.id.share:
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            // The shared text is a link built from the podcast id.
                            sendIntent.putExtra(Intent.EXTRA_TEXT, "https://www.share-host.example/podcast/" + podcast.id);
                            sendIntent.setType("text/plain");

                            Intent chooserIntent = Intent.createChooser(sendIntent, "Share via");
                            // The share is counted before the chooser starts, so it counts even if
                            // the user backs out of the chooser.
                            PodcastAnalyticsManager.getInstance().incrementShares(dbUser, podcast.id, "");
                            itemView.getContext().startActivity(chooserIntent);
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
