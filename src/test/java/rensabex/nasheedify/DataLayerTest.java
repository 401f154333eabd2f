/*
 * Exercises the app's data managers against the store that TestSupport seeds and reads. Each store
 * test writes documents with put, calls a manager, runs idle() to drain the pending callbacks, and
 * reads the result back with get. The helpers user and nasheed turn a signed-up uid or a seeded
 * document into the model objects the managers take. Beyond the store, the tests check enum
 * fallbacks, the layout of a secured search key, the success range of HTTP status codes, and that
 * RevenueCatManager reports pro_access as inactive when nothing has been bought.
 */
package rensabex.nasheedify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static rensabex.nasheedify.TestSupport.get;
import static rensabex.nasheedify.TestSupport.id;
import static rensabex.nasheedify.TestSupport.idle;
import static rensabex.nasheedify.TestSupport.map;
import static rensabex.nasheedify.TestSupport.nasheedDoc;
import static rensabex.nasheedify.TestSupport.put;
import static rensabex.nasheedify.TestSupport.signUpUser;

import android.content.Context;
import android.os.Environment;

import com.algolia.search.models.apikeys.SecuredApiKeyRestriction;
import com.algolia.search.util.HmacShaUtils;
import com.algolia.search.util.HttpStatusCodeUtils;
import com.google.firebase.Timestamp;
import com.revenuecat.purchases.CustomerInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import rensabex.nasheedify.Model.Artist;
import rensabex.nasheedify.Model.DBPodcast;
import rensabex.nasheedify.Model.DBUser;
import rensabex.nasheedify.Model.Nasheed;
import rensabex.nasheedify.Model.Playlist;
import rensabex.nasheedify.Model.Podcast.SoundSpeedControl;
import rensabex.nasheedify.Model.Tag;
import rensabex.nasheedify.Utilities.AnalyticsManagers.FirebaseAnalyticsManager;
import rensabex.nasheedify.Utilities.DownloadManagers.NasheedDownloadManager;
import rensabex.nasheedify.Utilities.RevenueCatManager;
import rensabex.nasheedify.Utilities.UserManagers.FirebaseUserManager;
import rensabex.nasheedify.Utilities.UserManagers.NasheedsUserManager;
import rensabex.nasheedify.Utilities.UserManagers.PlaylistsUserManager;

