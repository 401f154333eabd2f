/*
 * Records a user's likes, downloads and plays of nasheeds in the user's Firestore document, which
 * it reaches through FirebaseUserManager.userDocument. Likes and downloads edit an id array with
 * arrayUnion or arrayRemove, then call the matching NasheedAnalyticsManager increment or
 * decrement; likes and plays also log a FirebaseAnalyticsManager event first. Plays instead
 * rebuild the whole played list from the in-memory DBUser and overwrite the stored field. They are
 * skipped entirely while NasheedAnalyticsManager reports tracking as off.
 */
package rensabex.nasheedify.Utilities.UserManagers;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FieldValue;

import rensabex.nasheedify.Model.DBUser;
import rensabex.nasheedify.Model.Nasheed;
import rensabex.nasheedify.Utilities.AnalyticsManagers.FirebaseAnalyticsManager;
import rensabex.nasheedify.Utilities.AnalyticsManagers.NasheedAnalyticsManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class NasheedsUserManager {

  /**
   * Get a new manager instance.
   * @return Instance.
   */
  public static NasheedsUserManager getInstance() {
    // Each call returns a fresh object rather than a shared one; since the class has no fields,
    // any instance behaves the same.
    return new NasheedsUserManager();
  }

  public void likeNasheed(Nasheed nasheed, DBUser user) {
    FirebaseAnalyticsManager.getInstance().logEvent("NasheedLiked", new HashMap<String, Object>() {{
      put("message", "User Liked Album");
      put("nasheedId", nasheed.id);
      put("userId", user.id);
    }});
    // arrayUnion adds the id only if it is not already in the array, so liking twice leaves a
    // single entry; update fails if the user document does not exist.
    FirebaseUserManager.getInstance().userDocument(user.id).update(
        "liked_nasheeds", FieldValue.arrayUnion(nasheed.id)
    );
    NasheedAnalyticsManager.getInstance().incrementLikes(user, nasheed.id);
  }

  public void unlikeNasheed(Nasheed nasheed, DBUser user) {
    FirebaseAnalyticsManager.getInstance().logEvent("NasheedUnliked", new HashMap<String, Object>() {{
      put("message", "User Unliked Album");
      put("nasheedId", nasheed.id);
      put("userId", user.id);
    }});
    // arrayRemove deletes every copy of the id and changes nothing if it is absent.
    FirebaseUserManager.getInstance().userDocument(user.id).update(
        "liked_nasheeds", FieldValue.arrayRemove(nasheed.id)
    );
    NasheedAnalyticsManager.getInstance().decrementLikes(user, nasheed.id);
  }

  public void addDownloadNasheed(Nasheed nasheed, DBUser user) {
    FirebaseUserManager.getInstance().userDocument(user.id).update(
        "downloaded_nasheeds", FieldValue.arrayUnion(nasheed.id)
    );
    NasheedAnalyticsManager.getInstance().incrementDownloads(user, nasheed.id);
  }

  public void removeDownloadNasheed(Nasheed nasheed, DBUser user) {
    FirebaseUserManager.getInstance().userDocument(user.id).update(
        "downloaded_nasheeds", FieldValue.arrayRemove(nasheed.id)
    );
    NasheedAnalyticsManager.getInstance().decrementDownloads(user, nasheed.id);
  }

  public void addToRecentlyPlayedNasheeds(
      final DBUser user,
      final Nasheed nasheed,
      final Integer amountPlayed,
      final Boolean isCompleted) {
    // With tracking off, nothing is logged, the in-memory list is left as it is and no write is
    // made.
    if (!NasheedAnalyticsManager.getInstance().trackingAnalytics) { return; }
    DBUser.PlayedNasheed playedNasheed = new DBUser.PlayedNasheed(
        nasheed.id,
        amountPlayed,
        new Timestamp(new Date()),
        isCompleted
    );
    FirebaseAnalyticsManager.getInstance().logEvent("AddedToRecentlyPlayedNasheeds", new HashMap<String, Object>() {{
      put("message", "Added To Recently Played Nasheeds");
      put("duration", amountPlayed);
      put("nasheedId", nasheed.id);
      put("isCompleted", isCompleted);
      put("userId", user.id);
    }});
    // This is the user's own list, not a copy, so the caller's DBUser sees the reordering; it must
    // not be null.
    ArrayList<DBUser.PlayedNasheed> playedNasheeds = user.playedNasheeds;
    // Replace any earlier entry so the nasheed moves to the end of the list.
    playedNasheeds.removeIf(existing -> existing.id.equals(playedNasheed.id));
    playedNasheeds.add(playedNasheed);
    // Example: with the order [A, B, C] and B played again, removeIf gives [A, C] and add gives
    // [A, C, B]; every entry is then turned into a map and the stored field is replaced as a
    // whole.
    List<Map<String, Object>> playedNasheedMaps = playedNasheeds.stream().map(DBUser.PlayedNasheed::hashMap).collect(Collectors.toList());
    FirebaseUserManager.getInstance().userDocument(user.id).update("played_nasheeds", playedNasheedMaps);
  }
}
