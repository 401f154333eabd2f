// Stand-in for Firebase Auth's AuthCredential (a sign-in service, not served here): the proof a provider
// gives, kept as plain fields for the in-memory FirebaseAuth. Written for this project's calls only.
package com.google.firebase.auth;

public class AuthCredential {
    final String providerId;   // "password", "google.com" or "apple.com"
    final String email;        // email credentials only
    final String password;     // email credentials only
    final String idToken;      // Google credentials only
    final String accessToken;  // Google credentials only (may be null)

    AuthCredential(String providerId, String email, String password, String idToken, String accessToken) {
        this.providerId = providerId;
        this.email = email;
        this.password = password;
        this.idToken = idToken;
        this.accessToken = accessToken;
    }
}
