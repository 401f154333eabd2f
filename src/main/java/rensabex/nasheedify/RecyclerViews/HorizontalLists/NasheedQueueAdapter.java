/*
 * Shows a list of nasheeds as rows of the horizontal_cell layout and reports a tapped row's
 * nasheed to a listener the caller supplies. The constructor stores the list and the listener as
 * given. onBindViewHolder fills in the artwork, title and artist and hides the more button. Each
 * row's click hands the nasheed bound to it to ItemClickListener.
 */
package rensabex.nasheedify.RecyclerViews.HorizontalLists;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import rensabex.nasheedify.Model.Nasheed;
import rensabex.nasheedify.R;

import java.util.ArrayList;

public class NasheedQueueAdapter extends RecyclerView.Adapter<NasheedQueueAdapter.ViewHolder> {
    private ArrayList<Nasheed> nasheeds;
    private ItemClickListener clickListener;

    /**
     * Callback for row taps. It receives the tapped row's Nasheed object itself, not its position.
     */
    public interface ItemClickListener {
        void onItemClick(Nasheed nasheed);
    }

    public NasheedQueueAdapter(ArrayList<Nasheed> nasheeds, ItemClickListener clickListener) {
        this.nasheeds = nasheeds;
        this.clickListener = clickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.horizontal_cell, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Nasheed nasheed = nasheeds.get(position);
        // An empty thumbnail skips loading and shows the placeholder, so a recycled row does not
        // keep the previous row's artwork.
        if(!nasheed.thumbnail.isEmpty()){
            // A load that fails also falls back to the placeholder through error().
            Picasso.get().load(nasheed.thumbnail).error(R.drawable.placeholder).into(holder.image);
        }else{
            holder.image.setImageResource(R.drawable.placeholder);
        }
        holder.title.setText(nasheed.title);
        holder.subtitle.setText(nasheed.artist);
        holder.moreButton.setVisibility(View.GONE);

        // The lambda captures this bind's nasheed, and every bind sets a new listener, so a
        // recycled row reports the item it now shows.
        holder.itemView.setOnClickListener(view -> {
            // A null listener is allowed: taps are then ignored.
            if (clickListener != null) {
                clickListener.onItemClick(nasheed);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows zero rows.
        return nasheeds != null ? nasheeds.size() : 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout mainLinearLayout;
        ImageView image;
        TextView title;
        TextView subtitle;
        ImageView moreButton;

        public ViewHolder(View view) {
            super(view);
            mainLinearLayout = view.findViewById(R.id.mainLinearLayout);
            image = view.findViewById(R.id.image);
            title = view.findViewById(R.id.title);
            subtitle = view.findViewById(R.id.subtitle);
            moreButton = view.findViewById(R.id.moreButton);
        }
    }
}
