/*
 * Tests the artist, album and podcast pages and the podcast episode player. Each test signs up its
 * own user, writes catalog data with catalog, podcast and seed, and opens screens the way the
 * app's rows do: with an intent extra it builds itself, or with the intent a row click records,
 * which next reads. Assertions read view text and the lists in user and analytics documents
 * through list. Episode playback runs a real ExoPlayer against a local HTTP server of generated
 * WAV audio; audioServer starts it once for all tests, and shortAudioGate lets a test hold back
 * the short file. row and titles force a 1080 by 1920 layout and idle so that row holders exist.
 */
package rensabex.nasheedify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rensabex.nasheedify.TestSupport.bind;
import static rensabex.nasheedify.TestSupport.get;
import static rensabex.nasheedify.TestSupport.id;
import static rensabex.nasheedify.TestSupport.idle;
import static rensabex.nasheedify.TestSupport.map;
import static rensabex.nasheedify.TestSupport.put;
import static rensabex.nasheedify.TestSupport.signUpUser;
import static rensabex.nasheedify.TestSupport.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.Timestamp;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import rensabex.nasheedify.DetailViews.AlbumActivity;
import rensabex.nasheedify.DetailViews.ArtistActivity;
import rensabex.nasheedify.DetailViews.PlayerViews.NasheedPlayerActivity;
import rensabex.nasheedify.DetailViews.PlayerViews.PodcastEpisodePlayerActivity;
import rensabex.nasheedify.DetailViews.PodcastActivity;
import rensabex.nasheedify.Model.Artist;
import rensabex.nasheedify.Model.Nasheed;
import rensabex.nasheedify.Model.Podcast.Podcast;
import rensabex.nasheedify.Model.Podcast.PodcastEpisode;
import rensabex.nasheedify.RecyclerViews.HorizontalLists.ArtistRecyclerViewAdapter;
import rensabex.nasheedify.RecyclerViews.HorizontalLists.PodcastRecyclerViewAdapter;
import rensabex.nasheedify.Utilities.DownloadManagers.PodcastEpisodeDownloadManager;
import rensabex.nasheedify.Utilities.PlayerManagers.PodcastEpisodePlayerManager;
import rensabex.nasheedify.Utilities.RevenueCatManager;
import rensabex.nasheedify.Utilities.UserManagers.FirebaseUserManager;

/** Album, artist and podcast pages and the podcast episode player (jobs 18-22, their part of 26). */
@RunWith(RobolectricTestRunner.class)
public class MediaScreensTest {

    // ---- jobs 18, 19: artist page, album page ----

    @Test
    public void artistPageListsItsNasheedsAndAlbumsAndFollows() {
        // The user is signed in while the artist page opens, so follows are written to this user's
        // document.
        String uid = signUpUser("Bilal");
        String[] c = catalog();
        ArtistActivity artistPage = openArtist(c[0]);

        // The other artist's nasheed "Elsewhere" is left out.
        assertEquals(Arrays.asList("First", "Second"), titles(artistPage.findViewById(R.id.nasheedsRecyclerView)));
        assertEquals(Arrays.asList("Album One"), titles(artistPage.findViewById(R.id.albumsRecyclerView)));
        // Opening the page adds one entry to views_add in the views_data document that catalog
        // wrote.
        assertEquals(1, list("artists/" + c[0] + "/analytics/views_data", "views_add").size());

        TextView follow = artistPage.findViewById(R.id.followButton);
        assertEquals("Follow", follow.getText().toString());
        follow.performClick();
        idle();
        // Following writes the artist id to the user and one entry to follows_add.
        assertEquals("Following", follow.getText().toString());
        assertTrue(list("users/" + uid, "followed_artists").contains(c[0]));
        assertEquals(1, list("artists/" + c[0] + "/analytics/follows_data", "follows_add").size());

        follow.performClick();
        idle();
        assertEquals("Follow", follow.getText().toString());
        assertFalse(list("users/" + uid, "followed_artists").contains(c[0]));
        // Firestore returns whole numbers as Long, so 0L is compared; after unfollowing,
        // total_follows is back to zero.
        assertEquals(0L, get("artists/" + c[0] + "/analytics/general_data").get("total_follows"));

        // New rows' more buttons do nothing until their user has loaded.
        RecyclerView nasheeds = artistPage.findViewById(R.id.nasheedsRecyclerView);
        // Clicks on new holders before their user has loaded must do nothing; no menu is checked
        // here.
        bind(nasheeds, null, 0).itemView.findViewById(R.id.moreButton).performClick();
        bind(artistPage.findViewById(R.id.albumsRecyclerView), null, 0).itemView.findViewById(R.id.moreButton).performClick();
        // A nasheed liked in one row shows as liked in another row recycled for it.
        row(nasheeds, 0).findViewById(R.id.moreButton).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The menu item is clicked through the popup's listener, as a tap on it would be.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.like));
        idle();
        // The holder at position 1 is rebound to position 0, as RecyclerView does when it recycles
        // a row.
        View other = bind(nasheeds, nasheeds.findViewHolderForAdapterPosition(1), 0).itemView;
        idle();
        other.findViewById(R.id.moreButton).performClick();
        // The recycled row's menu shows the like made through the other row.
        assertEquals("Liked", ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(0).getTitle().toString());
    }

