/*
 * Builds the library tab, which shows the signed-in user's followed artists and podcasts, saved
 * albums and playlists, counts of liked, downloaded and played items, and recent podcast episodes.
 * Once the view exists, onActivityCreated binds the views and attaches each list to an adapter
 * built over one of the fragment's own lists. It then fetches the user record and starts four
 * fetch helpers, whose callbacks append results, notify the adapters and hide placeholders. A
 * two-button radio control switches between the nasheed and podcast sections through
 * segmentedControlType and updateSelection. The add-playlist button checks subscription status and
 * limits non-subscribers to three self-authored playlists before makeNewPlaylist creates one.
 */
package rensabex.nasheedify.MainView;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;

import rensabex.nasheedify.DetailViews.Library.Nasheed.DownloadedNasheedActivity;
import rensabex.nasheedify.DetailViews.Library.Nasheed.LikedNasheedActivity;
import rensabex.nasheedify.DetailViews.Library.Nasheed.RecentlyPlayedNasheedActivity;
import rensabex.nasheedify.DetailViews.Library.Podcast.DownloadedPodcastEpisodesActivity;
import rensabex.nasheedify.DetailViews.Library.Podcast.LikedPodcastEpisodesActivity;
import rensabex.nasheedify.DetailViews.Library.Podcast.RecentlyPlayedPodcastEpisodesActivity;
import rensabex.nasheedify.Model.Album;
import rensabex.nasheedify.Model.Artist;
import rensabex.nasheedify.Model.AuthDataResultModel;
import rensabex.nasheedify.Model.DBUser;
import rensabex.nasheedify.Model.Playlist;
import rensabex.nasheedify.Model.Podcast.Podcast;
import rensabex.nasheedify.Model.Podcast.PodcastEpisode;
import rensabex.nasheedify.Model.SegmentedControlType;
import rensabex.nasheedify.R;
import rensabex.nasheedify.RecyclerViews.HorizontalLists.AlbumRecyclerViewAdapter;
import rensabex.nasheedify.RecyclerViews.HorizontalLists.Circular.ArtistRecyclerViewAdapter;
import rensabex.nasheedify.RecyclerViews.HorizontalLists.Circular.PodcastRecyclerViewAdapter;
import rensabex.nasheedify.RecyclerViews.HorizontalLists.PlaylistRecyclerViewAdapter;
import rensabex.nasheedify.RecyclerViews.SquarePodcastEpisodeRecyclerViewAdapter;
import rensabex.nasheedify.Utilities.Authentication.AuthenticationManager;
import rensabex.nasheedify.Utilities.RevenueCatManager;
import rensabex.nasheedify.Utilities.UserManagers.FirebaseUserManager;
import rensabex.nasheedify.Utilities.UserManagers.PlaylistsUserManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Keeps all list state in fields so that asynchronous callbacks can append to it after
 * onActivityCreated has wired the adapters.
 */
public class LibraryFragment extends Fragment{

    PlaylistRecyclerViewAdapter playlistRecyclerViewAdapter;
    PodcastRecyclerViewAdapter podcastRecyclerViewAdapter;
    ArtistRecyclerViewAdapter artistRecyclerViewAdapter;
    SquarePodcastEpisodeRecyclerViewAdapter squarePodcastEpisodeRecyclerViewAdapter;

    RecyclerView artistsRecyclerView;
    RecyclerView podcastsRecyclerView;
    RecyclerView latestEpisodesRecyclerView;
    AlbumRecyclerViewAdapter albumRecyclerViewAdapter;
    RecyclerView albumsRecyclerView;
    RecyclerView playlistsRecyclerView;

    /**
     * Which section is visible. It starts on nasheeds, so updateSelection shows nasheedLayout on
     * first display, and it changes only when a radio button reports itself checked.
     */
    SegmentedControlType segmentedControlType = SegmentedControlType.NASHEED;

    /**
     * Lists handed to the adapters in onActivityCreated. Fetch callbacks only append to them, so
     * each result is added to whatever is already there.
     */
    ArrayList<Artist> artists = new ArrayList<>();
    ArrayList<Podcast> podcasts = new ArrayList<>();
    ArrayList<Album> albums = new ArrayList<>();
    ArrayList<Playlist> playlists = new ArrayList<>();
    ArrayList<PodcastEpisode> recentPodcastEpisodes = new ArrayList<>();

    LinearLayout nasheedLayout;
    LinearLayout podcastLayout;

