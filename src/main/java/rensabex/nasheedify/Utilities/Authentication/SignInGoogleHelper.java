/*
 * Drives Google sign-in in two stages: the Google Sign-In client picks an account through an
 * activity-result launcher, then the account's ID token is exchanged for a Firebase sign-in. On
 * success the caller's ResultCallback gets a GoogleSignInResultModel holding the ID token, a
 * freshly fetched Firebase token, the display name and the photo URL; an ApiException from the
 * picker or a failed Firebase sign-in goes to onError. The launcher is registered in the
 * constructor, so the helper must be built before the activity is started, and signIn only works
 * afterwards.
 */
package rensabex.nasheedify.Utilities.Authentication;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;

import rensabex.nasheedify.Model.Authentication.GoogleSignInResultModel;
import rensabex.nasheedify.R;

public class SignInGoogleHelper {

    private Activity activity;
    private FirebaseAuth firebaseAuth;
    private GoogleSignInClient googleSignInClient;
    private ActivityResultLauncher<Intent> signInLauncher;

    public interface ResultCallback {
        void onSuccess(GoogleSignInResultModel googleSignInResultModel);

        void onError(Exception exception);
    }

    public SignInGoogleHelper(AppCompatActivity activity, ResultCallback callback) {
        this.activity = activity;
        this.firebaseAuth = FirebaseAuth.getInstance();
        // requestIdToken with the web client id is what makes GoogleSignInAccount.getIdToken
        // return a token for the Firebase exchange; requestEmail adds the email scope.
        GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(this.activity.getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        this.googleSignInClient = GoogleSignIn.getClient(this.activity, googleSignInOptions);

        // AndroidX requires registration before the activity reaches STARTED, hence the
        // constructor. Any result code other than RESULT_OK, such as a cancelled picker, is
        // dropped without calling the callback.
        this.signInLauncher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(result.getData());
                handleSignInResult(task, callback);
            }
        });
    }

    public void signIn() {
        Intent signInIntent = googleSignInClient.getSignInIntent();
        signInLauncher.launch(signInIntent);
    }

    public void handleSignInResult(Task<GoogleSignInAccount> task, ResultCallback callback) {
        try {
            // getResult(ApiException.class) rethrows the picker's failure as ApiException, which
            // is routed to onError; on success the account's ID token drives the Firebase step.
            GoogleSignInAccount account = task.getResult(ApiException.class);
            String idToken = account.getIdToken();
            firebaseAuthWithGoogle(idToken, callback);

        } catch (ApiException e) {
            callback.onError(e);
        }
    }


    private void firebaseAuthWithGoogle(String idToken, ResultCallback callback) {
        // Only the ID token is used for the credential; the access token argument is null.
        AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);

        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(activity, task -> {
                    if (task.isSuccessful()) {
                        // Sign in success, build the result from the signed-in account
                        GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(activity);

                        // If no Google account is cached, neither onSuccess nor onError is called.
                        if (googleSignInAccount != null) {
                            // getAccessToken(true) forces a refresh against Firebase; the
                            // resulting token string becomes the model's accessToken.
                            firebaseAuth.getAccessToken(true).addOnSuccessListener(getTokenResult -> {
                                        // Fetch a fresh Firebase token
                                        String accessToken = getTokenResult.getToken().toString();
                                        String displayName = googleSignInAccount.getDisplayName();
                                        // Accounts without a profile photo give a null imageUrl.
                                        String imageUrl = (googleSignInAccount.getPhotoUrl() != null) ? googleSignInAccount.getPhotoUrl().toString() : null;
                                        GoogleSignInResultModel googleSignInResultModel = new GoogleSignInResultModel(idToken, accessToken, displayName, imageUrl);
                                        callback.onSuccess(googleSignInResultModel);
                                    }
                            );
                        }
                    } else {
                        // If sign-in fails, notify the caller about the error
                        callback.onError(task.getException());
                }
            });
    }

}
