/*
 * Manages playlist documents, which live under FirebaseUserManager's playlistsCollection keyed by
 * playlist id. It also handles the "nasheeds" id array inside each playlist and the
 * saved_playlists entries in a user's document. Most methods log a FirebaseAnalyticsManager event,
 * make one Firestore write, and then call PlaylistAnalyticsManager for follows or
 * NasheedAnalyticsManager for playlist adds. Creating a playlist writes its document first and
 * then seeds an analytics subcollection with empty change arrays and zero totals. No state is kept
 * between calls.
 */
package rensabex.nasheedify.Utilities.UserManagers;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.SetOptions;

import rensabex.nasheedify.Model.DBUser;
import rensabex.nasheedify.Model.Nasheed;
import rensabex.nasheedify.Model.Playlist;
import rensabex.nasheedify.Utilities.AnalyticsManagers.FirebaseAnalyticsManager;
import rensabex.nasheedify.Utilities.AnalyticsManagers.NasheedAnalyticsManager;
import rensabex.nasheedify.Utilities.AnalyticsManagers.PlaylistAnalyticsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PlaylistsUserManager {

  /**
   * Get a new manager instance.
   * @return Instance.
   */
  public static PlaylistsUserManager getInstance() {
    // Each call returns a new object; with no fields in the class, instances are interchangeable.
    return new PlaylistsUserManager();
  }

  public void createPlaylist(Playlist playlist) {
    FirebaseAnalyticsManager.getInstance().logEvent("PlaylistCreated", new HashMap<String, Object>() {{
      put("message", "User Created Playlist");
      put("playlistId", playlist.id);
    }});
    // set without options replaces the whole document, so reusing the id of an existing playlist
    // overwrites it.
    FirebaseUserManager.getInstance().playlistsCollection.document(playlist.id).set(playlist.hashMap());
    createPlaylistAnalytics(playlist);
  }

  private void createPlaylistAnalytics(Playlist playlist) {
    // Seeds four documents in the playlist's analytics subcollection. Each of follows, shares and
    // views gets a document with an add array and a remove array, and general_data holds the three
    // totals, all starting at zero.
    CollectionReference analytics =
        FirebaseUserManager.getInstance().playlistsCollection.document(playlist.id).collection("analytics");

    // One empty list is shared by all six array fields; it is only serialized, so each field is
    // stored as its own empty array.
    ArrayList<Map<String, Object>> emptyChanges = new ArrayList<>();
    Map<String, Object> followsData = new HashMap<>();
    followsData.put("follows_add", emptyChanges);
    followsData.put("follows_remove", emptyChanges);

    Map<String, Object> sharesData = new HashMap<>();
    sharesData.put("shares_add", emptyChanges);
    sharesData.put("shares_remove", emptyChanges);

    Map<String, Object> viewsData = new HashMap<>();
    viewsData.put("views_add", emptyChanges);
    viewsData.put("views_remove", emptyChanges);

    Map<String, Object> generalData = new HashMap<>();
    generalData.put("total_follows", 0);
    generalData.put("total_shares", 0);
    generalData.put("total_views", 0);

    // The four writes are sent one by one rather than as a batch, so each can succeed or fail on
    // its own.
    analytics.document("follows_data").set(followsData);
    analytics.document("shares_data").set(sharesData);
    analytics.document("views_data").set(viewsData);
    analytics.document("general_data").set(generalData);
  }

  public void updatePlaylist(Playlist playlist) {
    FirebaseAnalyticsManager.getInstance().logEvent("PlaylistUpdated", new HashMap<String, Object>() {{
      put("message", "User Updated Playlist");
      put("playlistId", playlist.id);
    }});
    // Merge overwrites only the fields present in playlist.hashMap() and keeps any other stored
    // fields, unlike the full replace in createPlaylist.
    FirebaseUserManager.getInstance().playlistsCollection.document(playlist.id).set(
        playlist.hashMap(),
        SetOptions.merge()
    );
  }

  public void updatePlaylistThumbnail(String playlistId, String thumbnail) {
    // Changes only the thumbnail field and logs no event; update fails if the playlist document
    // does not exist.
    FirebaseUserManager.getInstance().playlistsCollection.document(playlistId).update(
        "thumbnail", thumbnail
    );
  }

  /**
   * The saved entry is the map {id, status: "admin"}. arrayUnion matches whole elements, so this
   * exact map is what removePlaylistFromUser must pass to remove it.
   */
  public void addPlaylistToUser(DBUser user, Playlist playlist) {
    // The map is wrapped in a one-element array because arrayUnion takes varargs; the array
    // spreads out so that the map itself is added as one element.
    Map<String, Object> savedPlaylist = new HashMap<>();
    Object[] savedPlaylists = new Object[1];
    savedPlaylist.put("id", playlist.id);
    savedPlaylist.put("status", "admin");
    savedPlaylists[0] = savedPlaylist;
    FirebaseAnalyticsManager.getInstance().logEvent("PlaylistAddToUser", new HashMap<String, Object>() {{
      put("message", "Playlist Added to User");
      put("playlistId", playlist.id);
      put("userId", user.id);
    }});
    FirebaseUserManager.getInstance().userDocument(user.id).update("saved_playlists", FieldValue.arrayUnion(savedPlaylists));
    PlaylistAnalyticsManager.getInstance().incrementFollows(user, playlist.id);
  }

  public void removePlaylistFromUser(DBUser user, Playlist playlist) {
    Map<String, Object> savedPlaylist = new HashMap<>();
    Object[] savedPlaylists = new Object[1];
    savedPlaylist.put("id", playlist.id);
    // The status must be "admin" to match the stored map, since arrayRemove compares whole
    // elements; an entry saved with any other status stays in place.
    savedPlaylist.put("status", "admin");
    savedPlaylists[0] = savedPlaylist;
    FirebaseAnalyticsManager.getInstance().logEvent("PlaylistRemovedFromUser", new HashMap<String, Object>() {{
      put("message", "Playlist Removed From User");
      put("playlistId", playlist.id);
      put("userId", user.id);
    }});
    FirebaseUserManager.getInstance().userDocument(user.id).update("saved_playlists", FieldValue.arrayRemove(savedPlaylists));
    PlaylistAnalyticsManager.getInstance().decrementFollows(user, playlist.id);
  }

  public void deletePlaylist(Playlist playlist) {
    FirebaseAnalyticsManager.getInstance().logEvent("PlaylistDeleted", new HashMap<String, Object>() {{
      put("message", "User Deleted Playlist");
      put("playlistId", playlist.id);
    }});
    FirebaseUserManager.getInstance().playlistsCollection.document(playlist.id).delete();
  }

  public void addNasheedToPlaylist(DBUser user, Playlist playlist, Nasheed nasheed) {
    FirebaseAnalyticsManager.getInstance().logEvent("AddedNasheedToPlaylist", new HashMap<String, Object>() {{
      put("message", "Playlist Added Nasheed To Playlist");
      put("playlistId", playlist.id);
      put("nasheedId", nasheed.id);
      put("userId", user.id);
    }});
    // arrayUnion keeps the ids in the playlist unique, so adding the same nasheed twice stores it
    // only once.
    FirebaseUserManager.getInstance().playlistsCollection.document(playlist.id).update(
        "nasheeds", FieldValue.arrayUnion(nasheed.id)
    );
    NasheedAnalyticsManager.getInstance().incrementPlaylistAdds(user, nasheed.id, playlist.id);
  }

  public void removeNasheedFromPlaylist(DBUser user, Playlist playlist, Nasheed nasheed) {
    FirebaseAnalyticsManager.getInstance().logEvent("RemovedNasheedFromPlaylist", new HashMap<String, Object>() {{
      put("message", "Playlist Removed Nasheed From Playlist");
      put("playlistId", playlist.id);
      put("nasheedId", nasheed.id);
      put("userId", user.id);
    }});
    FirebaseUserManager.getInstance().playlistsCollection.document(playlist.id).update(
        "nasheeds", FieldValue.arrayRemove(nasheed.id)
    );
    // The call passes the same nasheed and playlist ids as incrementPlaylistAdds, so the two calls
    // stay paired.
    NasheedAnalyticsManager.getInstance().decrementPlaylistAdds(user, nasheed.id, playlist.id);
  }
}
