// Stand-in for Firebase Cloud Messaging (a push-message service, not served here): gives a device token
// made once per process; no messages are ever delivered. Written for this project's calls only.
package com.google.firebase.messaging;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    /** Made once per process (this stand-in's "install"). */
    private static final String TOKEN = "stand-in-fcm-token:" + UUID.randomUUID();

    private FirebaseMessaging() {}

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** Completes on the main looper with this install's token. */
    public Task<String> getToken() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        // Never fails here; the real getToken task can fail without network.
        new Handler(Looper.getMainLooper()).post(() -> source.setResult(TOKEN));
        return source.getTask();
    }
}
