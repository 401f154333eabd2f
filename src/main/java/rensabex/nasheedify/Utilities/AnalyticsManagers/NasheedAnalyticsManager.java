package rensabex.nasheedify.Utilities.AnalyticsManagers;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import rensabex.nasheedify.Model.Analytics.NasheedAnalytics;
import rensabex.nasheedify.Model.Analytics.NasheedPlaylistAnalytics;
import rensabex.nasheedify.Model.DBUser;

/**
 * Writes nasheed analytics under nasheeds/{nasheedID}/analytics. It also covers likes, starts,
 * streams and downloads, on top of shares and playlist adds.
 */
public class NasheedAnalyticsManager {
    private CollectionReference nasheedsCollection;
    /**
     * Every public metric method returns early when this is false. The value belongs to one
     * instance only.
     */
    public Boolean trackingAnalytics = true;

    /**
     * Returns a new instance each time; there is no shared state between callers.
     */
    public static NasheedAnalyticsManager getInstance() {
        return new NasheedAnalyticsManager();
    }

    public NasheedAnalyticsManager() {
        FirebaseFirestore database = FirebaseFirestore.getInstance();
        this.nasheedsCollection = database.collection("nasheeds");
    }

    // DOCUMENT REFS

    private DocumentReference nasheedFollowsAnalyticsDocument(String nasheedID) {
        // Playlist adds are stored in "follows_data", under the follows field names, not in a
        // playlist-specific document.
        return nasheedsCollection.document(nasheedID).collection("analytics").document("follows_data");
    }

    private DocumentReference nasheedDownloadsAnalyticsDocument(String nasheedID) {
        return nasheedsCollection.document(nasheedID).collection("analytics").document("downloads_data");
    }

    private DocumentReference nasheedLikesAnalyticsDocument(String nasheedID) {
        return nasheedsCollection.document(nasheedID).collection("analytics").document("likes_data");
    }

    private DocumentReference nasheedSharesAnalyticsDocument(String nasheedID) {
        return nasheedsCollection.document(nasheedID).collection("analytics").document("shares_data");
    }

    private DocumentReference nasheedStartsAnalyticsDocument(String nasheedID) {
        return nasheedsCollection.document(nasheedID).collection("analytics").document("starts_data");
    }

    private DocumentReference nasheedStreamsAnalyticsDocument(String nasheedID) {
        return nasheedsCollection.document(nasheedID).collection("analytics").document("streams_data");
    }

    private DocumentReference nasheedGeneralAnalyticsDocument(String nasheedID) {
        return nasheedsCollection.document(nasheedID).collection("analytics").document("general_data");
    }

    // METRICS

    /**
     * Increments the playlist-add analytics document for a nasheed to reflect a new add
     * @param user the user who performed the add
     * @param nasheedID the ID of the nasheed that was added
     * @param playlistID the playlist the nasheed was added to
     */
    public void incrementPlaylistAdds(DBUser user, String nasheedID, String playlistID) {
        // Update playlist-add analytics document
        if (!trackingAnalytics) return;
        // Unlike the other events, this entry also carries the playlist ID. That lets adds of the
        // same nasheed to different playlists be told apart.
        NasheedPlaylistAnalytics nasheedPlaylistAnalytics = new NasheedPlaylistAnalytics(playlistID, user.gender, Timestamp.now(), user.age);
        // arrayUnion ignores an entry equal to one already present. The playlist ID plus timestamp
        // keeps separate adds as separate entries. The document must exist, because update() will
        // not create it.
        nasheedFollowsAnalyticsDocument(nasheedID).update("follows_add", FieldValue.arrayUnion(nasheedPlaylistAnalytics.hashMap()));
        // Playlist adds are counted in "total_follows", so that total measures additions to
        // playlists.
        nasheedGeneralAnalyticsDocument(nasheedID).update("total_follows", FieldValue.increment(1));
    }

