/*
 * Lists the podcast episodes saved on the device in a vertical RecyclerView with divider lines, or
 * shows a placeholder when there are none. The episodes are read from
 * PodcastEpisodeDownloadManager only after the signed-in user's record comes back from
 * FirebaseUserManager. They are then appended to the list the adapter was built with, and the
 * adapter is notified.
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
import rensabex.nasheedify.Model.Podcast.PodcastEpisode;
import rensabex.nasheedify.R;
import rensabex.nasheedify.RecyclerViews.HorizontalLists.PodcastEpisodeRecyclerViewAdapter;
import rensabex.nasheedify.Utilities.Authentication.AuthenticationManager;
import rensabex.nasheedify.Utilities.DownloadManagers.PodcastEpisodeDownloadManager;
import rensabex.nasheedify.Utilities.UserManagers.FirebaseUserManager;

import java.util.ArrayList;

public class DownloadedPodcastEpisodesActivity extends AppCompatActivity {
    RecyclerView recyclerView;
    TextView noItemsLayout;
    /**
     * Stays empty until the user lookup calls back. It is then filled in place, so the adapter
     * must be notified after each change.
     */
    ArrayList<PodcastEpisode> episodes;
    PodcastEpisodeRecyclerViewAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.library_podcast_episode_list);

        recyclerView = findViewById(R.id.recyclerView);
        noItemsLayout = findViewById(R.id.noItemsLayout);

        episodes = new ArrayList<>();
        adapter = new PodcastEpisodeRecyclerViewAdapter(episodes, true, this);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // The divider orientation comes from the layout manager, which is vertical by default, so
        // the dividers fall between rows.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), linearLayoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);

        AuthDataResultModel authUser = AuthenticationManager.getInstance().getAuthenticatedUser();
        // Loading happens inside this callback, so the list is blank until the lookup returns. The
        // user value itself is not read; the callback only sets when the device list is read.
        FirebaseUserManager.getInstance().getUser(authUser.uid, user -> {
            ArrayList<PodcastEpisode> downloadedEpisodes = PodcastEpisodeDownloadManager.getInstance().getAllEpisodes(this);

            // The placeholder is only ever shown, never hidden again. The empty list is still
            // appended and the adapter notified, so the list stays blank.
            if(downloadedEpisodes.isEmpty()) {
                noItemsLayout.setVisibility(View.VISIBLE);
            }

            episodes.addAll(downloadedEpisodes);
            // The whole data set is rebound, because the items were appended in one batch with no
            // positions tracked.
            adapter.notifyDataSetChanged();
        });
    }
}
