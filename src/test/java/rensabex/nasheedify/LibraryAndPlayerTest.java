package rensabex.nasheedify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rensabex.nasheedify.TestSupport.doc;
import static rensabex.nasheedify.TestSupport.idle;
import static rensabex.nasheedify.TestSupport.map;
import static rensabex.nasheedify.TestSupport.put;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;
import androidx.media3.common.Player;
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

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import rensabex.nasheedify.DetailViews.Library.Nasheed.DownloadedNasheedActivity;
import rensabex.nasheedify.DetailViews.Library.Nasheed.LikedNasheedActivity;
import rensabex.nasheedify.DetailViews.Library.Nasheed.RecentlyPlayedNasheedActivity;
import rensabex.nasheedify.DetailViews.Library.Podcast.DownloadedPodcastEpisodesActivity;
import rensabex.nasheedify.DetailViews.Library.Podcast.LikedPodcastEpisodesActivity;
import rensabex.nasheedify.DetailViews.Library.Podcast.RecentlyPlayedPodcastEpisodesActivity;
import rensabex.nasheedify.DetailViews.PlayerViews.NasheedPlayerActivity;
import rensabex.nasheedify.Model.Podcast.PodcastEpisode;
import rensabex.nasheedify.Utilities.DownloadManagers.PodcastEpisodeDownloadManager;
import rensabex.nasheedify.Utilities.UserManagers.FirebaseUserManager;
import rensabex.nasheedify.Utilities.PlayerManagers.NasheedPlayerManager;

