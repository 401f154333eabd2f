/*
 * Builds a vertical list of titled sections, each with its own horizontal row of nasheed cells.
 * Binding a section shows its title and a placeholder, then asks the section for its nasheeds
 * through a callback. When the nasheeds arrive, a new DBHomeNasheedListRecyclerViewAdapter and a
 * horizontal LinearLayoutManager are attached to the nested RecyclerView, and the row replaces the
 * placeholder. Each holder remembers the section it was last bound to, so a late callback can be
 * matched against it.
 */
package rensabex.nasheedify.RecyclerViews.DBHome.Nasheed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import rensabex.nasheedify.Model.DBHomeView;
import rensabex.nasheedify.R;

import java.util.ArrayList;

public class DBHomeNasheedRecyclerViewAdapter extends RecyclerView.Adapter<DBHomeNasheedRecyclerViewAdapter.RecyclerViewHolder>{
    private ArrayList<DBHomeView.DBNasheedsData> sections;
    private Context context;

    public DBHomeNasheedRecyclerViewAdapter(ArrayList<DBHomeView.DBNasheedsData> sections, Context context) {
        this.sections = sections;
        this.context = context;
    }

    /**
     * Swaps in a new section list and rebinds every visible row, which requests each of those
     * sections' nasheeds again.
     */
    public void setFilteredList(ArrayList<DBHomeView.DBNasheedsData> sections) {
        this.sections = sections;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.db_scroll_layout, parent, false);
        return new RecyclerViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return sections.size();
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        if (sections != null) {
            if (position < sections.size()) {
                DBHomeView.DBNasheedsData data = sections.get(position);

                holder.title.setText(data.title);
                // Recorded before the request is made, so the identity check in the callback
                // compares against the section bound most recently.
                holder.section = data;

                // Reset on every bind because a recycled holder may still show the previous
                // section's row; the placeholder covers the gap until the callback runs.
                holder.recyclerView.setVisibility(View.GONE);
                holder.placeholderView.setVisibility(View.VISIBLE);

                // The callback may arrive after the holder has been recycled for another position;
                // it then leaves that holder to the section now bound to it.
                data.nasheeds(nasheeds -> {
                    if (holder.section != data) return;
                    // A new inner adapter and layout manager are created for each delivery, so the
                    // nested row carries no state from a section that used this holder before.
                    DBHomeNasheedListRecyclerViewAdapter adapter = new DBHomeNasheedListRecyclerViewAdapter(nasheeds, context);
                    LinearLayoutManager layoutManager = new LinearLayoutManager(context);
                    layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                    holder.recyclerView.setLayoutManager(layoutManager);
                    holder.recyclerView.setAdapter(adapter);

                    holder.recyclerView.setVisibility(View.VISIBLE);
                    holder.placeholderView.setVisibility(View.GONE);
                });
            }
        }
    }

    public static class RecyclerViewHolder extends RecyclerView.ViewHolder{
        TextView title;
        RecyclerView recyclerView;
        LinearLayout placeholderView;
        /**
         * The section last bound to this holder, compared by reference in the callback.
         */
        DBHomeView.DBNasheedsData section;
        public RecyclerViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            recyclerView = view.findViewById(R.id.recyclerView);
            placeholderView = view.findViewById(R.id.placeholderView);
        }
    }
}
