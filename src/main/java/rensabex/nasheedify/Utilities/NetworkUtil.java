/*
 * Reports whether the device currently has an active network.
 */
package rensabex.nasheedify.Utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    public static boolean isConnected(Context context) {
    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    boolean connected = false;
    if (connectivityManager != null) {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting counts as connected; a missing service or no active
        // network gives false.
        connected = networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    return connected;
}
}
