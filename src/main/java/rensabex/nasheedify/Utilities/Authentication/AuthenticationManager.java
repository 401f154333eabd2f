/*
 * Wraps FirebaseAuth for creating, signing in and re-authenticating users by email/password or
 * Google credentials, reading the current user and its linked providers, and turning Firebase
 * error codes into user-facing messages. The sign-in methods are asynchronous and hand an
 * AuthDataResultModel built from the resulting FirebaseUser to an AuthDataResultModelCallback,
 * which runs only from a success listener. All state lives in FirebaseAuth.getInstance(), so the
 * fresh object that getInstance returns carries none of its own.
 */
package rensabex.nasheedify.Utilities.Authentication;

import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.UserInfo;

import rensabex.nasheedify.Model.AuthDataResultModel;
import rensabex.nasheedify.Model.Authentication.GoogleSignInResultModel;
import rensabex.nasheedify.Utilities.UserManagers.FirebaseUserManager;

import java.util.ArrayList;
import java.util.List;

public class AuthenticationManager {

    public static AuthenticationManager getInstance() {
        return new AuthenticationManager();
    }

    /**
     * Maps provider ids as returned by UserInfo.getProviderId to sign-in options, each with the
     * title shown when asking the user to re-authenticate through that provider.
     */
    public enum AuthProviderOption {
        EMAIL("password", "Authenticate"),
        GOOGLE("google.com", "Authenticate with Google"),
        APPLE("apple.com","Authenticate with Apple");

        private final String id;
        public final String reauthenticateTitle;

        AuthProviderOption(String id, String reauthenticateTitle) {
            this.id = id;
            this.reauthenticateTitle = reauthenticateTitle;
        }

        /**
         * Linear scan over the three options; any other id, e.g. "phone", yields null, which
         * callers must handle.
         */
        public static AuthProviderOption fromId(String id) {
            for (AuthProviderOption option : values()) {
                if (option.id.equals(id)) {
                    return option;
                }
            }
            return null;
        }
    }

    /**
     * User-facing messages for auth failures; the enum is package-private, so only code in this
     * package can name the type even though authError is public.
     */
    enum AuthError {
        USER_DISABLED("This users account has been disabled."),
        EMAIL_ALREADY_IN_USE("Email is already in Use"),
        INVALID_EMAIL("Email is Invalid"),
        WRONG_PASSWORD("Wrong Password"),
        USER_NOT_FOUND("User not Found"),
        NETWORK_ERROR("Network Error"),
        WEAK_PASSWORD("Password is Weak"),
        UNABLE_TO_AUTHENTICATE("Failed to Authenticate User");

        public String description;
        AuthError(String description) {
            this.description=description;
        }
    }


