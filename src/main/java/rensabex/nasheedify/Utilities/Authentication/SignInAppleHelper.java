/*
 * Runs the Apple OAuth sign-in through FirebaseAuth's provider flow and hands the signed-in user
 * to an AuthDataResultModelCallback. Before launching a new flow it resumes any pending result, so
 * a sign-in still in progress when the activity was recreated completes through the same callback.
 */
package rensabex.nasheedify.Utilities.Authentication;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.OAuthProvider;

import rensabex.nasheedify.Model.AuthDataResultModel;

import java.util.ArrayList;

public class SignInAppleHelper {
    private Activity activity;
    private FirebaseAuth firebaseAuth;

    public SignInAppleHelper(Activity activity) {
        this.activity = activity;
        this.firebaseAuth = FirebaseAuth.getInstance();
    }

    public void startSignInWithAppleFlow(AuthenticationManager.AuthDataResultModelCallback callback) {
        OAuthProvider.Builder provider = OAuthProvider.newBuilder("apple.com");

        // Request additional scopes for the provider
        provider.setScopes(new ArrayList<String>() {{
            add("email");
            add("name");
        }});

        // Non-null when an earlier provider flow is still in progress, e.g. after the activity was
        // destroyed while the sign-in page was open; that task is awaited instead of launching a
        // second flow.
        Task<AuthResult> pendingResultTask = firebaseAuth.getPendingAuthResult();

        if (pendingResultTask != null) {
            // There was a pending sign-in with Apple.
            pendingResultTask.addOnSuccessListener(authResult -> {
                // User is signed in.
                AuthDataResultModel authDataResultModel = new AuthDataResultModel(authResult.getUser());
                callback.onCallback(authDataResultModel);
            });
        } else {
            // No pending sign-in to Apple.
            Task<AuthResult> signInTask = firebaseAuth.startActivityForSignInWithProvider(activity, provider.build());
            signInTask.addOnSuccessListener(authResult -> {
                // Apple sign-in was successful.
                AuthDataResultModel authDataResultModel = new AuthDataResultModel(authResult.getUser());
                callback.onCallback(authDataResultModel);
            });
        }
    }
}
