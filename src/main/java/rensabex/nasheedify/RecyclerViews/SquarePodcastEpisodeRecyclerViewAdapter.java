/*
 * Shows podcast episodes as square cells with a thumbnail, a title and a formatted date, and opens
 * PodcastEpisodePlayerActivity for the tapped episode together with the whole episode list.
 * Binding copies the episode, the current list and the adapter's context onto the holder. The
 * click listener is set once when the holder is created and reads those fields at tap time.
 * setFilteredList swaps the list and redraws, so the binds that follow hand the new list to the
 * holders.
 */
package rensabex.nasheedify.RecyclerViews;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.imageview.ShapeableImageView;
import com.squareup.picasso.Picasso;

import rensabex.nasheedify.DetailViews.PlayerViews.PodcastEpisodePlayerActivity;
import rensabex.nasheedify.Model.Podcast.PodcastEpisode;
import rensabex.nasheedify.R;

import java.util.ArrayList;

public class SquarePodcastEpisodeRecyclerViewAdapter extends RecyclerView.Adapter<SquarePodcastEpisodeRecyclerViewAdapter.RecyclerViewHolder>{
    private ArrayList<PodcastEpisode> podcastEpisodes;
    private Context context;

    public SquarePodcastEpisodeRecyclerViewAdapter(ArrayList<PodcastEpisode> podcastEpisodes, Context context) {
        this.podcastEpisodes = podcastEpisodes;
        this.context = context;
    }

    /**
     * Replaces the list reference; a holder keeps the old list until it is bound again.
     */
    public void setFilteredList(ArrayList<PodcastEpisode> podcastEpisodes) {
        this.podcastEpisodes = podcastEpisodes;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.square_cell, parent, false);
        return new RecyclerViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return podcastEpisodes.size();
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        if(podcastEpisodes != null) {
            // Skips positions past the end of the list currently held.
            if (position < podcastEpisodes.size()) {
                PodcastEpisode podcastEpisode = podcastEpisodes.get(position);

                // An empty thumbnail shows the placeholder directly; otherwise Picasso loads the
                // image in the background and uses the placeholder if loading fails.
                if(!podcastEpisode.thumbnail.isEmpty()) {
                    Picasso.get().load(podcastEpisode.thumbnail).error(R.drawable.placeholder).into(holder.image);
                }
                else{
                    holder.image.setImageResource(R.drawable.placeholder);
                }

                holder.title.setText(podcastEpisode.title);
                // The subtitle holds the date text that getFormattedDate returns for the episode,
                // not an artist.
                holder.subtitle.setText(podcastEpisode.getFormattedDate());
                holder.podcastEpisode = podcastEpisode;
                // The list stored here is the one the player receives with the tapped episode, so
                // it is the list as it stood at this bind.
                holder.podcastEpisodes = podcastEpisodes;
                holder.context = context;
            }
        }
    }

    /**
     * Holds the views and the data of one bound episode; the data fields exist only so the
     * constructor's listener can read them later.
     */
    public static class RecyclerViewHolder extends RecyclerView.ViewHolder{
        PodcastEpisode podcastEpisode;
        ArrayList<PodcastEpisode> podcastEpisodes;
        LinearLayout mainLinearLayout;
        ShapeableImageView image;
        TextView title;
        TextView subtitle;
        Context context;

        public RecyclerViewHolder(View view) {
            super(view);
            mainLinearLayout = view.findViewById(R.id.mainLinearLayout);
            image = view.findViewById(R.id.image);
            title = view.findViewById(R.id.title);
            subtitle = view.findViewById(R.id.subtitle);

            mainLinearLayout.setOnClickListener(view1 -> {
                // context is only set in bind, so a click before the first bind would have a null
                // context.
                Intent intent = new Intent(context, PodcastEpisodePlayerActivity.class);
                // The keys episode and episodes carry the tapped episode and its list to the
                // player activity.
                intent.putExtra("episode", podcastEpisode);
                intent.putExtra("episodes", podcastEpisodes);
                context.startActivity(intent);
            });
        }
    }
}
