/*
 * Records a user's podcast follows, episode likes, downloads and plays in the user's Firestore
 * document through FirebaseUserManager.userDocument, then calls the matching
 * PodcastAnalyticsManager increment or decrement. Follows store bare podcast ids, while likes and
 * downloads store {id, podcast_id} maps, which arrayRemove must rebuild exactly to delete them.
 * Only follow and unfollow log a FirebaseAnalyticsManager event. Plays rewrite the whole
 * played_podcast_episodes list from the in-memory DBUser and are skipped while
 * PodcastAnalyticsManager reports tracking as off. No state is kept between calls.
 */
package rensabex.nasheedify.Utilities.UserManagers;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FieldValue;

import rensabex.nasheedify.Model.DBUser;
import rensabex.nasheedify.Model.Podcast.Podcast;
import rensabex.nasheedify.Model.Podcast.PodcastEpisode;
import rensabex.nasheedify.Utilities.AnalyticsManagers.FirebaseAnalyticsManager;
import rensabex.nasheedify.Utilities.AnalyticsManagers.PodcastAnalyticsManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class PodcastsUserManager {

  /**
   * Get a new manager instance.
   * @return Instance.
   */
  public static PodcastsUserManager getInstance() {
    // Each call returns a new object; the class has no fields, so instances are interchangeable.
    return new PodcastsUserManager();
  }

  public void followPodcast(Podcast podcast, DBUser user) {
    FirebaseAnalyticsManager.getInstance().logEvent("PodcastFollowed", new HashMap<String, Object>() {{
      put("message", "User Followed Podcast");
      put("podcastId", podcast.id);
      put("userId", user.id);
    }});
    // arrayUnion adds the podcast id only if it is absent, so following twice stores it once;
    // update fails if the user document does not exist.
    FirebaseUserManager.getInstance().userDocument(user.id).update(
        "followed_podcasts", FieldValue.arrayUnion(podcast.id)
    );
    PodcastAnalyticsManager.getInstance().incrementFollows(user, podcast.id);
  }

  public void unfollowPodcast(Podcast podcast, DBUser user) {
    FirebaseAnalyticsManager.getInstance().logEvent("PodcastUnfollowed", new HashMap<String, Object>() {{
      put("message", "User Unfollowed Podcast");
      put("podcastId", podcast.id);
      put("userId", user.id);
    }});
    FirebaseUserManager.getInstance().userDocument(user.id).update(
        "followed_podcasts", FieldValue.arrayRemove(podcast.id)
    );
    PodcastAnalyticsManager.getInstance().decrementFollows(user, podcast.id);
  }

  public void likePodcastEpisode(PodcastEpisode podcastEpisode, DBUser user) {
    // The entry pairs the episode id with its podcast id. The one-element array spreads through
    // arrayUnion's varargs, so the map is added as a single element.
    Map<String, Object> likedPodcastEpisode = new HashMap<>();
    Object[] likedPodcastEpisodes = new Object[1];
    likedPodcastEpisode.put("id", podcastEpisode.id);
    likedPodcastEpisode.put("podcast_id", podcastEpisode.podcastId);
    likedPodcastEpisodes[0] = likedPodcastEpisode;
    // arrayUnion compares whole maps, so liking the same episode again adds no second entry.
    FirebaseUserManager.getInstance().userDocument(user.id).update(
        "liked_podcast_episodes", FieldValue.arrayUnion(likedPodcastEpisodes)
    );
    PodcastAnalyticsManager.getInstance().incrementLikes(user, podcastEpisode.podcastId, podcastEpisode.id);
  }

  public void unlikePodcastEpisode(PodcastEpisode podcastEpisode, DBUser user) {
    Map<String, Object> likedPodcastEpisode = new HashMap<>();
    Object[] likedPodcastEpisodes = new Object[1];
    // arrayRemove matches only a stored map whose keys and values are all equal, so both id and
    // podcast_id must match what was stored.
    likedPodcastEpisode.put("id", podcastEpisode.id);
    likedPodcastEpisode.put("podcast_id", podcastEpisode.podcastId);
    likedPodcastEpisodes[0] = likedPodcastEpisode;
    FirebaseUserManager.getInstance().userDocument(user.id).update(
        "liked_podcast_episodes", FieldValue.arrayRemove(likedPodcastEpisodes)
    );
    PodcastAnalyticsManager.getInstance().decrementLikes(user, podcastEpisode.podcastId, podcastEpisode.id);
  }

  public void addDownloadPodcastEpisode(String podcastId, PodcastEpisode podcastEpisode, DBUser user) {
    Map<String, Object> downloadedPodcastEpisode = new HashMap<>();
    Object[] downloadedPodcastEpisodes = new Object[1];
    downloadedPodcastEpisode.put("id", podcastEpisode.id);
    downloadedPodcastEpisode.put("podcast_id", podcastEpisode.podcastId);
    downloadedPodcastEpisodes[0] = downloadedPodcastEpisode;
    // Downloads use the same {id, podcast_id} map shape as likes, but in a separate array field.
    FirebaseUserManager.getInstance().userDocument(user.id).update(
        "downloaded_podcast_episodes", FieldValue.arrayUnion(downloadedPodcastEpisodes)
    );
    PodcastAnalyticsManager.getInstance().incrementDownloads(user, podcastEpisode.podcastId, podcastEpisode.id);
  }

  public void removeDownloadPodcastEpisode(String podcastId, PodcastEpisode podcastEpisode, DBUser user) {
    Map<String, Object> downloadedPodcastEpisode = new HashMap<>();
    Object[] downloadedPodcastEpisodes = new Object[1];
    downloadedPodcastEpisode.put("id", podcastEpisode.id);
    downloadedPodcastEpisode.put("podcast_id", podcastEpisode.podcastId);
    downloadedPodcastEpisodes[0] = downloadedPodcastEpisode;
    // Removal rebuilds the exact map that addDownloadPodcastEpisode stored; any difference in
    // either key leaves the entry in place.
    FirebaseUserManager.getInstance().userDocument(user.id).update(
        "downloaded_podcast_episodes", FieldValue.arrayRemove(downloadedPodcastEpisodes)
    );
    PodcastAnalyticsManager.getInstance().decrementDownloads(user, podcastEpisode.podcastId, podcastEpisode.id);
  }

  public void addToRecentlyPlayedPodcastEpisode(
      final DBUser user,
      final PodcastEpisode podcastEpisode,
      final Integer amountPlayed,
      final Boolean isCompleted) {
    // With tracking off, the method returns before it touches the user's list or Firestore.
    if (!PodcastAnalyticsManager.getInstance().trackingAnalytics) { return; }
    // Unlike a played nasheed, a played episode also carries its podcast id as the last
    // constructor argument.
    DBUser.PlayedPodcastEpisode playedPodcastEpisode = new DBUser.PlayedPodcastEpisode(
        podcastEpisode.id,
        amountPlayed,
        new Timestamp(new Date()),
        isCompleted,
        podcastEpisode.podcastId
    );
    // This is the same list object the user holds, so the caller sees the reordering; it must not
    // be null.
    ArrayList<DBUser.PlayedPodcastEpisode> playedPodcastEpisodes = user.playedPodcastEpisodes;
    // Replace any earlier entry so the episode moves to the end of the list.
    playedPodcastEpisodes.removeIf(existing -> existing.id.equals(playedPodcastEpisode.id));
    playedPodcastEpisodes.add(playedPodcastEpisode);
    List<Map<String, Object>> playedPodcastEpisodeMaps = playedPodcastEpisodes
        .stream().map(DBUser.PlayedPodcastEpisode::hashMap).collect(Collectors.toList());
    FirebaseUserManager.getInstance().userDocument(user.id).update("played_podcast_episodes", playedPodcastEpisodeMaps);
  }
}