    @Test
    public void albumOpenedFromArtistPageListsItsNasheedsAndSaves() {
        String uid = signUpUser("Hafsa");
        String[] c = catalog();
        ArtistActivity artistPage = openArtist(c[0]);
        // The album row's click starts AlbumActivity, whose recorded intent is used to build it.
        row(artistPage.findViewById(R.id.albumsRecyclerView), 0).performClick();
        AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class, next(artistPage)).setup().get();
        idle();

        assertEquals("Album One", text(album, R.id.name));
        // The artist line shows the album's "artists" field.
        assertEquals("Abu Ali", text(album, R.id.artist));
        // The album's own order: c[3] ("Second") before c[2] ("First").
        assertEquals(Arrays.asList("Second", "First"), titles(album.findViewById(R.id.recyclerView)));
        // Opening the album records one view in its own analytics.
        assertEquals(1, list("albums/" + c[1] + "/analytics/views_data", "views_add").size());

        TextView save = album.findViewById(R.id.saveButton);
        save.performClick();
        idle();
        assertEquals("Saved", save.getText().toString());
        // Saving writes the album id to saved_albums and one entry to the album's follows_add.
        assertEquals(Arrays.asList(c[1]), list("users/" + uid, "saved_albums"));
        assertEquals(1, list("albums/" + c[1] + "/analytics/follows_data", "follows_add").size());
        save.performClick();
        idle();
        assertEquals("Save", save.getText().toString());
        // A second click unsaves and empties the list.
        assertTrue(list("users/" + uid, "saved_albums").isEmpty());

