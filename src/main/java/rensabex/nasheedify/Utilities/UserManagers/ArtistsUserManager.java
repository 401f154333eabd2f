/*
 * Records a user following or unfollowing an artist. Each action logs an analytics event carrying
 * both ids, edits the followed_artists array on the user's Firestore document, and calls the
 * artist follow counter. Nothing is awaited, and getInstance returns a new stateless object each
 * time.
 */
package rensabex.nasheedify.Utilities.UserManagers;

import com.google.firebase.firestore.FieldValue;

import rensabex.nasheedify.Model.Artist;
import rensabex.nasheedify.Model.DBUser;
import rensabex.nasheedify.Utilities.AnalyticsManagers.ArtistAnalyticsManager;
import rensabex.nasheedify.Utilities.AnalyticsManagers.FirebaseAnalyticsManager;

import java.util.HashMap;

public class ArtistsUserManager {
    public static ArtistsUserManager getInstance() {
        return new ArtistsUserManager();
    }

    public void followArtist(Artist artist, DBUser user) {
        FirebaseAnalyticsManager.getInstance().logEvent("ArtistFollowed", new HashMap<String, Object>() {{
            put("message", "User Followed Artist");
            put("artistId", artist.id);
            put("userId", user.id);
        }});
        // A repeated follow leaves one copy of the id in the array, while incrementFollows is
        // still called again.
        FirebaseUserManager.getInstance().userDocument(user.id).update("followed_artists", FieldValue.arrayUnion(artist.id));
        ArtistAnalyticsManager.getInstance().incrementFollows(user, artist.id);
    }

    public void unfollowArtist(Artist artist, DBUser user) {
        FirebaseAnalyticsManager.getInstance().logEvent("ArtistUnfollowed", new HashMap<String, Object>() {{
            put("message", "User Unfollowed Artist");
            put("artistId", artist.id);
            put("userId", user.id);
        }});
        // arrayRemove on an absent id is a no-op; decrementFollows runs regardless.
        FirebaseUserManager.getInstance().userDocument(user.id).update("followed_artists", FieldValue.arrayRemove(artist.id));
        ArtistAnalyticsManager.getInstance().decrementFollows(user, artist.id);
    }
}
