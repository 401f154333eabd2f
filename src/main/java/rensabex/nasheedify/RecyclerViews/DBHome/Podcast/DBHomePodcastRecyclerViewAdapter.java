/*
 * Shows the podcast home screen as vertical sections, each with a title and a horizontal row of
 * podcasts. Binding a section shows its placeholder, then asks the section to load its podcasts
 * with the adapter's context. When the load calls back and the holder still shows that same
 * section, a new DBHomePodcastListRecyclerViewAdapter with a horizontal LinearLayoutManager is
 * attached and the placeholder is swapped for the row. setFilteredList replaces the section list
 * and redraws.
 */
package rensabex.nasheedify.RecyclerViews.DBHome.Podcast;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import rensabex.nasheedify.Model.DBHomeView;
import rensabex.nasheedify.R;

import java.util.ArrayList;

public class DBHomePodcastRecyclerViewAdapter extends RecyclerView.Adapter<DBHomePodcastRecyclerViewAdapter.RecyclerViewHolder> {
    private Context context;
    private ArrayList<DBHomeView.DBPodcastsData> sections;

    public DBHomePodcastRecyclerViewAdapter(ArrayList<DBHomeView.DBPodcastsData> sections, Context context) {
        this.sections = sections;
        this.context = context;
    }

    /**
     * Stores the given list by reference; every visible section rebinds and so starts a new
     * podcast load.
     */
    public void setFilteredList(ArrayList<DBHomeView.DBPodcastsData> filteredList) {
        this.sections = filteredList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The layout must provide the title, recyclerView and placeholderView ids that the holder
        // looks up.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.db_scroll_layout, parent, false);
        return new RecyclerViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return sections.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerViewHolder holder, int position) {
        if (sections != null && position < sections.size()) {
            DBHomeView.DBPodcastsData currentItem = sections.get(position);

            holder.title.setText(currentItem.title);
            // Marks which section this holder now shows; the load callback compares against it by
            // identity.
            holder.section = currentItem;
            // Reset on every bind, because a recycled holder may still show the previous section's
            // row; the placeholder stays up until this section's load completes.
            holder.recyclerView.setVisibility(View.GONE);
            holder.placeholderView.setVisibility(View.VISIBLE);

            // The callback captures this holder; if it is recycled before the load finishes, the
            // result is dropped and the section now using it keeps its own.
            currentItem.podcasts(context, podcasts -> {
                if (holder.section != currentItem) return;
                // A fresh adapter and layout manager are made each time a load completes, so
                // nothing from an earlier section is reused.
                DBHomePodcastListRecyclerViewAdapter adapter = new DBHomePodcastListRecyclerViewAdapter(podcasts, context);
                LinearLayoutManager layoutManager = new LinearLayoutManager(context);
                layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                holder.recyclerView.setLayoutManager(layoutManager);
                holder.recyclerView.setAdapter(adapter);

                holder.recyclerView.setVisibility(View.VISIBLE);
                holder.placeholderView.setVisibility(View.GONE);
            });
        }
    }

    public static class RecyclerViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        RecyclerView recyclerView;
        LinearLayout placeholderView;
        /**
         * The section bound now, used only to discard load results that arrive after the holder
         * has moved to another section.
         */
        DBHomeView.DBPodcastsData section;

        public RecyclerViewHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.title);
            recyclerView = itemView.findViewById(R.id.recyclerView);
            placeholderView = itemView.findViewById(R.id.placeholderView);
        }
    }
}