    /**
     * Loading placeholders, each hidden once the matching fetch callback returns, whatever the
     * size of the result.
     */
    LinearLayout artistPlaceholder;
    LinearLayout podcastPlaceholder;
    LinearLayout playlistPlaceholder;
    LinearLayout albumPlaceholder;
    LinearLayout latestEpisodePlaceholder;

    LinearLayout downloadedNasheeds;
    LinearLayout likedNasheed;
    LinearLayout recentlyPlayedNasheeds;

    LinearLayout downloadedPodcastEpisodes;
    LinearLayout likedPodcastEpisodes;
    LinearLayout recentlyPlayedPodcastEpisodes;

    /**
     * Labels filled from the sizes of the user record's lists by withPrefix, for example "3
     * episodes".
     */
    TextView likedEpisodesCount;
    TextView downloadsEpisodesCount;
    TextView recentlyPlayedEpisodesCount;
    TextView likedNasheedCount;
    TextView downloadsNasheedCount;
    TextView recentlyPlayedNasheedCount;

    /**
     * Whole sections, hidden when the user record has no entries for them, or, for latest
     * episodes, when no recent episode is found. makeNewPlaylist shows the playlists section
     * again.
     */
    LinearLayout latestEpisodesLayout;
    LinearLayout followedArtistsLayout;
    LinearLayout followedPodcastsLayout;
    LinearLayout savedPlaylistsLayout;
    LinearLayout savedAlbumsLayout;

    TextView addPlaylist;
    /**
     * Assigned in the user callback; makeNewPlaylist and the playlist limit check read the user's
     * id from it.
     */
    DBUser dbUser;
    AppCompatRadioButton nasheedsRB;
    AppCompatRadioButton podcastsRB;

    public LibraryFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * All setup happens here because it needs getView(), which returns the layout inflated by
     * onCreateView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View v = getView();

        nasheedLayout = v.findViewById(R.id.nasheedLayout);
        podcastLayout = v.findViewById(R.id.podcastLayout);
        artistPlaceholder = v.findViewById(R.id.artistPlaceholder);
        podcastPlaceholder = v.findViewById(R.id.podcastPlaceholder);
        playlistPlaceholder = v.findViewById(R.id.playlistPlaceholder);
        albumPlaceholder = v.findViewById(R.id.albumPlaceholder);
        latestEpisodePlaceholder = v.findViewById(R.id.latestEpisodePlaceholder);

        likedNasheed = v.findViewById(R.id.likedNasheed);
        downloadedNasheeds = v.findViewById(R.id.downloadedNasheeds);
        recentlyPlayedNasheeds = v.findViewById(R.id.recentlyPlayedNasheeds);

        likedPodcastEpisodes = v.findViewById(R.id.likedPodcastEpisodes);
        downloadedPodcastEpisodes = v.findViewById(R.id.downloadedPodcastEpisodes);
        recentlyPlayedPodcastEpisodes = v.findViewById(R.id.recentlyPlayedPodcastEpisodes);

        likedEpisodesCount = v.findViewById(R.id.likedEpisodesCount);
        downloadsEpisodesCount = v.findViewById(R.id.downloadsEpisodesCount);
        recentlyPlayedEpisodesCount = v.findViewById(R.id.recentlyPlayedEpisodesCount);
        likedNasheedCount = v.findViewById(R.id.likedNasheedCount);
        downloadsNasheedCount = v.findViewById(R.id.downloadsNasheedCount);
        recentlyPlayedNasheedCount = v.findViewById(R.id.recentlyPlayedNasheedCount);

        followedPodcastsLayout = v.findViewById(R.id.followedPodcastsLayout);
        followedArtistsLayout = v.findViewById(R.id.followedArtistsLayout);
        savedPlaylistsLayout = v.findViewById(R.id.savedPlaylistsLayout);
        savedAlbumsLayout = v.findViewById(R.id.savedAlbumsLayout);
        latestEpisodesLayout = v.findViewById(R.id.latestEpisodesLayout);
        podcastsRecyclerView = v.findViewById(R.id.podcastsRecyclerView);
        artistsRecyclerView = v.findViewById(R.id.artistsRecyclerView);
        playlistsRecyclerView = v.findViewById(R.id.playlistsRecyclerView);
        albumsRecyclerView = v.findViewById(R.id.albumsRecyclerView);
        latestEpisodesRecyclerView = v.findViewById(R.id.latestEpisodesRecyclerView);
        addPlaylist = v.findViewById(R.id.addPlaylist);