        album.findViewById(R.id.playButton).performClick();
        Intent player = next(album);
        assertEquals(NasheedPlayerActivity.class.getName(), player.getComponent().getClassName());
        // Play opens the player on the first nasheed in the album's order, c[3], "Second".
        assertEquals(c[3], ((Nasheed) player.getSerializableExtra("nasheed")).id);
    }

    // ---- job 20: podcast page; job 22: its episode row menu ----

    @Test
    public void podcastPageListsEpisodesAndFollows() throws Exception {
        String uid = signUpUser("Yusuf");
        Podcast podcast = podcast(false);
        PodcastActivity page = openPodcast(podcast);

        assertEquals("Deen Talks", text(page, R.id.title));
        // The title and author come from the podcast feed served in podcast().
        assertEquals("Host of Deen Talks", text(page, R.id.author));
        // Episodes are listed in feed order.
        assertEquals(Arrays.asList("Episode One", "Episode Two"), titles(page.findViewById(R.id.recyclerView)));

        TextView follow = page.findViewById(R.id.followButton);
        follow.performClick();
        idle();
        assertEquals("Following", follow.getText().toString());
        // Following writes the podcast id to followed_podcasts and one entry to follows_add.
        assertEquals(Arrays.asList(podcast.id), list("users/" + uid, "followed_podcasts"));
        assertEquals(1, list("podcasts/" + podcast.id + "/analytics/follows_data", "follows_add").size());
        follow.performClick();
        idle();
        assertEquals("Follow", follow.getText().toString());
        assertTrue(list("users/" + uid, "followed_podcasts").isEmpty());
    }

    @Test
    public void episodeRowMenuLikesAndHidesDownloadFromUnpaidUser() throws Exception {
        String uid = signUpUser("Maryam");
        // RevenueCat is configured for a user without a subscription, so the download item should
        // be missing.
        RevenueCatManager.configure(RuntimeEnvironment.getApplication(), "REVENUECAT_API_KEY");
        Podcast podcast = podcast(false);
        PodcastActivity page = openPodcast(podcast);

        row(page.findViewById(R.id.recyclerView), 0).findViewById(R.id.moreButton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The menu is checked only after idle, so its asynchronous setup has finished.
        idle();
        assertNull(popup.getMenu().findItem(R.id.download));
        // Item 0 is the like item, whose title changes to "Liked" in place.
        MenuItem like = popup.getMenu().getItem(0);
        assertEquals("Like", like.getTitle().toString());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(like);
        idle();
        assertEquals("Liked", like.getTitle().toString());
        PodcastEpisode first = podcast.episodes.get(0);
        // A liked episode is stored as a map of episode id and podcast id.
        assertEquals(Arrays.asList(map("id", first.id, "podcast_id", podcast.id)), list("users/" + uid, "liked_podcast_episodes"));
        assertEquals(1, list("podcasts/" + podcast.id + "/analytics/likes_data", "likes_add").size());
        // A new row's more button does nothing until its user has loaded.
        bind(page.findViewById(R.id.recyclerView), null, 0).itemView.findViewById(R.id.moreButton).performClick();
    }

    // ---- job 21: episode player ----

    @Test
    public void episodePlayerPlaysSkipsSetsSpeedSleepsAndLikes() throws Exception {
        String uid = signUpUser("Zaid");
        Podcast podcast = podcast(true);
        // Index 1 opens the player on the second episode, which is served by the long, stalled
        // audio.
        ActivityController<PodcastEpisodePlayerActivity> controller = openPlayer(podcast, 1);
        PodcastEpisodePlayerActivity player = controller.get();
        ExoPlayer exo = exo(player);
        PodcastEpisode second = podcast.episodes.get(1);

        // The tapped episode plays, at once.
        assertEquals("Episode Two", text(player, R.id.title));
        // The player starts at the tapped episode's index, not at 0.
        assertEquals(1, exo.getCurrentMediaItemIndex());
        // The pause icon shows while playback runs, right after opening.
        assertEquals(R.drawable.pause, icon(player, R.id.play));
        player.findViewById(R.id.play).performClick();
        // A tap on play pauses: the icon turns to play and playWhenReady becomes false.
        assertEquals(R.drawable.play, icon(player, R.id.play));
        assertFalse(exo.getPlayWhenReady());
        // The long file's header claims 120 seconds, so the total time reads 02:00 even though the
        // data is held back.
        waitFor(() -> "02:00".equals(text(player, R.id.textViewTotalTime)));

        // Skipping back at 0 s stays at 0 s.
        player.findViewById(R.id.skipBackward).performClick();
        // Seeking below zero is clamped to the start.
        assertEquals("00:00", text(player, R.id.textViewCurrentTime));
        player.findViewById(R.id.skipForward).performClick();
        player.findViewById(R.id.skipForward).performClick();
        // The audio is stalled, so the position stays where each skip puts it: two forward skips
        // go 0 + 30 + 30 = 60 s.
        assertEquals("01:00", text(player, R.id.textViewCurrentTime));
        player.findViewById(R.id.skipBackward).performClick();
        // One back skip from 60 s gives 45 s, so a back skip is 15 seconds.
        assertEquals(45_000, exo.getCurrentPosition());

        player.findViewById(R.id.speedButton).performClick();
        // The speed button opens a popup whose item titles are the speeds.
        choose("1.5x");
        assertEquals(1.5f, exo.getPlaybackParameters().speed, 0f);
        // The button's label shows the chosen speed.
        assertEquals("1.5x", text(player, R.id.speedButton));

        // Like and download are tapped together and checked after one idle.
        player.findViewById(R.id.likeButton).performClick();
        player.findViewById(R.id.downloadButton).performClick();
        idle();
        assertEquals(R.drawable.heart_full, icon(player, R.id.likeButton));
        assertEquals(R.drawable.cloud_downloaded, icon(player, R.id.downloadButton));
        Map<String, Object> saved = map("id", second.id, "podcast_id", podcast.id);
        assertEquals(Arrays.asList(saved), list("users/" + uid, "liked_podcast_episodes"));
        assertEquals(Arrays.asList(saved), list("users/" + uid, "downloaded_podcast_episodes"));
        String analytics = "podcasts/" + podcast.id + "/analytics/";
        assertEquals(1, list(analytics + "likes_data", "likes_add").size());
        assertEquals(1, list(analytics + "downloads_data", "downloads_add").size());
        // One starts_add entry, written when the player opened the episode.
        assertEquals(1, list(analytics + "starts_data", "starts_add").size());
        // The played list's first entry is this episode's map.
        assertEquals(second.id, ((Map<?, ?>) list("users/" + uid, "played_podcast_episodes").get(0)).get("id"));

        // Playback was paused above, so this click resumes it before the sleep timer is set.
        player.findViewById(R.id.play).performClick();
        player.findViewById(R.id.sleepButton).performClick();
        choose("In 5 Minutes");
        assertEquals("In 5 Minutes", text(player, R.id.sleepButton));
        // idleFor moves the main looper's clock on; at 299 s the five-minute timer has not yet
        // fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(299));
        assertEquals(R.drawable.pause, icon(player, R.id.play));
        assertTrue(exo.getPlayWhenReady());
        // One more second reaches 300 s: the player pauses and the sleep label resets.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(R.drawable.play, icon(player, R.id.play));
        assertFalse(exo.getPlayWhenReady());
        assertEquals("Sleep", text(player, R.id.sleepButton));
        // The activity is destroyed so its player is released before a new one opens.
        controller.pause().stop().destroy();

        // Once the host's download manager has written the file, the episode plays it, not the URL.
        File file = new File(PodcastEpisodeDownloadManager.getInstance().getEpisodeMP3(second.id));
        // The directory may not exist yet.
        file.getParentFile().mkdirs();
        // An empty file is enough: the check is on the URI the player chose, not on playback.
        Files.write(file.toPath(), new byte[0]);
        controller = openPlayer(podcast, 1);
        // The media item's URI is the local file's path instead of the server URL.
        assertEquals(file.getPath(), exo(controller.get()).getCurrentMediaItem().localConfiguration.uri.getPath());
        controller.pause().stop().destroy();
    }

    /** The sleep settings other than minutes: at the episode's end, and off. */
    @Test
    public void sleepAtEpisodeEndPausesAsTheNextBeginsAndOffCancelsATimer() throws Exception {
        String uid = signUpUser("Sumayya");
        Podcast podcast = podcast(true);
        // A closed gate holds Episode One's audio back until the sleep option is chosen, so the
        // five-second file cannot end first.
        shortAudioGate = new CountDownLatch(1);
        ActivityController<PodcastEpisodePlayerActivity> controller = openPlayer(podcast, 0);
        PodcastEpisodePlayerActivity player = controller.get();
        ExoPlayer exo = exo(player);

        player.findViewById(R.id.sleepButton).performClick();
        choose("When Current Episode Ends");
        // Episode One's audio arrives now and plays to its end (the host's audio runs faster than the clock).
        shortAudioGate.countDown();
        // The pause happens on the server thread's timing, so this polls for the play icon.
        waitFor(() -> icon(player, R.id.play) == R.drawable.play);
        // Playback has moved on to index 1 but is paused.
        assertEquals(1, exo.getCurrentMediaItemIndex());
        assertFalse(exo.getPlayWhenReady());
        assertEquals("Episode Two", text(player, R.id.title));
        // The sleep setting is cleared once it has fired.
        assertEquals("Sleep", text(player, R.id.sleepButton));
        // The next episode counts as started and played.
        idle();
        // Two starts, one from each episode.
        assertEquals(2, list("podcasts/" + podcast.id + "/analytics/starts_data", "starts_add").size());
        // Entry 1 of the played list is the second episode.
        assertEquals(podcast.episodes.get(1).id, ((Map<?, ?>) list("users/" + uid, "played_podcast_episodes").get(1)).get("id"));

        player.findViewById(R.id.play).performClick();
        player.findViewById(R.id.sleepButton).performClick();
        choose("In 5 Minutes");
        player.findViewById(R.id.sleepButton).performClick();
        // Choosing Off cancels the five-minute timer set just before.
        choose("Off");
        // Six minutes pass without a pause, so the timer was removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        assertEquals(R.drawable.pause, icon(player, R.id.play));
        assertTrue(exo.getPlayWhenReady());

        controller.pause().stop().destroy();
    }

    // ---- helpers ----

    /** Artist, album (nasheeds in the order Second, First), two nasheeds of the artist and one of another. */
    private static String[] catalog() {
        // Each id call gives a distinct id, so the two nasheeds and the extra artist are separate
        // documents.
        String artistId = id("artist"), albumId = id("album"), first = id("n"), second = id("n");
        putNasheed(first, "First", artistId);
        putNasheed(second, "Second", artistId);
        // A nasheed of another, fresh artist that the artist page must leave out.
        putNasheed(id("n"), "Elsewhere", id("artist"));
        // The album lists Second before First, which is the order the album page is checked
        // against.
        put("albums/" + albumId, map("id", albumId, "name", "Album One", "artists", "Abu Ali", "artist_id", artistId,
                "nasheeds", new ArrayList<>(Arrays.asList(second, first)), "tags", new ArrayList<>(),
                "date_published", Timestamp.now(), "date_created", Timestamp.now(), "thumbnail", ""));
        // The artist document lists the album so that the artist page shows it.
        put("artists/" + artistId, map("id", artistId, "name", "Abu Ali", "description", "Nasheed artist",
                "profile_picture", "", "albums", new ArrayList<>(Arrays.asList(albumId)), "tags", new ArrayList<>(),
                "user_id", "", "category", "nasheeds", "date_created", Timestamp.now()));
        // Analytics documents the opened pages update.
        seed("artists/" + artistId, "views_data", "follows_data");
        seed("albums/" + albumId, "views_data", "follows_data");
        // The order is artist, album, First, Second, so c[2] is First and c[3] is Second.
        return new String[]{artistId, albumId, first, second};
    }

    private static void putNasheed(String id, String title, String artistId) {
        // This nasheedDoc form takes the artist id as its third argument, which the artist page
        // matches on.
        put("nasheeds/" + id, TestSupport.nasheedDoc(id, title, artistId, "https://files.example/" + id + ".mp3"));
    }

    /** Analytics documents exist before the app updates them; general_data always. */
    private static void seed(String parent, String... names) {
        // Each seeded document holds only a created flag.
        put(parent + "/analytics/general_data", map("created", true));
        for (String name : names) put(parent + "/analytics/" + name, map("created", true));
    }

    /** As the artist rows do: the Artist read from Firestore goes in the "artist" extra. */
    private static ArtistActivity openArtist(String artistId) {
        // getArtist reports through a callback; idle runs it before the value is read, and without
        // it the extra would be null.
        AtomicReference<Artist> artist = new AtomicReference<>();
        FirebaseUserManager.getInstance().getArtist(artistId, artist::set);
        idle();
        // The artist read from Firestore is passed as the "artist" extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArtistActivity.class).putExtra("artist", artist.get());
        ArtistActivity activity = Robolectric.buildActivity(ArtistActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * A podcast of two episodes served by the podcast API stand-in and read as the app reads it.
     * The feed's audio host (feeds.example) is not reachable here; with audio, each episode's mp3
     * is pointed at a local audio server instead (see audioServer).
     */
    private static Podcast podcast(boolean audio) throws Exception {
        // Picasso is set up here because the podcast's screens load images.
        TestSupport.setUpPicasso();
        String id = id("pod");
        // Two episodes with fixed older dates, served in this order.
        TestSupport.servePodcast(id, "Deen Talks", new String[]{id("ep"), "Episode One", "Fri, 23 Feb 2024 15:45:30 GMT"},
                new String[]{id("ep"), "Episode Two", "Sat, 24 Feb 2024 15:45:30 GMT"});
        // The podcast's analytics documents are written before any like, follow, start or download
        // updates them.
        seed("podcasts/" + id, "follows_data", "likes_data", "starts_data", "downloads_data");
        AtomicReference<Podcast> podcast = new AtomicReference<>();
        // The feed is fetched asynchronously, so this polls until the callback has set the
        // podcast.
        FirebaseUserManager.getInstance().getPodcast(id, RuntimeEnvironment.getApplication(), podcast::set);
        waitFor(() -> podcast.get() != null);
        if (audio) {
            // Episode One gets the five-second file and Episode Two the long, stalled one; the
            // episode id keeps the paths distinct.
            podcast.get().episodes.get(0).mp3 = audioServer() + "short/" + podcast.get().episodes.get(0).id + ".wav";
            podcast.get().episodes.get(1).mp3 = audioServer() + "long/" + podcast.get().episodes.get(1).id + ".wav";
        }
        return podcast.get();
    }

    /** As the podcast rows do: the Podcast in the "podcast" extra. */
    private static PodcastActivity openPodcast(Podcast podcast) {
        // Passes the podcast object itself as the "podcast" extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PodcastActivity.class).putExtra("podcast", podcast);
        PodcastActivity activity = Robolectric.buildActivity(PodcastActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Taps episode row {index} on the podcast page and starts the player it asks for. */
    private static ActivityController<PodcastEpisodePlayerActivity> openPlayer(Podcast podcast, int index) {
        // A fresh podcast page is opened each time; the row click records the player intent, which
        // next reads.
        PodcastActivity page = openPodcast(podcast);
        row(page.findViewById(R.id.recyclerView), index).performClick();
        ActivityController<PodcastEpisodePlayerActivity> controller =
                Robolectric.buildActivity(PodcastEpisodePlayerActivity.class, next(page)).setup();
        idle();
        return controller;
    }

    private static ExoPlayer exo(PodcastEpisodePlayerActivity activity) throws Exception {
        // Reads the activity's private playerManager field by reflection, so renaming that field
        // breaks these tests.
        Field field = PodcastEpisodePlayerActivity.class.getDeclaredField("playerManager");
        field.setAccessible(true);
        return ((PodcastEpisodePlayerManager) field.get(activity)).exoPlayer;
    }

    /**
     * Clicks, through the popup's listener, every item of the latest popup whose title matches;
     * with no match nothing happens.
     */
    private static void choose(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (title.equals(item.getTitle().toString())) shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        }
    }

    private static Intent next(Activity activity) {
        // Fails the test if nothing was started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertTrue(intent != null);
        return intent;
    }

    private static View row(RecyclerView recyclerView, int index) {
        // A 1080 by 1920 layout creates holders for the rows these tests read, and idle lets their
        // binding work run.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 1080, 1920);
        idle();
        // Throws a null pointer if the position did not fit into the laid-out area.
        return recyclerView.findViewHolderForAdapterPosition(index).itemView;
    }

    private static List<String> titles(RecyclerView recyclerView) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recyclerView.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(recyclerView, i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The drawable's source resource id, compared with R.drawable values to tell the icons apart.
     */
    private static int icon(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * The cast is unchecked; a missing field gives null.
     */
    @SuppressWarnings("unchecked")
    private static List<Object> list(String path, String field) {
        return (List<Object>) get(path).get(field);
    }

    /**
     * Set once by audioServer, which is synchronized so that only one server is started.
     */
    private static String audioBase;
    /** /short/ audio is sent once this opens. */
    private static volatile CountDownLatch shortAudioGate = new CountDownLatch(0);

    /**
     * Serves WAV audio (8 kHz, 8 bit, mono): /short/... is 5 seconds, sent whole; /long/... is
     * 2 minutes whose header is sent and then nothing for a minute, so that episode stays at its
     * position (buffering) while its duration is known.
     */
    private static synchronized String audioServer() throws Exception {
        if (audioBase == null) {
            // whole is a 44-byte header plus 5 s of data (40 000 bytes); header claims 120 s and
            // carries no data.
            byte[] whole = wav(5, 5), header = wav(120, 0);
            // Port 0 lets the system pick a free port, read back below.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // Daemon threads let the JVM exit while a long response is still sleeping; the cached
            // pool gives each request its own thread.
            server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; }));
            server.createContext("/", exchange -> {
                boolean isShort = exchange.getRequestURI().getPath().startsWith("/short/");
                exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                // For long audio the declared length, 44 + 960 000 bytes, matches what the header
                // claims, though only the header is ever sent.
                exchange.sendResponseHeaders(200, isShort ? whole.length : header.length + 8000 * 120);
                try (OutputStream out = exchange.getResponseBody()) {
                    // Waits for a test to open the gate, for at most 20 seconds, then sends
                    // anyway.
                    if (isShort) shortAudioGate.await(20, TimeUnit.SECONDS);
                    out.write(isShort ? whole : header);
                    out.flush();
                    // Holds the connection open without data, so the player keeps buffering at its
                    // position.
                    if (!isShort) Thread.sleep(60_000);
                } catch (Exception ignored) { }
            });
            server.start();
            // The base URL that episode paths are appended to.
            audioBase = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        }
        return audioBase;
    }

    /** A WAV header for {seconds} of audio, followed by {dataSeconds} of silence. */
    private static byte[] wav(int seconds, int dataSeconds) {
        // 8-bit mono at 8000 samples per second is 8000 bytes a second: 120 s gives length 960
        // 000.
        int rate = 8000, length = rate * seconds;
        // The buffer is the 44-byte header plus only the data seconds actually sent.
        ByteBuffer wav = ByteBuffer.allocate(44 + rate * dataSeconds).order(ByteOrder.LITTLE_ENDIAN);
        // Standard PCM WAV header: RIFF size is 36 + data length, then a 16-byte fmt chunk with
        // format 1, one channel, 8000 Hz, byte rate 8000, block align 1 and 8 bits, then the data
        // chunk size.
        wav.put("RIFF".getBytes()).putInt(36 + length).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(length);
        while (wav.hasRemaining()) wav.put((byte) 128);
        // The remaining bytes are filled with 128, the midpoint of unsigned 8-bit samples.
        return wav.array();
    }

    /** Rows of artists and of podcasts: the more button does nothing until the row's user has loaded. */
    @Test
    public void artistAndPodcastRowMenusOpenOnceTheirUserHasLoaded() throws Exception {
        signUpUser("Umar");
        ArtistActivity page = openArtist(catalog()[0]);
        // The lists are built directly on the artist page rather than found in its layout.
        RecyclerView artists = new RecyclerView(page), podcasts = new RecyclerView(page);
        artists.setAdapter(new ArtistRecyclerViewAdapter(new ArrayList<>(Arrays.asList((Artist) page.getIntent().getSerializableExtra("artist"))), page));
        // Each adapter gets a single item: the page's artist, and a podcast read from the feed.
        podcasts.setAdapter(new PodcastRecyclerViewAdapter(new ArrayList<>(Arrays.asList(podcast(false))), page));
        for (RecyclerView list : new RecyclerView[]{artists, podcasts}) {
            // A layout manager is needed before bind can create and bind a holder.
            list.setLayoutManager(new LinearLayoutManager(page));
            View more = bind(list, null, 0).itemView.findViewById(R.id.moreButton);
            // The first click comes before the row's user has loaded and opens nothing; the click
            // after idle opens the menu.
            more.performClick();
            idle();
            more.performClick();
            // A signed-up user who follows neither shows "Follow" as the first menu item for both
            // the artist and the podcast.
            assertEquals("Follow", ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(0).getTitle().toString());
        }
    }
}
