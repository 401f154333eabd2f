/*
 * Shows podcasts as circular cells in a RecyclerView, binding each podcast's photo and title, and
 * opens PodcastActivity with the podcast in the "podcast" extra when a cell is tapped. The list
 * lives in the adapter and is replaced whole by setFilteredList. Each view holder remembers the
 * podcast it was last bound to, and its click listener reads that podcast at tap time.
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

import rensabex.nasheedify.DetailViews.PodcastActivity;
import rensabex.nasheedify.Model.Podcast.Podcast;
import rensabex.nasheedify.R;

import java.util.ArrayList;

public class PodcastRecyclerViewAdapter extends RecyclerView.Adapter<PodcastRecyclerViewAdapter.RecyclerViewHolder> {
    private ArrayList<Podcast> podcasts;

    private Context context;

    public PodcastRecyclerViewAdapter(ArrayList<Podcast> podcasts, Context context) {
        this.podcasts = podcasts;
        this.context = context;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show up on the next rebind;
     * notifyDataSetChanged redraws every row because the adapter cannot tell which items differ.
     */
    public void setFilteredList(ArrayList<Podcast> podcasts){
        this.podcasts = podcasts;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public PodcastRecyclerViewAdapter.RecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.circular_cell, parent, false);
        return new PodcastRecyclerViewAdapter.RecyclerViewHolder(view);
    }


    @Override
    public int getItemCount() {
        // this method returns the size of recyclerview
        return podcasts.size();
    }

    // this method is called for binding the data to the views being created in RecyclerView
    @Override
    public void onBindViewHolder(@NonNull final PodcastRecyclerViewAdapter.RecyclerViewHolder holder,
                                 final int position) {

        // The bounds check skips binding when the position is past the end of the current list,
        // leaving the holder's views as they were.
        if (podcasts != null && position < podcasts.size()) {
            Podcast podcast = podcasts.get(position);

            if (!podcast.photo.isEmpty()) {
                // Picasso fetches the photo asynchronously into the ImageView and shows the
                // placeholder if the load fails; an empty photo string goes straight to the
                // placeholder.
                Picasso.get().load(podcast.photo).error(R.drawable.placeholder).into(holder.image);
            } else {
                holder.image.setImageResource(R.drawable.placeholder);
            }
            holder.title.setText(podcast.title);

            holder.podcast = podcast;
        }

    }


    public static class RecyclerViewHolder extends RecyclerView.ViewHolder {

        // creating variables for our views.
        Podcast podcast;
        LinearLayout mainLinearLayout;
        ImageView image;
        TextView title;

        public RecyclerViewHolder(@NonNull View itemView) {
            super(itemView);


            mainLinearLayout = itemView.findViewById(R.id.mainLinearLayout);


            image = itemView.findViewById(R.id.image);
            title = itemView.findViewById(R.id.title);

            mainLinearLayout.setOnClickListener(v -> {
                Intent podcastActivity = new Intent(itemView.getContext(), PodcastActivity.class);
                podcastActivity.putExtra("podcast", podcast);
                itemView.getContext().startActivity(podcastActivity);
            });

        }
    }
}
