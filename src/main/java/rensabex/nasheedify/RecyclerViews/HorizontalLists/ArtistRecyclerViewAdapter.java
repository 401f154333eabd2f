/*
 * Shows artists as horizontal cells with profile picture, name and description; tapping a cell
 * opens ArtistActivity with the artist. Each holder fetches the signed-in user's record once
 * through FirebaseUserManager. The more button opens a popup cut down to a follow toggle and
 * share. Following changes the user's local followedArtists list and calls ArtistsUserManager.
 * Sharing opens a chooser with a plain-text link and counts the share with ArtistAnalyticsManager.
 */
package rensabex.nasheedify.RecyclerViews.HorizontalLists;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import rensabex.nasheedify.DetailViews.ArtistActivity;
import rensabex.nasheedify.Model.Artist;
import rensabex.nasheedify.Model.AuthDataResultModel;
import rensabex.nasheedify.Model.DBUser;
import rensabex.nasheedify.R;
import rensabex.nasheedify.Utilities.AnalyticsManagers.ArtistAnalyticsManager;
import rensabex.nasheedify.Utilities.Authentication.AuthenticationManager;
import rensabex.nasheedify.Utilities.UserManagers.ArtistsUserManager;
import rensabex.nasheedify.Utilities.UserManagers.FirebaseUserManager;

import java.util.ArrayList;

public class ArtistRecyclerViewAdapter extends RecyclerView.Adapter<ArtistRecyclerViewAdapter.RecyclerViewHolder> {
    private Context context;
    private ArrayList<Artist> artists;

    public ArtistRecyclerViewAdapter(ArrayList<Artist> artists, Context context) {
        this.artists = artists;
        this.context = context;
    }

    /**
     * Takes the filtered list by reference and rebinds every visible row.
     */
    public void setFilteredList(ArrayList<Artist> filteredList) {
        this.artists = filteredList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Uses the same horizontal_cell layout as the album list, so both share the
        // mainLinearLayout, image, title, subtitle and moreButton ids.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.horizontal_cell, parent, false);
        return new RecyclerViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return artists.size();
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerViewHolder holder, int position) {
        if (artists != null && position < artists.size()) {
            Artist currentItem = artists.get(position);

            // An empty profilePicture shows the placeholder directly; a URL that fails to load
            // falls back to it as well.
            if (!currentItem.profilePicture.isEmpty()) {
                Picasso.get().load(currentItem.profilePicture).error(R.drawable.placeholder).into(holder.image);
            } else {
                holder.image.setImageResource(R.drawable.placeholder);
            }

            // Set the artist properties
            holder.title.setText(currentItem.name);
            holder.subtitle.setText(currentItem.description);

            // Read by the listeners set in the constructor, so taps act on whichever artist was
            // bound last.
            holder.artist = currentItem;

        }
    }

    public static class RecyclerViewHolder extends RecyclerView.ViewHolder {
        LinearLayout mainLinearLayout;
        ImageView image;
        TextView title;
        TextView subtitle;
        ImageView moreButton;

        Artist artist;
        /**
         * Holder-owned copy of the user; the follow toggle edits its followedArtists list in
         * place, so later menu openings on this holder see the change.
         */
        DBUser dbUser;

        public RecyclerViewHolder(View itemView) {
            super(itemView);

            mainLinearLayout = itemView.findViewById(R.id.mainLinearLayout);
            image = itemView.findViewById(R.id.image);
            title = itemView.findViewById(R.id.title);
            subtitle = itemView.findViewById(R.id.subtitle);
            moreButton = itemView.findViewById(R.id.moreButton);

            // Until this asynchronous fetch returns, dbUser is null and the more button does
            // nothing.
            getUser();

            mainLinearLayout.setOnClickListener(view -> {
                Intent intent = new Intent(itemView.getContext(), ArtistActivity.class);
                // The artist travels as an Intent extra, so Artist must be a type an Intent can
                // carry.
                intent.putExtra("artist", artist);
                itemView.getContext().startActivity(intent);
            });

            moreButton.setOnClickListener(view -> {
                if (dbUser == null) return;
                // Create the PopupMenu
                PopupMenu popupMenu = new PopupMenu(itemView.getContext(), view);

                // Inflate the menu resource file
                popupMenu.inflate(R.menu.horizontal_cell_menu);

                // Remove the options not shown for artists.
                popupMenu.getMenu().removeItem(R.id.like);
                // Of the menu resource, only follow and share are left after these removals.
                popupMenu.getMenu().removeItem(R.id.save);
                popupMenu.getMenu().removeItem(R.id.download);
                popupMenu.getMenu().removeItem(R.id.saveToPlaylist);

                // The first remaining item gets its title from the current state, e.g. "Following"
                // when followedArtists contains this artist's id.
                MenuItem followItem = popupMenu.getMenu().getItem(0);
                followItem.setTitle(dbUser.followedArtists.contains(artist.id) ? "Following" : "Follow");

                // Set up the menu item click listener
                popupMenu.setOnMenuItemClickListener(item -> {
                    switch (item.getItemId()) {
                        case R.id.follow:
                            // The local list changes first, so the title updates at once. Example:
                            // followedArtists [r1] and artist r1: r1 is removed, unfollowArtist
                            // runs and the title becomes "Follow"; tapping again adds r1 back and
                            // calls followArtist.
                            if (dbUser.followedArtists.contains(artist.id)) {
                                dbUser.followedArtists.remove(artist.id);
                                ArtistsUserManager.getInstance().unfollowArtist(artist, dbUser);
                            } else {
                                dbUser.followedArtists.add(artist.id);
                                ArtistsUserManager.getInstance().followArtist(artist, dbUser);
                            }
                            followItem.setTitle(dbUser.followedArtists.contains(artist.id) ? "Following" : "Follow");
                            return true;
                        case R.id.share:
                            Intent shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            // The shared text is a fixed prefix with the artist id appended.
                            shareIntent.putExtra(Intent.EXTRA_TEXT, "https://www.sharelinks.example/artist/" + artist.id);
                            shareIntent.setType("text/plain");

                            Intent chooserIntent = Intent.createChooser(shareIntent, "Share via");

                            // The share is counted as soon as the chooser is opened, whether or
                            // not the user finishes sharing.
                            ArtistAnalyticsManager.getInstance().incrementShares(dbUser, artist.id);

                            itemView.getContext().startActivity(chooserIntent);
                            return true;
                        // Other items are consumed without any action.
                        default:
                            return true;
                    }
                });

                // Show the PopupMenu
                popupMenu.show();
            });
        }

        private void getUser() {
            AuthDataResultModel authModel = AuthenticationManager.getInstance().getAuthenticatedUser();

            // The callback just keeps the user; the cell needs no redraw because the menu reads
            // dbUser each time it opens.
            FirebaseUserManager.getInstance().getUser(authModel.uid, newDbUser -> dbUser = newDbUser);
        }
    }
}
