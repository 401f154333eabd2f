/*
 * Shows albums as horizontal cells with thumbnail, name and artist; tapping a cell opens
 * AlbumActivity with the album. Each holder loads the signed-in user's record once through
 * FirebaseUserManager and keeps it. The more button opens a popup cut down to a save toggle and
 * share. Saving updates the user's local savedAlbums list and calls AlbumsUserManager. Sharing
 * sends a plain-text link through a chooser and counts the share with AlbumAnalyticsManager.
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

import rensabex.nasheedify.DetailViews.AlbumActivity;
import rensabex.nasheedify.Model.Album;
import rensabex.nasheedify.Model.AuthDataResultModel;
import rensabex.nasheedify.Model.DBUser;
import rensabex.nasheedify.R;
import rensabex.nasheedify.Utilities.AnalyticsManagers.AlbumAnalyticsManager;
import rensabex.nasheedify.Utilities.Authentication.AuthenticationManager;
import rensabex.nasheedify.Utilities.UserManagers.AlbumsUserManager;
import rensabex.nasheedify.Utilities.UserManagers.FirebaseUserManager;

import java.util.ArrayList;

public class AlbumRecyclerViewAdapter extends RecyclerView.Adapter<AlbumRecyclerViewAdapter.RecyclerViewHolder> {
    private Context context;
    private ArrayList<Album> albums;

    public AlbumRecyclerViewAdapter(ArrayList<Album> albums, Context context) {
        this.albums = albums;
        this.context = context;
    }

    /**
     * Replaces the list by reference and rebinds all visible rows.
     */
    public void setFilteredList(ArrayList<Album> filteredList) {
        this.albums = filteredList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.horizontal_cell, parent, false);
        return new RecyclerViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerViewHolder holder, int position) {
        if (albums != null && position < albums.size()) {
            Album currentItem = albums.get(position);

            // An empty thumbnail shows the placeholder without a network request; a failed load
            // falls back to it through error().
            if (!currentItem.thumbnail.isEmpty()) {
                Picasso.get().load(currentItem.thumbnail).error(R.drawable.placeholder).into(holder.image);
            } else {
                holder.image.setImageResource(R.drawable.placeholder);
            }

            // Set the album properties
            holder.title.setText(currentItem.name);
            holder.subtitle.setText(currentItem.artist);

            // The click and menu listeners are set once in the constructor and read this field
            // when used, so they act on the album bound at that moment.
            holder.album = currentItem;

        }
    }


    public static class RecyclerViewHolder extends RecyclerView.ViewHolder {
        LinearLayout mainLinearLayout;
        ImageView image;
        TextView title;
        TextView subtitle;
        ImageView moreButton;

        Album album;
        /**
         * Shared by the save title, the save toggle and the share count; it is changed in place
         * when the album is saved or unsaved.
         */
        DBUser dbUser;

        public RecyclerViewHolder(View itemView) {
            super(itemView);

            mainLinearLayout = itemView.findViewById(R.id.mainLinearLayout);
            image = itemView.findViewById(R.id.image);
            title = itemView.findViewById(R.id.title);
            subtitle = itemView.findViewById(R.id.subtitle);
            moreButton = itemView.findViewById(R.id.moreButton);

            // dbUser is filled in asynchronously; until the fetch returns it stays null, and the
            // more button does nothing.
            getUser();

            // Passes the album object as an Intent extra, so Album must be an extra type that
            // Intent accepts.
            mainLinearLayout.setOnClickListener(view -> {
                Intent intent = new Intent(itemView.getContext(), AlbumActivity.class);
                intent.putExtra("album", album);
                itemView.getContext().startActivity(intent);
            });

            moreButton.setOnClickListener(view -> {
                if (dbUser == null) return;
                // Create the PopupMenu
                PopupMenu popupMenu = new PopupMenu(itemView.getContext(), view);

                // Inflate the menu resource file
                popupMenu.inflate(R.menu.horizontal_cell_menu);

                // Remove the options not shown for albums.
                popupMenu.getMenu().removeItem(R.id.like);
                // Of the menu resource, only save and share are left after these removals.
                popupMenu.getMenu().removeItem(R.id.follow);
                popupMenu.getMenu().removeItem(R.id.download);
                popupMenu.getMenu().removeItem(R.id.saveToPlaylist);

                // Takes the first item left after the removals; its title shows the current state,
                // e.g. "Saved" when savedAlbums holds this album's id.
                MenuItem saveItem = popupMenu.getMenu().getItem(0);
                saveItem.setTitle(dbUser.savedAlbums.contains(album.id) ? "Saved" : "Save");

                // Set up the menu item click listener
                popupMenu.setOnMenuItemClickListener(item -> {
                    switch (item.getItemId()) {
                        case R.id.save:
                            // The local list is changed before the manager call, so the title set
                            // below reflects the new state at once. Example: savedAlbums [a1] and
                            // album a1: a1 is removed, unsaveAlbum runs and the title becomes
                            // "Save".
                            if (dbUser.savedAlbums.contains(album.id)) {
                                dbUser.savedAlbums.remove(album.id);
                                AlbumsUserManager.getInstance().unsaveAlbum(album, dbUser);
                            } else {
                                dbUser.savedAlbums.add(album.id);
                                AlbumsUserManager.getInstance().saveAlbum(album, dbUser);
                            }
                            saveItem.setTitle(dbUser.savedAlbums.contains(album.id) ? "Saved" : "Save");
                            return true;
                        case R.id.share:
                            Intent shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND);
                            // The shared text is a fixed prefix followed by the album id.
                            shareIntent.putExtra(Intent.EXTRA_TEXT, "https://www.sharelinks.example/album/" + album.id);
                            shareIntent.setType("text/plain");

                            Intent chooserIntent = Intent.createChooser(shareIntent, "Share via");

                            // Counted when the chooser opens, before the user picks a target or
                            // cancels.
                            AlbumAnalyticsManager.getInstance().incrementShares(dbUser, album.id);

                            itemView.getContext().startActivity(chooserIntent);
                            return true;
                        // Any other item is reported as handled and does nothing.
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

            // Only stores the user; nothing is redrawn, since the cell shows no user data and the
            // menu reads dbUser each time it opens.
            FirebaseUserManager.getInstance().getUser(authModel.uid, newDbUser -> dbUser = newDbUser);
        }
    }
}
