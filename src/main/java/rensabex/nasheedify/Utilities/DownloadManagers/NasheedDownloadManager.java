/*
 * Keeps each downloaded nasheed in two places that have to agree: the Nasheed object as JSON in
 * the private "Nasheeds" SharedPreferences under "nasheed_" plus its id, and the audio file in the
 * public Downloads directory under the bare id. downloadNasheed writes the JSON, queues the system
 * download and records the download on the user, and deleteNasheed undoes the same three steps.
 * isNasheedDownloaded is true only when both the JSON entry and the file exist, so a download
 * still running counts as not downloaded. getNasheedMP3 rebuilds the same path the download
 * request targets, and the player managers use it for local playback.
 */
package rensabex.nasheedify.Utilities.DownloadManagers;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;

import com.google.gson.Gson;

import rensabex.nasheedify.Model.DBUser;
import rensabex.nasheedify.Model.Nasheed;
import rensabex.nasheedify.Utilities.AnalyticsManagers.FirebaseAnalyticsManager;
import rensabex.nasheedify.Utilities.UserManagers.NasheedsUserManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NasheedDownloadManager {
    /**
     * A new instance per call; with no fields, all state lives in SharedPreferences and on disk.
     */
    public static NasheedDownloadManager getInstance() {return new NasheedDownloadManager();}

    public void downloadNasheed(Context context, Nasheed nasheed, DBUser dbUser) {
        // The JSON is stored before the file is even queued, so for a while the entry exists
        // without the file.
        saveNasheedObject(context, nasheed);
        startDownloadingNasheedMP3(context, nasheed);
        NasheedsUserManager.getInstance().addDownloadNasheed(nasheed, dbUser);

        FirebaseAnalyticsManager.getInstance().logEvent("NasheedDownload", new HashMap<String, Object>() {{
            put("message", "User Downloaded Nasheed");
            put("nasheedId", nasheed.id);
            put("nasheedName", nasheed.title);
        }});
    }

    private void saveNasheedObject(Context context, Nasheed nasheed) {
        Gson gson = new Gson();
        String json = gson.toJson(nasheed);

        SharedPreferences sharedPreferences = context.getSharedPreferences("Nasheeds", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Key example: a nasheed with id "abc" is stored as "nasheed_abc", and the same id is the
        // file name in Downloads.
        editor.putString("nasheed_" + nasheed.id, json);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // later reads in this class already see the entry.
        editor.apply();
    }

    private void startDownloadingNasheedMP3(Context context, Nasheed nasheed) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(nasheed.file.url));
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setTitle("Nasheed Download");
        request.setDescription("Downloading Audio File...");
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The file gets the id as its name with no extension; isNasheedMP3Downloaded,
        // deleteNasheedMP3 and getNasheedMP3 all build this same path, so a change here must be
        // made there too.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, nasheed.id);

        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadManager.enqueue(request);
    }

    public boolean isNasheedDownloaded(Context context, Nasheed nasheed) {
        // && short-circuits, so the file check only runs once a JSON entry is found.
        return isNasheedObjectDownloaded(context, nasheed) && isNasheedMP3Downloaded(nasheed);
    }

    private boolean isNasheedMP3Downloaded(Nasheed nasheed) {
        String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator + nasheed.id;
        File file = new File(filePath);
        return file.exists();
    }

    private boolean isNasheedObjectDownloaded(Context context, Nasheed nasheed) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Nasheeds", Context.MODE_PRIVATE);
        String nasheedJSON = sharedPreferences.getString("nasheed_" + nasheed.id, null);
        // An entry stored as an empty string counts as not downloaded.
        return nasheedJSON != null && !nasheedJSON.isEmpty();
    }

    public void deleteNasheed(Context context, Nasheed nasheed, DBUser dbUser) {
        deleteNasheedObject(context, nasheed);
        deleteNasheedMP3(nasheed);
        // The user's download record is removed even when no local file existed.
        NasheedsUserManager.getInstance().removeDownloadNasheed(nasheed, dbUser);
    }

    private void deleteNasheedObject(Context context, Nasheed nasheed) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Nasheeds", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("nasheed_" + nasheed.id);
        editor.apply();
    }

    private void deleteNasheedMP3(Nasheed nasheed) {
        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File downloadedFile = new File(downloadDir, nasheed.id);
        if (downloadedFile.exists()) {
            downloadedFile.delete();
        }
    }

    /**
     * Returns null when no entry exists for the id; otherwise the stored JSON parsed back into a
     * Nasheed.
     */
    private Nasheed getNasheedObject(Context context, String nasheedId) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Nasheeds", Context.MODE_PRIVATE);
        String nasheedJSON = sharedPreferences.getString("nasheed_" + nasheedId, null);
        if (nasheedJSON != null) {
            Gson gson = new Gson();
            return gson.fromJson(nasheedJSON, Nasheed.class);
        }
        return null;
    }

    public String getNasheedMP3(String nasheedId) {
        // Only builds the path and does not check that the file exists; callers such as the player
        // check isNasheedDownloaded first.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator + nasheedId;
    }

    public ArrayList<Nasheed> getAllNasheeds(Context context) {
        ArrayList<Nasheed> nasheeds = new ArrayList<>();

        SharedPreferences sharedPreferences = context.getSharedPreferences("Nasheeds", Context.MODE_PRIVATE);
        // getAll returns every entry in the "Nasheeds" file, and each value is cast to String and
        // parsed, which relies on the file holding only JSON written by saveNasheedObject. The
        // list follows the map's iteration order, not the order of download.
        Map<String, ?> allEntries = sharedPreferences.getAll();

        Gson gson = new Gson();

        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            String nasheedJSON = (String) entry.getValue();
            Nasheed nasheed = gson.fromJson(nasheedJSON, Nasheed.class);
            nasheeds.add(nasheed);
        }

        return nasheeds;
    }
}
