// Stand-in for Firebase Auth's FirebaseUser (a sign-in service, not served here): one account kept in
// memory by the stand-in FirebaseAuth. Written for this project's calls only.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class FirebaseUser {
    // Account data, guarded by the FirebaseAuth instance's lock.
    final String uid;
    String email;          // null for Google / Apple accounts made here
    String password;       // null unless the account has one
    final List<String> providerIds = new ArrayList<>();
    boolean deleted;

    FirebaseUser(String uid, String email, String password, String providerId) {
        this.uid = uid;
        this.email = email;
        this.password = password;
        this.providerIds.add(providerId);
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        synchronized (FirebaseAuth.getInstance()) {
            return email;
        }
    }

    /** No account in this stand-in carries a photo. */
    public Uri getPhotoUrl() {
        // Firebase returns the account's photo URL when one is set; this stub gives null for every
        // account.
        return null;
    }

    /** Anonymous sign-in is not offered here, so every account is a real one. */
    public boolean isAnonymous() {
        return false;
    }

    public List<UserInfo> getProviderData() {
        List<UserInfo> out = new ArrayList<>();
        synchronized (FirebaseAuth.getInstance()) {
            for (String id : providerIds) {
                out.add(new ProviderEntry(id));
            }
        }
        return out;
    }

    /** Removes the account; if it is the signed-in one, signs out. */
    public Task<Void> delete() {
        return FirebaseAuth.getInstance().deleteUser(this);
    }

    public Task<Void> updateEmail(String newEmail) {
        return FirebaseAuth.getInstance().updateEmail(this, newEmail);
    }

    public Task<Void> updatePassword(String newPassword) {
        return FirebaseAuth.getInstance().updatePassword(this, newPassword);
    }

    /**
     * An email credential must name this account's email with its password; a Google or Apple
     * credential must name this same account. Anything else fails.
     */
    public Task<Void> reauthenticate(AuthCredential credential) {
        return FirebaseAuth.getInstance().reauthenticate(this, credential);
    }

    private static final class ProviderEntry implements UserInfo {
        private final String providerId;

        ProviderEntry(String providerId) {
            this.providerId = providerId;
        }

        @Override
        public String getProviderId() {
            return providerId;
        }
    }
}
