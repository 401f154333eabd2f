/*
 * Holds one nasheed track record read from a map of snake_case keys, with its audio file details
 * in the nested NasheedFile, and also builds sample tracks for previews. init casts each value,
 * converts tags through Tag.initArray and converts the file map through NasheedFile.init. The
 * constructor then turns published_at and last_updated into Dates. NasheedGenderAnalytics is a
 * standalone pair of integer counts.
 */
package rensabex.nasheedify.Model;

import com.google.firebase.Timestamp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class Nasheed implements Serializable {
    public String id;
    public String title;
    public String description;
    public String artist;
    /**
     * This is a boxed Boolean, so it is null when is_quran is absent, and reading it as a boolean
     * must first check for null.
     */
    public Boolean isQuran;
    /**
     * May be null, as preview() shows for a track that is not Quran.
     */
    public String surahDescription;
    public Date publishedAt;
    public String artistId;
    public Boolean isClaimedByArtist;
    public ArrayList<Tag> tags;
    public NasheedFile file;
    public String thumbnail;
    public Date lastUpdated;

    /**
     * publishedAt and lastUpdated are converted with toDate(), so both must be non-null.
     */
    public Nasheed(String id, String title, String description, String artist, Boolean isQuran, String surahDescription, Timestamp publishedAt, String artistId, Boolean isClaimedByArtist, ArrayList<Tag> tags, NasheedFile file, String thumbnail, Timestamp lastUpdated) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.isQuran = isQuran;
        this.surahDescription = surahDescription;
        this.publishedAt = publishedAt.toDate();
        this.artistId = artistId;
        this.isClaimedByArtist = isClaimedByArtist;
        this.tags = tags;
        this.file = file;
        this.thumbnail = thumbnail;
        this.lastUpdated = lastUpdated.toDate();
    }

    public static Nasheed init(Map<String, Object> data) {
        String id = (String) data.get("id");
        String title = (String) data.get("title");
        String description = (String) data.get("description");
        String artist = (String) data.get("artist");
        Boolean isQuran = (Boolean) data.get("is_quran");
        String surahDescription = (String) data.get("surah_description");
        Timestamp publishedAt = (Timestamp) data.get("published_at");
        String artistId = (String) data.get("artist_id");
        Boolean isClaimedByArtist = (Boolean) data.get("is_claimed_by_artist");
        ArrayList<Tag> tags = Tag.initArray((ArrayList) data.get("tags"));
        // The file key must hold a map, because NasheedFile.init reads from it directly and
        // unboxes duration; a missing file or duration throws NullPointerException.
        NasheedFile file = NasheedFile.init((Map<String, Object>) data.get("file"));
        String thumbnail = (String) data.get("thumbnail");
        Timestamp lastUpdated = (Timestamp) data.get("last_updated");

        return new Nasheed(id, title, description, artist, isQuran, surahDescription, publishedAt, artistId, isClaimedByArtist, tags, file, thumbnail, lastUpdated);
    }

    /**
     * The sample track is not Quran, is claimed by its artist, has no tags, and has both dates set
     * to the current time.
     */
    public static Nasheed preview() {
        return new Nasheed("FA6BACCC-282A-4506-83D9-72E4DAF7DE17", "We are the heros", "Description 1", "Abu Ali", false, null, new Timestamp(new Date()), "artist1", true, new ArrayList<Tag>(), new NasheedFile(295L, "mp3", "https://firebasestorage.googleapis.com/v0/b/your-project-id.appspot.com/o/nasheeds%2FAbu-Ali%2FBirihabiha.mp3?alt=media&token=YOUR_DOWNLOAD_TOKEN"), "", new Timestamp(new Date()));
    }

    /**
     * Returns three distinct objects with identical content.
     */
    public static ArrayList<Nasheed> previews() {
        ArrayList<Nasheed> output = new ArrayList<>();
        output.add(Nasheed.preview());
        output.add(Nasheed.preview());
        output.add(Nasheed.preview());

        return output;
    }

    public static class NasheedFile implements Serializable {
        /**
         * Read from a Long in the file map, for example 295 in the sample track.
         */
        public long duration;
        public String fileType;
        public String url;

        public NasheedFile(long duration, String fileType, String url) {
            this.duration = duration;
            this.fileType = fileType;
            this.url = url;
        }

        /**
         * data must be non-null, while file_type and url may be missing and then become null.
         */
        public static NasheedFile init(Map<String, Object> data) {
            long duration = (Long) data.get("duration");
            String fileType = (String) data.get("file_type");
            String url = (String) data.get("url");

            return new NasheedFile(duration, fileType, url);
        }
    }

    /**
     * Holds two integer counts, male and female, with no behaviour of its own.
     */
    public static class NasheedGenderAnalytics {
        public int male;
        public int female;

        public NasheedGenderAnalytics(int male, int female) {
            this.male = male;
            this.female = female;
        }
    }
}
