/*
 * Records a user saving or unsaving an album. Each action logs an analytics event with the album
 * and user ids, edits the saved_albums array on that user's Firestore document, and calls the
 * album follow counter. None of the three steps waits for or checks another, and getInstance hands
 * out a new stateless object on every call.
 */
package rensabex.nasheedify.Utilities.UserManagers;

import com.google.firebase.firestore.FieldValue;

import rensabex.nasheedify.Model.Album;
import rensabex.nasheedify.Model.DBUser;
import rensabex.nasheedify.Utilities.AnalyticsManagers.AlbumAnalyticsManager;
import rensabex.nasheedify.Utilities.AnalyticsManagers.FirebaseAnalyticsManager;

import java.util.HashMap;

public class AlbumsUserManager {
    public static AlbumsUserManager getInstance() {
        return new AlbumsUserManager();
    }

    public void saveAlbum(Album album, DBUser user) {
        FirebaseAnalyticsManager.getInstance().logEvent("AlbumSaved", new HashMap<String, Object>() {{
            put("message", "User Saved Album");
            put("albumId", album.id);
            put("userId", user.id);
        }});
        // arrayUnion keeps a single copy if the id is already there, but the incrementFollows call
        // below still runs on every save.
        FirebaseUserManager.getInstance().userDocument(user.id).update("saved_albums", FieldValue.arrayUnion(album.id));
        AlbumAnalyticsManager.getInstance().incrementFollows(user, album.id);
    }

    public void unsaveAlbum(Album album, DBUser user) {
        FirebaseAnalyticsManager.getInstance().logEvent("AlbumUnsaved", new HashMap<String, Object>() {{
            put("message", "User Unsaved Album");
            put("albumId", album.id);
            put("userId", user.id);
        }});
        // Removing an id that is not in the array changes nothing, yet decrementFollows still
        // runs.
        FirebaseUserManager.getInstance().userDocument(user.id).update("saved_albums", FieldValue.arrayRemove(album.id));
        AlbumAnalyticsManager.getInstance().decrementFollows(user, album.id);
    }
}
