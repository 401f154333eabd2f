/*
 * Lists the nasheeds of the tag passed as a serializable extra and starts the player in shuffle
 * mode from that list. The list and adapter are created empty and bound before the asynchronous
 * fetch. The fetch callback shows the empty-state text when nothing comes back, appends the
 * results and refreshes the adapter. The shuffle button reads the same list, so it can only start
 * playback after that callback has filled it.
 */
package rensabex.nasheedify.DetailViews;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import rensabex.nasheedify.DetailViews.PlayerViews.NasheedPlayerActivity;
import rensabex.nasheedify.Model.Nasheed;
import rensabex.nasheedify.Model.Tag;
import rensabex.nasheedify.R;
import rensabex.nasheedify.RecyclerViews.HorizontalLists.NasheedRecyclerViewAdapter;
import rensabex.nasheedify.Utilities.UserManagers.FirebaseUserManager;

import java.util.ArrayList;

/**
 * The nasheeds of one tag category (extra "tag"), with shuffle play.
 */
public class TagCategoriesActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    RelativeLayout shuffleButton;
    TextView noItemsLayout;
    NasheedRecyclerViewAdapter adapter;
    ArrayList<Nasheed> nasheeds;
    Tag tag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.library_nasheed_list);

        // The intent must carry "tag" as a Tag; its name becomes the screen title on the next
        // line.
        tag = (Tag) getIntent().getSerializableExtra("tag");
        setTitle(tag.name);

        recyclerView = findViewById(R.id.recyclerView);
        shuffleButton = findViewById(R.id.shuffleButton);
        noItemsLayout = findViewById(R.id.noItemsLayout);

        nasheeds = new ArrayList<>();
        adapter = new NasheedRecyclerViewAdapter(nasheeds, TagCategoriesActivity.this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(TagCategoriesActivity.this);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation()));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        FirebaseUserManager.getInstance().getNasheedFrom(tag, tagNasheeds -> {
            // Only an empty result shows the no-items text; the list then stays empty and shuffle
            // does nothing.
            if (tagNasheeds.isEmpty()) {
                noItemsLayout.setVisibility(View.VISIBLE);
            }
            // Rows are appended to the list the adapter was built with, so notifyDataSetChanged is
            // enough to show them.
            nasheeds.addAll(tagNasheeds);
            adapter.notifyDataSetChanged();
        });

        shuffleButton.setOnClickListener(view -> {
            // Nothing to play until the tag's nasheeds have loaded.
            if (nasheeds.isEmpty()) return;
            Intent intent = new Intent(TagCategoriesActivity.this, NasheedPlayerActivity.class);
            // The first loaded nasheed goes in as the starting track, along with the whole list
            // and isShuffling set to true, all for NasheedPlayerActivity.
            intent.putExtra("nasheed", nasheeds.get(0));
            intent.putExtra("nasheeds", nasheeds);
            intent.putExtra("isShuffling", true);
            startActivity(intent);
        });
    }
}
