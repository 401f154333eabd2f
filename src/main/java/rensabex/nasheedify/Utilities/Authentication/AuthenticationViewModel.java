/*
 * Starts Google and Apple sign-in from UI code. For Apple, a SignIn analytics event is logged and,
 * if no user record exists for the uid yet, one is created with the name "User" and the account
 * email or an empty string. Google results are delivered through the ResultCallback given when the
 * SignInGoogleHelper was built, not here.
 */
package rensabex.nasheedify.Utilities.Authentication;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;

import rensabex.nasheedify.Utilities.AnalyticsManagers.FirebaseAnalyticsManager;
import rensabex.nasheedify.Utilities.UserManagers.FirebaseUserManager;

import java.util.HashMap;

public class AuthenticationViewModel {

    public static AuthenticationViewModel getInstance() {
        return new AuthenticationViewModel();
    }

    public void signInGoogle(SignInGoogleHelper signInGoogleHelper, AppCompatActivity appCompatActivity) {
        // Only launches the Google account picker; the outcome arrives through the helper's own
        // ResultCallback.
        signInGoogleHelper.signIn();
    }

    public void signInApple(Activity activity) {
        SignInAppleHelper signInAppleHelper = new SignInAppleHelper(activity);
        signInAppleHelper.startSignInWithAppleFlow(authDataResultModel -> {

            FirebaseAnalyticsManager.getInstance().logEvent("SignIn", new HashMap<String, Object>() {{
                        put("message", "User Signed In");
                        put("method", "apple");
                    }}
            );

            // Runs asynchronously after the analytics event; returning users are left untouched,
            // so the profile is created only on first sign-in.
            userExists(authDataResultModel.uid, exists -> {
                if (exists) {
                    return;
                }

                String name = "User";
                // A null email from the provider is stored as an empty string.
                String email = (authDataResultModel.email == null) ? "" : authDataResultModel.email;
                FirebaseUserManager.getInstance().createNewUser(authDataResultModel, name, email, null, null);

            });

        });
    }

    public void reAuthenticateWithGoogle(SignInGoogleHelper signInGoogleHelper, Activity activity, FirebaseUserManager.FirestoreBooleanCallback callback) {
        signInGoogleHelper.signIn();
    }

    public void reAuthenticateWithApple(Activity activity, FirebaseUserManager.FirestoreBooleanCallback callback) {
        SignInAppleHelper signInAppleHelper = new SignInAppleHelper(activity);
        // Reports true once the Apple flow succeeds; the callback is only invoked from the success
        // path.
        signInAppleHelper.startSignInWithAppleFlow(authDataResultModel -> {
            callback.onCallback(true);
        });
    }

    public void userExists(String uid, FirebaseUserManager.FirestoreBooleanCallback callback) {
        AuthenticationManager.getInstance().userExists(uid, callback);
    }

}
