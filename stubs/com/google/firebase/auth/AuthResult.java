// Stand-in for Firebase Auth's AuthResult (a sign-in service, not served here): the user a successful
// in-memory sign-in produced. Written for this project's calls only.
package com.google.firebase.auth;

public class AuthResult {
    private final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }

    public FirebaseUser getUser() {
        return user;
    }
}