        // The artist, podcast and latest-episode lists scroll horizontally; the album and playlist
        // lists keep the default vertical orientation.
        artistRecyclerViewAdapter = new ArtistRecyclerViewAdapter(artists, getContext());
        LinearLayoutManager artistLLM = new LinearLayoutManager(getContext());
        artistLLM.setOrientation(LinearLayoutManager.HORIZONTAL);
        artistsRecyclerView.setAdapter(artistRecyclerViewAdapter);
        artistsRecyclerView.setLayoutManager(artistLLM);

        podcastRecyclerViewAdapter = new PodcastRecyclerViewAdapter(podcasts, getContext());
        LinearLayoutManager podcastLLM = new LinearLayoutManager(getContext());
        podcastLLM.setOrientation(LinearLayoutManager.HORIZONTAL);
        podcastsRecyclerView.setAdapter(podcastRecyclerViewAdapter);
        podcastsRecyclerView.setLayoutManager(podcastLLM);

        albumRecyclerViewAdapter = new AlbumRecyclerViewAdapter(albums, getContext());
        albumsRecyclerView.setAdapter(albumRecyclerViewAdapter);
        albumsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        playlistRecyclerViewAdapter = new PlaylistRecyclerViewAdapter(playlists, getContext());
        playlistsRecyclerView.setAdapter(playlistRecyclerViewAdapter);
        playlistsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        squarePodcastEpisodeRecyclerViewAdapter = new SquarePodcastEpisodeRecyclerViewAdapter(recentPodcastEpisodes, getContext());
        LinearLayoutManager latestEpisodesLLM = new LinearLayoutManager(getContext());
        latestEpisodesLLM.setOrientation(LinearLayoutManager.HORIZONTAL);
        latestEpisodesRecyclerView.setAdapter(squarePodcastEpisodeRecyclerViewAdapter);
        latestEpisodesRecyclerView.setLayoutManager(latestEpisodesLLM);

        nasheedsRB = v.findViewById(R.id.nasheedsRB);
        podcastsRB = v.findViewById(R.id.podcastsRB);
        // Both buttons go to one handler, which receives the button itself and the section it
        // stands for.
        nasheedsRB.setOnClickListener(view -> onRadioButtonClicked(nasheedsRB, SegmentedControlType.NASHEED));
        podcastsRB.setOnClickListener(view -> onRadioButtonClicked(podcastsRB, SegmentedControlType.PODCAST));
        // Applies the initial NASHEED state before any click.
        updateSelection();

        AuthDataResultModel authDataResultModel = AuthenticationManager.getInstance().getAuthenticatedUser();

        // Everything inside runs when the user record arrives; the lambda parameter dbUser shadows
        // the field until it is copied into it below.
        FirebaseUserManager.getInstance().getUser(authDataResultModel.uid, dbUser -> {

            //User follows no artists.
            if(dbUser.followedArtists.isEmpty()){
                // Sections are hidden up front from the record's id lists, while each list's
                // placeholder stays until its own fetch returns.
                followedArtistsLayout.setVisibility(View.GONE);
            }

            if(dbUser.followedPodcasts.isEmpty()){
                followedPodcastsLayout.setVisibility(View.GONE);
            }

            if(dbUser.savedAlbums.isEmpty()){
                savedAlbumsLayout.setVisibility(View.GONE);
            }

            if(dbUser.savedPlaylists.isEmpty()){
                savedPlaylistsLayout.setVisibility(View.GONE);
            }

            // Four independent fetches that may complete in any order, since each callback touches
            // only its own list, adapter and placeholder; the podcast callback also fills the
            // latest episodes.
            getArtists(dbUser.followedArtists);
            getPodcasts(dbUser.followedPodcasts);
            getAlbums(dbUser.savedAlbums);
            getPlaylists(dbUser.savedPlaylists);

            // Stored for the add-playlist handler and makeNewPlaylist, which take the author id
            // from it.
            this.dbUser = dbUser;

            // Each label shows a list size with a pluralised noun: one liked episode gives "1
            // episode" and none gives "0 episodes".
            likedEpisodesCount.setText(withPrefix("episode", dbUser.likedPodcastEpisodes.size()));
            downloadsEpisodesCount.setText(withPrefix("episode", dbUser.downloadedPodcastEpisodes.size()));
            recentlyPlayedEpisodesCount.setText(withPrefix("episode", dbUser.playedPodcastEpisodes.size()));
            likedNasheedCount.setText(withPrefix("nasheed", dbUser.likedNasheeds.size()));
            downloadsNasheedCount.setText(withPrefix("nasheed", dbUser.downloadedNasheeds.size()));
            recentlyPlayedNasheedCount.setText(withPrefix("nasheed", dbUser.playedNasheeds.size()));

        });

