package rensabex.nasheedify.Utilities.AnalyticsManagers;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import rensabex.nasheedify.Model.Analytics.PlaylistAnalytics;
import rensabex.nasheedify.Model.DBUser;

/**
 * Writes playlist analytics under playlists/{playlistID}/analytics. This is separate from the
 * playlist-add events that NasheedAnalyticsManager records under each nasheed.
 */
public class PlaylistAnalyticsManager {
    private CollectionReference playlistsCollection;
    /**
     * Turns off all metric writes for this instance only; new instances start as true.
     */
    public Boolean trackingAnalytics = true;

    /**
     * Not a singleton: each call builds a new manager and its own collection reference.
     */
    public static PlaylistAnalyticsManager getInstance() {
        return new PlaylistAnalyticsManager();
    }

    public PlaylistAnalyticsManager() {
        FirebaseFirestore database = FirebaseFirestore.getInstance();
        this.playlistsCollection = database.collection("playlists");
    }

    // DOCUMENT REFS

    private DocumentReference playlistFollowsAnalyticsDocument(String playlistID) {
        // These names match the other managers. The playlist's "follows_data" holds follows of the
        // playlist itself.
        return playlistsCollection.document(playlistID).collection("analytics").document("follows_data");
    }

    private DocumentReference playlistSharesAnalyticsDocument(String playlistID) {
        return playlistsCollection.document(playlistID).collection("analytics").document("shares_data");
    }

    private DocumentReference playlistViewsAnalyticsDocument(String playlistID) {
        return playlistsCollection.document(playlistID).collection("analytics").document("views_data");
    }

    private DocumentReference playlistGeneralAnalyticsDocument(String playlistID) {
        return playlistsCollection.document(playlistID).collection("analytics").document("general_data");
    }

    // METRICS

    /**
     * Increments the overall follows analytics document for a playlist to reflect a new follow
     * @param user the user who performed the follow
     * @param playlistID the ID of the playlist that was followed
     */
    public void incrementFollows(DBUser user, String playlistID) {
        if (!trackingAnalytics) return;
        PlaylistAnalytics playlistAnalytics = new PlaylistAnalytics(user.gender, Timestamp.now(), user.age);
        // The document must exist first, since update() does not create it. arrayUnion drops exact
        // duplicates, so the timestamp is what separates repeat follows.
        playlistFollowsAnalyticsDocument(playlistID).update("follows_add", FieldValue.arrayUnion(playlistAnalytics.hashMap()));
        // Not atomic with the array append; the total and the array can drift apart if either
        // write fails.
        playlistGeneralAnalyticsDocument(playlistID).update("total_follows", FieldValue.increment(1));
    }

    /**
     * Decrements the overall follows analytics document for a playlist to reflect an un-follow
     * @param user the user who performed the un-follow
     * @param playlistID the ID of the playlist that was followed
     */
    public void decrementFollows(DBUser user, String playlistID) {
        if (!trackingAnalytics) return;
        PlaylistAnalytics playlistAnalytics = new PlaylistAnalytics(user.gender, Timestamp.now(), user.age);
        // Un-follows append to "follows_remove" and leave "follows_add" as it is.
        playlistFollowsAnalyticsDocument(playlistID).update("follows_remove", FieldValue.arrayUnion(playlistAnalytics.hashMap()));
        // Nothing guards against the total going negative.
        playlistGeneralAnalyticsDocument(playlistID).update("total_follows", FieldValue.increment(-1));
    }

    /**
     * Increments the overall shares analytics document for an playlist to reflect a new share
     * @param user the user who performed the share
     * @param playlistID the ID of the playlist that was shared
     */
    public void incrementShares(DBUser user, String playlistID) {
        if (!trackingAnalytics) return;
        PlaylistAnalytics playlistAnalytics = new PlaylistAnalytics(user.gender, Timestamp.now(), user.age);
        playlistSharesAnalyticsDocument(playlistID).update("shares_add", FieldValue.arrayUnion(playlistAnalytics.hashMap()));
        playlistGeneralAnalyticsDocument(playlistID).update("total_shares", FieldValue.increment(1));
    }

    /**
     * Decrements the overall shares analytics document for an playlist to reflect a rescinded share
     * @param user the user who performed the rescinded share
     * @param playlistID the ID of the playlist that was un-shared
     */
    public void decrementShares(DBUser user, String playlistID) {
        if (!trackingAnalytics) return;
        PlaylistAnalytics playlistAnalytics = new PlaylistAnalytics(user.gender, Timestamp.now(), user.age);
        // Rescinded shares are appended to their own array instead of removing the original entry.
        playlistSharesAnalyticsDocument(playlistID).update("shares_remove", FieldValue.arrayUnion(playlistAnalytics.hashMap()));
        playlistGeneralAnalyticsDocument(playlistID).update("total_shares", FieldValue.increment(-1));
    }

    /**
     * Increments the overall views analytics document for an playlist to reflect a new view
     * @param user the user who performed the view
     * @param playlistID the ID of the playlist that was viewed
     */
    public void incrementViews(DBUser user, String playlistID) {
        if (!trackingAnalytics) return;
        PlaylistAnalytics playlistAnalytics = new PlaylistAnalytics(user.gender, Timestamp.now(), user.age);
        playlistViewsAnalyticsDocument(playlistID).update("views_add", FieldValue.arrayUnion(playlistAnalytics.hashMap()));
        playlistGeneralAnalyticsDocument(playlistID).update("total_views", FieldValue.increment(1));
    }

    /**
     * Decrements the overall views analytics document for an playlist to reflect a rescinded view
     * @param user the user who performed the rescinded view
     * @param playlistID the ID of the playlist that was un-viewed
     */
    public void decrementViews(DBUser user, String playlistID) {
        if (!trackingAnalytics) return;
        PlaylistAnalytics playlistAnalytics = new PlaylistAnalytics(user.gender, Timestamp.now(), user.age);
        // Views follow the same add/remove logging; the net count is the add size minus the remove
        // size.
        playlistViewsAnalyticsDocument(playlistID).update("views_remove", FieldValue.arrayUnion(playlistAnalytics.hashMap()));
        // Separate write; it can succeed or fail independently of the "views_remove" append.
        playlistGeneralAnalyticsDocument(playlistID).update("total_views", FieldValue.increment(-1));
    }

}
