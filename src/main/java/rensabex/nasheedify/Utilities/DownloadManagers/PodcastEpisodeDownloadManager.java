/*
 * Keeps each downloaded podcast episode in two places that have to agree: the PodcastEpisode as
 * JSON in the private "PodcastEpisodes" SharedPreferences under "episode_" plus its id, and the
 * audio file in the public Downloads directory under the bare id. downloadEpisode writes the JSON,
 * queues the system download and records the download on the user under the episode's podcastId,
 * and deleteEpisode undoes the same three steps. isEpisodeDownloaded is true only when both the
 * entry and the file exist, so an unfinished download counts as not downloaded. getEpisodeMP3
 * gives the same path the request targets, which the player uses for local playback.
 */
package rensabex.nasheedify.Utilities.DownloadManagers;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;

import com.google.gson.Gson;

import rensabex.nasheedify.Model.DBUser;
import rensabex.nasheedify.Model.Podcast.PodcastEpisode;
import rensabex.nasheedify.Utilities.AnalyticsManagers.FirebaseAnalyticsManager;
import rensabex.nasheedify.Utilities.UserManagers.PodcastsUserManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PodcastEpisodeDownloadManager {

    /**
     * A new instance per call; with no fields, all state lives in SharedPreferences and on disk.
     */
    public static PodcastEpisodeDownloadManager getInstance() {return new PodcastEpisodeDownloadManager();}

    public void downloadEpisode(Context context, PodcastEpisode episode, DBUser dbUser) {
        // The JSON is stored before the file is queued, so for a while the entry exists without
        // the file.
        saveEpisodeObject(context, episode);
        startDownloadingPodcastEpisodeMP3(context, episode);
        // The user record is keyed by the episode's podcastId as well as the episode, and
        // removeDownloadPodcastEpisode in deleteEpisode takes the same pair.
        PodcastsUserManager.getInstance().addDownloadPodcastEpisode(episode.podcastId, episode, dbUser);

        FirebaseAnalyticsManager.getInstance().logEvent("PodcastEpisodeDownload", new HashMap<String, Object>() {{
            put("message", "User Downloaded Podcast Episode");
            put("episodeId", episode.id);
            put("podcastId", episode.podcastId);
            put("episodeName", episode.title);
        }});
    }

    private void saveEpisodeObject(Context context, PodcastEpisode episode) {
        Gson gson = new Gson();
        String json = gson.toJson(episode);

        SharedPreferences sharedPreferences = context.getSharedPreferences("PodcastEpisodes", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Key example: an episode with id "e1" is stored as "episode_e1"; the file in Downloads is
        // named just "e1".
        editor.putString("episode_" + episode.id, json);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // later reads here see the entry right away.
        editor.apply();
    }

    private void startDownloadingPodcastEpisodeMP3(Context context, PodcastEpisode episode) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(episode.mp3));
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setTitle("Podcast Episode Download");
        request.setDescription("Downloading Audio File...");
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The file is named by the id alone with no extension; isEpisodeMP3Downloaded,
        // deleteEpisodeMP3 and getEpisodeMP3 rebuild this exact path and must stay in step with
        // it. Episode ids share the Downloads directory with nasheed ids, which are stored the
        // same way.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, episode.id);

        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadManager.enqueue(request);
    }

    public boolean isEpisodeDownloaded(Context context, PodcastEpisode episode) {
        // && short-circuits, so the file check only runs once a JSON entry is found.
        return isEpisodeObjectDownloaded(context, episode) && isEpisodeMP3Downloaded(episode);
    }

    private boolean isEpisodeMP3Downloaded(PodcastEpisode episode) {
        String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator + episode.id;
        File file = new File(filePath);
        return file.exists();
    }

    private boolean isEpisodeObjectDownloaded(Context context, PodcastEpisode episode) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("PodcastEpisodes", Context.MODE_PRIVATE);
        String episodeJSON = sharedPreferences.getString("episode_" + episode.id, null);
        // An entry stored as an empty string counts as not downloaded.
        return episodeJSON != null && !episodeJSON.isEmpty();
    }

    public void deleteEpisode(Context context, PodcastEpisode episode, DBUser dbUser) {
        deleteEpisodeObject(context, episode);
        deleteEpisodeMP3(episode);
        // The user's download record is removed even when no local file existed.
        PodcastsUserManager.getInstance().removeDownloadPodcastEpisode(episode.podcastId, episode, dbUser);
    }

    private void deleteEpisodeObject(Context context, PodcastEpisode episode) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("PodcastEpisodes", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("episode_" + episode.id);
        editor.apply();
    }

    private void deleteEpisodeMP3(PodcastEpisode episode) {
        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File downloadedFile = new File(downloadDir, episode.id);
        if (downloadedFile.exists()) {
            downloadedFile.delete();
        }
    }

    /**
     * Returns null for an unknown id.
     */
    private PodcastEpisode getEpisodeObject(Context context, String episodeId) {
        // Looks up the same "episode_" plus id key that saveEpisodeObject writes.
        SharedPreferences sharedPreferences = context.getSharedPreferences("PodcastEpisodes", Context.MODE_PRIVATE);
        String episodeJSON = sharedPreferences.getString("episode_" + episodeId, null);
        if (episodeJSON != null) {
            Gson gson = new Gson();
            return gson.fromJson(episodeJSON, PodcastEpisode.class);
        }
        return null;
    }

    public String getEpisodeMP3(String episodeId) {
        // Only builds the path and does not check that the file exists; the player calls
        // isEpisodeDownloaded first.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator + episodeId;
    }

    public ArrayList<PodcastEpisode> getAllEpisodes(Context context) {
        ArrayList<PodcastEpisode> episodes = new ArrayList<>();

        SharedPreferences sharedPreferences = context.getSharedPreferences("PodcastEpisodes", Context.MODE_PRIVATE);
        // getAll returns every entry in the "PodcastEpisodes" file, and each value is cast to
        // String and parsed, which relies on the file holding only JSON written by
        // saveEpisodeObject. The list follows the map's iteration order, not the order of
        // download.
        Map<String, ?> allEntries = sharedPreferences.getAll();

        Gson gson = new Gson();

        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            String episodeJSON = (String) entry.getValue();
            PodcastEpisode episode = gson.fromJson(episodeJSON, PodcastEpisode.class);
            episodes.add(episode);
        }

        return episodes;
    }
}