    /**
     * Decrements the playlist-add analytics document for a nasheed to reflect a rescinded add
     * @param user the user who performed the rescinded add
     * @param nasheedID the ID of the nasheed that was un-added
     * @param playlistID the playlist the nasheed was removed from
     */
    public void decrementPlaylistAdds(DBUser user, String nasheedID, String playlistID) {
        // Update playlist-add analytics document
        if (!trackingAnalytics) return;
        NasheedPlaylistAnalytics nasheedPlaylistAnalytics = new NasheedPlaylistAnalytics(playlistID, user.gender, Timestamp.now(), user.age);
        // Removals from a playlist are appended to "follows_remove". The matching "follows_add"
        // entry is kept.
        nasheedFollowsAnalyticsDocument(nasheedID).update("follows_remove", FieldValue.arrayUnion(nasheedPlaylistAnalytics.hashMap()));
        // This write is separate from the array append and can go below zero; nothing here clamps
        // it.
        nasheedGeneralAnalyticsDocument(nasheedID).update("total_follows", FieldValue.increment(-1));
    }

    /**
     * Increments the likes data analytics document for a nasheed to reflect a new like
     * @param user the user who performed the like
     * @param nasheedID the ID of the nasheed that was liked
     */
    public void incrementLikes(DBUser user, String nasheedID) {
        // Update likes data analytics document
        if (!trackingAnalytics) return;

        NasheedAnalytics likesAnalytics = new NasheedAnalytics(user.gender, Timestamp.now(), user.age);
        // The like is appended to "likes_add". Un-likes never remove it; they add to
        // "likes_remove" instead.
        nasheedLikesAnalyticsDocument(nasheedID).update("likes_add", FieldValue.arrayUnion(likesAnalytics.hashMap()));
        // Separate from the array write, so a failure in one leaves the other applied.
        nasheedGeneralAnalyticsDocument(nasheedID).update("total_likes", FieldValue.increment(1));
    }

    /**
     * Decrements the likes data analytics document for a nasheed to reflect a rescinded like
     * @param user the user who performed the rescinded like
     * @param nasheedID the ID of the nasheed that was un-liked
     */
    public void decrementLikes(DBUser user, String nasheedID) {
        // Update likes analytics document
        if (!trackingAnalytics) return;
        NasheedAnalytics likesAnalytics = new NasheedAnalytics(user.gender, Timestamp.now(), user.age);
        // Net likes can be computed as the size of likes_add minus the size of likes_remove.
        nasheedLikesAnalyticsDocument(nasheedID).update("likes_remove", FieldValue.arrayUnion(likesAnalytics.hashMap()));
        nasheedGeneralAnalyticsDocument(nasheedID).update("total_likes", FieldValue.increment(-1));
    }

    /**
     * Increments the shares analytics document for a nasheed to reflect a new share
     * @param user the user who performed the share
     * @param nasheedID the ID of the nasheed that was shared
     */
    public void incrementShares(DBUser user, String nasheedID) {
        // Update shares analytics document
        if (!trackingAnalytics) return;
        NasheedAnalytics shareAnalytics = new NasheedAnalytics(user.gender, Timestamp.now(), user.age);
        // Same two-write pattern for shares: a detail entry plus a change to the total in
        // "general_data".
        nasheedSharesAnalyticsDocument(nasheedID).update("shares_add", FieldValue.arrayUnion(shareAnalytics.hashMap()));
        nasheedGeneralAnalyticsDocument(nasheedID).update("total_shares", FieldValue.increment(1));
    }

    /**
     * Decrements the shares analytics document for a nasheed to reflect a rescinded share
     * @param user the user who rescinded the share
     * @param nasheedID the ID of the nasheed that was un-shared
     */
    public void decrementShares(DBUser user, String nasheedID) {
        // Update shares analytics document
        if (!trackingAnalytics) return;
        NasheedAnalytics shareAnalytics = new NasheedAnalytics(user.gender, Timestamp.now(), user.age);
        nasheedSharesAnalyticsDocument(nasheedID).update("shares_remove", FieldValue.arrayUnion(shareAnalytics.hashMap()));
        nasheedGeneralAnalyticsDocument(nasheedID).update("total_shares", FieldValue.increment(-1));
    }

    /**
     * Increments the starts analytics document for a nasheed to reflect a new start
     * @param user the user who started the nasheed
     * @param nasheedID the ID of the nasheed that was started
     */
    public void incrementStarts(DBUser user, String nasheedID) {
        // Update starts analytics document
        if (!trackingAnalytics) return;
        NasheedAnalytics startAnalytics = new NasheedAnalytics(user.gender, Timestamp.now(), user.age);
        // Starts get their own document, separate from streams. Callers decide which event a
        // playback counts as.
        nasheedStartsAnalyticsDocument(nasheedID).update("starts_add", FieldValue.arrayUnion(startAnalytics.hashMap()));
        nasheedGeneralAnalyticsDocument(nasheedID).update("total_starts", FieldValue.increment(1));
    }

