package rensabex.nasheedify;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import rensabex.nasheedify.Model.AuthDataResultModel;
import rensabex.nasheedify.Utilities.UserManagers.FirebaseUserManager;

/** Shared steps of the tests: the host's part, waiting for posted results, and putting data in. */
public final class TestSupport {
    private static boolean picassoReady;

    private TestSupport() {}

    /** Runs what is posted to the (paused) main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper and real time run until the condition holds (Volley, Picasso), at most 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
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
        idle();
        return task.getResult();
    }

    /** A fresh id, since the store lives as long as the process. */
    public static String id(String prefix) {
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    /** "users/u1" or "nasheeds/n1/analytics/likes_data". */
    public static DocumentReference doc(String path) {
        String[] parts = path.split("/");
        DocumentReference document = FirebaseFirestore.getInstance().collection(parts[0]).document(parts[1]);
        for (int i = 2; i < parts.length; i += 2) document = document.collection(parts[i]).document(parts[i + 1]);
        return document;
    }

    public static void put(String path, Map<String, Object> data) {
        result(doc(path).set(data));
    }

    public static Map<String, Object> get(String path) {
        return result(doc(path).get()).getData();
    }

    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    /** Signs up and in a new email account and writes its user document, as the sign-up form does. */
    public static String signUpUser(String name) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        String email = id(name.toLowerCase()) + "@mail.example";
        result(auth.createUserWithEmailAndPassword(email, "secret123"));
        AuthDataResultModel model = new AuthDataResultModel(auth.getCurrentUser());
        FirebaseUserManager.getInstance().createNewUser(model, name, email, null, null);
        idle();
        return model.uid;
    }
}
