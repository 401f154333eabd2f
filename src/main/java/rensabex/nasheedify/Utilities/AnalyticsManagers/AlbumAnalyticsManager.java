package rensabex.nasheedify.Utilities.AnalyticsManagers;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import rensabex.nasheedify.Model.Analytics.AlbumAnalytics;
import rensabex.nasheedify.Model.DBUser;

/**
 * Writes per-user analytics for one album into the "analytics" subcollection under
 * albums/{albumID}. Each event touches two documents: a detail array and a running total in
 * "general_data".
 */
public class AlbumAnalyticsManager {
    private CollectionReference albumsCollection;
    /**
     * Checked at the top of every metric method; set it to false on an instance to make all its
     * calls no-ops. It is per instance, and getInstance returns a new instance each time, so
     * clearing it on one instance does not affect another.
     */
    public Boolean trackingAnalytics = true;

    /**
     * Not a singleton: every call builds a new manager, with trackingAnalytics reset to true.
     */
    public static AlbumAnalyticsManager getInstance() {
        return new AlbumAnalyticsManager();
    }

    public AlbumAnalyticsManager() {
        FirebaseFirestore database = FirebaseFirestore.getInstance();
        this.albumsCollection = database.collection("albums");
    }

    // DOCUMENT REFS

    private DocumentReference albumFollowsAnalyticsDocument(String albumID) {
        // All four refs share the path albums/{albumID}/analytics/{name}. The document names must
        // match what readers of these analytics expect.
        return albumsCollection.document(albumID).collection("analytics").document("follows_data");
    }

    private DocumentReference albumSharesAnalyticsDocument(String albumID) {
        return albumsCollection.document(albumID).collection("analytics").document("shares_data");
    }

    private DocumentReference albumViewsAnalyticsDocument(String albumID) {
        return albumsCollection.document(albumID).collection("analytics").document("views_data");
    }

    private DocumentReference albumGeneralAnalyticsDocument(String albumID) {
        return albumsCollection.document(albumID).collection("analytics").document("general_data");
    }

    // METRICS

    /**
     * Increments the overall follows analytics document for an album to reflect a new follow
     * @param user the user who performed the follow
     * @param albumID the ID of the album that was followed
     */
    public void incrementFollows(DBUser user, String albumID) {
        if (!trackingAnalytics) return;
        AlbumAnalytics albumAnalytics = new AlbumAnalytics(user.gender, Timestamp.now(), user.age);
        // update() fails if the document does not exist yet, so "follows_data" must be created
        // beforehand. arrayUnion skips an entry equal to one already stored, so the timestamp is
        // what keeps repeat events distinct.
        albumFollowsAnalyticsDocument(albumID).update("follows_add", FieldValue.arrayUnion(albumAnalytics.hashMap()));
        // The two writes are separate and not atomic. If one fails, the array and the total can
        // disagree.
        albumGeneralAnalyticsDocument(albumID).update("total_follows", FieldValue.increment(1));
    }

    /**
     * Decrements the overall follows analytics document for an album to reflect an un-follow
     * @param user the user who performed the un-follow
     * @param albumID the ID of the album that was followed
     */
    public void decrementFollows(DBUser user, String albumID) {
        if (!trackingAnalytics) return;
        AlbumAnalytics albumAnalytics = new AlbumAnalytics(user.gender, Timestamp.now(), user.age);
        // Un-follows go into a separate "follows_remove" array instead of being taken out of
        // "follows_add". Both histories are kept, and the net count is add minus remove.
        albumFollowsAnalyticsDocument(albumID).update("follows_remove", FieldValue.arrayUnion(albumAnalytics.hashMap()));
        // Nothing stops this from going below zero if there are more decrements than increments.
        albumGeneralAnalyticsDocument(albumID).update("total_follows", FieldValue.increment(-1));
    }

    /**
     * Increments the overall shares analytics document for an album to reflect a new share
     * @param user the user who performed the share
     * @param albumID the ID of the album that was shared
     */
    public void incrementShares(DBUser user, String albumID) {
        if (!trackingAnalytics) return;
        AlbumAnalytics albumAnalytics = new AlbumAnalytics(user.gender, Timestamp.now(), user.age);
        albumSharesAnalyticsDocument(albumID).update("shares_add", FieldValue.arrayUnion(albumAnalytics.hashMap()));
        albumGeneralAnalyticsDocument(albumID).update("total_shares", FieldValue.increment(1));
    }

    /**
     * Decrements the overall shares analytics document for an album to reflect a rescinded share
     * @param user the user who performed the rescinded share
     * @param albumID the ID of the album that was un-shared
     */
    public void decrementShares(DBUser user, String albumID) {
        if (!trackingAnalytics) return;
        AlbumAnalytics albumAnalytics = new AlbumAnalytics(user.gender, Timestamp.now(), user.age);
        // Same pattern as the follows methods: append to "shares_remove" and take one from
        // "total_shares".
        albumSharesAnalyticsDocument(albumID).update("shares_remove", FieldValue.arrayUnion(albumAnalytics.hashMap()));
        albumGeneralAnalyticsDocument(albumID).update("total_shares", FieldValue.increment(-1));
    }

    /**
     * Increments the overall views analytics document for an album to reflect a new view
     * @param user the user who performed the view
     * @param albumID the ID of the album that was viewed
     */
    public void incrementViews(DBUser user, String albumID) {
        if (!trackingAnalytics) return;
        AlbumAnalytics albumAnalytics = new AlbumAnalytics(user.gender, Timestamp.now(), user.age);
        albumViewsAnalyticsDocument(albumID).update("views_add", FieldValue.arrayUnion(albumAnalytics.hashMap()));
        albumGeneralAnalyticsDocument(albumID).update("total_views", FieldValue.increment(1));
    }

    /**
     * Decrements the overall views analytics document for an album to reflect a rescinded view
     * @param user the user who performed the rescinded view
     * @param albumID the ID of the album that was un-viewed
     */
    public void decrementViews(DBUser user, String albumID) {
        if (!trackingAnalytics) return;
        AlbumAnalytics albumAnalytics = new AlbumAnalytics(user.gender, Timestamp.now(), user.age);
        // Removed views are logged, not deleted. "total_views" drops by one while "views_add"
        // stays unchanged.
        albumViewsAnalyticsDocument(albumID).update("views_remove", FieldValue.arrayUnion(albumAnalytics.hashMap()));
        albumGeneralAnalyticsDocument(albumID).update("total_views", FieldValue.increment(-1));
    }

}