        // Each tile opens its detail screen with an explicit intent that carries no extras.
        likedNasheed.setOnClickListener(view -> startActivity(new Intent(getActivity(), LikedNasheedActivity.class)));
        downloadedNasheeds.setOnClickListener(view -> startActivity(new Intent(getActivity(), DownloadedNasheedActivity.class)));
        recentlyPlayedNasheeds.setOnClickListener(view -> startActivity(new Intent(getActivity(), RecentlyPlayedNasheedActivity.class)));

        likedPodcastEpisodes.setOnClickListener(view -> startActivity(new Intent(getActivity(), LikedPodcastEpisodesActivity.class)));
        downloadedPodcastEpisodes.setOnClickListener(view -> startActivity(new Intent(getActivity(), DownloadedPodcastEpisodesActivity.class)));
        recentlyPlayedPodcastEpisodes.setOnClickListener(view -> startActivity(new Intent(getActivity(), RecentlyPlayedPodcastEpisodesActivity.class)));

        // Creation depends on subscription state; when the purchases SDK is not configured, or the
        // customer lookup reports an error, the click has no effect.
        addPlaylist.setOnClickListener(view -> {
            if(Purchases.isConfigured()){
                RevenueCatManager.getCustomerInfo(new RevenueCatManager.RevenueCatCustomerInfoCallback() {
                    @Override
                    public void onReceived(@NonNull CustomerInfo customerInfo) {

                        // Subscribers skip the playlist limit entirely.
                        boolean subscribed = RevenueCatManager.isActive("pro_access", customerInfo);

                        if(subscribed){
                            makeNewPlaylist();
                        }
                        else{
                            // Counts only loaded playlists whose authorId equals the user's id, so
                            // saved playlists by other authors do not use up the allowance; dbUser
                            // here is the field, not the earlier lambda parameter.
                            ArrayList<Playlist> userPlaylists = playlists.stream().filter(playlist -> Objects.equals(playlist.authorId, dbUser.id)).collect(Collectors.toCollection(ArrayList::new));

                            // The limit is inclusive: with 3 own playlists the snackbar is shown
                            // and nothing is created, while with 2 a third is created.
                            if(userPlaylists.size() >= 3){
                                Snackbar.make(view, "You have reached your limit of 3 playlists. Upgrade to create more!", Snackbar.LENGTH_LONG).show();
                            }
                            else{
                                makeNewPlaylist();
                            }
                        }

                    }

                    @Override
                    public void onError(@NonNull PurchasesError error) {

                    }
                });
            }
        });

    }

    /**
     * Creates an unmarked playlist authored by the current user, registers it and links it to the
     * user through the playlist manager, then shows it locally without fetching again.
     */
    private void makeNewPlaylist(){
        Playlist playlist = Playlist.unmarked();
        playlist.authorId = dbUser.id;
        PlaylistsUserManager.getInstance().createPlaylist(playlist);
        PlaylistsUserManager.getInstance().addPlaylistToUser(dbUser, playlist);
        // Appending here keeps the free-tier count in the click handler accurate for later clicks,
        // because that count is taken from this list.
        playlists.add(playlist);
        playlistRecyclerViewAdapter.notifyDataSetChanged();
        // Shows the section even if it was hidden for having no saved playlists, and hides the
        // placeholder in case the fetch has not returned yet.
        savedPlaylistsLayout.setVisibility(View.VISIBLE);
        playlistPlaceholder.setVisibility(View.GONE);
    }

    /**
     * Appends "s" for any count other than 1, so (3, "nasheed") gives "3 nasheeds", (1, "episode")
     * gives "1 episode" and (0, "episode") gives "0 episodes".
     */
    private String withPrefix(String input, int count){
        return count + " " + input + (count == 1 ? "" : "s");
    }

    /**
     * Appends the fetched artists, refreshes the artist list and hides its placeholder; the ids
     * come straight from the user record.
     */
    private void getArtists(ArrayList<String> followedArtists) {
        FirebaseUserManager.getInstance().getArtists(followedArtists, artists -> {
            this.artists.addAll(artists);
            artistRecyclerViewAdapter.notifyDataSetChanged();
            artistPlaceholder.setVisibility(View.GONE);
        });
    }

    /**
     * Besides filling the podcasts list, derives the latest episodes from the same fetched
     * podcasts, so that section fills only after the podcasts load.
     */
    private void getPodcasts(ArrayList<String> followedPodcasts){
        FirebaseUserManager.getInstance().getPodcastsWithId(followedPodcasts, getContext(), podcasts -> {
            this.podcasts.addAll(podcasts);
            podcastRecyclerViewAdapter.notifyDataSetChanged();
            podcastPlaceholder.setVisibility(View.GONE);

            //Setting latest episodes.
            this.recentPodcastEpisodes.addAll(getRecentEpisodes(podcasts));

            // Hides the section when no episode passed the two-week filter; the adapter is
            // notified either way.
            if(recentPodcastEpisodes.isEmpty()){
                latestEpisodesLayout.setVisibility(View.GONE);
            }
            squarePodcastEpisodeRecyclerViewAdapter.notifyDataSetChanged();

        });
    }

    /**
     * Saved playlists are stored as records, so only their ids are extracted before the fetch.
     */
    private void getPlaylists(ArrayList<DBUser.DBPlaylist> savedPlaylists){
        ArrayList<String> ids = savedPlaylists
                .stream()
                .map(dbPlaylist -> dbPlaylist.id)
                .collect(Collectors.toCollection(ArrayList::new));

        FirebaseUserManager.getInstance().getPlaylists(ids, playlists -> {
            this.playlists.addAll(playlists);
            playlistRecyclerViewAdapter.notifyDataSetChanged();
            playlistPlaceholder.setVisibility(View.GONE);
        });
    }

    /**
     * Follows the same pattern as the artist fetch, for saved albums.
     */
    private void getAlbums(ArrayList<String> savedAlbums){
        FirebaseUserManager.getInstance().getAlbums(savedAlbums, albums -> {
            this.albums.addAll(albums);
            albumRecyclerViewAdapter.notifyDataSetChanged();
            albumPlaceholder.setVisibility(View.GONE);
        });
    }

    /**
     * Takes at most the first two entries of each podcast's episode list, in stored order, then
     * keeps those published strictly after the moment two weeks before now. For example, podcasts
     * with 5, 1 and 0 episodes give 2 + 1 + 0 = 3 candidates; among them, one published 20 days
     * ago is dropped and one published 3 days ago is kept. It also hides the latest-episodes
     * placeholder, so calling it changes the view.
     */
    private ArrayList<PodcastEpisode> getRecentEpisodes(ArrayList<Podcast> podcasts){

        //First, generate large list of episodes.
        ArrayList<PodcastEpisode> allEpisodes = podcasts.stream()
                .map(podcast ->
                        podcast.episodes.stream().limit(2)
                        .collect(Collectors.toList())
                )
                .flatMap(Collection::stream)
                .collect(Collectors.toCollection(ArrayList::new));

        // Subtracts two calendar weeks from the current local time; because after() is strict, an
        // episode published exactly at that instant is excluded.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.WEEK_OF_YEAR, -2);
        Date twoWeeksAgo = cal.getTime();

        //Dispose of latest episode placeholder
        latestEpisodePlaceholder.setVisibility(View.GONE);

        //Return the episodes less than two weeks old.
        return allEpisodes
                .stream()
                .filter(episode -> episode.getPublishingDate().after(twoWeeksAgo))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Only inflates the layout, and views are looked up later in onActivityCreated; attachToRoot
     * is false because the fragment manager adds the returned view itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_library, container, false);
    }

    /**
     * Shows exactly one of the two sections according to segmentedControlType; any other enum
     * value leaves visibility unchanged.
     */
    private void updateSelection(){
        switch (segmentedControlType){
            case NASHEED:
                nasheedLayout.setVisibility(View.VISIBLE);
                podcastLayout.setVisibility(View.GONE);
                break;

            case PODCAST:
                nasheedLayout.setVisibility(View.GONE);
                podcastLayout.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }
    }

    /**
     * Acts only when the clicked button reports itself checked. It then stores the type, gives the
     * chosen button black text and the other the "#515151" color, and refreshes the sections; an
     * unchecked click still calls updateSelection with the unchanged type.
     */
    public void onRadioButtonClicked(View view, SegmentedControlType type) {
        // Is the button now checked?
        boolean checked = ((AppCompatRadioButton) view).isChecked();

        // Check which radio button was clicked
        switch(view.getId()) {
            // Switches on the view id, so the type argument is applied only for these two ids.
            case R.id.nasheedsRB:
                if (checked){
                    segmentedControlType = type;
                    nasheedsRB.setTextColor(Color.BLACK);
                    podcastsRB.setTextColor(Color.parseColor("#515151"));
                }
                break;
            case R.id.podcastsRB:
                if (checked){
                    segmentedControlType = type;
                    nasheedsRB.setTextColor(Color.parseColor("#515151"));
                    podcastsRB.setTextColor(Color.BLACK);
                }
                break;
        }
        updateSelection();
    }

}