    public FirebaseUser getFirebaseUser() {
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    /**
     * Passes whatever getFirebaseUser returns to the model, including null when nobody is signed
     * in.
     */
    public AuthDataResultModel getAuthenticatedUser() {
        FirebaseUser firebaseUser = getFirebaseUser();
        return new AuthDataResultModel(firebaseUser);
    }

    /**
     * Returns one option per recognised linked provider, e.g. a user linked to "password" and
     * "google.com" yields [EMAIL, GOOGLE]; unrecognised ids are logged to stderr and skipped
     * instead of being added as null.
     */
    public List<AuthProviderOption> getProvider(){
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

        // If the user is null, return an empty list
        if (user == null) {
            return new ArrayList<>();
        }

        List<AuthProviderOption> providers = new ArrayList<>();
        for (UserInfo profile : user.getProviderData()) {
            AuthProviderOption providerOption = AuthProviderOption.fromId(profile.getProviderId());
            if (providerOption != null) {
                providers.add(providerOption);
            } else {
                System.err.println("Provider option not found: " + profile.getProviderId());
            }
        }

        return providers;
    }

    public void signOut() {
        FirebaseAuth.getInstance().signOut();
    }

    /**
     * The task returned by delete is not observed, so its outcome is not reported here.
     */
    public void deleteAccount() {
        FirebaseUser user = getFirebaseUser();
        user.delete();
    }

    // Maps Firebase Auth numeric error codes to AuthError values
    public AuthError authError(int errorCode) {
        // Any code not listed, including 0 or negative values, falls through to
        // UNABLE_TO_AUTHENTICATE.
        switch (errorCode) {
            case 17008:
                return AuthError.INVALID_EMAIL;
            case 17005:
                return AuthError.USER_DISABLED;
            case 17007:
                return AuthError.EMAIL_ALREADY_IN_USE;
            case 17009:
                return AuthError.WRONG_PASSWORD;
            case 17011:
                return AuthError.USER_NOT_FOUND;
            case 17026:
                return AuthError.WEAK_PASSWORD;
            case 17020:
                return AuthError.NETWORK_ERROR;
            default:
                return AuthError.UNABLE_TO_AUTHENTICATE;
        }
    }

    /**
     * Firebase signs the new account in as part of creation, and the callback receives the model
     * of that user.
     */
    public void createUser(String email, String password, AuthDataResultModelCallback callback) {
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        firebaseAuth.createUserWithEmailAndPassword(email, password).addOnSuccessListener(authResult -> {
            AuthDataResultModel authDataResultModel = new AuthDataResultModel(authResult.getUser());
            callback.onCallback(authDataResultModel);
        });
    }
    /**
     * Single-method callback shared by the email, Google and Apple flows to deliver the signed-in
     * user's model.
     */
    public interface AuthDataResultModelCallback {
        void onCallback(AuthDataResultModel authDataResultModel);
    }

    public void signInUser(String email, String password, AuthDataResultModelCallback callback) {
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        firebaseAuth.signInWithEmailAndPassword(email, password).addOnSuccessListener(authResult -> {
            AuthDataResultModel authDataResultModel = new AuthDataResultModel(authResult.getUser());
            callback.onCallback(authDataResultModel);
        });
    }

    /**
     * Only builds the credential; the caller must pass it to FirebaseUser.reauthenticate itself.
     */
    public AuthCredential reauthenticateWithEmail(String email, String password){
        return EmailAuthProvider.getCredential(email, password);
    }

    /**
     * Asks Firebase to send a reset email to the address; the result task is not observed.
     */
    public void resetPasswordSend(String email) {
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        firebaseAuth.sendPasswordResetEmail(email);
    }

    /**
     * Builds a Google credential from both tokens in the result model and delegates to signIn, so
     * every credential type shares one callback path.
     */
    public void signInWithGoogle(GoogleSignInResultModel googleSignInResultModel, AuthDataResultModelCallback callback) {
        AuthCredential credential = GoogleAuthProvider.getCredential(googleSignInResultModel.idToken, googleSignInResultModel.accessToken);
        signIn(credential, callback);
    }

    public void signIn(AuthCredential credential, AuthDataResultModelCallback callback) {
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        firebaseAuth.signInWithCredential(credential).addOnSuccessListener(authResult -> {
            AuthDataResultModel authDataResultModel = new AuthDataResultModel(authResult.getUser());
            callback.onCallback(authDataResultModel);
        });
    }

    /**
     * Re-authenticates only when a user is signed in; with none, the call does nothing.
     */
    public void reauthenticateWithGoogle(GoogleSignInResultModel googleSignInResultModel){
        AuthCredential credential = GoogleAuthProvider.getCredential(googleSignInResultModel.idToken, googleSignInResultModel.accessToken);
        if (getFirebaseUser() != null) {
            getFirebaseUser().reauthenticate(credential);
        }
    }

    /**
     * Delegates the check to FirebaseUserManager.documentExists; FirebaseAuth itself is not
     * consulted.
     */
    public void userExists(String uid, FirebaseUserManager.FirestoreBooleanCallback callback) {
        FirebaseUserManager firebaseUserManager = FirebaseUserManager.getInstance();
        firebaseUserManager.documentExists(uid, callback);
    }



}
