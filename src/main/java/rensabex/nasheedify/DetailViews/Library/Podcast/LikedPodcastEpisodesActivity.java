/*
 * Shows the signed-in user's liked podcast episodes in a vertical RecyclerView with divider lines.
 * Loading takes two asynchronous steps. FirebaseUserManager first returns the user record, whose
 * likedPodcastEpisodes holds saved-episode references. getEpisodes then resolves those references
 * into full PodcastEpisode objects through getSavedPodcastEpisodes. The results are appended to
 * the list the adapter shares, and the adapter is notified.
 */
package rensabex.nasheedify.DetailViews.Library.Podcast;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import rensabex.nasheedify.Model.AuthDataResultModel;
import rensabex.nasheedify.Model.DBUser;
import rensabex.nasheedify.Model.Podcast.PodcastEpisode;
import rensabex.nasheedify.R;
import rensabex.nasheedify.RecyclerViews.HorizontalLists.PodcastEpisodeRecyclerViewAdapter;
import rensabex.nasheedify.Utilities.Authentication.AuthenticationManager;
import rensabex.nasheedify.Utilities.UserManagers.FirebaseUserManager;

import java.util.ArrayList;

public class LikedPodcastEpisodesActivity extends AppCompatActivity {
    RecyclerView recyclerView;
    TextView noItemsLayout;
    ArrayList<PodcastEpisode> episodes;
    PodcastEpisodeRecyclerViewAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.library_podcast_episode_list);

        recyclerView = findViewById(R.id.recyclerView);
        noItemsLayout = findViewById(R.id.noItemsLayout);

        episodes = new ArrayList<>();
        adapter = new PodcastEpisodeRecyclerViewAdapter(episodes, true,this);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), linearLayoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);

        AuthDataResultModel authUser = AuthenticationManager.getInstance().getAuthenticatedUser();
        FirebaseUserManager.getInstance().getUser(authUser.uid, user -> {
            // Emptiness is judged on the stored references, not on the resolved episodes.
            // getEpisodes still runs when the list is empty, so the placeholder and the resolve
            // call can both happen.
            if(user.likedPodcastEpisodes.isEmpty()) {
                noItemsLayout.setVisibility(View.VISIBLE);
            }

            getEpisodes(user.likedPodcastEpisodes);
        });
    }

    /**
     * Second step of the load: it must run after the user record is known, since its input comes
     * from that record. The callback appends whatever list is returned to episodes. The view
     * updates only through notifyDataSetChanged, so calling this twice would show every episode
     * twice.
     */
    private void getEpisodes(ArrayList<DBUser.SavedPodcastEpisode> episodeList) {
        FirebaseUserManager.getInstance().getSavedPodcastEpisodes(episodeList, this, new FirebaseUserManager.FirestorePodcastEpisodesCallback() {
            @Override
            public void onCallback(ArrayList<PodcastEpisode> list) {
                episodes.addAll(list);
                adapter.notifyDataSetChanged();
            }
        });
    }
}
