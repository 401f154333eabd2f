package rensabex.nasheedify.Utilities.AnalyticsManagers;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

/**
 * Extends AppCompatActivity only to get a Context. An instance made with new is never started by
 * Android, so onCreate does not run on it.
 */
public class FirebaseAnalyticsManager extends AppCompatActivity {
    /** The application context, set by MainActivity when the app starts. */
    public static Context context;

    /**
     * Builds the object directly, not through the Android framework, so the object has no
     * application context attached; both logEvent versions use the static context.
     */
    public static FirebaseAnalyticsManager getInstance(){
        return new FirebaseAnalyticsManager();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Never runs on instances from getInstance; MainActivity sets context instead.
        context = this;
    }

    public void logEvent(String eventName, Map<String, Object> eventData) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> entry : eventData.entrySet()) {
            // Every value is sent as a string through toString(); a null value throws here.
            bundle.putString(entry.getKey(), entry.getValue().toString());
        }

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        firebaseAnalytics.logEvent(eventName, bundle);
    }

    public void logEvent(String eventName) {
        // Uses the context field, as this object has no base context of its own.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        // A null bundle logs the event with no parameters.
        firebaseAnalytics.logEvent(eventName, null);
    }
}
