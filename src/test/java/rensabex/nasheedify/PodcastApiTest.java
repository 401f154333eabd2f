/*
 * Checks how FirebaseUserManager builds podcasts from their Firestore documents and RSS feeds.
 * Each test writes feeds and podcasts documents through TestSupport.servePodcast or put, then
 * calls the manager with a callback that stores its result in an AtomicReference. It then lets the
 * main looper and real time run until that reference is filled. The tests cover one podcast parsed
 * from its feed, lists whose order must follow either the ids given or the episode dates, and a
 * podcast whose document names no feed. Ids come from TestSupport.id, so documents and feed files
 * left by earlier tests in the same process never collide.
 */
package rensabex.nasheedify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static rensabex.nasheedify.TestSupport.id;
import static rensabex.nasheedify.TestSupport.idle;
import static rensabex.nasheedify.TestSupport.put;
import static rensabex.nasheedify.TestSupport.map;
import static rensabex.nasheedify.TestSupport.servePodcast;
import static rensabex.nasheedify.TestSupport.waitFor;

import android.content.Context;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;
import com.google.firebase.Timestamp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import rensabex.nasheedify.Model.DBUser;
import rensabex.nasheedify.Model.Podcast.Podcast;
import rensabex.nasheedify.Model.Podcast.PodcastEpisode;
import rensabex.nasheedify.Utilities.UserManagers.FirebaseUserManager;

/** Podcasts through their Firestore document, Volley and the podcast API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PodcastApiTest {
    /**
     * The Robolectric application, passed as the context to each manager call.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Counts live threads that are Volley network or cache dispatchers; a request queue that is
     * started and not stopped leaves these running, so the count rises.
     */
    private static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher || t instanceof CacheDispatcher).count();
    }

    /**
     * Keeps the list's order, so the assertions below check order as well as content.
     */
    private static List<String> ids(List<PodcastEpisode> episodes) {
        return episodes.stream().map(e -> e.id).collect(Collectors.toList());
    }

    @Test
    public void aPodcastComesFromItsFeedInFeedOrder() throws Exception {
        String podcastId = id("pod");
        servePodcast(podcastId, "Reminders",
                new String[]{"ep-new", "Newest", "Sat, 24 Feb 2024 10:00:00 +0100"},
                new String[]{"ep-old", "Oldest", "Fri, 23 Feb 2024 15:45:30 GMT"});

        // Taken before the call, as the baseline the second wait compares against.
        long volleyThreads = volleyThreads();
        AtomicReference<Podcast> podcast = new AtomicReference<>();
        FirebaseUserManager.getInstance().getPodcast(podcastId, context, podcast::set);
        waitFor(() -> podcast.get() != null);
        waitFor(() -> volleyThreads() == volleyThreads); // the request's queue stops once answered

        assertEquals("Reminders", podcast.get().title);
        assertEquals("Host of Reminders", podcast.get().author);
        assertEquals(Arrays.asList("ep-new", "ep-old"), ids(podcast.get().episodes));
        PodcastEpisode newest = podcast.get().episodes.get(0);
        // The +0100 offset is applied: the feed's 10:00 becomes 09:00 in UTC, written in ISO form
        // with milliseconds and a trailing Z.
        assertEquals("2024-02-24T09:00:00.000Z", newest.publishingString);
        // servePodcast gives each item an itunes:duration of 1:00, which is read as 60 seconds.
        assertEquals(60.0, newest.duration, 0);
        assertEquals(podcastId, newest.podcastId);
        // Items carry no image, so the episode takes the channel's itunes:image.
        assertEquals("https://feeds.example/" + podcastId + ".png", newest.thumbnail);
    }

    @Test
    public void listsKeepIdOrderAndEpisodesSortByDate() throws Exception {
        String first = id("pod"), second = id("pod");
        servePodcast(first, "First", new String[]{"a-late", "Late", "Mon, 04 Mar 2024 08:00:00 GMT"});
        servePodcast(second, "Second", new String[]{"b-early", "Early", "Thu, 01 Feb 2024 08:00:00 GMT"},
                new String[]{"b-mid", "Mid", "Thu, 15 Feb 2024 08:00:00 GMT"});

        AtomicReference<ArrayList<Podcast>> podcasts = new AtomicReference<>();
        // The ids are passed with second before first, and the titles must come back in that
        // order, whichever fetch finishes first.
        FirebaseUserManager.getInstance().getPodcastsWithId(new ArrayList<>(Arrays.asList(second, first)), context, podcasts::set);
        waitFor(() -> podcasts.get() != null);
        assertEquals(Arrays.asList("Second", "First"), podcasts.get().stream().map(p -> p.title).collect(Collectors.toList()));

        AtomicReference<ArrayList<PodcastEpisode>> saved = new AtomicReference<>();
        FirebaseUserManager.getInstance().getSavedPodcastEpisodes(new ArrayList<>(Arrays.asList(
                new DBUser.SavedPodcastEpisode("a-late", first), new DBUser.SavedPodcastEpisode("b-early", second))), context, saved::set);
        waitFor(() -> saved.get() != null);
        // a-late was given first but comes back after b-early, because saved episodes are sorted
        // by publishing date, earliest first.
        assertEquals(Arrays.asList("b-early", "a-late"), ids(saved.get()));

        AtomicReference<ArrayList<PodcastEpisode>> played = new AtomicReference<>();
        FirebaseUserManager.getInstance().getPlayedPodcastEpisodes(new ArrayList<>(Arrays.asList(
                new DBUser.PlayedPodcastEpisode("b-mid", 5, Timestamp.now(), false, second),
                new DBUser.PlayedPodcastEpisode("b-early", 9, Timestamp.now(), true, second))), context, played::set);
        waitFor(() -> played.get() != null);
        // The same earliest-first order holds for played episodes, whatever order they were listed
        // in.
        assertEquals(Arrays.asList("b-early", "b-mid"), ids(played.get()));
    }

    @Test
    public void aPodcastWithoutFeedGetsNoCallback() throws Exception {
        String podcastId = id("pod");
        // An empty rss_feed, so there is no feed to fetch.
        put("podcasts/" + podcastId, map("id", podcastId, "title", "Gone", "author_id", "a", "date_created",
                new java.util.Date(), "rss_feed", "", "photo_url", ""));
        // A separate podcast under a fresh id, so the server is started and the API setting is set
        // even when this test runs first.
        servePodcast(id("pod"), "Started", new String[]{"x", "X", "Thu, 01 Feb 2024 08:00:00 GMT"});

        AtomicReference<Podcast> podcast = new AtomicReference<>();
        FirebaseUserManager.getInstance().getPodcast(podcastId, context, podcast::set);
        // Waits 1.5 s of real time while the main looper idles in steps, well inside waitFor's 10
        // s limit.
        long until = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > until);
        // Runs anything posted in the last step before checking.
        idle();
        // The callback is never called, not even with null.
        assertNull(podcast.get());
    }
}
