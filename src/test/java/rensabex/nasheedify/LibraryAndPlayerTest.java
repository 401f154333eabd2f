/*
 * Drives the library screens and the nasheed player through Robolectric. openFromLibrary starts
 * MainActivity, switches to the Library tab and taps a row, then builds the activity from the
 * Intent that the tap recorded. Nasheeds are seeded with empty analytics documents and an audio
 * URL on a local HTTP server that serves a two-minute silent WAV, so ExoPlayer prepares for real
 * and knows the duration. The TimedAudioTrack shadow ties playback to the clock, so idling the
 * main looper for some seconds plays that much audio. The tests check row titles, the player's
 * controls, and the user and analytics documents that playing, liking and downloading write.
 */
package rensabex.nasheedify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rensabex.nasheedify.TestSupport.doc;
import static rensabex.nasheedify.TestSupport.get;
import static rensabex.nasheedify.TestSupport.idle;
import static rensabex.nasheedify.TestSupport.map;
import static rensabex.nasheedify.TestSupport.put;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;
import androidx.media3.common.Player;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;

import rensabex.nasheedify.DetailViews.Library.Nasheed.DownloadedNasheedActivity;
import rensabex.nasheedify.DetailViews.Library.Nasheed.LikedNasheedActivity;
import rensabex.nasheedify.DetailViews.Library.Nasheed.RecentlyPlayedNasheedActivity;
import rensabex.nasheedify.DetailViews.Library.Podcast.DownloadedPodcastEpisodesActivity;
import rensabex.nasheedify.DetailViews.Library.Podcast.LikedPodcastEpisodesActivity;
import rensabex.nasheedify.DetailViews.Library.Podcast.RecentlyPlayedPodcastEpisodesActivity;
import rensabex.nasheedify.DetailViews.PlayerViews.NasheedPlayerActivity;
import rensabex.nasheedify.Model.Nasheed;
import rensabex.nasheedify.Model.Podcast.PodcastEpisode;
import rensabex.nasheedify.RecyclerViews.HorizontalLists.NasheedQueueAdapter;
import rensabex.nasheedify.Utilities.DownloadManagers.NasheedDownloadManager;
import rensabex.nasheedify.Utilities.DownloadManagers.PodcastEpisodeDownloadManager;
import rensabex.nasheedify.Utilities.PlayerManagers.NasheedPlayerManager;
import rensabex.nasheedify.Utilities.UserManagers.FirebaseUserManager;

