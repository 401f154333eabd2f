/*
 * Shows nasheeds as square cells with a thumbnail, a title and an artist, and opens the player
 * when one is tapped. The adapter keeps the list it is given by reference, and setFilteredList
 * swaps that list before redrawing every row. Each bind installs a fresh click listener that sends
 * the tapped nasheed, the whole current list and a shuffle flag of false to NasheedPlayerActivity.
 */
package rensabex.nasheedify.RecyclerViews.DBHome.Nasheed;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import rensabex.nasheedify.DetailViews.PlayerViews.NasheedPlayerActivity;
import rensabex.nasheedify.Model.Nasheed;
import rensabex.nasheedify.R;

import java.util.ArrayList;

public class DBHomeNasheedListRecyclerViewAdapter extends RecyclerView.Adapter<DBHomeNasheedListRecyclerViewAdapter.RecyclerViewHolder>{
    /**
     * Held by reference, so the row count and every bind read whatever list was last assigned.
     */
    private ArrayList<Nasheed> nasheeds;
    private Context context;

    public DBHomeNasheedListRecyclerViewAdapter(ArrayList<Nasheed> nasheeds, Context context) {
        this.nasheeds = nasheeds;
        this.context = context;
    }

    /**
     * Replaces the backing list and redraws all rows at once, because notifyDataSetChanged gives
     * no per-item change hints.
     */
    public void setFilteredList(ArrayList<Nasheed> nasheeds) {
        this.nasheeds = nasheeds;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.square_cell, parent, false);
        return new RecyclerViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return nasheeds.size();
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        if (nasheeds != null) {
            // Skips positions past the end of the list currently held.
            if (position < nasheeds.size()) {
                Nasheed nasheed = nasheeds.get(position);

                // An empty thumbnail goes straight to the placeholder; otherwise Picasso loads the
                // image in the background and falls back to the same placeholder if loading fails.
                if(!nasheed.thumbnail.isEmpty()) {
                    Picasso.get().load(nasheed.thumbnail).error(R.drawable.placeholder).into(holder.image);
                }
                else{
                    holder.image.setImageResource(R.drawable.placeholder);
                }

                holder.title.setText(nasheed.title);
                holder.subtitle.setText(nasheed.artist);

                // The listener is set again on every bind so a recycled cell opens the nasheed now
                // at its position. The lambda captures that nasheed and the list held at bind
                // time, so a later setFilteredList changes what a click sends only after the cell
                // is rebound.
                holder.mainLinearLayout.setOnClickListener(view -> {
                    Intent intent = new Intent(context, NasheedPlayerActivity.class);
                    intent.putExtra("nasheed", nasheed);
                    intent.putExtra("nasheeds", nasheeds);
                    intent.putExtra("isShuffling", false);
                    context.startActivity(intent);
                });
            }
        }
    }

    /**
     * Looks up the cell's views once per inflated square_cell, so binding needs no further
     * lookups.
     */
    public static class RecyclerViewHolder extends RecyclerView.ViewHolder{
        LinearLayout mainLinearLayout;
        ImageView image;
        TextView title;
        TextView subtitle;

        public RecyclerViewHolder(View view) {
            super(view);
            mainLinearLayout = view.findViewById(R.id.mainLinearLayout);
            image = view.findViewById(R.id.image);
            title = view.findViewById(R.id.title);
            subtitle = view.findViewById(R.id.subtitle);
        }
    }
}
