/*
 * Lists the nasheeds the signed-in user has played and offers a shuffle button. The user's record
 * supplies play entries, each reduced to its nasheed id. Those ids are fetched as nasheeds and
 * appended to the list the adapter holds. Shuffle starts the player with the first item, the full
 * list and a shuffle flag.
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
import rensabex.nasheedify.Model.DBUser;
import rensabex.nasheedify.Model.Nasheed;
import rensabex.nasheedify.R;
import rensabex.nasheedify.RecyclerViews.HorizontalLists.NasheedRecyclerViewAdapter;
import rensabex.nasheedify.Utilities.Authentication.AuthenticationManager;
import rensabex.nasheedify.Utilities.UserManagers.FirebaseUserManager;

import java.util.ArrayList;
import java.util.stream.Collectors;

public class RecentlyPlayedNasheedActivity extends AppCompatActivity {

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
        adapter = new NasheedRecyclerViewAdapter(nasheeds, RecentlyPlayedNasheedActivity.this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(RecentlyPlayedNasheedActivity.this);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                layoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        AuthDataResultModel authenticatedUser = AuthenticationManager.getInstance().getAuthenticatedUser();
        FirebaseUserManager.getInstance().getUser(authenticatedUser.uid, user -> {
            // Checks the play entries themselves, so the message stays hidden if there are entries
            // even when none resolve to a nasheed.
            if (user.playedNasheeds.isEmpty()) {
                noItemsLayout.setVisibility(View.VISIBLE);
            }

            // The full entry list is handed over; getNasheeds keeps only each entry's id.
            getNasheeds(user.playedNasheeds);
        });

        shuffleButton.setOnClickListener(view -> {
            // Guards findFirst().get(), which throws on an empty list, for example before the
            // fetch completes.
            if (nasheeds.isEmpty()) return;
            Intent intent = new Intent(RecentlyPlayedNasheedActivity.this, NasheedPlayerActivity.class);
            // The first fetched nasheed is the starting track, and the whole list goes with
            // isShuffling set to true.
            intent.putExtra("nasheed", nasheeds.stream().findFirst().get());
            intent.putExtra("nasheeds", nasheeds);
            intent.putExtra("isShuffling", true);
            startActivity(intent);
        });
    }

    /**
     * Maps each played entry to its id in order and keeps repeats: entries with ids "a", "b", "a"
     * become ["a", "b", "a"]. The result is collected into an ArrayList because getNasheeds takes
     * that type.
     */
    private void getNasheeds(ArrayList<DBUser.PlayedNasheed> playedNasheeds) {
        ArrayList<String> nasheedIds = playedNasheeds.stream()
                .map(nasheed -> nasheed.id)
                .collect(Collectors.toCollection(ArrayList::new));

        // Appends whatever the lookup returns for these ids; the list is not cleared first.
        FirebaseUserManager.getInstance().getNasheeds(nasheedIds, databaseNasheeds -> {
            nasheeds.addAll(databaseNasheeds);
            adapter.notifyDataSetChanged();
        });
    }

}
