/*
 * Shows one album from the intent extras and keeps its save state in step with the signed-in
 * user's record. onCreate fills the header from the album at once. It then fills the shared
 * nasheeds list from the album's nasheed ids through a callback, and loadUser fetches the user
 * record. Only after that user callback runs does the view count happen and the save button get
 * its title and click listener, so until then a tap on save does nothing. The user's savedAlbums
 * list is edited in place, so each later tap reads the latest local state.
 */
package rensabex.nasheedify.DetailViews;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.imageview.ShapeableImageView;
import com.squareup.picasso.Picasso;

import rensabex.nasheedify.DetailViews.PlayerViews.NasheedPlayerActivity;
import rensabex.nasheedify.Model.Album;
import rensabex.nasheedify.Model.AuthDataResultModel;
import rensabex.nasheedify.Model.DBUser;
import rensabex.nasheedify.Model.Nasheed;
import rensabex.nasheedify.R;
import rensabex.nasheedify.RecyclerViews.HorizontalLists.NumberedNasheedRecyclerViewAdapter;
import rensabex.nasheedify.Utilities.AnalyticsManagers.AlbumAnalyticsManager;
import rensabex.nasheedify.Utilities.Authentication.AuthenticationManager;
import rensabex.nasheedify.Utilities.UserManagers.AlbumsUserManager;
import rensabex.nasheedify.Utilities.UserManagers.FirebaseUserManager;

import java.util.ArrayList;

/**
 * An album's page: its artwork, name and artist, its nasheeds in order, a play button and
 * save / unsave. Opening it counts a view.
 */
public class AlbumActivity extends AppCompatActivity {
    ShapeableImageView thumbnail;
    TextView name;
    TextView artist;
    Button playButton;
    Button saveButton;
    RecyclerView recyclerView;

    NumberedNasheedRecyclerViewAdapter adapter;
    /**
     * The same list instance the adapter was built with, so adding to it and then calling
     * notifyDataSetChanged is what makes the rows appear.
     */
    ArrayList<Nasheed> nasheeds;

    Album album;
    /**
     * Null until the getUser callback in loadUser runs; the save listener works on that callback's
     * own user object.
     */
    DBUser user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);

        // Requires the "album" extra, as AlbumRecyclerViewAdapter puts it.
        album = (Album) getIntent().getExtras().get("album");

        thumbnail = findViewById(R.id.thumbnail);
        name = findViewById(R.id.name);
        artist = findViewById(R.id.artist);
        playButton = findViewById(R.id.playButton);
        saveButton = findViewById(R.id.saveButton);
        recyclerView = findViewById(R.id.recyclerView);

        // An empty thumbnail keeps the placeholder from the layout.
        if (!album.thumbnail.isEmpty()) {
            Picasso.get().load(album.thumbnail).error(R.drawable.placeholder).into(thumbnail);
        }
        name.setText(album.name);
        artist.setText(album.artist);

        nasheeds = new ArrayList<>();
        adapter = new NumberedNasheedRecyclerViewAdapter(nasheeds, AlbumActivity.this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(AlbumActivity.this);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation()));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // album.nasheeds holds ids, and the callback only appends, so this relies on the list
        // starting empty and never being refilled on this screen.
        FirebaseUserManager.getInstance().getNasheeds(album.nasheeds, albumNasheeds -> {
            nasheeds.addAll(albumNasheeds);
            adapter.notifyDataSetChanged();
        });

        // The listener is attached before the nasheeds arrive, so the empty check below is what
        // keeps an early tap from reading index 0 of an empty list.
        playButton.setOnClickListener(v -> {
            // Nothing to play until the nasheeds have loaded.
            if (nasheeds.isEmpty()) return;
            Intent intent = new Intent(AlbumActivity.this, NasheedPlayerActivity.class);
            // Playback starts at the first row and receives the whole list; isShuffling false
            // keeps it in album order.
            intent.putExtra("nasheed", nasheeds.get(0));
            intent.putExtra("nasheeds", nasheeds);
            intent.putExtra("isShuffling", false);
            startActivity(intent);
        });

        // The save button and the view count need the user record.
        loadUser();
    }

    private void loadUser() {
        AuthDataResultModel authUser = AuthenticationManager.getInstance().getAuthenticatedUser();
        FirebaseUserManager.getInstance().getUser(authUser.uid, user -> {
            this.user = user;

            // Runs on each onCreate once the user has loaded, so a recreated activity, for example
            // after rotation, counts another view.
            AlbumAnalyticsManager.getInstance().incrementViews(user, album.id);

            // The title only reflects membership of the album id in savedAlbums: an id already
            // present gives "Saved", otherwise "Save".
            saveButton.setText(user.savedAlbums.contains(album.id) ? "Saved" : "Save");
            // The local list changes first so the title shows the new state at once.
            saveButton.setOnClickListener(v -> {
                if (user.savedAlbums.contains(album.id)) {
                    user.savedAlbums.remove(album.id);
                    AlbumsUserManager.getInstance().unsaveAlbum(album, user);
                } else {
                    user.savedAlbums.add(album.id);
                    AlbumsUserManager.getInstance().saveAlbum(album, user);
                }
                saveButton.setText(user.savedAlbums.contains(album.id) ? "Saved" : "Save");
            });
        });
    }
}