/** Jobs 11, 12, 13 and 26 (nasheeds): the library's nasheed and episode lists, the nasheed player. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LibraryAndPlayerTest.TimedAudioTrack.class)
public class LibraryAndPlayerTest {
    /** The host's audio output plays what it is given on the clock (Robolectric's takes it all at once). */
    @Implements(AudioTrack.class)
    public static class TimedAudioTrack extends ShadowAudioTrack {
        /**
         * The real AudioTrack behind this shadow, read for its sample rate.
         */
        @RealObject private AudioTrack track;
        /**
         * playedMs holds the time played up to the last pause; startedAt is the uptime when
         * playback last started, or -1 while the track is not running.
         */
        private long playedMs, startedAt = -1;

        /**
         * Time played so far is the banked total plus, while running, the time since the start:
         * 3000 ms banked and a start 2000 ms ago give 5000 ms.
         */
        private long playedMs() { return playedMs + (startedAt < 0 ? 0 : SystemClock.uptimeMillis() - startedAt); }

        @Override @Implementation protected void play() { super.play(); startedAt = SystemClock.uptimeMillis(); }

        /**
         * Banks the running time into playedMs and marks the track as not running.
         */
        @Implementation protected void native_pause() { playedMs = playedMs(); startedAt = -1; }

        /**
         * A flush drops the queued audio, so the played time restarts at zero; a running track
         * restarts its clock from now, and a paused one stays paused.
         */
        @Override @Implementation protected void flush() {
            super.flush();
            playedMs = 0;
            startedAt = startedAt < 0 ? -1 : SystemClock.uptimeMillis();
        }

        /**
         * Caps the head position at what the clock allows, in frames = ms × sampleRate / 1000; at
         * 8000 Hz, 5000 ms allows 40000 frames. ExoPlayer therefore sees progress at real speed
         * instead of all at once.
         */
        @Override @Implementation protected int getPlaybackHeadPosition() {
            return (int) Math.min(super.getPlaybackHeadPosition(), playedMs() * track.getSampleRate() / 1000);
        }
    }

    /**
     * Static and set on first use, so every later call reuses the same running server.
     */
    private static String mediaUrl;
    /**
     * Holds the last player built, so releasePlayer can take it down after the test.
     */
    private ActivityController<NasheedPlayerActivity> playerController;
    private String uid;

    @Before
    public void setUp() {
        TestSupport.setUpPicasso();
        // Each test gets a newly signed-up user whose documents the screens read.
        uid = TestSupport.signUpUser("Bilal");
    }

    @After
    public void releasePlayer() {
        // Takes the last player through pause, stop and destroy; tests that never build one leave
        // this null.
        if (playerController != null) playerController.pause().stop().destroy();
    }

    /** A 2 min silent WAV (8 kHz, 16 bit) served on 127.0.0.1: ExoPlayer gets ready and knows the duration. */
    private static String mediaUrl() {
        if (mediaUrl == null) try {
            // size is the byte count of the samples: 8000 samples/s × 2 bytes × 120 s = 1,920,000
            // bytes, all zero, hence silence.
            int rate = 8000, size = rate * 2 * 120;
            // 44 bytes is the standard WAV header, and RIFF fields are little-endian.
            ByteBuffer wav = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
            // The RIFF size is 36 + data size, the whole file minus its first 8 bytes. The 16-byte
            // fmt chunk gives PCM format 1, one channel, 8000 Hz, a byte rate of 16000, a block
            // align of 2 and 16 bits per sample; then come the data chunk's tag and length.
            wav.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                    .putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                    .put("data".getBytes()).putInt(size);
            // Port 0 lets the system pick a free port, which is read back from getAddress to build
            // the URL.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // Every path gets the same WAV, so each nasheed's URL, the base plus its id, plays the
            // same two minutes.
            server.createContext("/", exchange -> {
                exchange.sendResponseHeaders(200, wav.capacity());
                exchange.getResponseBody().write(wav.array());
                exchange.close();
            });
            // Requests are served on pool threads, so ExoPlayer's loader can fetch while the test
            // thread waits.
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            mediaUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        } catch (IOException e) {
            // A server that cannot start fails the test at once.
            throw new AssertionError(e);
        }
        return mediaUrl;
    }

    /** A nasheed document of the shape Nasheed.init reads. */
    private static String seedNasheed(String title) {
        String id = TestSupport.id("n");
        put("nasheeds/" + id, TestSupport.nasheedDoc(id, title, "a1", mediaUrl() + id));
        // With these documents present, the checks can read streams_add, likes_add and the rest
        // once the player has written them.
        for (String data : new String[]{"general", "likes", "starts", "streams", "downloads"}) {
            put("nasheeds/" + id + "/analytics/" + data + "_data", map()); // updates of missing ones fail quietly
        }
        return id;
    }

    private static int size(String path, String field) {
        // Casts the field to a list; a missing document or field throws, so this is only called
        // where the field must already be written.
        return ((List<?>) get(path).get(field)).size();
    }

    private Activity likedScreen(String... ids) {
        // Writes the liked ids straight onto the user in the given order, waits for the write,
        // then opens the liked screen.
        TestSupport.result(doc("users/" + uid).update("liked_nasheeds", Arrays.asList(ids)));
        return openFromLibrary(R.id.likedNasheed, LikedNasheedActivity.class);
    }

    /** MainActivity, Library tab, tap the row: the screen that the tap starts. */
    private static <T extends Activity> T openFromLibrary(int rowId, Class<T> screenClass) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.library);
        idle();
        while (shadowOf(main).getNextStartedActivity() != null) ; // the permission requests of the start
        // The podcast rows are hidden until the podcasts toggle is clicked, so the toggle is only
        // clicked when the wanted row is not shown.
        if (!main.findViewById(rowId).isShown()) main.findViewById(R.id.podcastsRB).performClick();
        main.findViewById(rowId).performClick();
        // The tap only records an Intent under Robolectric. Its target class is checked first, so
        // a wrong row fails plainly, and the screen is then built from that Intent.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(screenClass.getName(), started.getComponent().getClassName());
        T screen = Robolectric.buildActivity(screenClass, started).setup().get();
        idle();
        return screen;
    }

    private static List<String> rowTitles(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() > 0); // episodes come through Volley
        // A RecyclerView only creates view holders once it is measured and laid out; a 1080×1920
        // layout binds every row of the short lists used here, so findViewHolderForAdapterPosition
        // finds them.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /** Taps a row of a nasheed list, or the list's shuffle (row -1), and builds the player it starts. */
    private NasheedPlayerActivity play(Activity list, int row) {
        if (row < 0) list.findViewById(R.id.shuffleButton).performClick();
        else {
            // Lays the list out, so the tapped row's view holder exists before it is clicked.
            rowTitles(list);
            ((RecyclerView) list.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(row).itemView.performClick();
        }
        // The player is built from the Intent that the tap started and is kept for releasePlayer.
        playerController = Robolectric.buildActivity(NasheedPlayerActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        idle();
        return playerController.get();
    }

    private static Player exo(NasheedPlayerActivity player) {
        // Reads the private playerManager field to reach the ExoPlayer it drives.
        return ((NasheedPlayerManager) ReflectionHelpers.getField(player, "playerManager")).exoPlayer;
    }

    private static String shown(NasheedPlayerActivity player) {
        return ((TextView) player.findViewById(R.id.name)).getText().toString();
    }

    private static int icon(Activity screen, int id) {
        // getCreatedFromResId gives the resource an image was built from, so icons are compared by
        // resource id.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static int tint(Activity screen, int id) {
        // The tint's default colour tells whether a toggle is shown as on (green_500).
        return ImageViewCompat.getImageTintList(screen.findViewById(id)).getDefaultColor();
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    @Test
    public void likedRowListsLikedNasheedsAndShuffleStartsThePlayerShuffling() {
        Activity liked = likedScreen(seedNasheed("Tala al Badru"), seedNasheed("Ya Nabi"));

        assertEquals(Arrays.asList("Tala al Badru", "Ya Nabi"), rowTitles(liked));
        NasheedPlayerActivity player = play(liked, -1);
        // Shuffle opens the player on the first liked nasheed, with shuffle on in ExoPlayer and
        // its button tinted.
        assertEquals("Tala al Badru", shown(player));
        assertTrue(exo(player).getShuffleModeEnabled());
        assertEquals(player.getColor(R.color.green_500), tint(player, R.id.shuffle)); // shown on
    }

    @Test
    public void emptyListsShowTheEmptyTextAndShuffleStartsNothing() {
        // Rows and screens are paired by index; only the first three are nasheed lists with a
        // shuffle button.
        int[] rows = {R.id.likedNasheed, R.id.downloadedNasheeds, R.id.recentlyPlayedNasheeds,
                R.id.likedPodcastEpisodes, R.id.downloadedPodcastEpisodes, R.id.recentlyPlayedPodcastEpisodes};
        List<Class<? extends Activity>> screens = Arrays.asList(LikedNasheedActivity.class, DownloadedNasheedActivity.class,
                RecentlyPlayedNasheedActivity.class, LikedPodcastEpisodesActivity.class, DownloadedPodcastEpisodesActivity.class,
                RecentlyPlayedPodcastEpisodesActivity.class);
        for (int i = 0; i < rows.length; i++) {
            Activity screen = openFromLibrary(rows[i], screens.get(i));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.noItemsLayout).getVisibility());
            if (i > 2) continue; // episode lists have no shuffle
            screen.findViewById(R.id.shuffleButton).performClick();
            // Shuffling an empty list must start no activity.
            assertNull(shadowOf(screen).getNextStartedActivity());
        }
    }

    @Test
    public void episodeRowsListLikedPlayedAndDownloadedEpisodesThroughThePodcastApi() throws IOException {
        String podcast = TestSupport.id("p");
        TestSupport.servePodcast(podcast, "Reminders", new String[]{"ep-1", "Patience", "Fri, 23 Feb 2024 15:45:30 GMT"},
                new String[]{"ep-2", "Gratitude", "Sat, 24 Feb 2024 15:45:30 GMT"});
        // Liked and played episodes are stored as an episode id plus a podcast id; the screens
        // fetch titles from the served podcast.
        TestSupport.result(doc("users/" + uid).update("liked_podcast_episodes", Arrays.asList(map("id", "ep-1", "podcast_id", podcast))));
        TestSupport.result(doc("users/" + uid).update("played_podcast_episodes", Arrays.asList(map("id", "ep-2",
                "podcast_id", podcast, "amount_played", 0L, "played_date", new Date(), "is_completed", false))));

        assertEquals(Arrays.asList("Patience"), rowTitles(openFromLibrary(R.id.likedPodcastEpisodes, LikedPodcastEpisodesActivity.class)));
        assertEquals(Arrays.asList("Gratitude"), rowTitles(openFromLibrary(R.id.recentlyPlayedPodcastEpisodes, RecentlyPlayedPodcastEpisodesActivity.class)));
        PodcastEpisode episode = new PodcastEpisode("ep-1", "Patience", "Host", "", "2024-02-23T15:45:30.000Z", 60d, "https://feeds.example/ep-1.mp3", podcast);
        // downloadEpisode needs the loaded user, so it runs inside getUser's callback once idle()
        // drains the work.
        FirebaseUserManager.getInstance().getUser(uid, user -> PodcastEpisodeDownloadManager.getInstance().downloadEpisode(RuntimeEnvironment.getApplication(), episode, user));
        idle();
        assertEquals(Arrays.asList("Patience"), rowTitles(openFromLibrary(R.id.downloadedPodcastEpisodes, DownloadedPodcastEpisodesActivity.class)));
    }

    @Test
    public void playerFromTheSecondRowPlaysItAndControlsPlayPauseNextPreviousRepeatShuffleSeekAndQueue() {
        NasheedPlayerActivity player = play(likedScreen(seedNasheed("Alif"), seedNasheed("Ba"), seedNasheed("Ta")), 1);
        int green = player.getColor(R.color.green_500);

        assertEquals("Ba", shown(player));
        assertEquals(1, exo(player).getCurrentMediaItemIndex()); // the tapped one plays
        // Playback starts on its own, so the button already offers pause.
        assertEquals(R.drawable.pause, icon(player, R.id.play));
        click(player, R.id.play);
        assertEquals(R.drawable.play, icon(player, R.id.play));
        click(player, R.id.play);
        assertEquals(R.drawable.pause, icon(player, R.id.play));
        // Paused again before stepping through the queue.
        click(player, R.id.play);
        click(player, R.id.next);
        assertEquals("Ta", shown(player));
        click(player, R.id.next); // wraps to the first
        assertEquals("Alif", shown(player));
        click(player, R.id.previous); // wraps to the last
        assertEquals("Ta", shown(player));

        click(player, R.id.repeat);
        assertEquals(green, tint(player, R.id.repeat));
        click(player, R.id.shuffle);
        assertEquals(green, tint(player, R.id.shuffle));

        TestSupport.waitFor(() -> exo(player).getPlaybackState() == Player.STATE_READY); // 2 min: half is 01:00
        // Calling setProgressInternal with fromUser true reaches the bar's change listener as a
        // drag would; 50 maps to half the 120 s track, 60 000 ms, which the check allows to within
        // 500 ms.
        ReflectionHelpers.callInstanceMethod(ProgressBar.class, player.findViewById(R.id.seekBar), "setProgressInternal",
                ClassParameter.from(int.class, 50), ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
        assertEquals(60_000, exo(player).getCurrentPosition(), 500);
        assertEquals("01:00", ((TextView) player.findViewById(R.id.textViewCurrentTime)).getText().toString());

        click(player, R.id.queueButton);
        // The queue button opens a popup of the queue; choosing its first item jumps back to Alif.
        Menu queue = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(queue.getItem(0));
        idle();
        assertEquals("Alif", shown(player));
    }

    @Test
    public void playerRecordsStreamLikeDownloadStartAndRecentlyPlayedThatTheLibraryThenLists() throws IOException {
        String alif = seedNasheed("Alif"), ba = seedNasheed("Ba");
        NasheedPlayerActivity player = play(likedScreen(alif, ba), 0);
        String a = "nasheeds/" + alif + "/analytics/", b = "nasheeds/" + ba + "/analytics/", user = "users/" + uid;

        TestSupport.waitFor(() -> exo(player).getPlaybackState() == Player.STATE_READY);
        // Thanks to TimedAudioTrack, these idled seconds count as played audio.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        click(player, R.id.play); // paused within 10 s: no stream
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(get(a + "streams_data").get("streams_add"));
        click(player, R.id.play); // resumed: a stream after 10 s of play
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, size(a + "streams_data", "streams_add"));

        // Alif shows as liked because it is in the user's list; unliking leaves only Ba and
        // records a likes_remove entry.
        assertEquals(R.drawable.heart_full, icon(player, R.id.likeButton));
        click(player, R.id.likeButton);
        assertEquals(R.drawable.heart_empty, icon(player, R.id.likeButton));
        assertEquals(Arrays.asList(ba), get(user).get("liked_nasheeds"));
        assertEquals(1, size(a + "likes_data", "likes_remove"));
        click(player, R.id.likeButton);
        assertEquals(R.drawable.heart_full, icon(player, R.id.likeButton));
        // Liking again appends Alif after Ba and records a likes_add entry.
        assertEquals(Arrays.asList(ba, alif), get(user).get("liked_nasheeds"));
        assertEquals(1, size(a + "likes_data", "likes_add"));
        // general_data started empty, so the removal and the add cancel out to 0.
        assertEquals(0L, get(a + "general_data").get("total_likes"));

        // The download swaps the icon, records the id on the user and a downloads_add entry, and
        // queues one request with the system DownloadManager.
        click(player, R.id.downloadButton);
        assertEquals(R.drawable.cloud_downloaded, icon(player, R.id.downloadButton));
        assertEquals(Arrays.asList(alif), get(user).get("downloaded_nasheeds"));
        assertEquals(1, size(a + "downloads_data", "downloads_add"));
        assertEquals(1, shadowOf((DownloadManager) player.getSystemService(DownloadManager.class)).getRequestCount());

        // Moving on to Ba records a start for Ba, in starts_add and in total_starts.
        click(player, R.id.next);
        assertEquals("Ba", shown(player));
        assertEquals(1, size(b + "starts_data", "starts_add"));
        assertEquals(1L, get(b + "general_data").get("total_starts"));

        // Both played nasheeds are listed, Alif then Ba.
        assertEquals(Arrays.asList("Alif", "Ba"), rowTitles(openFromLibrary(R.id.recentlyPlayedNasheeds, RecentlyPlayedNasheedActivity.class)));
        Activity downloads = openFromLibrary(R.id.downloadedNasheeds, DownloadedNasheedActivity.class);
        assertEquals(Arrays.asList("Alif"), rowTitles(downloads));

        // Once the host's download manager has written the file, the player plays it, not the URL.
        File file = new File(NasheedDownloadManager.getInstance().getNasheedMP3(alif));
        file.getParentFile().mkdirs();
        // The file only has to exist at the path getNasheedMP3 gives for the player to choose it
        // over the URL.
        Files.write(file.toPath(), new byte[0]);
        // The first player goes before the downloads screen builds another, which replaces
        // playerController.
        playerController.pause().stop().destroy();
        assertEquals(file.getPath(), exo(play(downloads, 0)).getCurrentMediaItem().localConfiguration.uri.getPath());
    }

    @Test
    public void aTrackChangeBeforeTheUserHasLoadedIsShownOnceItHas() {
        Activity liked = likedScreen(seedNasheed("Alif"), seedNasheed("Ba"));
        rowTitles(liked);
        ((RecyclerView) liked.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(0).itemView.performClick();
        // The player is only created, not started, when next is tapped, so the tap lands before
        // the user has loaded; after start and resume, the title must show Ba.
        playerController = Robolectric.buildActivity(NasheedPlayerActivity.class, shadowOf(liked).getNextStartedActivity()).create();
        playerController.get().findViewById(R.id.next).performClick();
        playerController.start().resume();
        idle();
        assertEquals("Ba", shown(playerController.get()));
    }

    /** Job 14: a row's menu waits for the row's user; a like undone in one row shows in another row recycled for it. */
    @Test
    public void nasheedRowMenusWaitForTheirUserAndShowALikeUndoneInAnotherRow() {
        Activity liked = likedScreen(seedNasheed("Alif"), seedNasheed("Ba"));
        RecyclerView rows = liked.findViewById(R.id.recyclerView);
        rowTitles(liked);
        // A second holder is bound to row 0 and its menu tapped before idle(), while its user is
        // still loading.
        TestSupport.bind(rows, null, 0).itemView.findViewById(R.id.moreButton).performClick();
        idle();
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.moreButton).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Alif is liked, so the menu's like item undoes the like.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.like));
        idle();
        // The holder of row 1 is rebound to row 0, so it is recycled for Alif; its menu must then
        // offer Like, since the like was undone.
        View other = TestSupport.bind(rows, rows.findViewHolderForAdapterPosition(1), 0).itemView;
        idle();
        other.findViewById(R.id.moreButton).performClick();
        assertEquals("Like", ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(0).getTitle().toString());
    }

    /** A queued nasheed without a thumbnail shows the placeholder in a row that showed another's artwork. */
    @Test
    public void queueRowOfANasheedWithoutThumbnailShowsThePlaceholder() {
        Nasheed pictured = Nasheed.preview();
        // A local file URI lets the image loader show real artwork without a network.
        pictured.thumbnail = new File("src/main/res/drawable/placeholder.png").toURI().toString();
        RecyclerView list = new RecyclerView(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        list.setLayoutManager(new LinearLayoutManager(list.getContext()));
        list.setAdapter(new NasheedQueueAdapter(new ArrayList<>(Arrays.asList(pictured, Nasheed.preview())), null));
        RecyclerView.ViewHolder row = TestSupport.bind(list, null, 0);
        ImageView image = row.itemView.findViewById(R.id.image);
        TestSupport.waitFor(() -> image.getDrawable() != null); // the first nasheed's artwork
        // Rebinding the same holder to a nasheed without a thumbnail must put back the placeholder
        // instead of keeping Alif's artwork.
        TestSupport.bind(list, row, 1);
        assertEquals(R.drawable.placeholder, shadowOf(image.getDrawable()).getCreatedFromResId());
    }
}
