// Stand-in for Firebase Auth's EmailAuthProvider (a sign-in service, not served here): builds an email and
// password credential for the in-memory FirebaseAuth. Written for this project's calls only.
package com.google.firebase.auth;

public class EmailAuthProvider {
    private EmailAuthProvider() {}

    public static AuthCredential getCredential(String email, String password) {
        return new AuthCredential("password", email, password, null, null);
    }
}
