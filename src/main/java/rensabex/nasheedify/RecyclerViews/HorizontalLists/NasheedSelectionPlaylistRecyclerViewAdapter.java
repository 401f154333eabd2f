/*
 * Lists playlists so that one nasheed can be added to whichever playlist is tapped. The adapter
 * holds that nasheed for the whole list and copies it into each holder on bind, together with the
 * row's playlist. The row click is set once in the holder's constructor. It fetches the signed-in
 * user's record, passes it with the playlist and nasheed to PlaylistsUserManager, and shows a
 * toast. Rows reuse horizontal_cell, showing the playlist's name and description with the more
 * button hidden.
 */
package rensabex.nasheedify.RecyclerViews.HorizontalLists;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import rensabex.nasheedify.Model.AuthDataResultModel;
import rensabex.nasheedify.Model.Nasheed;
import rensabex.nasheedify.Model.Playlist;
import rensabex.nasheedify.R;
import rensabex.nasheedify.Utilities.Authentication.AuthenticationManager;
import rensabex.nasheedify.Utilities.UserManagers.FirebaseUserManager;
import rensabex.nasheedify.Utilities.UserManagers.PlaylistsUserManager;

import java.util.ArrayList;

public class NasheedSelectionPlaylistRecyclerViewAdapter extends RecyclerView.Adapter<NasheedSelectionPlaylistRecyclerViewAdapter.RecyclerViewHolder>{
    private ArrayList<Playlist> playlists;
    private Context context;
    /**
     * The nasheed to add. Every row targets this same one.
     */
    private Nasheed nasheed;

    public NasheedSelectionPlaylistRecyclerViewAdapter(ArrayList<Playlist> playlists, Nasheed nasheed, Context context) {
        this.playlists = playlists;
        this.context = context;
        this.nasheed = nasheed;
    }

    /**
     * Replaces the playlist list and redraws every row. The given list is stored, not copied.
     */
    public void setFilteredList(ArrayList<Playlist> filteredList) {
        this.playlists = filteredList;
        notifyDataSetChanged();
    }


    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.horizontal_cell, parent, false);
        return new RecyclerViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return playlists.size();
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {

        // Out-of-range positions or a null list leave the holder's previous playlist and nasheed
        // in place.
        if(playlists != null && position < playlists.size()) {
            Playlist playlist = playlists.get(position);
            // An empty thumbnail shows the placeholder directly, and a failed Picasso load falls
            // back to it as well.
            if(!playlist.thumbnail.isEmpty()){
                Picasso.get().load(playlist.thumbnail).error(R.drawable.placeholder).into(holder.image);
            }else{
                holder.image.setImageResource(R.drawable.placeholder);
            }
            holder.title.setText(playlist.name);
            holder.subtitle.setText(playlist.description);

            holder.playlist = playlist;
            holder.nasheed = nasheed;
            holder.moreButton.setVisibility(View.GONE); // remove more button
        }
    }

    public static class RecyclerViewHolder extends RecyclerView.ViewHolder {
        LinearLayout mainLinearLayout;
        ImageView image;
        TextView title;
        TextView subtitle;
        ImageView moreButton;
        Playlist playlist;
        Nasheed nasheed;

        public RecyclerViewHolder(View itemView) {
            super(itemView);
            mainLinearLayout = itemView.findViewById(R.id.mainLinearLayout);
            image = itemView.findViewById(R.id.image);
            title = itemView.findViewById(R.id.title);
            subtitle = itemView.findViewById(R.id.subtitle);
            moreButton = itemView.findViewById(R.id.moreButton);

            mainLinearLayout.setOnClickListener(view -> {

                AuthDataResultModel currentUser = AuthenticationManager.getInstance().getAuthenticatedUser();
                // The user is fetched on each tap, not cached, so the add happens only once
                // FirebaseUserManager calls back.
                FirebaseUserManager.getInstance().getUser(currentUser.uid, returnedUser -> {

                    PlaylistsUserManager.getInstance().addNasheedToPlaylist(returnedUser, playlist, nasheed);// add to playlist
                    // The toast follows the call directly, with no check of its outcome.
                    Toast.makeText(itemView.getContext(), "Added Nasheed to Playlist", Toast.LENGTH_LONG).show();

                });

            });
        }


    }

}
