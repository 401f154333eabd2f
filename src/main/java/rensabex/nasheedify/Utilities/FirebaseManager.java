/*
 * Keeps the signed-in user's account state in memory: the user record as LiveData, plus local
 * lists of loaded artists, nasheeds, albums, podcasts, playlists and downloads, along with
 * subscription and notification flags. loadCurrentUser fetches the record for the authenticated
 * uid, publishes it to observers and then calls fetchAccountData. The has... and
 * show...Placeholders checks compare the id lists stored on the user record with the locally
 * loaded lists, and each of them answers false until a user has been loaded.
 */
package rensabex.nasheedify.Utilities;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;
import androidx.lifecycle.MutableLiveData;

import rensabex.nasheedify.Model.Album;
import rensabex.nasheedify.Model.Artist;
import rensabex.nasheedify.Model.AuthDataResultModel;
import rensabex.nasheedify.Model.DBPodcast;
import rensabex.nasheedify.Model.DBUser;
import rensabex.nasheedify.Model.Nasheed;
import rensabex.nasheedify.Model.Playlist;
import rensabex.nasheedify.Model.Podcast.Podcast;
import rensabex.nasheedify.Model.Podcast.PodcastEpisode;
import rensabex.nasheedify.Utilities.Authentication.AuthenticationManager;
import rensabex.nasheedify.Utilities.UserManagers.FirebaseUserManager;

import java.util.ArrayList;
import java.util.Objects;
import java.util.stream.Collectors;

public class FirebaseManager {
    /**
     * Observers of this LiveData see the record once the fetch in loadCurrentUser returns; until
     * then its value is null.
     */
    public MutableLiveData<DBUser> user = new MutableLiveData<>();

    ArrayList<Artist> followedArtists = new ArrayList<>();

    ArrayList<Nasheed> likedNasheeds = new ArrayList<>();
    ArrayList<Nasheed> playedNasheeds = new ArrayList<>(); //history

    ArrayList<Album> savedAlbums = new ArrayList<>();

    ArrayList<PodcastEpisode> playedPodcastEpisodes = new ArrayList<>();
    ArrayList<PodcastEpisode> likedPodcastEpisodes = new ArrayList<>();
    ArrayList<Podcast> followedPodcasts = new ArrayList<>();

    ArrayList<Playlist> savedPlaylists = new ArrayList<>();

    ArrayList<Nasheed> downloadedNasheeds = new ArrayList<>();
    ArrayList<PodcastEpisode> downloadedPodcastEpisodes = new ArrayList<>();

//SUBSCRIPTION

    SubscriptionState subscriptionState = SubscriptionState.NOT_SUBSCRIBED;
    ArrayList<com.revenuecat.purchases.Package> packages = new ArrayList<>();
    OfferingsState offeringsState = OfferingsState.FETCHED;

    //--

    boolean notificationsAllowed = false;

    enum SubscriptionState{
        SUBSCRIBED("Subscribed"),
        NOT_SUBSCRIBED("Not Subscribed");

        public String title;

        SubscriptionState(String title){
            this.title = title;
        }
    }


    enum OfferingsState{
        UNKNOWN,
        FETCHED,
        NO_OFFERINGS
    }

    /**
     * Each call builds a fresh instance with empty lists, so callers that use this method do not
     * share state.
     */
    public static FirebaseManager getInstance(Context context){
        return new FirebaseManager(context);
    }

    public FirebaseManager(Context context) {
        notificationsAllowed = getNotificationsAllowed(context);
    }

    public boolean getNotificationsAllowed(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Filters saved playlists to those whose authorId equals the user's id; Objects.equals lets a
     * null authorId simply fail to match. The result is a new list, so changing it leaves
     * savedPlaylists alone.
     */
    public ArrayList<Playlist> createdPlaylists(){
        if (user.getValue() == null){
            return new ArrayList<>();
        } else {
            return new ArrayList<>(savedPlaylists.stream().filter(playlist -> Objects.equals(playlist.authorId, user.getValue().id)).collect(Collectors.toList()));
        }
    }

    public void loadCurrentUser(){
        AuthDataResultModel authenticatedUser = AuthenticationManager.getInstance().getAuthenticatedUser();
        FirebaseUserManager.getInstance().getUser(authenticatedUser.uid, user -> {
            this.user.setValue(user);
            // Runs only after the user record has arrived, so account data is fetched with user
            // already set.
            fetchAccountData();
        });

    }

    public void fetchAccountData(){
    }

    public void updateDeviceTokenString(String token){
        if (user.getValue() == null) { return; }
        // Writes the token only when the user record doesn't already list it, which avoids a
        // duplicate entry; with no user loaded, nothing is sent.
        if (!user.getValue().deviceTokens.contains(token)){
            FirebaseUserManager.getInstance().updateDeviceTokenString(user.getValue().id, token);
        }
    }


    //FETCHING DATA

    public boolean hasFollowedArtists() {
        if (user.getValue() == null) { return false; }
        return !user.getValue().followedArtists.isEmpty();
    }

    public boolean showArtistPlaceholders() {
        if (user.getValue() == null) { return false; }
        // True when the record lists followed artists but none are loaded locally yet. For
        // example, 3 ids on the record and an empty local list gives true, while 3 loaded artists
        // gives false, and so does a record with 0 ids.
        return followedArtists.isEmpty() && user.getValue().followedArtists.size() != 0;
    }

    public boolean hasSavedPlaylists() {
        if (user.getValue() == null) { return false; }
        return !user.getValue().savedPlaylists.isEmpty();
    }

    public boolean showPlaylistPlaceholders() {
        if (user.getValue() == null) { return false; }
        return savedPlaylists.isEmpty() && user.getValue().savedPlaylists.size() != 0;
    }

    public boolean hasSavedAlbums() {
        if (user.getValue() == null) { return false; }
        return !user.getValue().savedAlbums.isEmpty();
    }

    public boolean showAlbumPlaceholders() {
        if (user.getValue() == null) { return false; }
        return savedAlbums.isEmpty() && user.getValue().savedAlbums.size() != 0;
    }

    public boolean hasFollowedPodcasts() {
        if (user.getValue() == null) { return false; }
        return !user.getValue().followedPodcasts.isEmpty();
    }

    public boolean showPodcastPlaceholders() {
        if (user.getValue() == null) { return false; }
        return followedPodcasts.isEmpty() && user.getValue().followedPodcasts.size() != 0;
    }

    public void getPodcasts(ArrayList<DBPodcast> list, Context context, FirebaseUserManager.FirestorePodcastsCallback callback) {
        FirebaseUserManager.getInstance().getPodcasts(list, context, callback);
    }

}
