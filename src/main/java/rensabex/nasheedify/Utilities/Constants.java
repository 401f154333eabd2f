/*
 * Holds one placeholder image address twice, as a parsed Uri and as its plain string, both visible
 * only within this package.
 */
package rensabex.nasheedify.Utilities;

import android.net.Uri;

public class Constants {
    static Uri placeholder = Uri.parse("https://storage.example/placeholder.png?alt=media&token=YOUR_DOWNLOAD_TOKEN");

    static String placeholderString = "https://storage.example/placeholder.png?alt=media&token=YOUR_DOWNLOAD_TOKEN";
}
