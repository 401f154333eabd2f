// Stand-in for Firebase Auth's GoogleAuthProvider (a sign-in service, not served here): builds a Google
// credential whose id token names the in-memory account. Written for this project's calls only.
package com.google.firebase.auth;

public class GoogleAuthProvider {
    private GoogleAuthProvider() {}

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential("google.com", null, null, idToken, accessToken);
    }
}
