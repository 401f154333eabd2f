/*
 * Records listener activity on a podcast into Firestore: each public method writes one event entry
 * into a per-metric document under podcasts/{id}/analytics and adjusts a running total in that
 * podcast's general_data document. The increment and decrement methods of a metric share one
 * document but append to separate _add and _remove arrays, so both directions keep a history while
 * the total holds the net count. Every public method first checks trackingAnalytics and does
 * nothing when it is false. The two writes are independent update calls, so one can succeed while
 * the other fails.
 */
package rensabex.nasheedify.Utilities.AnalyticsManagers;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import rensabex.nasheedify.Model.Analytics.PodcastAnalyticsEpisode;
import rensabex.nasheedify.Model.Analytics.PodcastFollowingAnalytics;
import rensabex.nasheedify.Model.DBUser;

public class PodcastAnalyticsManager {

    /**
     * Per-instance switch read at the start of every public method; because getInstance builds a
     * fresh object each time, setting it to false only silences calls made through that same
     * instance.
     */
    public Boolean trackingAnalytics = true;

    /**
     * Root of every path built below, resolved once per instance from the default Firestore
     * instance.
     */
    private CollectionReference podcastsCollection = FirebaseFirestore.getInstance().collection("podcasts");


    /**
     * Not a singleton: each call returns a new manager with trackingAnalytics back at true.
     */
    public static PodcastAnalyticsManager getInstance() {
        return new PodcastAnalyticsManager();
    }

    /**
     * Each path helper returns podcasts/{podcastIdFirestore}/analytics/{name}, keeping each
     * metric's event arrays in its own document.
     */
    private DocumentReference podcastFollowsAnalyticsDocument(String podcastIdFirestore) {
        return podcastsCollection.document(podcastIdFirestore).collection("analytics").document("follows_data");
    }
    private DocumentReference podcastDownloadsAnalyticsDocument(String podcastIdFirestore) {
        return podcastsCollection.document(podcastIdFirestore).collection("analytics").document("downloads_data");
    }
    private DocumentReference podcastLikesAnalyticsDocument(String podcastIdFirestore) {
        return podcastsCollection.document(podcastIdFirestore).collection("analytics").document("likes_data");
    }
    private DocumentReference podcastSharesAnalyticsDocument(String podcastIdFirestore) {
        return podcastsCollection.document(podcastIdFirestore).collection("analytics").document("shares_data");
    }
    private DocumentReference podcastStartsAnalyticsDocument(String podcastIdFirestore) {
        return podcastsCollection.document(podcastIdFirestore).collection("analytics").document("starts_data");
    }
    private DocumentReference podcastStreamsAnalyticsDocument(String podcastIdFirestore) {
        return podcastsCollection.document(podcastIdFirestore).collection("analytics").document("streams_data");
    }
    /**
     * general_data holds the total_* counters, one field per metric, that every increment and
     * decrement method adjusts.
     */
    private DocumentReference podcastGeneralAnalyticsDocument(String podcastIdFirestore) {
        return podcastsCollection.document(podcastIdFirestore).collection("analytics").document("general_data");
    }


    /**
     * Follows are tracked per podcast, so unlike the other metrics no episode id is stored; the
     * entry carries the user's gender and age with the current time.
     */
    public void incrementFollows(DBUser dbUser, String podcastIdFirestore) {
        if (!trackingAnalytics) { return; }

        PodcastFollowingAnalytics podcastFollowingAnalytic = new PodcastFollowingAnalytics(dbUser.gender, Timestamp.now(),dbUser.age);
        // arrayUnion adds the map only if an equal element is not already in follows_add; since
        // each entry holds Timestamp.now(), repeated follows normally produce distinct entries.
        // update only modifies an existing document, so follows_data must already exist.
        podcastFollowsAnalyticsDocument(podcastIdFirestore).update("follows_add", FieldValue.arrayUnion(podcastFollowingAnalytic.hashMap()));

        // FieldValue.increment is applied on the server, so concurrent follows from different
        // clients add up instead of overwriting each other.
        podcastGeneralAnalyticsDocument(podcastIdFirestore).update("total_follows", FieldValue.increment(1));
    }
    /**
     * An unfollow is appended to follows_remove rather than removed from follows_add, so both
     * arrays only grow; e.g. two follows then one unfollow leave 2 entries in follows_add, 1 in
     * follows_remove and a net change of +1 in total_follows.
     */
    public void decrementFollows(DBUser dbUser, String podcastIdFirestore) {
        if (!trackingAnalytics) { return; }

        PodcastFollowingAnalytics podcastFollowingAnalytic = new PodcastFollowingAnalytics(dbUser.gender, Timestamp.now(),dbUser.age);
        podcastFollowsAnalyticsDocument(podcastIdFirestore).update("follows_remove", FieldValue.arrayUnion(podcastFollowingAnalytic.hashMap()));

        // No floor is applied: decrementing when total_follows is 0 stores -1.
        podcastGeneralAnalyticsDocument(podcastIdFirestore).update("total_follows", FieldValue.increment(-1));
    }