    /**
     * Decrements the starts analytics document for a nasheed to reflect a rescinded start
     * @param user the user whose nasheed playback was dismissed
     * @param nasheedID the ID of the nasheed that was un-started
     */
    public void decrementStarts(DBUser user, String nasheedID) {
        // Update starts analytics document
        if (!trackingAnalytics) return;
        NasheedAnalytics startAnalytics = new NasheedAnalytics(user.gender, Timestamp.now(), user.age);
        // Dismissed starts are logged as removals, and "total_starts" goes down by one.
        nasheedStartsAnalyticsDocument(nasheedID).update("starts_remove", FieldValue.arrayUnion(startAnalytics.hashMap()));
        nasheedGeneralAnalyticsDocument(nasheedID).update("total_starts", FieldValue.increment(-1));
    }

    /**
     * Increments the streams analytics document for a nasheed to reflect a new stream
     * @param user the user streaming the nasheed
     * @param nasheedID the ID of the nasheed that was streamed
     */
    public void incrementStreams(DBUser user, String nasheedID) {
        // Update streams analytics document
        if (!trackingAnalytics) return;
        NasheedAnalytics streamAnalytics = new NasheedAnalytics(user.gender, Timestamp.now(), user.age);
        // Streams are tracked separately from starts, in their own "streams_data" document.
        nasheedStreamsAnalyticsDocument(nasheedID).update("streams_add", FieldValue.arrayUnion(streamAnalytics.hashMap()));
        nasheedGeneralAnalyticsDocument(nasheedID).update("total_streams", FieldValue.increment(1));
    }

    /**
     * Decrements the streams analytics document for a nasheed to reflect a dismissed stream
     * @param user the user whose nasheed stream was dismissed
     * @param nasheedID the ID of the nasheed that was stopped from playing
     */
    public void decrementStreams(DBUser user, String nasheedID) {
        // Update streams analytics document
        if (!trackingAnalytics) return;
        NasheedAnalytics streamAnalytics = new NasheedAnalytics(user.gender, Timestamp.now(), user.age);
        // Both the removal log and the lower total are kept, so the history of a dismissed stream
        // is preserved.
        nasheedStreamsAnalyticsDocument(nasheedID).update("streams_remove", FieldValue.arrayUnion(streamAnalytics.hashMap()));
        nasheedGeneralAnalyticsDocument(nasheedID).update("total_streams", FieldValue.increment(-1));
    }

    /**
     * Increments the downloads analytics document for a nasheed to reflect a new download
     * @param user the user downloading the nasheed
     * @param nasheedID the ID of the nasheed that was downloaded
     */
    public void incrementDownloads(DBUser user, String nasheedID) {
        // Update downloads analytics document
        if (!trackingAnalytics) return;
        NasheedAnalytics downloadsAnalytics = new NasheedAnalytics(user.gender, Timestamp.now(), user.age);
        // "downloads_data" must already exist, because update() fails on a missing document.
        nasheedDownloadsAnalyticsDocument(nasheedID).update("downloads_add", FieldValue.arrayUnion(downloadsAnalytics.hashMap()));
        nasheedGeneralAnalyticsDocument(nasheedID).update("total_downloads", FieldValue.increment(1));
    }

    /**
     * Decrements the downloads analytics document for a nasheed to reflect a dismissed download
     * @param user the user whose nasheed download was dismissed
     * @param nasheedID the ID of the nasheed whose download was dismissed
     */
    public void decrementDownloads(DBUser user, String nasheedID) {
        // Update downloads analytics document
        if (!trackingAnalytics) return;
        NasheedAnalytics downloadsAnalytics = new NasheedAnalytics(user.gender, Timestamp.now(), user.age);
        // Dismissed downloads are appended, not deleted. "total_downloads" may go negative if
        // calls are unbalanced.
        nasheedDownloadsAnalyticsDocument(nasheedID).update("downloads_remove", FieldValue.arrayUnion(downloadsAnalytics.hashMap()));
        nasheedGeneralAnalyticsDocument(nasheedID).update("total_downloads", FieldValue.increment(-1));
    }

}
