/*
 * Shows the signed-in user's own playlists so that one can be picked for the nasheed passed in the
 * intent. onCreate creates an empty list and adapter and binds them to the RecyclerView first. It
 * then fetches the user record, turns its saved playlist entries into ids, and fetches those
 * playlists. Playlists the user authored are appended to the same list, and the adapter is
 * refreshed.
 */
package rensabex.nasheedify.DetailViews;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import rensabex.nasheedify.Model.AuthDataResultModel;
import rensabex.nasheedify.Model.Nasheed;
import rensabex.nasheedify.Model.Playlist;
import rensabex.nasheedify.R;
import rensabex.nasheedify.RecyclerViews.HorizontalLists.NasheedSelectionPlaylistRecyclerViewAdapter;
import rensabex.nasheedify.Utilities.Authentication.AuthenticationManager;
import rensabex.nasheedify.Utilities.UserManagers.FirebaseUserManager;

import java.util.ArrayList;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Lets the user pick one of the playlists they authored as the destination of the "nasheed"
 * extra; a tap on a row adds it (NasheedSelectionPlaylistRecyclerViewAdapter).
 */
public class PlaylistSelectionActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    NasheedSelectionPlaylistRecyclerViewAdapter adapter;
    ArrayList<Playlist> playlists;
    Nasheed nasheed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist_selection);

        // Requires extras holding a "nasheed" entry; the value goes to the adapter together with
        // the list.
        nasheed = (Nasheed) getIntent().getExtras().get("nasheed");

        recyclerView = findViewById(R.id.recyclerView);

        // The adapter is given this list object, so the callback below fills it in place rather
        // than replacing the field.
        playlists = new ArrayList<>();
        adapter = new NasheedSelectionPlaylistRecyclerViewAdapter(playlists, nasheed, PlaylistSelectionActivity.this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(PlaylistSelectionActivity.this);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation()));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        AuthDataResultModel authenticatedUser = AuthenticationManager.getInstance().getAuthenticatedUser();
        FirebaseUserManager.getInstance().getUser(authenticatedUser.uid, user -> {
            // Only the ids of the saved entries go on, and the next call fetches the full
            // playlists for them; for example, three saved entries give a three-id list.
            ArrayList<String> ids = user.savedPlaylists.stream()
                    .map(dbPlaylist -> dbPlaylist.id)
                    .collect(Collectors.toCollection(ArrayList::new));

            // Saved playlists of other authors are left out: only the user's own can take nasheeds.
            FirebaseUserManager.getInstance().getPlaylists(ids, savedPlaylists -> {
                // Objects.equals drops a playlist with a null authorId instead of throwing.
                playlists.addAll(savedPlaylists.stream()
                        .filter(playlist -> Objects.equals(playlist.authorId, user.id))
                        .collect(Collectors.toList()));
                // A full refresh, because the number of rows added is not tracked.
                adapter.notifyDataSetChanged();
            });
        });
    }
}
