/*
 * Captures a signed-in user's uid, email, photo URL and anonymous flag in serializable form,
 * either from raw values or from a FirebaseUser.
 */
package rensabex.nasheedify.Model;

import com.google.firebase.auth.FirebaseUser;

import java.io.Serializable;

public class AuthDataResultModel implements Serializable {
    public String uid;
    public String email;
    public String photoURL;
    public Boolean isAnonymous;

    public AuthDataResultModel(String uid, String email, String photoURL, Boolean isAnonymous) {
        this.uid = uid;
        this.email = email;
        this.photoURL = photoURL;
        this.isAnonymous = isAnonymous;
    }

    public AuthDataResultModel(FirebaseUser user) {
        this.uid = user.getUid();
        this.email = user.getEmail();
        // A user without a photo gets an empty string, so photoURL is never null when built from a
        // FirebaseUser.
        if (user.getPhotoUrl() != null) {
            this.photoURL = user.getPhotoUrl().toString();
        } else {
            this.photoURL = "";
        }
        this.isAnonymous = user.isAnonymous();
    }
}
