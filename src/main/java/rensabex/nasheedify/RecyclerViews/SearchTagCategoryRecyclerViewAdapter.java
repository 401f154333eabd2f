/*
 * Shows tag categories as coloured cards, each with an icon and a name, and opens
 * TagCategoriesActivity for the tapped tag. setFilteredList replaces the held list and redraws all
 * cards. Binding writes the tag onto the holder, and the holder's single click listener reads it
 * when tapped.
 */
package rensabex.nasheedify.RecyclerViews;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;

import rensabex.nasheedify.DetailViews.TagCategoriesActivity;
import rensabex.nasheedify.Model.Tag;
import rensabex.nasheedify.R;

import java.util.ArrayList;

public class SearchTagCategoryRecyclerViewAdapter extends RecyclerView.Adapter<SearchTagCategoryRecyclerViewAdapter.RecyclerViewHolder>{
    private ArrayList<Tag> tags;
    private Context context;

    public SearchTagCategoryRecyclerViewAdapter(ArrayList<Tag> tags, Context context) {
        this.tags = tags;
        this.context = context;
    }

    /**
     * Replaces the held list reference and redraws every card.
     */
    public void setFilteredList(ArrayList<Tag> tags) {
        this.tags = tags;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_tag_item_cell, parent, false);
        return new RecyclerViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        if(tags != null) {
            if (position < tags.size()) {
                Tag tag = tags.get(position);

                // tag.image is used as a drawable resource id and tag.color as a colour int for
                // the card background.
                holder.image.setImageResource(tag.image);
                holder.title.setText(tag.name);
                holder.materialCard.setCardBackgroundColor(tag.color);
                // The click listener reads this field at tap time, so it must be updated on every
                // bind for a recycled card to open the right tag.
                holder.tag = tag;
            }
        }
    }

    public static class RecyclerViewHolder extends RecyclerView.ViewHolder{
        Tag tag;
        ImageView image;
        TextView title;
        MaterialCardView materialCard;

        public RecyclerViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            title = view.findViewById(R.id.title);
            materialCard = view.findViewById(R.id.materialCard);

            // The activity is started from the card view's own context, not from the context
            // passed to the adapter.
            materialCard.setOnClickListener(view1 -> {
                Intent intent = new Intent(view.getContext(), TagCategoriesActivity.class);
                intent.putExtra("tag", tag);
                view.getContext().startActivity(intent);
            });
        }
    }
}
