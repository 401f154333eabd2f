/*
 * Models a stored user profile: identity fields, id lists for liked, followed, downloaded and
 * saved items, and nested record types for saved episodes, play history and playlist access. init
 * reads each snake_case key from a map. It converts the nested lists through the initArray method
 * of SavedPodcastEpisode, PlayedNasheed, PlayedPodcastEpisode or DBPlaylist, and each of these
 * calls its own init per element. PlayedNasheed and PlayedPodcastEpisode can also be written back
 * to maps through hashMap(), which uses the same key names init reads.
 */
package rensabex.nasheedify.Model;

import com.google.firebase.Timestamp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DBUser implements Serializable {
    public String id;
    public String name;
    public String email;
    public String profilePicture;
    public Gender gender;
    public Integer age;
    /**
     * The plain string lists are cast without checking their element type, while only the typed
     * record lists are rebuilt element by element.
     */
    public ArrayList<String> deviceTokens;
    public ArrayList<String> likedNasheeds;
    public ArrayList<String> followedArtists;
    public ArrayList<String> followedPodcasts;
    public ArrayList<SavedPodcastEpisode> likedPodcastEpisodes;
    public ArrayList<SavedPodcastEpisode> downloadedPodcastEpisodes;
    public ArrayList<String> downloadedNasheeds;
    /**
     * Each play history entry holds an amount played, a date and a completion flag.
     */
    public ArrayList<PlayedNasheed> playedNasheeds;
    public ArrayList<PlayedPodcastEpisode> playedPodcastEpisodes;
    public ArrayList<String> savedAlbums;
    public ArrayList<DBPlaylist> savedPlaylists;
    /**
     * This is a primitive boolean, so init needs the stored value to be present.
     */
    public boolean sendPodcastNotifications;

    /**
     * Each nested list key must hold a list, since every initArray iterates its argument and a
     * null throws NullPointerException. A missing send_podcast_notifications also throws when its
     * null Boolean is unboxed.
     */
    public static DBUser init(Map<String, Object> info) {

        String id = (String) info.get("id");
        String name = (String) info.get("name");
        String email = (String) info.get("email");
        String profilePicture = (String) info.get("profile_picture");
        // A missing key for any of these string lists leaves the field null rather than giving an
        // empty list.
        ArrayList<String> deviceTokens = (ArrayList) info.get("device_tokens");
        ArrayList<String> likedNasheeds = (ArrayList) info.get("liked_nasheeds");
        ArrayList<String> followedArtists = (ArrayList) info.get("followed_artists");
        ArrayList<String> followedPodcasts = (ArrayList) info.get("followed_podcasts");
        ArrayList<SavedPodcastEpisode> likedPodcastEpisodes = SavedPodcastEpisode.initArray((ArrayList) info.get("liked_podcast_episodes"));
        ArrayList<SavedPodcastEpisode> downloadedPodcastEpisodes = SavedPodcastEpisode.initArray((ArrayList) info.get("downloaded_podcast_episodes"));
        ArrayList<String> downloadedNasheeds = (ArrayList) info.get("downloaded_nasheeds");
        ArrayList<PlayedNasheed> playedNasheeds = PlayedNasheed.initArray((ArrayList) info.get("played_nasheeds"));
        ArrayList<PlayedPodcastEpisode> playedPodcastEpisodes = PlayedPodcastEpisode.initArray((ArrayList) info.get("played_podcast_episodes"));
        ArrayList<String> savedAlbums = (ArrayList) info.get("saved_albums");
        ArrayList<DBPlaylist> savedPlaylists = DBPlaylist.initArray((ArrayList) info.get("saved_playlists"));
        boolean sendPodcastNotifications = (Boolean) info.get("send_podcast_notifications");

        // Gender and age are not read from the stored data.
        return new DBUser(id, name, email, profilePicture, null, null, deviceTokens, likedNasheeds, followedArtists, followedPodcasts, likedPodcastEpisodes, downloadedPodcastEpisodes, downloadedNasheeds, playedNasheeds, playedPodcastEpisodes, savedAlbums, savedPlaylists, sendPodcastNotifications);
    }
    /**
     * Takes every field by position and stores the lists as given; gender and age may be null
     * because they are object types.
     */
    public DBUser(String id, String name, String email, String profilePicture, Gender gender, Integer age, ArrayList<String> deviceTokens, ArrayList<String> likedNasheeds, ArrayList<String> followedArtists, ArrayList<String> followedPodcasts, ArrayList<SavedPodcastEpisode> likedPodcastEpisodes, ArrayList<SavedPodcastEpisode> downloadedPodcastEpisodes, ArrayList<String> downloadedNasheeds, ArrayList<PlayedNasheed> playedNasheeds, ArrayList<PlayedPodcastEpisode> playedPodcastEpisodes, ArrayList<String> savedAlbums, ArrayList<DBPlaylist> savedPlaylists, boolean sendPodcastNotifications) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.profilePicture = profilePicture;
        this.gender = gender;
        this.age = age;
        this.deviceTokens = deviceTokens;
        this.likedNasheeds = likedNasheeds;
        this.followedArtists = followedArtists;
        this.followedPodcasts = followedPodcasts;
        this.likedPodcastEpisodes = likedPodcastEpisodes;
        this.downloadedPodcastEpisodes = downloadedPodcastEpisodes;
        this.downloadedNasheeds = downloadedNasheeds;
        this.playedNasheeds = playedNasheeds;
        this.playedPodcastEpisodes = playedPodcastEpisodes;
        this.savedAlbums = savedAlbums;
        this.savedPlaylists = savedPlaylists;
        this.sendPodcastNotifications = sendPodcastNotifications;
    }
    /**
     * Returns a sample user with no gender or age, every list empty and podcast notifications
     * turned on.
     */
    public static DBUser preview() {
        return new DBUser("nkiwqdowdq", "Sample User", "sample.user@mail.example", "", null, null, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), true);
    }

    /**
     * Each constant carries the lower-case string stored for it; for example, FEMALE has id
     * female.
     */
    public enum Gender {
        MALE("male"),
        FEMALE("female");

        public String id;

        Gender(String id) {
            this.id = id;
        }
    }

    /**
     * Pairs a playlist id with an AccessStatus parsed from its stored status string.
     */
    public static class DBPlaylist implements Serializable {
        public String id;
        public AccessStatus status;

        public enum AccessStatus {
            ADMIN, USER;

            /**
             * Maps admin to ADMIN and user to USER. Any other string, for example owner, also
             * yields ADMIN, while a null string throws NullPointerException in the switch.
             */
            public static AccessStatus init(String status) {
                switch (status) {
                    case "admin":
                        return ADMIN;

                    case "user":
                        return USER;

                    default:
                        return ADMIN;
                }
            }
        }

        public DBPlaylist(String id, AccessStatus status) {
            this.id = id;
            this.status = status;
        }

        /**
         * Builds one DBPlaylist per map in input order, and an empty list gives an empty result.
         */
        public static ArrayList<DBPlaylist> initArray(ArrayList<HashMap<String, Object>> items) {
            ArrayList<DBPlaylist> output = new ArrayList<>();

            for (HashMap<String, Object> item : items) {
                output.add(init(item));
            }

            return output;
        }
        /**
         * A missing status key passes null to AccessStatus.init, which then throws.
         */
        public static DBPlaylist init(HashMap<String, Object> info) {
            String id = (String) info.get("id");
            AccessStatus status = AccessStatus.init((String) info.get("status"));

            return new DBPlaylist(id, status);
        }
    }

    public static class PlayedNasheed implements Serializable {
        public String id;
        /**
         * init unboxes a Long into this field, so a missing amount_played throws
         * NullPointerException.
         */
        public long amountPlayed;
        public Date playedDate;
        public boolean isCompleted;

        public PlayedNasheed(String id, long amountPlayed, Timestamp playedDate, boolean isCompleted) {
            this.id = id;
            this.amountPlayed = amountPlayed;
            this.playedDate = playedDate.toDate();
            this.isCompleted = isCompleted;
        }

        /**
         * Writes the four fields under the keys init reads, with amountPlayed boxed as a Long and
         * playedDate as a Date.
         */
        public Map<String, Object> hashMap() {
            Map<String, Object> output = new HashMap<>();
            output.put("id", id);
            output.put("amount_played", amountPlayed);
            output.put("played_date", playedDate);
            output.put("is_completed", isCompleted);

            return output;
        }

        /**
         * Builds one PlayedNasheed per map in input order; a null list throws
         * NullPointerException.
         */
        public static ArrayList<PlayedNasheed> initArray(ArrayList<HashMap<String, Object>> items) {
            ArrayList<PlayedNasheed> output = new ArrayList<>();

            for (HashMap<String, Object> item: items) {
                output.add(init(item));
            }

            return output;
        }
        /**
         * amount_played and is_completed are unboxed, so both must be present, and played_date
         * must be non-null because the constructor calls toDate() on it.
         */
        public static PlayedNasheed init(HashMap<String, Object> info) {
            String id = (String) info.get("id");
            long amountPlayed = (Long) info.get("amount_played");
            Timestamp datePlayed = (Timestamp) info.get("played_date");
            boolean isCompleted = (Boolean) info.get("is_completed");

            return new PlayedNasheed(id, amountPlayed, datePlayed, isCompleted);
        }
    }

    /**
     * Holds the same data as PlayedNasheed plus the id of the podcast the episode belongs to.
     */
    public static class PlayedPodcastEpisode implements Serializable {
        public String id;
        public long amountPlayed;
        public Date playedDate;
        public boolean isCompleted;
        public String podcastId;

        public PlayedPodcastEpisode(String id, long amountPlayed, Timestamp playedDate, boolean isCompleted, String podcastId) {
            this.id = id;
            this.amountPlayed = amountPlayed;
            this.playedDate = playedDate.toDate();
            this.isCompleted = isCompleted;
            this.podcastId = podcastId;
        }

        /**
         * Uses the same keys as PlayedNasheed.hashMap() plus podcast_id.
         */
        public Map<String, Object> hashMap() {
            Map<String, Object> output = new HashMap<>();
            output.put("id", id);
            output.put("amount_played", amountPlayed);
            output.put("played_date", playedDate);
            output.put("is_completed", isCompleted);
            output.put("podcast_id", podcastId);

            return output;
        }

        public static ArrayList<PlayedPodcastEpisode> initArray(ArrayList<HashMap<String, Object>> items) {
            ArrayList<PlayedPodcastEpisode> output = new ArrayList<>();

            for (HashMap<String, Object> item: items) {
                output.add(init(item));
            }

            return output;
        }
        /**
         * Follows the same presence rules as PlayedNasheed.init, and a missing podcast_id only
         * leaves podcastId null.
         */
        public static PlayedPodcastEpisode init(HashMap<String, Object> info) {
            String id = (String) info.get("id");
            long amountPlayed = (Long) info.get("amount_played");
            Timestamp datePlayed = (Timestamp) info.get("played_date");
            boolean isCompleted = (Boolean) info.get("is_completed");
            String podcastId = (String) info.get("podcast_id");

            return new PlayedPodcastEpisode(id, amountPlayed, datePlayed, isCompleted, podcastId);
        }
    }

    /**
     * Identifies an episode by its own id together with its podcast id, which are the only two
     * fields kept for liked and downloaded episodes.
     */
    public static class SavedPodcastEpisode implements Serializable {
        public String id;
        public String podcastId;

        public SavedPodcastEpisode(String id, String podcastId) {
            this.id = id;
            this.podcastId = podcastId;
        }

        public static ArrayList<SavedPodcastEpisode> initArray(ArrayList<HashMap<String, Object>> items) {
            ArrayList<SavedPodcastEpisode> output = new ArrayList<>();

            for (HashMap<String, Object> item: items) {
                output.add(init(item));
            }

            return output;
        }

        /**
         * Either key may be missing, and the matching field is then null.
         */
        public static SavedPodcastEpisode init(HashMap<String, Object> info) {
            String id = (String) info.get("id");
            String podcastId = (String) info.get("podcast_id");

            return new SavedPodcastEpisode(id, podcastId);
        }
    }

}
