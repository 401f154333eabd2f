// Stand-in for Firebase Analytics (an event-reporting service, not served here): one instance per process
// whatever context is given; events are only written to the log. Written for this project's calls only.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalyticsStandIn";
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();
    /** Made once per process (this stand-in's "install"). */
    private static final String APP_INSTANCE_ID = UUID.randomUUID().toString().replace("-", "");

    private FirebaseAnalytics() {}

    /** The context is not used and may be null. */
    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    /** Completes on the main looper with this install's id. */
    public Task<String> getAppInstanceId() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> source.setResult(APP_INSTANCE_ID));
        return source.getTask();
    }

    /** The bundle may be null (an event with no parameters). */
    public void logEvent(String name, Bundle params) {
        Log.d(TAG, "logEvent " + name + " " + (params == null ? "{}" : params.toString()));
    }
}
