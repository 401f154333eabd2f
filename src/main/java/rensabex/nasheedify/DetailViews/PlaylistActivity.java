/*
 * Shows a playlist from the intent extras and reloads it after the editor returns. showPlaylist
 * binds the header and replaces the nasheeds list; it runs once in onCreate and again after each
 * edit. The user record decides whether the edit button is visible and triggers the view count.
 * The editor is started for a result. A deleted result closes this page; any other result reads
 * the playlist again by id and calls showPlaylist.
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

import com.google.android.material.imageview.ShapeableImageView;
import com.squareup.picasso.Picasso;

import rensabex.nasheedify.DetailViews.PlayerViews.NasheedPlayerActivity;
import rensabex.nasheedify.Model.AuthDataResultModel;
import rensabex.nasheedify.Model.Nasheed;
import rensabex.nasheedify.Model.Playlist;
import rensabex.nasheedify.R;
import rensabex.nasheedify.RecyclerViews.HorizontalLists.NasheedRecyclerViewAdapter;
import rensabex.nasheedify.Utilities.AnalyticsManagers.PlaylistAnalyticsManager;
import rensabex.nasheedify.Utilities.Authentication.AuthenticationManager;
import rensabex.nasheedify.Utilities.UserManagers.FirebaseUserManager;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Shows the playlist of the "playlist" extra with its nasheeds and play / shuffle; its author also
 * gets an edit button. The playlist is read again when the editor returns.
 */
public class PlaylistActivity extends AppCompatActivity {

    /**
     * Request code linking the editor launch to onActivityResult; the value only has to match
     * between those two uses.
     */
    static final int EDIT_PLAYLIST = 1047;

    ShapeableImageView thumbnail;
    TextView name, description, editButton;
    RelativeLayout playButton, shuffleButton;
    RecyclerView recyclerView;
    NasheedRecyclerViewAdapter adapter;
    ArrayList<Nasheed> nasheeds;
    /**
     * Replaced by the freshly read playlist after every return from the editor, so later edits
     * start from stored data.
     */
    Playlist playlist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist);

        playlist = (Playlist) getIntent().getExtras().get("playlist");

        thumbnail = findViewById(R.id.thumbnail);
        name = findViewById(R.id.name);
        description = findViewById(R.id.description);
        editButton = findViewById(R.id.editButton);
        playButton = findViewById(R.id.playButton);
        shuffleButton = findViewById(R.id.shuffleButton);
        recyclerView = findViewById(R.id.recyclerView);

        nasheeds = new ArrayList<>();
        adapter = new NasheedRecyclerViewAdapter(nasheeds, PlaylistActivity.this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(PlaylistActivity.this);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation()));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        showPlaylist();

        AuthDataResultModel authenticatedUser = AuthenticationManager.getInstance().getAuthenticatedUser();
        // Visibility is set only once the user has loaded, so the layout's own setting holds until
        // then; the click listener below is attached either way.
        FirebaseUserManager.getInstance().getUser(authenticatedUser.uid, user -> {
            // Only the author may edit the playlist.
            editButton.setVisibility(Objects.equals(playlist.authorId, user.id) ? View.VISIBLE : View.GONE);
            PlaylistAnalyticsManager.getInstance().incrementViews(user, playlist.id);
        });

        playButton.setOnClickListener(view -> play(false));
        shuffleButton.setOnClickListener(view -> play(true));

        editButton.setOnClickListener(view -> {
            Intent intent = new Intent(PlaylistActivity.this, PlaylistEditorActivity.class);
            intent.putExtra("playlist", playlist);
            startActivityForResult(intent, EDIT_PLAYLIST);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != EDIT_PLAYLIST) return;
        // A deleted playlist has no document left to read, so its page closes as well.
        if (resultCode == PlaylistEditorActivity.RESULT_DELETED) {
            finish();
            return;
        }
        // Reached for every other result, including leaving the editor without saving, so the
        // playlist is always read again by its id.
        FirebaseUserManager.getInstance().getPlaylist(playlist.id, updatedPlaylist -> {
            playlist = updatedPlaylist;
            showPlaylist();
        });
    }

    /**
     * Binds the playlist's details and replaces the list with its nasheeds.
     */
    private void showPlaylist() {
        name.setText(playlist.name);
        description.setText(playlist.description);
        // Unlike the other pages, the placeholder is set explicitly, because showPlaylist runs
        // again and must overwrite an image loaded earlier.
        if (!playlist.thumbnail.isEmpty()) {
            Picasso.get().load(playlist.thumbnail).error(R.drawable.placeholder).into(thumbnail);
        } else {
            thumbnail.setImageResource(R.drawable.placeholder);
        }

        FirebaseUserManager.getInstance().getNasheeds(playlist.nasheeds, databaseNasheeds -> {
            // Clearing first matters because showPlaylist runs again after editing; without it the
            // rows would be duplicated.
            nasheeds.clear();
            nasheeds.addAll(databaseNasheeds);
            adapter.notifyDataSetChanged();
        });
    }

    private void play(boolean isShuffling) {
        // An empty playlist has nothing to play.
        if (nasheeds.isEmpty()) return;
        Intent intent = new Intent(PlaylistActivity.this, NasheedPlayerActivity.class);
        // The first nasheed and the whole list are passed; the isShuffling flag is handed on and
        // the player decides the order.
        intent.putExtra("nasheed", nasheeds.get(0));
        intent.putExtra("nasheeds", nasheeds);
        intent.putExtra("isShuffling", isShuffling);
        startActivity(intent);
    }
}
