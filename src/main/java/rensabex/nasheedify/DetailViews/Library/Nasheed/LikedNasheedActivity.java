/*
 * Lists the nasheeds the signed-in user has liked and offers a shuffle button. The user's record
 * supplies the liked ids. A second lookup turns those ids into nasheeds, which are appended to the
 * list the adapter holds. Shuffle starts the player with the first loaded item, the full list and
 * a shuffle flag.
 */
package rensabex.nasheedify.DetailViews.Library.Nasheed;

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
import rensabex.nasheedify.Model.AuthDataResultModel;
import rensabex.nasheedify.Model.Nasheed;
import rensabex.nasheedify.R;
import rensabex.nasheedify.RecyclerViews.HorizontalLists.NasheedRecyclerViewAdapter;
import rensabex.nasheedify.Utilities.Authentication.AuthenticationManager;
import rensabex.nasheedify.Utilities.UserManagers.FirebaseUserManager;

import java.util.ArrayList;

public class LikedNasheedActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    RelativeLayout shuffleButton;
    TextView noItemsLayout;
    NasheedRecyclerViewAdapter adapter;
    /**
     * Shared with the adapter; getNasheeds appends to it, and the shuffle button reads it.
     */
    ArrayList<Nasheed> nasheeds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.library_nasheed_list);

        recyclerView = findViewById(R.id.recyclerView);
        shuffleButton = findViewById(R.id.shuffleButton);
        noItemsLayout = findViewById(R.id.noItemsLayout);

        nasheeds = new ArrayList<>();
        adapter = new NasheedRecyclerViewAdapter(nasheeds, LikedNasheedActivity.this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(LikedNasheedActivity.this);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                layoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        AuthDataResultModel authenticatedUser = AuthenticationManager.getInstance().getAuthenticatedUser();
        FirebaseUserManager.getInstance().getUser(authenticatedUser.uid, user -> {
            // The empty-state check looks at the liked ids, not at the fetched nasheeds, so ids
            // that resolve to nothing still leave the message hidden.
            if (user.likedNasheeds.isEmpty()) {
                noItemsLayout.setVisibility(View.VISIBLE);
            }
            // Called even when the id list is empty; the fetch then simply adds nothing.
            getNasheeds(user.likedNasheeds);
        });

        shuffleButton.setOnClickListener(view -> {
            // Without this guard, findFirst().get() would throw on an empty list, for example
            // before the fetch has returned.
            if (nasheeds.isEmpty()) return;
            Intent intent = new Intent(LikedNasheedActivity.this, NasheedPlayerActivity.class);
            // Starts at the first liked nasheed as returned by the fetch, with the whole list
            // passed along for shuffling.
            intent.putExtra("nasheed", nasheeds.stream().findFirst().get());
            intent.putExtra("nasheeds", nasheeds);
            intent.putExtra("isShuffling", true);
            startActivity(intent);
        });
    }

    /**
     * Resolves all ids in one call and appends the results in the order the callback delivers
     * them; calling it twice would duplicate entries.
     */
    private void getNasheeds(ArrayList<String> nasheedIds) {
        FirebaseUserManager.getInstance().getNasheeds(nasheedIds, databaseNasheeds -> {
            nasheeds.addAll(databaseNasheeds);
            adapter.notifyDataSetChanged();
        });
    }

}
