/*
 * Lists the nasheeds saved on the device and offers a shuffle button. After the signed-in user's
 * record is looked up, it reads every downloaded nasheed from NasheedDownloadManager. It then
 * appends them to the list the adapter holds, showing an empty-state message when there are none.
 * Shuffle starts the player with the first item, the whole list and a shuffle flag.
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
import rensabex.nasheedify.Utilities.DownloadManagers.NasheedDownloadManager;
import rensabex.nasheedify.Utilities.UserManagers.FirebaseUserManager;

import java.util.ArrayList;

public class DownloadedNasheedActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    RelativeLayout shuffleButton;
    TextView noItemsLayout;
    NasheedRecyclerViewAdapter adapter;
    /**
     * Shared with the adapter; filled once in the user-lookup callback and read by the shuffle
     * button.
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
        adapter = new NasheedRecyclerViewAdapter(nasheeds, DownloadedNasheedActivity.this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(DownloadedNasheedActivity.this);

        // The divider takes its orientation from the layout manager, which defaults to vertical.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                layoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        AuthDataResultModel authenticatedUser = AuthenticationManager.getInstance().getAuthenticatedUser();
        // The returned user is not read; the downloads are loaded only once this lookup calls
        // back, so the list stays empty until then.
        FirebaseUserManager.getInstance().getUser(authenticatedUser.uid, user -> {
            ArrayList<Nasheed> databaseNasheeds = NasheedDownloadManager.getInstance().getAllNasheeds(this);
            // The empty-state text is only ever shown, never hidden again, on this screen.
            if (databaseNasheeds.isEmpty()) {
                noItemsLayout.setVisibility(View.VISIBLE);
            }
            nasheeds.addAll(databaseNasheeds);
            adapter.notifyDataSetChanged();
        });

        shuffleButton.setOnClickListener(view -> {
            // The guard matters because findFirst().get() throws NoSuchElementException on an
            // empty list.
            if (nasheeds.isEmpty()) return;
            Intent intent = new Intent(DownloadedNasheedActivity.this, NasheedPlayerActivity.class);
            // The first item becomes the starting nasheed; with [A, B, C] the player gets nasheed
            // A, list [A, B, C] and isShuffling true.
            intent.putExtra("nasheed", nasheeds.stream().findFirst().get());
            intent.putExtra("nasheeds", nasheeds);
            intent.putExtra("isShuffling", true);
            startActivity(intent);
        });
    }
}
