/*
 * Shows playlists as cells of a horizontal list, each with a thumbnail, name and description, and
 * lets the user open one or save or share it from a popup menu. The adapter holds the current list
 * and binds one playlist into each holder. Each holder also fetches the signed-in user's record
 * once, when it is built. Both the playlist and the user record are read only when a tap happens,
 * so a recycled holder always acts on the playlist it was bound to last. Saving changes the user's
 * local saved list first and then calls PlaylistsUserManager, so the menu title can be recomputed
 * at once.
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

import rensabex.nasheedify.DetailViews.PlaylistActivity;
import rensabex.nasheedify.Model.AuthDataResultModel;
import rensabex.nasheedify.Model.DBUser;
import rensabex.nasheedify.Model.Playlist;
import rensabex.nasheedify.R;
import rensabex.nasheedify.Utilities.AnalyticsManagers.PlaylistAnalyticsManager;
import rensabex.nasheedify.Utilities.Authentication.AuthenticationManager;
import rensabex.nasheedify.Utilities.UserManagers.FirebaseUserManager;
import rensabex.nasheedify.Utilities.UserManagers.PlaylistsUserManager;

import java.util.ArrayList;
import java.util.Objects;
import java.util.stream.Collectors;

public class PlaylistRecyclerViewAdapter extends RecyclerView.Adapter<PlaylistRecyclerViewAdapter.RecyclerViewHolder> {
    private ArrayList<Playlist> playlists;
    private Context context;

    public PlaylistRecyclerViewAdapter(ArrayList<Playlist> playlists, Context context) {
        this.playlists = playlists;
        this.context = context;
    }

    /**
     * Replaces the backing list with the one passed in, which is kept rather than copied, and
     * redraws every cell.
     */
    public void setFilteredList(ArrayList<Playlist> list) {
        this.playlists = list;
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
        return playlists.size();
    }

    /*
     * Binds the playlist's thumbnail, name and description to the cell.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerViewHolder holder, int position) {
        // Skips binding when the list is null or the position is past its end; the holder then
        // keeps whatever it showed before.
        if (playlists != null && position < playlists.size()) {
            Playlist playlist = playlists.get(position);
            // An empty thumbnail string goes straight to the placeholder. A non-empty one is
            // loaded by Picasso, which falls back to the same placeholder if the load fails.
            if(!playlist.thumbnail.isEmpty()) {
                Picasso.get().load(playlist.thumbnail).error(R.drawable.placeholder).into(holder.image);
            } else {
                holder.image.setImageResource(R.drawable.placeholder);
            }
            holder.title.setText(playlist.name);
            holder.subtitle.setText(playlist.description);
            // Stored because the click listeners are set only once, in the constructor, and must
            // act on the playlist this recycled holder currently shows.
            holder.playlist = playlist;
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
        Playlist playlist;
        /**
         * Signed-in user's record; it stays null until the callback started by getUser runs, and
         * the menu button does nothing while it is null.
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
                Intent i = new Intent(itemView.getContext(), PlaylistActivity.class);
                i.putExtra("playlist", playlist);
                itemView.getContext().startActivity(i);
            });

            moreButton.setOnClickListener(view -> {
                if (dbUser == null) return;
                PopupMenu popupMenu = new PopupMenu(itemView.getContext(), view);
                popupMenu.inflate(R.menu.horizontal_cell_menu);
                // Trims the shared cell menu down to its save and share entries; from here on the
                // code treats item 0 as the save entry.
                popupMenu.getMenu().removeItem(R.id.like);
                popupMenu.getMenu().removeItem(R.id.follow);
                popupMenu.getMenu().removeItem(R.id.download);
                popupMenu.getMenu().removeItem(R.id.saveToPlaylist);
                // Membership is checked by mapping every saved entry to its id. For example, saved
                // ids [p1, p2] and playlist p2 give "Saved".
                popupMenu.getMenu().getItem(0).setTitle(dbUser.savedPlaylists.stream().map(p -> p.id).collect(Collectors.toCollection(ArrayList::new)).contains(playlist.id) ? "Saved" : "Save");

                popupMenu.setOnMenuItemClickListener(item -> {
                    switch (item.getItemId()) {
                        case R.id.save:
                            // If the playlist is saved, every entry with its id is dropped and
                            // removePlaylistFromUser is called. Otherwise an entry is added,
                            // marked ADMIN when the playlist's authorId equals the user's id and
                            // USER if not, and addPlaylistToUser is called. The local list changes
                            // first, so the title below shows the new state.
                            if(dbUser.savedPlaylists.stream().map(p -> p.id).collect(Collectors.toCollection(ArrayList::new)).contains(playlist.id)) {
                                dbUser.savedPlaylists.removeIf(p -> Objects.equals(p.id, this.playlist.id));
                                PlaylistsUserManager.getInstance().removePlaylistFromUser(dbUser, playlist);
                            } else {
                                dbUser.savedPlaylists.add(new DBUser.DBPlaylist(playlist.id, Objects.equals(playlist.authorId, dbUser.id) ? DBUser.DBPlaylist.AccessStatus.ADMIN : DBUser.DBPlaylist.AccessStatus.USER));
                                PlaylistsUserManager.getInstance().addPlaylistToUser(dbUser, playlist);
                            }
                            popupMenu.getMenu().getItem(0).setTitle(dbUser.savedPlaylists.stream().map(p -> p.id).collect(Collectors.toCollection(ArrayList::new)).contains(playlist.id) ? "Saved" : "Save");
                            break;
                        case R.id.share:
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            // The shared text is a link built from the playlist id.
                            sendIntent.putExtra(Intent.EXTRA_TEXT, "https://www.share-host.example/playlist/" + playlist.id);
                            sendIntent.setType("text/plain");

                            Intent chooserIntent = Intent.createChooser(sendIntent, "Share via");
                            // The share is counted before the chooser starts, so it counts even if
                            // the user backs out of the chooser.
                            PlaylistAnalyticsManager.getInstance().incrementShares(dbUser, playlist.id);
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
