/*
 * Checks email and password input and hands it to AuthenticationManager for account creation,
 * sign-in and reauthentication, and logs an analytics event before sign-up. Each method returns at
 * once when a required string is empty, and then no callback fires and nothing is logged. Only
 * after account creation reports back are the returned model, the name and the email passed to
 * FirebaseUserManager to create the user record.
 */
package rensabex.nasheedify.Utilities.Authentication;

import com.google.firebase.auth.AuthCredential;

import rensabex.nasheedify.Utilities.AnalyticsManagers.FirebaseAnalyticsManager;
import rensabex.nasheedify.Utilities.UserManagers.FirebaseUserManager;

import java.util.HashMap;

public class SignInWithEmailViewModel {

    /**
     * Returns a new object on every call; the class has no fields, so instances share nothing.
     */
    public static SignInWithEmailViewModel getInstance() {
        return new SignInWithEmailViewModel();
    }

    public void signUp(String name, String email, String password) {
        if (name.isEmpty() || email.isEmpty() || password.isEmpty()) {
            return;
        }

        FirebaseAnalyticsManager.getInstance().logEvent("SignIn", new HashMap<String, Object>() {{
            put("message", "User Signed In");
            put("method", "email");
            put("email", email);
        }});

        // The user record is written inside the callback, so it waits for AuthenticationManager to
        // finish creating the account.
        AuthenticationManager.getInstance().createUser(email, password, model -> {
            FirebaseUserManager.getInstance().createNewUser(model, name, email, null, null);
        });
    }

    public void signIn(String email, String password) {
        if (email.isEmpty() || password.isEmpty()) {
            return;
        }

        AuthenticationManager.getInstance().signInUser(email, password, model -> {
        });
    }

    public void reauthenticate(String email, String password, FirebaseUserManager.FirestoreBooleanCallback callback) {
        if (email.isEmpty() || password.isEmpty()) {
            return;
        }

        AuthCredential credential = AuthenticationManager.getInstance().reauthenticateWithEmail(email, password);

        // Without a current user there is nothing to reauthenticate, so the callback gets false at
        // once instead of waiting on a task.
        if (AuthenticationManager.getInstance().getFirebaseUser() != null) {
            AuthenticationManager.getInstance().getFirebaseUser().reauthenticate(credential)
                    .addOnSuccessListener(authResult -> callback.onCallback(true))
                    .addOnFailureListener(exception -> callback.onCallback(false));
        } else {
            callback.onCallback(false);
        }
    }
}
