/*
 * Shows the nasheeds of a playlist being edited as horizontal cells, each with a more button that
 * offers delete. Deleting removes the nasheed's id from the Playlist object the caller passed in,
 * changing it in place, and hands the playlist's updated nasheeds list to the activity's
 * NasheedUpdaterCallback. The adapter does not change its own nasheeds list or notify itself, so
 * the row stays until the caller supplies a new list, for example through setFilteredList.
 */
package rensabex.nasheedify.RecyclerViews.HorizontalLists;

import android.content.Context;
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

import rensabex.nasheedify.DetailViews.PlaylistEditorActivity;
import rensabex.nasheedify.Model.Nasheed;
import rensabex.nasheedify.Model.Playlist;
import rensabex.nasheedify.R;

import java.util.ArrayList;

public class NasheedInPlaylistEditorRecyclerViewAdapter extends RecyclerView.Adapter<NasheedInPlaylistEditorRecyclerViewAdapter.RecyclerViewHolder> {
    private Context context;
    private ArrayList<Nasheed> nasheeds;
    /**
     * The caller's Playlist object; deletions change its nasheeds list directly, so the caller
     * sees them without copying.
     */
    private Playlist playlist;
    private PlaylistEditorActivity.NasheedUpdaterCallback callback;

    public NasheedInPlaylistEditorRecyclerViewAdapter(ArrayList<Nasheed> nasheeds, Playlist playlist, PlaylistEditorActivity.NasheedUpdaterCallback callback, Context context) {
        this.nasheeds = nasheeds;
        this.context = context;
        this.playlist = playlist;
        this.callback = callback;
    }

    /**
     * Replaces the shown list by reference and redraws, which is how a deleted nasheed's row goes
     * away.
     */
    public void setFilteredList(ArrayList<Nasheed> filteredList) {
        this.nasheeds = filteredList;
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
        return nasheeds.size();
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerViewHolder holder, int position) {
        if (nasheeds != null && position < nasheeds.size()) {
            Nasheed currentItem = nasheeds.get(position);

            // An empty thumbnail goes straight to the placeholder; a failed load also ends on the
            // placeholder.
            if (!currentItem.thumbnail.isEmpty()) {
                Picasso.get().load(currentItem.thumbnail).error(R.drawable.placeholder).into(holder.image);
            } else {
                holder.image.setImageResource(R.drawable.placeholder);
            }

            // Set the nasheed properties
            holder.title.setText(currentItem.title);
            holder.subtitle.setText(currentItem.artist);

            holder.nasheed = currentItem;

            // Set on each bind rather than in the constructor, so the captured currentItem is the
            // nasheed bound now; a rebind replaces the earlier listener.
            holder.moreButton.setOnClickListener(view -> {
                // Create the PopupMenu
                PopupMenu popupMenu = new PopupMenu(context, view);

                // Inflate the menu resource file
                popupMenu.inflate(R.menu.playlist_nasheed_editor_menu);

                // Set up the menu item click listener
                popupMenu.setOnMenuItemClickListener(item -> {
                    switch (item.getItemId()) {
                        case R.id.delete:
                            // Removes this nasheed's id from the playlist's own list, not from the
                            // adapter's nasheeds list.
                            playlist.nasheeds.remove(currentItem.id);

                            // Call back to the parent activity to update the playlist
                            callback.onCallback(playlist.nasheeds);
                    }
                    // Every menu item is reported as handled, including any the switch does not
                    // match.
                    return true;
                });

                // Show the PopupMenu
                popupMenu.show();
            });

        }
    }

    public static class RecyclerViewHolder extends RecyclerView.ViewHolder {
        LinearLayout mainLinearLayout;
        ImageView image;
        TextView title;
        TextView subtitle;
        ImageView moreButton;

        Nasheed nasheed;

        public RecyclerViewHolder(View itemView) {
            super(itemView);

            mainLinearLayout = itemView.findViewById(R.id.mainLinearLayout);
            image = itemView.findViewById(R.id.image);
            title = itemView.findViewById(R.id.title);
            subtitle = itemView.findViewById(R.id.subtitle);
            moreButton = itemView.findViewById(R.id.moreButton);
        }
    }
}
