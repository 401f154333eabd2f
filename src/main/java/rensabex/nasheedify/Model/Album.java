/*
 * Holds one album record read from a map of snake_case keys, and also builds sample albums for
 * previews. init casts each map value to its field type and lets Tag.initArray build the tags. It
 * then passes the two Timestamps to the constructor, which stores them as java.util.Date values.
 */
package rensabex.nasheedify.Model;

import com.google.firebase.Timestamp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class Album implements Serializable {
    public String id;
    public String name;
    public String artist;
    public String artistId;
    public ArrayList<String> nasheeds;
    public ArrayList<Tag> tags;
    public Date datePublished;
    public Date dateCreated;
    public String thumbnail;


    /**
     * Both Timestamps must be non-null, since each is turned into a Date with toDate() here.
     */
    public Album(String id, String name, String artist, String artistId, ArrayList<String> nasheeds, ArrayList<Tag> tags, Timestamp datePublished, Timestamp dateCreated, String thumbnail) {
        this.id = id;
        this.name = name;
        this.artist = artist;
        this.artistId = artistId;
        this.nasheeds = nasheeds;
        this.tags = tags;
        this.datePublished = datePublished.toDate();
        this.dateCreated = dateCreated.toDate();
        this.thumbnail = thumbnail;
    }

    public static Album preview() {
        return new Album("dwkdnoqwndqiw", "War Nasheeds", "Abu Ali", "dwkdmidqwom", new ArrayList<>(), new ArrayList<>(), new Timestamp(new Date()), new Timestamp(new Date()), "");
    }

    /**
     * Returns three separate Album objects built by preview(), each with the same values.
     */
    public static ArrayList<Album> previews() {
        ArrayList<Album> output = new ArrayList<>();
        output.add(Album.preview());
        output.add(Album.preview());
        output.add(Album.preview());

        return output;
    }

    /**
     * Every cast assumes the stored type, so a value of another type throws ClassCastException. A
     * missing key yields null, which still fails in the constructor for either date.
     */
    public static Album init(Map<String, Object> data) {
        String id = (String) data.get("id");
        String name = (String) data.get("name");
        String artist = (String) data.get("artists");
        String artistId = (String) data.get("artist_id");
        ArrayList<String> nasheeds = (ArrayList) data.get("nasheeds");
        ArrayList<Tag> tags = Tag.initArray((ArrayList) data.get("tags"));
        Timestamp datePublished = (Timestamp) data.get("date_published");
        Timestamp dateCreated = (Timestamp) data.get("date_created");
        String thumbnail = (String) data.get("thumbnail");

        return new Album(id, name, artist, artistId, nasheeds, tags, datePublished, dateCreated, thumbnail);
    }
}
