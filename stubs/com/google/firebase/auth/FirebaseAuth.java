// Stand-in for Firebase Auth (a sign-in service, not served here): accounts kept in memory, one process-wide
// instance. Every Task completes later on the main looper; auth-state listeners are called on the main
// looper when added and after every sign-in and sign-out. Written for this project's calls only.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reads and changes accounts only inside synchronized blocks on the instance, then posts listener
 * calls and task results after the lock is released.
 */
public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final String TAG = "FirebaseAuthStandIn";
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final List<FirebaseUser> accounts = new ArrayList<>();
    /** Google and Apple accounts, keyed by "google.com:" + id token, or the provider id ("apple.com"). */
    private final Map<String, FirebaseUser> federated = new HashMap<>();
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private FirebaseUser current;

    private FirebaseAuth() {}

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return current;
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        post(() -> listener.onAuthStateChanged(this));
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    public void signOut() {
        synchronized (this) {
            current = null;
        }
        notifyListeners();
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        FirebaseUser user;
        synchronized (this) {
            // Only empty values are refused here; Firebase also rejects a malformed email and a
            // password shorter than six characters.
            if (isEmpty(email) || isEmpty(password)) {
                return failed("The email address and password must not be empty.");
            }
            if (findByEmail(email) != null) {
                return failed("The email address is already in use by another account.");
            }
            user = new FirebaseUser(newUid(), email, password, "password");
            accounts.add(user);
            current = user;
        }
        notifyListeners();
        return succeeded(new AuthResult(user));
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user;
        synchronized (this) {
            user = findByEmail(email);
            if (user == null) {
                return failed("There is no user record corresponding to this identifier.");
            }
            if (user.password == null || !user.password.equals(password)) {
                return failed("The password is invalid.");
            }
            current = user;
        }
        notifyListeners();
        return succeeded(new AuthResult(user));
    }

    /** Email credentials sign in like signInWithEmailAndPassword; Google credentials sign in (creating on first use). */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential == null) {
            return failed("The credential is null.");
        }
        if ("password".equals(credential.providerId)) {
            return signInWithEmailAndPassword(credential.email, credential.password);
        }
        if ("google.com".equals(credential.providerId)) {
            if (isEmpty(credential.idToken)) {
                return failed("The Google credential has no id token.");
            }
            // Firebase takes the account from the Google identity the token names; this keys on
            // the token string itself, so two different tokens for one person give two accounts.
            return signInFederated("google.com:" + credential.idToken, "google.com");
        }
        return failed("Unsupported credential: " + credential.providerId);
    }

    /** No browser flow here: signs in (creating on first use) the one account of the provider's id. */
    public Task<AuthResult> startActivityForSignInWithProvider(Activity activity, OAuthProvider provider) {
        if (provider == null || isEmpty(provider.providerId)) {
            return failed("No provider given.");
        }
        return signInFederated(provider.providerId, provider.providerId);
    }

    /** No provider flow is ever left pending here. */
    public Task<AuthResult> getPendingAuthResult() {
        return null;
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        synchronized (this) {
            if (findByEmail(email) == null) {
                return failed("There is no user record corresponding to this identifier.");
            }
        }
        Log.d(TAG, "Password reset email (not sent, stand-in) for " + email);
        return succeeded(null);
    }

    /** Gives a made-up token for the signed-in account; fails when no one is signed in. */
    public Task<GetTokenResult> getAccessToken(boolean forceRefresh) {
        FirebaseUser user = getCurrentUser();
        if (user == null) {
            return failed("No user is signed in.");
        }
        return succeeded(new GetTokenResult("stand-in-token." + user.uid + "." + UUID.randomUUID()));
    }

    // ---- account operations used by FirebaseUser ----

    Task<Void> deleteUser(FirebaseUser user) {
        boolean wasCurrent;
        synchronized (this) {
            if (user.deleted) {
                return failed("The user account no longer exists.");
            }
            user.deleted = true;
            accounts.remove(user);
            federated.values().removeIf(u -> u == user);
            wasCurrent = (current == user);
            if (wasCurrent) {
                current = null;
            }
        }
        if (wasCurrent) {
            notifyListeners();
        }
        return succeeded(null);
    }

    Task<Void> updateEmail(FirebaseUser user, String newEmail) {
        synchronized (this) {
            if (user.deleted) {
                return failed("The user account no longer exists.");
            }
            if (isEmpty(newEmail)) {
                return failed("The email address must not be empty.");
            }
            FirebaseUser holder = findByEmail(newEmail);
            if (holder != null && holder != user) {
                return failed("The email address is already in use by another account.");
            }
            user.email = newEmail;
        }
        return succeeded(null);
    }

    Task<Void> updatePassword(FirebaseUser user, String newPassword) {
        synchronized (this) {
            if (user.deleted) {
                return failed("The user account no longer exists.");
            }
            if (isEmpty(newPassword)) {
                return failed("The password must not be empty.");
            }
            user.password = newPassword;
        }
        return succeeded(null);
    }

    Task<Void> reauthenticate(FirebaseUser user, AuthCredential credential) {
        synchronized (this) {
            if (user.deleted) {
                return failed("The user account no longer exists.");
            }
            if (credential == null) {
                return failed("The credential is null.");
            }
            boolean ok;
            if ("password".equals(credential.providerId)) {
                ok = findByEmail(credential.email) == user
                        && user.password != null
                        && user.password.equals(credential.password);
            } else if ("google.com".equals(credential.providerId)) {
                ok = !isEmpty(credential.idToken) && federated.get("google.com:" + credential.idToken) == user;
            } else {
                ok = false;
            }
            if (!ok) {
                return failed("The supplied credential does not match this user.");
            }
        }
        return succeeded(null);
    }

    // ---- helpers ----

    private Task<AuthResult> signInFederated(String key, String providerId) {
        FirebaseUser user;
        synchronized (this) {
            user = federated.get(key);
            if (user == null) {
                user = new FirebaseUser(newUid(), null, null, providerId);
                federated.put(key, user);
                accounts.add(user);
            }
            current = user;
        }
        notifyListeners();
        return succeeded(new AuthResult(user));
    }

    private FirebaseUser findByEmail(String email) {
        if (email == null) {
            return null;
        }
        String wanted = email.trim().toLowerCase(Locale.ROOT);
        for (FirebaseUser u : accounts) {
            if (u.email != null && u.email.trim().toLowerCase(Locale.ROOT).equals(wanted)) {
                return u;
            }
        }
        return null;
    }

    private String newUid() {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder(28);
        for (int i = 0; i < 28; i++) {
            sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return sb.toString();
    }

    private void notifyListeners() {
        for (AuthStateListener l : listeners) {
            post(() -> l.onAuthStateChanged(this));
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static <T> Task<T> succeeded(T result) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        post(() -> source.setResult(result));
        return source.getTask();
    }

    /**
     * Every failure is a plain FirebaseException; Firebase uses subclasses such as
     * FirebaseAuthUserCollisionException or FirebaseAuthInvalidCredentialsException, so code that
     * checks for those types never matches here.
     */
    private static <T> Task<T> failed(String message) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        FirebaseException error = new FirebaseException(message);
        post(() -> source.setException(error));
        return source.getTask();
    }
}
