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
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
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

import rensabex.nasheedify.DetailViews.PlayerViews.NasheedPlayerActivity;
import rensabex.nasheedify.Model.Nasheed;
import rensabex.nasheedify.Utilities.PlayerManagers.NasheedPlayerManager;

/** Jobs 11, 13 and 26 (nasheeds): the library nasheed lists and the nasheed player. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NasheedScreensTest.TimedAudioTrack.class)
public class NasheedScreensTest {
    /** The host's audio output, playing what it is given on the clock (Robolectric's takes it all at once). */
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
    private static String mediaUrl() throws IOException {
        if (mediaUrl == null) {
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
        }
        return mediaUrl;
    }

    /** A nasheed document of the shape Nasheed.init reads. */
    private static String seedNasheed(String title) {
        String id = TestSupport.id("n");
        put("nasheeds/" + id, map("id", id, "title", title, "description", "About " + title, "artist", "Artist of " + title,
                "is_quran", false, "surah_description", "", "published_at", new Date(), "artist_id", "a1",
                "is_claimed_by_artist", true, "tags", new ArrayList<>(),
                "file", map("duration", 120L, "file_type", "wav", "url", mediaUrlOrThrow() + id + ".wav"),
                "thumbnail", "", "last_updated", new Date()));
        return id;
    }

    private static String mediaUrlOrThrow() {
        try {
            return mediaUrl();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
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
        return openFromLibrary(R.id.likedNasheed);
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
    private static Activity openFromLibrary(int rowId) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.library);
        idle();
        while (shadowOf(main).getNextStartedActivity() != null) ; // the permission requests of the start
        main.findViewById(rowId).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(activityClass(started), started).setup().get();
        idle();
        return screen;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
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
        String first = seedNasheed("Tala al Badru"), second = seedNasheed("Ya Nabi");
        TestSupport.result(doc("users/" + uid).update("liked_nasheeds", Arrays.asList(first, second)));

        Activity liked = openFromLibrary(R.id.likedNasheed);

        assertEquals(Arrays.asList("Tala al Badru", "Ya Nabi"), rowTitles(liked));
        assertEquals(View.GONE, liked.findViewById(R.id.noItemsLayout).getVisibility());
        liked.findViewById(R.id.shuffleButton).performClick();
        Intent player = shadowOf(liked).getNextStartedActivity();
        assertEquals(NasheedPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertTrue(player.getBooleanExtra("isShuffling", false));
        assertEquals(first, ((Nasheed) player.getSerializableExtra("nasheed")).id);
        assertEquals(2, ((ArrayList<?>) player.getSerializableExtra("nasheeds")).size());
    }

    @Test
    public void emptyListsShowTheEmptyTextAndShuffleStartsNothing() {
        for (int row : new int[]{R.id.likedNasheed, R.id.downloadedNasheeds, R.id.recentlyPlayedNasheeds}) {
            Activity screen = openFromLibrary(row);
            assertEquals(View.VISIBLE, screen.findViewById(R.id.noItemsLayout).getVisibility());
            screen.findViewById(R.id.shuffleButton).performClick();
            assertNull(shadowOf(screen).getNextStartedActivity());
        }
    }

    @Test
    public void playerControlsPlayPauseNextPreviousRepeatShuffleSeekAndQueue() {
        NasheedPlayerActivity player = tapRow(likedScreen(seedNasheed("Alif"), seedNasheed("Ba"), seedNasheed("Ta")), 0);
        int green = player.getColor(R.color.green_500), inactive = player.getColor(R.color.textColor);

        assertEquals("Alif", shown(player));
        assertEquals(R.drawable.pause, icon(player, R.id.play));
        click(player, R.id.play);
        assertEquals(R.drawable.play, icon(player, R.id.play));

        click(player, R.id.next);
        assertEquals("Ba", shown(player));
        click(player, R.id.previous);
        assertEquals("Alif", shown(player));
        click(player, R.id.previous); // wraps to the last
        assertEquals("Ta", shown(player));
        click(player, R.id.next); // wraps to the first
        assertEquals("Alif", shown(player));

        assertEquals(inactive, tint(player, R.id.repeat));
        click(player, R.id.repeat);
        assertEquals(green, tint(player, R.id.repeat));
        assertEquals(Player.REPEAT_MODE_ONE, exo(player).getRepeatMode());
        assertEquals(inactive, tint(player, R.id.shuffle));
        click(player, R.id.shuffle);
        assertEquals(green, tint(player, R.id.shuffle));
        assertTrue(exo(player).getShuffleModeEnabled());

        waitUntilReady(player); // 2 min known: half way is 01:00
        SeekBar seekBar = player.findViewById(R.id.seekBar);
        ReflectionHelpers.callInstanceMethod(android.widget.ProgressBar.class, seekBar, "setProgressInternal",
                ClassParameter.from(int.class, 50), ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
        assertEquals(60_000, exo(player).getCurrentPosition(), 500);
        assertEquals("01:00", ((TextView) player.findViewById(R.id.textViewCurrentTime)).getText().toString());

        click(player, R.id.queueButton);
        ShadowPopupMenu queue = shadowOf(ShadowPopupMenu.getLatestPopupMenu());
        assertEquals("Ta", ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(2).getTitle().toString());
        queue.getOnMenuItemClickListener().onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(2));
        idle();
        assertEquals("Ta", shown(player));
        click(player, R.id.play);
        assertEquals(R.drawable.pause, icon(player, R.id.play));
    }

    @Test
    public void playerRecordsLikeDownloadStartStreamAndRecentlyPlayedThatTheLibraryThenLists() {
        String alif = seedNasheed("Alif"), ba = seedNasheed("Ba");
        seedAnalytics(alif);
        seedAnalytics(ba);
        NasheedPlayerActivity player = tapRow(likedScreen(alif, ba), 0);
        String a = "nasheeds/" + alif + "/analytics/", b = "nasheeds/" + ba + "/analytics/";

        waitUntilReady(player);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, size(a + "streams_data", "streams_add"));
        assertEquals(1L, TestSupport.get(a + "general_data").get("total_streams"));

        assertEquals(R.drawable.heart_full, icon(player, R.id.likeButton));
        click(player, R.id.likeButton);
        assertEquals(R.drawable.heart_empty, icon(player, R.id.likeButton));
        assertEquals(Arrays.asList(ba), TestSupport.get("users/" + uid).get("liked_nasheeds"));
        assertEquals(1, size(a + "likes_data", "likes_remove"));
        click(player, R.id.likeButton);
        assertEquals(R.drawable.heart_full, icon(player, R.id.likeButton));
        assertEquals(Arrays.asList(ba, alif), TestSupport.get("users/" + uid).get("liked_nasheeds"));
        assertEquals(1, size(a + "likes_data", "likes_add"));
        assertEquals(0L, TestSupport.get(a + "general_data").get("total_likes"));

        click(player, R.id.downloadButton);
        assertEquals(R.drawable.cloud_downloaded, icon(player, R.id.downloadButton));
        assertEquals(Arrays.asList(alif), TestSupport.get("users/" + uid).get("downloaded_nasheeds"));
        assertEquals(1, size(a + "downloads_data", "downloads_add"));
        DownloadManager downloads = (DownloadManager) player.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());

        click(player, R.id.next);
        assertEquals("Ba", shown(player));
        assertEquals(1, size(b + "starts_data", "starts_add"));
        assertEquals(1L, TestSupport.get(b + "general_data").get("total_starts"));

        assertEquals(Arrays.asList("Alif", "Ba"), rowTitles(openFromLibrary(R.id.recentlyPlayedNasheeds)));
        assertEquals(Arrays.asList("Alif"), rowTitles(openFromLibrary(R.id.downloadedNasheeds)));
    }

    @Test
    public void playerPlaysTheTappedRowAndShowsShuffleOnWhenStartedByShuffle() {
        Activity liked = likedScreen(seedNasheed("Alif"), seedNasheed("Ba"), seedNasheed("Ta"));

        NasheedPlayerActivity fromSecondRow = tapRow(liked, 1);
        assertEquals("Ba", shown(fromSecondRow));
        assertEquals(1, exo(fromSecondRow).getCurrentMediaItemIndex());
        click(fromSecondRow, R.id.next);
        assertEquals("Ta", shown(fromSecondRow));

        liked.findViewById(R.id.shuffleButton).performClick();
        NasheedPlayerActivity shuffled = player(shadowOf(liked).getNextStartedActivity());
        assertTrue(exo(shuffled).getShuffleModeEnabled());
        assertEquals(shuffled.getColor(R.color.green_500), tint(shuffled, R.id.shuffle));
    }
}