    /**
     * Episode metrics store the episode id in each entry but count at podcast level, so
     * total_likes sums likes across all episodes of the podcast.
     */
    public void incrementLikes(DBUser dbUser, String podcastIdFirestore, String podcastEpisodeIdFirestore) {
        if (!trackingAnalytics) { return; }

        PodcastAnalyticsEpisode podcastAnalyticsEpisode = new PodcastAnalyticsEpisode(podcastEpisodeIdFirestore, dbUser.gender, Timestamp.now(),dbUser.age);
        podcastLikesAnalyticsDocument(podcastIdFirestore).update("likes_add", FieldValue.arrayUnion(podcastAnalyticsEpisode.hashMap()));

        podcastGeneralAnalyticsDocument(podcastIdFirestore).update("total_likes", FieldValue.increment(1));
    }
    /**
     * Writes the entry to likes_remove and takes 1 off total_likes without checking that this
     * user's like was recorded before.
     */
    public void decrementLikes(DBUser dbUser, String podcastIdFirestore, String podcastEpisodeIdFirestore) {
        if (!trackingAnalytics) { return; }

        PodcastAnalyticsEpisode podcastAnalyticsEpisode = new PodcastAnalyticsEpisode(podcastEpisodeIdFirestore, dbUser.gender, Timestamp.now(),dbUser.age);
        podcastLikesAnalyticsDocument(podcastIdFirestore).update("likes_remove", FieldValue.arrayUnion(podcastAnalyticsEpisode.hashMap()));

        podcastGeneralAnalyticsDocument(podcastIdFirestore).update("total_likes", FieldValue.increment(-1));
    }

    /**
     * Same add-and-total pattern as likes, writing to shares_data and total_shares.
     */
    public void incrementShares(DBUser dbUser, String podcastIdFirestore, String podcastEpisodeIdFirestore) {
        if (!trackingAnalytics) { return; }

        PodcastAnalyticsEpisode podcastAnalyticsEpisode = new PodcastAnalyticsEpisode(podcastEpisodeIdFirestore, dbUser.gender, Timestamp.now(),dbUser.age);
        podcastSharesAnalyticsDocument(podcastIdFirestore).update("shares_add", FieldValue.arrayUnion(podcastAnalyticsEpisode.hashMap()));

        podcastGeneralAnalyticsDocument(podcastIdFirestore).update("total_shares", FieldValue.increment(1));
    }
    /**
     * Unshare entries go to shares_remove; total_shares loses 1 whatever its prior value.
     */
    public void decrementShares(DBUser dbUser, String podcastIdFirestore, String podcastEpisodeIdFirestore) {
        if (!trackingAnalytics) { return; }

        PodcastAnalyticsEpisode podcastAnalyticsEpisode = new PodcastAnalyticsEpisode(podcastEpisodeIdFirestore, dbUser.gender, Timestamp.now(),dbUser.age);
        podcastSharesAnalyticsDocument(podcastIdFirestore).update("shares_remove", FieldValue.arrayUnion(podcastAnalyticsEpisode.hashMap()));

        podcastGeneralAnalyticsDocument(podcastIdFirestore).update("total_shares", FieldValue.increment(-1));
    }

