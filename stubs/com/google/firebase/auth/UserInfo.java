// Stand-in for Firebase Auth's UserInfo (a sign-in service, not served here): one provider linked to an
// in-memory account. Written for this project's calls only.
package com.google.firebase.auth;

/**
 * Firebase's UserInfo also gives uid, email, name and photo; only getProviderId is here.
 */
public interface UserInfo {
    /** "password", "google.com" or "apple.com". */
    String getProviderId();
}
