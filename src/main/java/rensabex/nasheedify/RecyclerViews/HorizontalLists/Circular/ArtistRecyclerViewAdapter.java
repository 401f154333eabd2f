/*
 * Shows artists as circular cells in a RecyclerView: each cell gets the artist's picture, loaded
 * by Picasso with a placeholder fallback, and the artist's name. Tapping a cell opens
 * ArtistActivity with that artist passed as the "artist" extra. The adapter holds the list,
 * setFilteredList swaps it and redraws every row, and each view holder keeps the artist last bound
 * to it so its click listener sends the right one.
 */
package rensabex.nasheedify.RecyclerViews.HorizontalLists.Circular;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import rensabex.nasheedify.DetailViews.ArtistActivity;
import rensabex.nasheedify.Model.Artist;
import rensabex.nasheedify.R;

import java.util.ArrayList;

public class ArtistRecyclerViewAdapter extends RecyclerView.Adapter<ArtistRecyclerViewAdapter.RecyclerViewHolder> {
    private ArrayList<Artist> artists;

    private Context context;

    public ArtistRecyclerViewAdapter(ArrayList<Artist> artists, Context context) {
        this.artists = artists;
        this.context = context;
    }

    /**
     * Replaces the list reference rather than copying it, then notifyDataSetChanged rebinds all
     * visible rows, since no per-item difference is computed.
     */
    public void setFilteredList(ArrayList<Artist> artists){
        this.artists = artists;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ArtistRecyclerViewAdapter.RecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.circular_cell, parent, false);
        return new ArtistRecyclerViewAdapter.RecyclerViewHolder(view);
    }


    @Override
    public int getItemCount() {
        // this method returns the size of recyclerview
        return artists.size();
    }

    // this method is called for binding the data to the views being created in RecyclerView
    @Override
    public void onBindViewHolder(@NonNull final ArtistRecyclerViewAdapter.RecyclerViewHolder holder,
                                 final int position) {

        if (artists != null && position < artists.size()) {
            Artist artist = artists.get(position);

            // An empty picture string skips the network load and shows the placeholder directly; a
            // load that fails also ends on the placeholder through error().
            if (!artist.profilePicture.isEmpty()) {
                Picasso.get().load(artist.profilePicture).error(R.drawable.placeholder).into(holder.image);
            } else {
                holder.image.setImageResource(R.drawable.placeholder);
            }
            holder.title.setText(artist.name);

            // Stored so the click listener, which is set once when the holder is created, reads
            // the artist of the current binding; a recycled holder therefore opens whichever
            // artist it now shows.
            holder.artist = artist;
        }

    }


    public static class RecyclerViewHolder extends RecyclerView.ViewHolder {

        // creating variables for our views.
        Artist artist;
        LinearLayout mainLinearLayout;
        ImageView image;
        TextView title;

        public RecyclerViewHolder(@NonNull View itemView) {
            super(itemView);


            mainLinearLayout = itemView.findViewById(R.id.mainLinearLayout);


            image = itemView.findViewById(R.id.image);
            title = itemView.findViewById(R.id.title);

            mainLinearLayout.setOnClickListener(v -> {
                Intent artistActivity = new Intent(itemView.getContext(), ArtistActivity.class);
                artistActivity.putExtra("artist", artist);
                itemView.getContext().startActivity(artistActivity);
            });

        }
    }
}