/** The data jobs: user documents, likes and their analytics, lookups, played lists, downloads, rules. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    /**
     * Loads a user through FirebaseUserManager.getUser, whose result arrives in a callback; idle()
     * runs the pending work so the AtomicReference is filled before it is read, and without it the
     * reference may still be empty.
     */
    static DBUser user(String uid) {
        AtomicReference<DBUser> user = new AtomicReference<>();
        FirebaseUserManager.getInstance().getUser(uid, user::set);
        idle();
        return user.get();
    }

    /**
     * Writes a nasheed document with artist a1 and an audio URL built from the id, then builds the
     * model from the stored map, so Nasheed.init sees the same shape it reads in the app.
     */
    static Nasheed nasheed(String id) {
        put("nasheeds/" + id, nasheedDoc(id, "Title " + id, "a1", "https://cdn.example/" + id + ".mp3"));
        return Nasheed.init(get("nasheeds/" + id));
    }

    /**
     * Reduces nasheeds to their ids so that lists can be compared by content and order with
     * assertEquals.
     */
    private static List<String> ids(List<Nasheed> nasheeds) {
        return nasheeds.stream().map(n -> n.id).collect(Collectors.toList());
    }

    @Test
    public void newUserReadsBackWithEmptyListsAndNotificationsOn() {
        String uid = signUpUser("Amina");
        DBUser user = user(uid);
        assertEquals("Amina", user.name);
        assertTrue(user.likedNasheeds.isEmpty() && user.playedNasheeds.isEmpty() && user.savedPlaylists.isEmpty());
        assertTrue(user.sendPodcastNotifications);
        // The creation date must come back as a Firestore Timestamp, not as a plain Date or a
        // number.
        assertTrue(get("users/" + uid).get("date_created") instanceof Timestamp);
    }

    @Test
    public void likeAndUnlikeChangeTheUserAndWriteAnalytics() {
        DBUser user = user(signUpUser("Bilal"));
        Nasheed nasheed = nasheed(id("n"));
        // The analytics documents that a like updates are seeded with an empty likes_add array and
        // a total of 4, so the like can be checked as 5 and the unlike as 4 again.
        String analytics = "nasheeds/" + nasheed.id + "/analytics/";
        put(analytics + "likes_data", map("likes_add", new ArrayList<>()));
        put(analytics + "general_data", map("total_likes", 4));

        NasheedsUserManager.getInstance().likeNasheed(nasheed, user);
        FirebaseAnalyticsManager.getInstance().logEvent("LikesOpened"); // an event without data
        idle();
        assertEquals(Collections.singletonList(nasheed.id), get("users/" + user.id).get("liked_nasheeds"));
        // likes_add gains one entry and total_likes goes from 4 to 5; the store returns the count
        // as a Long, hence 5L.
        assertEquals(1, ((List<?>) get(analytics + "likes_data").get("likes_add")).size());
        assertEquals(5L, get(analytics + "general_data").get("total_likes"));

        NasheedsUserManager.getInstance().unlikeNasheed(nasheed, user);
        idle();
        assertEquals(Collections.emptyList(), get("users/" + user.id).get("liked_nasheeds"));
        // likes_remove was never seeded, so the unlike itself creates it with its single entry.
        assertEquals(1, ((List<?>) get(analytics + "likes_data").get("likes_remove")).size());
        assertEquals(4L, get(analytics + "general_data").get("total_likes"));
    }

    @Test
    public void likeOfANasheedWithoutAnalyticsDocumentsFailsQuietly() {
        DBUser user = user(signUpUser("Chafik"));
        Nasheed nasheed = nasheed(id("n"));
        // No analytics documents exist for this nasheed, yet the like still reaches the user
        // document and the failed update does not create general_data.
        NasheedsUserManager.getInstance().likeNasheed(nasheed, user);
        idle();
        assertEquals(Collections.singletonList(nasheed.id), get("users/" + user.id).get("liked_nasheeds"));
        assertNull(get("nasheeds/" + nasheed.id + "/analytics/general_data"));
    }

    @Test
    public void lookupsFindTheRightDocumentsInOrder() {
        String artist = id("artist");
        // gym and gymToo share the gym tag, but gymToo belongs to another artist; other has only
        // sleep. So the tag query should give gym and gymToo, and the artist query gym and other.
        String gym = id("n"), gymToo = id("n"), other = id("n");
        put("nasheeds/" + gym, nasheedDoc(gym, "Gym", artist, "https://cdn.example/1.mp3", "gym"));
        put("nasheeds/" + gymToo, nasheedDoc(gymToo, "Gym too", "someone-else", "https://cdn.example/2.mp3", "sleep", "gym"));
        put("nasheeds/" + other, nasheedDoc(other, "Other", artist, "https://cdn.example/3.mp3", "sleep"));

        AtomicReference<ArrayList<Nasheed>> byTag = new AtomicReference<>();
        FirebaseUserManager.getInstance().getNasheedFrom(Tag.GYM, byTag::set);
        idle();
        // Only membership is checked for the tag query; its order is not asserted.
        assertTrue(ids(byTag.get()).containsAll(Arrays.asList(gym, gymToo)));
        assertFalse(ids(byTag.get()).contains(other));

        put("artists/" + artist, map("id", artist, "name", "A", "description", "", "profile_picture", "",
                "albums", new ArrayList<>(), "tags", new ArrayList<>(), "user_id", "", "category", "",
                "date_created", new Date()));
        Artist found = Artist.init(get("artists/" + artist));
        AtomicReference<ArrayList<Nasheed>> byArtist = new AtomicReference<>();
        FirebaseUserManager.getInstance().getNasheedFrom(found, byArtist::set);
        idle();
        // The artist query must skip gymToo and return gym then other, in that order.
        assertEquals(Arrays.asList(gym, other), ids(byArtist.get()));

        String p1 = id("p"), p2 = id("p");
        put("playlists/" + p1, map("id", p1, "name", "One", "description", "", "author_id", "u", "date_created", new Date(),
                "nasheeds", new ArrayList<>(), "status", "private", "tags", Arrays.asList("love"), "thumbnail", ""));
        put("playlists/" + p2, map("id", p2, "name", "Two", "description", "", "author_id", "u", "date_created", new Date(),
                "nasheeds", new ArrayList<>(), "status", "public", "tags", new ArrayList<>(), "thumbnail", ""));
        AtomicReference<ArrayList<Playlist>> playlists = new AtomicReference<>();
        // The ids are asked for as p2 then p1, and the results follow that order: Two first, then
        // One, whose private status and love tag are mapped to the enums.
        FirebaseUserManager.getInstance().getPlaylists(new ArrayList<>(Arrays.asList(p2, p1)), playlists::set);
        idle();
        assertEquals("Two", playlists.get().get(0).name);
        assertEquals(Playlist.PlaylistStatus.PRIVATE, playlists.get().get(1).status);
        assertEquals(Tag.LOVE, playlists.get().get(1).tags.get(0));

        String pod1 = id("pod"), pod2 = id("pod");
        for (String pod : new String[]{pod1, pod2}) {
            put("podcasts/" + pod, map("id", pod, "title", pod, "author_id", "a1", "date_created", new Date(), "rss_feed", "", "photo_url", ""));
        }
        AtomicReference<ArrayList<DBPodcast>> podcasts = new AtomicReference<>();
        // Podcasts follow the same rule: the result comes back in the requested order, pod2 before
        // pod1.
        FirebaseUserManager.getInstance().getDBPodcasts(new ArrayList<>(Arrays.asList(pod2, pod1)), podcasts::set);
        idle();
        assertEquals(Arrays.asList(pod2, pod1), podcasts.get().stream().map(p -> p.id).collect(Collectors.toList()));
    }

    @Test
    public void recentlyPlayedMovesAReplayedNasheedLast() {
        DBUser user = user(signUpUser("Dawud"));
        Nasheed first = nasheed(id("n")), second = nasheed(id("n"));
        NasheedsUserManager manager = NasheedsUserManager.getInstance();
        manager.addToRecentlyPlayedNasheeds(user, first, 10, false);
        manager.addToRecentlyPlayedNasheeds(user, second, 20, false);
        // first is played for 10 and second for 20, then first is replayed for 30 and completed.
        // Its earlier entry goes and a new one is appended, so the list reads second, first, with
        // first's amount 30 and its completed flag set.
        manager.addToRecentlyPlayedNasheeds(user, first, 30, true);
        idle();

        ArrayList<DBUser.PlayedNasheed> played = user(user.id).playedNasheeds;
        assertEquals(Arrays.asList(second.id, first.id), played.stream().map(p -> p.id).collect(Collectors.toList()));
        assertEquals(30, played.get(1).amountPlayed);
        assertTrue(played.get(1).isCompleted);
        // In the raw document each played entry's played_date is stored as a Timestamp.
        assertTrue(((Map<?, ?>) ((List<?>) get("users/" + user.id).get("played_nasheeds")).get(0)).get("played_date") instanceof Timestamp);
    }

    @Test
    public void savingAndRemovingAPlaylistLeavesTheUserAsBefore() throws Exception {
        DBUser user = user(signUpUser("Esra"));
        Playlist playlist = Playlist.unmarked();
        PlaylistsUserManager.getInstance().addPlaylistToUser(user, playlist);
        idle();
        DBUser saved = user(user.id);
        assertEquals(playlist.id, saved.savedPlaylists.get(0).id);
        // The user who saves a playlist is recorded with ADMIN access to it.
        assertEquals(DBUser.DBPlaylist.AccessStatus.ADMIN, saved.savedPlaylists.get(0).status);
        // writeObject throws NotSerializableException if any object reachable from the loaded
        // DBUser cannot be serialised.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(saved); // can be handed whole to a screen

        PlaylistsUserManager.getInstance().removePlaylistFromUser(user, playlist);
        idle();
        // Removing the playlist empties the saved list again.
        assertTrue(user(user.id).savedPlaylists.isEmpty());
    }

    @Test
    public void downloadedNasheedsAreKeptUntilDeleted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DBUser user = user(signUpUser("Faris"));
        Nasheed nasheed = nasheed(id("n"));
        NasheedDownloadManager downloads = NasheedDownloadManager.getInstance();

        downloads.downloadNasheed(context, nasheed, user);
        idle();
        // downloadNasheed records the download on the user at once, but isNasheedDownloaded only
        // turns true once a file exists at the path getNasheedMP3 gives.
        assertFalse("the file has not arrived yet", downloads.isNasheedDownloaded(context, nasheed));
        File file = new File(downloads.getNasheedMP3(nasheed.id));
        file.getParentFile().mkdirs();
        // createNewFile returns false when the file is left from an earlier run; exists covers
        // that case.
        assertTrue(file.createNewFile() || file.exists());
        assertTrue(downloads.isNasheedDownloaded(context, nasheed));
        assertTrue(ids(downloads.getAllNasheeds(context)).contains(nasheed.id));
        assertEquals(Collections.singletonList(nasheed.id), get("users/" + user.id).get("downloaded_nasheeds"));
        // Nasheed files are kept under the public Downloads directory.
        assertTrue(file.getPath().startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()));

        // Deleting removes the file, drops the nasheed from getAllNasheeds and empties
        // downloaded_nasheeds on the user.
        downloads.deleteNasheed(context, nasheed, user);
        idle();
        assertFalse(downloads.isNasheedDownloaded(context, nasheed));
        assertFalse(file.exists());
        assertFalse(ids(downloads.getAllNasheeds(context)).contains(nasheed.id));
        assertEquals(Collections.emptyList(), get("users/" + user.id).get("downloaded_nasheeds"));
    }

    @Test
    public void unknownValuesFallBack() {
        // Gym gives MOTIVATIONAL through either lookup, while the display name Vocal Harmonies is
        // matched as it stands.
        assertEquals(Tag.MOTIVATIONAL, Tag.init("Gym"));
        assertEquals(Tag.VOCAL_HARMONIES, Tag.initFromName("Vocal Harmonies"));
        assertEquals(Tag.MOTIVATIONAL, Tag.initFromName("gym"));
        // An unknown status falls back to PUBLIC and an unknown access level to ADMIN.
        assertEquals(Playlist.PlaylistStatus.PUBLIC, Playlist.PlaylistStatus.init("hidden"));
        assertEquals(DBUser.DBPlaylist.AccessStatus.ADMIN, DBUser.DBPlaylist.AccessStatus.init("owner"));
        // A speed between the steps, 1.1, gives 1X, while an exact step such as 1.75 maps to
        // itself.
        assertEquals(SoundSpeedControl._1X, SoundSpeedControl.init(1.1f));
        assertEquals(SoundSpeedControl._1_75X, SoundSpeedControl.init(1.75f));
    }

    @Test
    public void securedApiKeyHoldsTheHmacThenTheQueryString() throws Exception {
        SecuredApiKeyRestriction restriction = new SecuredApiKeyRestriction().setValidUntil(1700000000L);
        // Once Base64-decoded, the key is the HMAC-SHA256 of the query string as 64 hex characters
        // (32 bytes, two digits each), followed by the query string itself.
        String decoded = new String(Base64.getDecoder().decode(HmacShaUtils.generateSecuredApiKey("key", restriction)), StandardCharsets.UTF_8);
        // Everything after the 64 hex digits is the restriction's query string, which must carry
        // validUntil.
        String query = decoded.substring(64);
        assertTrue(query.contains("validUntil=1700000000"));
        // The test recomputes the HMAC over that tail with the same parent key and compares it
        // with the prefix.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("key".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        // %02x keeps leading zeros, so each byte is exactly two lowercase digits, matching the
        // key's hex.
        for (byte b : mac.doFinal(query.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        assertEquals(hex.toString(), decoded.substring(0, 64));

        // isSuccess must accept 200 to 299; both bounds and their outer neighbours are checked.
        assertFalse(HttpStatusCodeUtils.isSuccess(199));
        assertTrue(HttpStatusCodeUtils.isSuccess(200));
        assertTrue(HttpStatusCodeUtils.isSuccess(299));
        assertFalse(HttpStatusCodeUtils.isSuccess(300));
    }

    @Test
    public void theUnpaidStoreGivesNoProAccess() {
        RevenueCatManager.configure(RuntimeEnvironment.getApplication(), "REVENUECAT_API_KEY");
        AtomicReference<CustomerInfo> info = new AtomicReference<>();
        // onError leaves the reference unset; only the info delivered by the time idle() returns
        // is checked.
        RevenueCatManager.getCustomerInfo(new RevenueCatManager.RevenueCatCustomerInfoCallback() {
            @Override public void onReceived(CustomerInfo customerInfo) { info.set(customerInfo); }
            @Override public void onError(com.revenuecat.purchases.PurchasesError error) { }
        });
        idle();
        // No purchase has been made, so the pro_access entitlement must not be active.
        assertFalse(RevenueCatManager.isActive("pro_access", info.get()));
    }
}
