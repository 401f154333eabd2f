package rensabex.nasheedify;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;

import podcastapi.PodcastApiServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import rensabex.nasheedify.Model.AuthDataResultModel;
import rensabex.nasheedify.Utilities.UserManagers.FirebaseUserManager;

/** Shared steps of the tests: the host's part, waiting for posted results, and putting data in. */
public final class TestSupport {
    /**
     * Guards against a second setupContentProvider call when several tests call setUpPicasso.
     */
    private static boolean picassoReady;
    private static File feeds;

    private TestSupport() {}

    /** Runs what is posted to the (paused) main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper and real time run until the condition holds (Volley, Picasso), at most 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        // A 10 s real-time deadline, so a condition that never holds fails the test instead of
        // hanging it.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            // Advancing the looper clock by 50 ms runs delayed posts. The 10 ms sleep gives real
            // background threads, such as Volley's, time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** The content provider Robolectric does not create (the host's part). */
    public static void setUpPicasso() {
        if (!picassoReady) {
            Robolectric.setupContentProvider(PicassoProvider.class);
            picassoReady = true;
        }
    }

    public static <T> T result(Task<T> task) {
        // The stub tasks complete through posts to the main looper, so those posts run first.
        // getResult throws if the task is still pending or has failed.
        idle();
        return task.getResult();
    }

    /** A fresh id, since the store lives as long as the process. */
    public static String id(String prefix) {
        // Keeps eight hex digits of a random UUID, for example "pod-1a2b3c4d".
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    /** "users/u1" or "nasheeds/n1/analytics/likes_data". */
    public static DocumentReference doc(String path) {
        // The path needs an even number of segments. "a/b/c" reads parts[3] and throws
        // ArrayIndexOutOfBoundsException.
        String[] parts = path.split("/");
        DocumentReference document = FirebaseFirestore.getInstance().collection(parts[0]).document(parts[1]);
        for (int i = 2; i < parts.length; i += 2) document = document.collection(parts[i]).document(parts[i + 1]);
        return document;
    }

    public static void put(String path, Map<String, Object> data) {
        result(doc(path).set(data));
    }

    public static Map<String, Object> get(String path) {
        // getData gives null when no document exists at the path.
        return result(doc(path).get()).getData();
    }

    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        // Arguments alternate key, value. A key that is not a String throws ClassCastException, an
        // odd count throws at the missing value, and a repeated key keeps its last value.
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    /** A nasheed document in the shape Nasheed.init reads, its audio file at url. */
    public static Map<String, Object> nasheedDoc(String id, String title, String artistId, String url, String... tagIds) {
        return map("id", id, "title", title, "description", "", "artist", "Artist", "is_quran", false,
                "surah_description", "", "published_at", new Date(), "artist_id", artistId,
                "is_claimed_by_artist", true, "tags", Arrays.asList(tagIds),
                "file", map("duration", 120L, "file_type", "mp3", "url", url),
                "thumbnail", "", "last_updated", new Date());
    }

    /**
     * Serves podcast {id} through the podcast API stand-in (started once, on 127.0.0.1, with the
     * app's setting pointed at it) from an RSS feed of the given items, each {guid, title,
     * RFC 822 pubDate}, and writes its podcasts/{id} document.
     */
    public static void servePodcast(String id, String title, String[]... items) throws IOException {
        if (feeds == null) {
            feeds = Files.createTempDirectory("feeds").toFile();
            // Port 0 lets the system pick a free port, which baseUrl then reports.
            PodcastApiServer server = new PodcastApiServer(feeds, 0);
            server.start();
            System.setProperty("podcast.api.url", server.baseUrl());
        }
        // Titles and ids are written into the XML unescaped, so they must not contain < or &.
        StringBuilder rss = new StringBuilder("<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>")
                .append("<title>").append(title).append("</title><link>https://feeds.example/").append(id)
                .append("</link><description>About ").append(title).append("</description><itunes:author>Host of ")
                .append(title).append("</itunes:author><itunes:image href=\"https://feeds.example/").append(id).append(".png\"/>");
        for (String[] item : items) {
            rss.append("<item><guid>").append(item[0]).append("</guid><title>").append(item[1])
                    .append("</title><pubDate>").append(item[2]).append("</pubDate><itunes:duration>1:00</itunes:duration>")
                    .append("<enclosure url=\"https://feeds.example/").append(item[0]).append(".mp3\"/></item>");
        }
        Files.write(new File(feeds, id + ".xml").toPath(), rss.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8));
        put("podcasts/" + id, map("id", id, "title", title, "author_id", "a1", "date_created", new Date(),
                "rss_feed", "https://feeds.example/" + id + ".xml", "photo_url", ""));
    }

    /**
     * Binds a row of the list to position: a new row (holder null), as the list makes one when it
     * scrolls in, or the given one, as when it is recycled. Its user fetches are still pending.
     */
    @SuppressWarnings("unchecked")
    public static RecyclerView.ViewHolder bind(RecyclerView list, RecyclerView.ViewHolder holder, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        if (holder == null) holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    /** Signs up and in a new email account and writes its user document, as the sign-up form does. */
    public static String signUpUser(String name) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        String email = id(name.toLowerCase()) + "@mail.example";
        // "secret123" is nine characters.
        result(auth.createUserWithEmailAndPassword(email, "secret123"));
        AuthDataResultModel model = new AuthDataResultModel(auth.getCurrentUser());
        FirebaseUserManager.getInstance().createNewUser(model, name, email, null, null);
        // Runs what the sign-up and the user document write posted to the main looper.
        idle();
        return model.uid;
    }
}
