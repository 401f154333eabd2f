package rensabex.nasheedify.Utilities.AnalyticsManagers;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import rensabex.nasheedify.Model.Analytics.ArtistAnalytics;
import rensabex.nasheedify.Model.DBUser;

/**
 * Same layout as the album manager, rooted at artists/{artistID}/analytics. Each event appends one
 * entry to a detail array and changes one total in "general_data".
 */
public class ArtistAnalyticsManager {
    private CollectionReference artistsCollection;
    /**
     * Every metric method checks this first. Because getInstance creates a new object each time,
     * the setting does not carry over between instances.
     */
    public Boolean trackingAnalytics = true;

    /**
     * Returns a fresh manager on every call rather than a shared one.
     */
    public static ArtistAnalyticsManager getInstance() {
        return new ArtistAnalyticsManager();
    }

    public ArtistAnalyticsManager() {
        FirebaseFirestore database = FirebaseFirestore.getInstance();
        this.artistsCollection = database.collection("artists");
    }

    // DOCUMENT REFS

    private DocumentReference artistFollowsAnalyticsDocument(String artistID) {
        // Document names here are shared with the other managers. Renaming one splits the data
        // between the old and new paths.
        return artistsCollection.document(artistID).collection("analytics").document("follows_data");
    }

    private DocumentReference artistSharesAnalyticsDocument(String artistID) {
        return artistsCollection.document(artistID).collection("analytics").document("shares_data");
    }

    private DocumentReference artistViewsAnalyticsDocument(String artistID) {
        return artistsCollection.document(artistID).collection("analytics").document("views_data");
    }

    private DocumentReference artistGeneralAnalyticsDocument(String artistID) {
        return artistsCollection.document(artistID).collection("analytics").document("general_data");
    }

    // METRICS

    /**
     * Increments the overall follows analytics document for an artist to reflect a new follow
     * @param user the user who performed the follow
     * @param artistID the ID of the artist that was followed
     */
    public void incrementFollows(DBUser user, String artistID) {
        if (!trackingAnalytics) return;
        ArtistAnalytics artistAnalytics = new ArtistAnalytics(user.gender, Timestamp.now(), user.age);
        // update() needs "follows_data" to exist already; this call does not create it. arrayUnion
        // drops exact duplicates, so the entry relies on Timestamp.now() to differ from earlier
        // ones.
        artistFollowsAnalyticsDocument(artistID).update("follows_add", FieldValue.arrayUnion(artistAnalytics.hashMap()));
        // Runs as a separate write from the array update, so one can succeed while the other
        // fails.
        artistGeneralAnalyticsDocument(artistID).update("total_follows", FieldValue.increment(1));
    }

    /**
     * Decrements the overall follows analytics document for an artist to reflect an un-follow
     * @param user the user who performed the un-follow
     * @param artistID the ID of the artist that was followed
     */
    public void decrementFollows(DBUser user, String artistID) {
        if (!trackingAnalytics) return;
        ArtistAnalytics artistAnalytics = new ArtistAnalytics(user.gender, Timestamp.now(), user.age);
        // Un-follows append to "follows_remove"; "follows_add" is never shrunk.
        artistFollowsAnalyticsDocument(artistID).update("follows_remove", FieldValue.arrayUnion(artistAnalytics.hashMap()));
        // The total can go negative if decrements outnumber increments.
        artistGeneralAnalyticsDocument(artistID).update("total_follows", FieldValue.increment(-1));
    }

    /**
     * Increments the overall shares analytics document for an artist to reflect a new share
     * @param user the user who performed the share
     * @param artistID the ID of the artist that was shared
     */
    public void incrementShares(DBUser user, String artistID) {
        if (!trackingAnalytics) return;
        ArtistAnalytics artistAnalytics = new ArtistAnalytics(user.gender, Timestamp.now(), user.age);
        artistSharesAnalyticsDocument(artistID).update("shares_add", FieldValue.arrayUnion(artistAnalytics.hashMap()));
        artistGeneralAnalyticsDocument(artistID).update("total_shares", FieldValue.increment(1));
    }

    /**
     * Decrements the overall shares analytics document for an artist to reflect a rescinded share
     * @param user the user who performed the rescinded share
     * @param artistID the ID of the artist that was un-shared
     */
    public void decrementShares(DBUser user, String artistID) {
        if (!trackingAnalytics) return;
        ArtistAnalytics artistAnalytics = new ArtistAnalytics(user.gender, Timestamp.now(), user.age);
        // Rescinded shares are recorded in their own array, next to the decrement of
        // "total_shares".
        artistSharesAnalyticsDocument(artistID).update("shares_remove", FieldValue.arrayUnion(artistAnalytics.hashMap()));
        artistGeneralAnalyticsDocument(artistID).update("total_shares", FieldValue.increment(-1));
    }

    /**
     * Increments the overall views analytics document for an artist to reflect a new view
     * @param user the user who performed the view
     * @param artistID the ID of the artist that was viewed
     */
    public void incrementViews(DBUser user, String artistID) {
        if (!trackingAnalytics) return;
        ArtistAnalytics artistAnalytics = new ArtistAnalytics(user.gender, Timestamp.now(), user.age);
        artistViewsAnalyticsDocument(artistID).update("views_add", FieldValue.arrayUnion(artistAnalytics.hashMap()));
        artistGeneralAnalyticsDocument(artistID).update("total_views", FieldValue.increment(1));
    }

    /**
     * Decrements the overall views analytics document for an artist to reflect a rescinded view
     * @param user the user who performed the rescinded view
     * @param artistID the ID of the artist that was un-viewed
     */
    public void decrementViews(DBUser user, String artistID) {
        if (!trackingAnalytics) return;
        ArtistAnalytics artistAnalytics = new ArtistAnalytics(user.gender, Timestamp.now(), user.age);
        // Same add/remove pairing for views: the net count is views_add size minus views_remove
        // size.
        artistViewsAnalyticsDocument(artistID).update("views_remove", FieldValue.arrayUnion(artistAnalytics.hashMap()));
        artistGeneralAnalyticsDocument(artistID).update("total_views", FieldValue.increment(-1));
    }

}
