/*
 * Shows one artist from the intent extras with two lists, the artist's nasheeds and albums, and
 * keeps the follow state in step with the user's record. Each list is its own field, shared with
 * its adapter and filled by a separate callback, so either may show first. loadUser fetches the
 * user and only then counts the view and wires the follow button. Until that callback runs the
 * follow button has no listener. The user's followedArtists list is edited in place so each tap
 * sees the last local change.
 */
package rensabex.nasheedify.DetailViews;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.imageview.ShapeableImageView;
import com.squareup.picasso.Picasso;

import rensabex.nasheedify.Model.Album;
import rensabex.nasheedify.Model.Artist;
import rensabex.nasheedify.Model.AuthDataResultModel;
import rensabex.nasheedify.Model.DBUser;
import rensabex.nasheedify.Model.Nasheed;
import rensabex.nasheedify.R;
import rensabex.nasheedify.RecyclerViews.HorizontalLists.AlbumRecyclerViewAdapter;
import rensabex.nasheedify.RecyclerViews.HorizontalLists.NumberedNasheedRecyclerViewAdapter;
import rensabex.nasheedify.Utilities.AnalyticsManagers.ArtistAnalyticsManager;
import rensabex.nasheedify.Utilities.Authentication.AuthenticationManager;
import rensabex.nasheedify.Utilities.UserManagers.ArtistsUserManager;
import rensabex.nasheedify.Utilities.UserManagers.FirebaseUserManager;

import java.util.ArrayList;

/**
 * An artist's page: picture, name and description, the artist's nasheeds and albums, and
 * follow / unfollow. Opening it counts a view.
 */
public class ArtistActivity extends AppCompatActivity {
    ShapeableImageView profilePicture;
    TextView name;
    TextView description;
    Button followButton;
    RecyclerView nasheedsRecyclerView;
    RecyclerView albumsRecyclerView;

    NumberedNasheedRecyclerViewAdapter nasheedAdapter;
    AlbumRecyclerViewAdapter albumAdapter;
    /**
     * Same instance as the nasheed adapter's data, so appending and notifying is what redraws the
     * vertical list.
     */
    ArrayList<Nasheed> nasheeds;
    /**
     * Same instance as the album adapter's data; albums arrive by id through their own callback.
     */
    ArrayList<Album> albums;

    Artist artist;
    DBUser user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_artist);

        // Requires the "artist" extra, as the artist adapters put it.
        artist = (Artist) getIntent().getExtras().get("artist");

        profilePicture = findViewById(R.id.profilePicture);
        name = findViewById(R.id.name);
        description = findViewById(R.id.description);
        followButton = findViewById(R.id.followButton);
        nasheedsRecyclerView = findViewById(R.id.nasheedsRecyclerView);
        albumsRecyclerView = findViewById(R.id.albumsRecyclerView);

        // An empty picture keeps the placeholder from the layout.
        if (!artist.profilePicture.isEmpty()) {
            Picasso.get().load(artist.profilePicture).error(R.drawable.placeholder).into(profilePicture);
        }
        name.setText(artist.name);
        description.setText(artist.description);

        nasheeds = new ArrayList<>();
        nasheedAdapter = new NumberedNasheedRecyclerViewAdapter(nasheeds, ArtistActivity.this);
        LinearLayoutManager nasheedsLayoutManager = new LinearLayoutManager(ArtistActivity.this);
        nasheedsRecyclerView.addItemDecoration(new DividerItemDecoration(nasheedsRecyclerView.getContext(), nasheedsLayoutManager.getOrientation()));
        nasheedsRecyclerView.setLayoutManager(nasheedsLayoutManager);
        nasheedsRecyclerView.setAdapter(nasheedAdapter);

        albums = new ArrayList<>();
        albumAdapter = new AlbumRecyclerViewAdapter(albums, ArtistActivity.this);
        // Albums scroll sideways and get no divider, unlike the vertical nasheed list above.
        albumsRecyclerView.setLayoutManager(new LinearLayoutManager(ArtistActivity.this, LinearLayoutManager.HORIZONTAL, false));
        albumsRecyclerView.setAdapter(albumAdapter);

        // Nasheeds are looked up from the artist object itself, whereas albums are looked up from
        // artist.albums ids; both callbacks only append, relying on empty starting lists.
        FirebaseUserManager.getInstance().getNasheedFrom(artist, artistNasheeds -> {
            nasheeds.addAll(artistNasheeds);
            nasheedAdapter.notifyDataSetChanged();
        });

        FirebaseUserManager.getInstance().getAlbums(artist.albums, artistAlbums -> {
            albums.addAll(artistAlbums);
            albumAdapter.notifyDataSetChanged();
        });

        // The follow button and the view count need the user record.
        loadUser();
    }

    /**
     * Follows the same pattern as the album page: the user record is needed before the view count
     * and the follow button can be set up.
     */
    private void loadUser() {
        AuthDataResultModel authUser = AuthenticationManager.getInstance().getAuthenticatedUser();
        FirebaseUserManager.getInstance().getUser(authUser.uid, user -> {
            this.user = user;

            // Counted each time onCreate runs and the user loads, so a recreated activity counts
            // again.
            ArtistAnalyticsManager.getInstance().incrementViews(user, artist.id);

            // "Following" only when the artist id is already in followedArtists, otherwise
            // "Follow".
            followButton.setText(user.followedArtists.contains(artist.id) ? "Following" : "Follow");
            // The local list changes first so the title shows the new state at once.
            followButton.setOnClickListener(v -> {
                if (user.followedArtists.contains(artist.id)) {
                    user.followedArtists.remove(artist.id);
                    ArtistsUserManager.getInstance().unfollowArtist(artist, user);
                } else {
                    user.followedArtists.add(artist.id);
                    ArtistsUserManager.getInstance().followArtist(artist, user);
                }
                followButton.setText(user.followedArtists.contains(artist.id) ? "Following" : "Follow");
            });
        });
    }
}
