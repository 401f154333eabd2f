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

import rensabex.nasheedify.Model.AuthDataResultModel;
import rensabex.nasheedify.Model.DBUser;
import rensabex.nasheedify.Model.Podcast.Podcast;
import rensabex.nasheedify.R;
import rensabex.nasheedify.RecyclerViews.HorizontalLists.PodcastEpisodeRecyclerViewAdapter;
import rensabex.nasheedify.Utilities.Authentication.AuthenticationManager;
import rensabex.nasheedify.Utilities.UserManagers.FirebaseUserManager;
import rensabex.nasheedify.Utilities.UserManagers.PodcastsUserManager;

/**
 * A podcast's page: photo, title, author and description, its episodes (carried in the podcast
 * extra), and follow / unfollow.
 */
public class PodcastActivity extends AppCompatActivity {
    ShapeableImageView photo;
    TextView title;
    TextView author;
    TextView description;
    Button followButton;
    RecyclerView recyclerView;

    PodcastEpisodeRecyclerViewAdapter adapter;

    Podcast podcast;
    /**
     * Null until loadUser's callback sets it.
     */
    DBUser user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_podcast);

        // Requires the "podcast" extra, as the podcast adapters put it; it holds the episodes.
        podcast = (Podcast) getIntent().getExtras().get("podcast");

        photo = findViewById(R.id.photo);
        title = findViewById(R.id.title);
        author = findViewById(R.id.author);
        description = findViewById(R.id.description);
        followButton = findViewById(R.id.followButton);
        recyclerView = findViewById(R.id.recyclerView);

        // An empty photo keeps the placeholder from the layout.
        if (!podcast.photo.isEmpty()) {
            // A failed load also falls back to the placeholder drawable.
            Picasso.get().load(podcast.photo).error(R.drawable.placeholder).into(photo);
        }
        title.setText(podcast.title);
        author.setText(podcast.author);
        description.setText(podcast.description);

        // The page already shows the podcast's photo, so the episode rows go without images.
        adapter = new PodcastEpisodeRecyclerViewAdapter(podcast.episodes, false, PodcastActivity.this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(PodcastActivity.this);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation()));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // The follow button needs the user record.
        loadUser();
    }

    /**
     * Fetches the signed-in user's record, then shows the follow state and wires the button. Until
     * the record arrives the button has no listener, so taps do nothing and the label keeps its
     * layout text.
     */
    private void loadUser() {
        AuthDataResultModel authUser = AuthenticationManager.getInstance().getAuthenticatedUser();
        FirebaseUserManager.getInstance().getUser(authUser.uid, user -> {
            this.user = user;

            // The label is "Following" only while the podcast id is in followedPodcasts.
            followButton.setText(user.followedPodcasts.contains(podcast.id) ? "Following" : "Follow");
            // The local list changes first so the title shows the new state at once.
            followButton.setOnClickListener(v -> {
                // Reads the user object passed to this callback, the same one stored in this.user,
                // so later taps see earlier changes.
                if (user.followedPodcasts.contains(podcast.id)) {
                    user.followedPodcasts.remove(podcast.id);
                    PodcastsUserManager.getInstance().unfollowPodcast(podcast, user);
                } else {
                    user.followedPodcasts.add(podcast.id);
                    PodcastsUserManager.getInstance().followPodcast(podcast, user);
                }
                // The label is recomputed from the list rather than flipped, so it always matches
                // followedPodcasts.
                followButton.setText(user.followedPodcasts.contains(podcast.id) ? "Following" : "Follow");
            });
        });
    }
}