/** Jobs 11, 12, 13 and 26 (nasheeds): the library's nasheed and episode lists, the nasheed player. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LibraryAndPlayerTest.TimedAudioTrack.class)
public class LibraryAndPlayerTest {
    /** The host's audio output plays what it is given on the clock (Robolectric's takes it all at once). */
    @Implements(AudioTrack.class)
    public static class TimedAudioTrack extends ShadowAudioTrack {
        @RealObject private AudioTrack track;
        private long playedMs, startedAt = -1;

        private long playedMs() {
            return playedMs + (startedAt < 0 ? 0 : SystemClock.uptimeMillis() - startedAt);
        }

        @Override @Implementation protected void play() {
            super.play();
            startedAt = SystemClock.uptimeMillis();
        }

        @Implementation protected void native_pause() {
            playedMs = playedMs();
            startedAt = -1;
        }

        @Override @Implementation protected void flush() {
            super.flush();
            playedMs = 0;
            if (startedAt >= 0) startedAt = SystemClock.uptimeMillis();
        }

        @Override @Implementation protected int getPlaybackHeadPosition() {
            return (int) Math.min(super.getPlaybackHeadPosition(), playedMs() * track.getSampleRate() / 1000);
        }
    }

    private static String mediaUrl;
    private final List<ActivityController<NasheedPlayerActivity>> players = new ArrayList<>();
    private String uid;

    @Before
    public void setUp() {
        TestSupport.setUpPicasso();
        uid = TestSupport.signUpUser("Bilal");
    }

    @After
    public void releasePlayers() {
        for (ActivityController<NasheedPlayerActivity> player : players) player.pause().stop().destroy();
    }

    /** A 2 min silent WAV (8 kHz, 16 bit) served on 127.0.0.1: ExoPlayer gets ready and knows the duration. */
    private static String mediaUrl() {
        if (mediaUrl == null) try {
            int rate = 8000, size = rate * 2 * 120;
            ByteBuffer wav = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
            wav.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                    .putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                    .put("data".getBytes()).putInt(size);
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                exchange.getResponseHeaders().add("Content-Type", "audio/wav");
                exchange.sendResponseHeaders(200, wav.capacity());
                exchange.getResponseBody().write(wav.array());
                exchange.close();
            });
            server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
            server.start();
            mediaUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return mediaUrl;
    }

    /** A nasheed document of the shape Nasheed.init reads. */
    private static String seedNasheed(String title) {
        String id = TestSupport.id("n");
        put("nasheeds/" + id, map("id", id, "title", title, "description", "About " + title, "artist", "Artist of " + title,
                "is_quran", false, "surah_description", "", "published_at", new Date(), "artist_id", "a1",
                "is_claimed_by_artist", true, "tags", new ArrayList<>(),
                "file", map("duration", 120L, "file_type", "wav", "url", mediaUrl() + id + ".wav"),
                "thumbnail", "", "last_updated", new Date()));
        return id;
    }

    /** Empty analytics documents of a nasheed (updates of missing ones fail quietly). */
    private static void seedAnalytics(String id) {
        for (String name : new String[]{"general", "likes", "starts", "streams", "downloads"}) {
            put("nasheeds/" + id + "/analytics/" + name + "_data", map());
        }
    }

    private static int size(String path, String field) {
        Object list = TestSupport.get(path).get(field);
        return list == null ? 0 : ((List<?>) list).size();
    }

    private Activity likedScreen(String... ids) {
        TestSupport.result(doc("users/" + uid).update("liked_nasheeds", Arrays.asList(ids)));
        return openFromLibrary(R.id.likedNasheed, LikedNasheedActivity.class);
    }

    /** Taps a row of a nasheed list and builds the player it starts. */
    private NasheedPlayerActivity tapRow(Activity list, int position) {
        rowTitles(list);
        ((RecyclerView) list.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(position).itemView.performClick();
        return player(shadowOf(list).getNextStartedActivity());
    }

    private NasheedPlayerActivity player(Intent intent) {
        ActivityController<NasheedPlayerActivity> controller = Robolectric.buildActivity(NasheedPlayerActivity.class, intent).setup();
        players.add(controller);
        idle();
        return controller.get();
    }

    private static Player exo(NasheedPlayerActivity player) {
        return ((NasheedPlayerManager) ReflectionHelpers.getField(player, "playerManager")).exoPlayer;
    }

    private static void waitUntilReady(NasheedPlayerActivity player) {
        TestSupport.waitFor(() -> exo(player).getPlaybackState() == Player.STATE_READY);
    }

    private static String shown(NasheedPlayerActivity player) {
        return ((TextView) player.findViewById(R.id.name)).getText().toString();
    }

    private static int icon(Activity screen, int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static int tint(Activity screen, int id) {
        return ImageViewCompat.getImageTintList(screen.findViewById(id)).getDefaultColor();
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    /** MainActivity, Library tab, tap the row: the screen that the tap starts. */
    private static <T extends Activity> T openFromLibrary(int rowId, Class<T> screenClass) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.library);
        idle();
        while (shadowOf(main).getNextStartedActivity() != null) ; // the permission requests of the start
        if (!main.findViewById(rowId).isShown()) main.findViewById(R.id.podcastsRB).performClick();
        main.findViewById(rowId).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(screenClass.getName(), started.getComponent().getClassName());
        T screen = Robolectric.buildActivity(screenClass, started).setup().get();
        idle();
        return screen;
    }

    private static List<String> rowTitles(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void likedRowListsLikedNasheedsAndShuffleStartsThePlayerShuffling() {
        Activity liked = likedScreen(seedNasheed("Tala al Badru"), seedNasheed("Ya Nabi"));

        assertEquals(Arrays.asList("Tala al Badru", "Ya Nabi"), rowTitles(liked));
        assertEquals(View.GONE, liked.findViewById(R.id.noItemsLayout).getVisibility());
        liked.findViewById(R.id.shuffleButton).performClick();
        Intent started = shadowOf(liked).getNextStartedActivity();
        assertTrue(started.getBooleanExtra("isShuffling", false));
        NasheedPlayerActivity player = player(started);
        assertEquals("Tala al Badru", shown(player));
        assertTrue(exo(player).getShuffleModeEnabled());
        assertEquals(player.getColor(R.color.green_500), tint(player, R.id.shuffle)); // shows it on
    }

    @Test
    public void emptyListsShowTheEmptyTextAndShuffleStartsNothing() {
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
            assertNull(shadowOf(screen).getNextStartedActivity());
        }
    }

    @Test
    public void episodeRowsListLikedPlayedAndDownloadedEpisodesThroughThePodcastApi() throws IOException {
        String podcast = TestSupport.id("p");
        TestSupport.servePodcast(podcast, "Reminders", new String[]{"ep-1", "Patience", "Fri, 23 Feb 2024 15:45:30 GMT"},
                new String[]{"ep-2", "Gratitude", "Sat, 24 Feb 2024 15:45:30 GMT"});
        TestSupport.result(doc("users/" + uid).update("liked_podcast_episodes", Arrays.asList(map("id", "ep-1", "podcast_id", podcast))));
        TestSupport.result(doc("users/" + uid).update("played_podcast_episodes", Arrays.asList(map("id", "ep-2",
                "podcast_id", podcast, "amount_played", 0L, "played_date", new Date(), "is_completed", false))));

        assertEquals(Arrays.asList("Patience"), episodeTitles(openFromLibrary(R.id.likedPodcastEpisodes, LikedPodcastEpisodesActivity.class)));
        assertEquals(Arrays.asList("Gratitude"), episodeTitles(openFromLibrary(R.id.recentlyPlayedPodcastEpisodes, RecentlyPlayedPodcastEpisodesActivity.class)));
        PodcastEpisode episode = new PodcastEpisode("ep-1", "Patience", "Host", "", "2024-02-23T15:45:30.000Z", 60d, "https://feeds.example/ep-1.mp3", podcast);
        FirebaseUserManager.getInstance().getUser(uid, user -> PodcastEpisodeDownloadManager.getInstance().downloadEpisode(RuntimeEnvironment.getApplication(), episode, user));
        idle();
        assertEquals(Arrays.asList("Patience"), episodeTitles(openFromLibrary(R.id.downloadedPodcastEpisodes, DownloadedPodcastEpisodesActivity.class)));
    }

    private static List<String> episodeTitles(Activity screen) {
        TestSupport.waitFor(() -> ((RecyclerView) screen.findViewById(R.id.recyclerView)).getAdapter().getItemCount() > 0);
        return rowTitles(screen);
    }

    @Test
    public void playerFromTheSecondRowPlaysItAndControlsPlayPauseNextPreviousRepeatShuffleSeekAndQueue() {
        NasheedPlayerActivity player = tapRow(likedScreen(seedNasheed("Alif"), seedNasheed("Ba"), seedNasheed("Ta")), 1);
        int green = player.getColor(R.color.green_500), inactive = player.getColor(R.color.textColor);

        assertEquals("Ba", shown(player));
        assertEquals(1, exo(player).getCurrentMediaItemIndex()); // the tapped one plays
        assertEquals(R.drawable.pause, icon(player, R.id.play));
        click(player, R.id.play);
        assertEquals(R.drawable.play, icon(player, R.id.play));

        click(player, R.id.next);
        assertEquals("Ta", shown(player));
        click(player, R.id.next); // wraps to the first
        assertEquals("Alif", shown(player));
        click(player, R.id.previous); // wraps to the last
        assertEquals("Ta", shown(player));
        click(player, R.id.previous);
        assertEquals("Ba", shown(player));

        assertEquals(inactive, tint(player, R.id.repeat));
        click(player, R.id.repeat);
        assertEquals(green, tint(player, R.id.repeat));
        assertEquals(Player.REPEAT_MODE_ONE, exo(player).getRepeatMode());
        assertEquals(inactive, tint(player, R.id.shuffle));
        click(player, R.id.shuffle);
        assertEquals(green, tint(player, R.id.shuffle));
        assertTrue(exo(player).getShuffleModeEnabled());

        waitUntilReady(player); // 2 min known: half way is 01:00
        ReflectionHelpers.callInstanceMethod(ProgressBar.class, player.findViewById(R.id.seekBar), "setProgressInternal",
                ClassParameter.from(int.class, 50), ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
        assertEquals(60_000, exo(player).getCurrentPosition(), 500);
        assertEquals("01:00", ((TextView) player.findViewById(R.id.textViewCurrentTime)).getText().toString());

        click(player, R.id.queueButton);
        Menu queue = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        assertEquals("Alif", queue.getItem(0).getTitle().toString());
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(queue.getItem(0));
        idle();
        assertEquals("Alif", shown(player));
        click(player, R.id.play);
        assertEquals(R.drawable.pause, icon(player, R.id.play));
    }

    @Test
    public void playerRecordsStreamLikeDownloadStartAndRecentlyPlayedThatTheLibraryThenLists() {
        String alif = seedNasheed("Alif"), ba = seedNasheed("Ba");
        seedAnalytics(alif);
        seedAnalytics(ba);
        NasheedPlayerActivity player = tapRow(likedScreen(alif, ba), 0);
        String a = "nasheeds/" + alif + "/analytics/", b = "nasheeds/" + ba + "/analytics/", user = "users/" + uid;

        waitUntilReady(player);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, size(a + "streams_data", "streams_add"));
        assertEquals(1L, TestSupport.get(a + "general_data").get("total_streams"));

        assertEquals(R.drawable.heart_full, icon(player, R.id.likeButton));
        click(player, R.id.likeButton);
        assertEquals(R.drawable.heart_empty, icon(player, R.id.likeButton));
        assertEquals(Arrays.asList(ba), TestSupport.get(user).get("liked_nasheeds"));
        assertEquals(1, size(a + "likes_data", "likes_remove"));
        click(player, R.id.likeButton);
        assertEquals(R.drawable.heart_full, icon(player, R.id.likeButton));
        assertEquals(Arrays.asList(ba, alif), TestSupport.get(user).get("liked_nasheeds"));
        assertEquals(1, size(a + "likes_data", "likes_add"));
        assertEquals(0L, TestSupport.get(a + "general_data").get("total_likes"));

        click(player, R.id.downloadButton);
        assertEquals(R.drawable.cloud_downloaded, icon(player, R.id.downloadButton));
        assertEquals(Arrays.asList(alif), TestSupport.get(user).get("downloaded_nasheeds"));
        assertEquals(1, size(a + "downloads_data", "downloads_add"));
        assertEquals(1, shadowOf((DownloadManager) player.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());

        click(player, R.id.next);
        assertEquals("Ba", shown(player));
        assertEquals(1, size(b + "starts_data", "starts_add"));
        assertEquals(1L, TestSupport.get(b + "general_data").get("total_starts"));

        assertEquals(Arrays.asList("Alif", "Ba"), rowTitles(openFromLibrary(R.id.recentlyPlayedNasheeds, RecentlyPlayedNasheedActivity.class)));
        assertEquals(Arrays.asList("Alif"), rowTitles(openFromLibrary(R.id.downloadedNasheeds, DownloadedNasheedActivity.class)));
    }
}
