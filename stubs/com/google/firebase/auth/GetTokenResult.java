// Stand-in for Firebase Auth's GetTokenResult (a sign-in service, not served here): a made-up token
// string for the signed-in in-memory account. Written for this project's calls only.
package com.google.firebase.auth;

/**
 * Firebase's GetTokenResult also gives claims and expiry times; this one holds only the token.
 */
public class GetTokenResult {
    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