    /**
     * Records one start event for the given episode in starts_data and raises total_starts.
     */
    public void incrementStarts(DBUser dbUser, String podcastIdFirestore, String podcastEpisodeIdFirestore) {
        if (!trackingAnalytics) { return; }

        PodcastAnalyticsEpisode podcastAnalyticsEpisode = new PodcastAnalyticsEpisode(podcastEpisodeIdFirestore, dbUser.gender, Timestamp.now(),dbUser.age);
        podcastStartsAnalyticsDocument(podcastIdFirestore).update("starts_add", FieldValue.arrayUnion(podcastAnalyticsEpisode.hashMap()));

        podcastGeneralAnalyticsDocument(podcastIdFirestore).update("total_starts", FieldValue.increment(1));
    }
    /**
     * Counterpart writing to starts_remove and lowering total_starts by 1.
     */
    public void decrementStarts(DBUser dbUser, String podcastIdFirestore, String podcastEpisodeIdFirestore) {
        if (!trackingAnalytics) { return; }

        PodcastAnalyticsEpisode podcastAnalyticsEpisode = new PodcastAnalyticsEpisode(podcastEpisodeIdFirestore, dbUser.gender, Timestamp.now(),dbUser.age);
        podcastStartsAnalyticsDocument(podcastIdFirestore).update("starts_remove", FieldValue.arrayUnion(podcastAnalyticsEpisode.hashMap()));

        podcastGeneralAnalyticsDocument(podcastIdFirestore).update("total_starts", FieldValue.increment(-1));
    }

    /**
     * Records one stream event for the episode in streams_data and raises total_streams.
     */
    public void incrementStreams(DBUser dbUser, String podcastIdFirestore, String podcastEpisodeIdFirestore) {
        if (!trackingAnalytics) { return; }

        PodcastAnalyticsEpisode podcastAnalyticsEpisode = new PodcastAnalyticsEpisode(podcastEpisodeIdFirestore, dbUser.gender, Timestamp.now(),dbUser.age);
        podcastStreamsAnalyticsDocument(podcastIdFirestore).update("streams_add", FieldValue.arrayUnion(podcastAnalyticsEpisode.hashMap()));

        podcastGeneralAnalyticsDocument(podcastIdFirestore).update("total_streams", FieldValue.increment(1));
    }
    /**
     * Counterpart writing to streams_remove and lowering total_streams by 1.
     */
    public void decrementStreams(DBUser dbUser, String podcastIdFirestore, String podcastEpisodeIdFirestore) {
        if (!trackingAnalytics) { return; }

        PodcastAnalyticsEpisode podcastAnalyticsEpisode = new PodcastAnalyticsEpisode(podcastEpisodeIdFirestore, dbUser.gender, Timestamp.now(),dbUser.age);
        podcastStreamsAnalyticsDocument(podcastIdFirestore).update("streams_remove", FieldValue.arrayUnion(podcastAnalyticsEpisode.hashMap()));

        podcastGeneralAnalyticsDocument(podcastIdFirestore).update("total_streams", FieldValue.increment(-1));
    }

    /**
     * Records one download event for the episode in downloads_data and raises total_downloads.
     */
    public void incrementDownloads(DBUser dbUser, String podcastIdFirestore, String podcastEpisodeIdFirestore) {
        if (!trackingAnalytics) { return; }

        PodcastAnalyticsEpisode podcastAnalyticsEpisode = new PodcastAnalyticsEpisode(podcastEpisodeIdFirestore, dbUser.gender, Timestamp.now(),dbUser.age);
        podcastDownloadsAnalyticsDocument(podcastIdFirestore).update("downloads_add", FieldValue.arrayUnion(podcastAnalyticsEpisode.hashMap()));

        podcastGeneralAnalyticsDocument(podcastIdFirestore).update("total_downloads", FieldValue.increment(1));
    }
    /**
     * Counterpart writing to downloads_remove and lowering total_downloads by 1.
     */
    public void decrementDownloads(DBUser dbUser, String podcastIdFirestore, String podcastEpisodeIdFirestore) {
        if (!trackingAnalytics) { return; }

        PodcastAnalyticsEpisode podcastAnalyticsEpisode = new PodcastAnalyticsEpisode(podcastEpisodeIdFirestore, dbUser.gender, Timestamp.now(),dbUser.age);
        podcastDownloadsAnalyticsDocument(podcastIdFirestore).update("downloads_remove", FieldValue.arrayUnion(podcastAnalyticsEpisode.hashMap()));

        podcastGeneralAnalyticsDocument(podcastIdFirestore).update("total_downloads", FieldValue.increment(-1));
    }


}
