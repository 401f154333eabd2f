/*
 * Holds one artist record built from a map of snake_case keys, and also builds sample artists for
 * previews. init casts each value and converts the tag list through Tag.initArray. The constructor
 * then turns the creation Timestamp into a Date.
 */
package rensabex.nasheedify.Model;

import com.google.firebase.Timestamp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class Artist implements Serializable {
    public String id;
    public String name;
    public String description;
    public String profilePicture;
    public ArrayList<String> albums;
    public ArrayList<Tag> tags;
    public String userId;
    /**
     * Unlike the other fields this one is package-private, so only code in
     * rensabex.nasheedify.Model can read it directly.
     */
    String category;
    public Date dateCreated;

    /**
     * dateCreated must be non-null because toDate() is called on it; the albums and tags lists are
     * stored as given, not copied.
     */
    public Artist(String id, String name, String description, String profilePicture, ArrayList<String> albums, ArrayList<Tag> tags, String userId, String category, Timestamp dateCreated) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.profilePicture = profilePicture;
        this.albums = albums;
        this.tags = tags;
        this.userId = userId;
        this.category = category;
        this.dateCreated = dateCreated.toDate();
    }

    public static Artist preview() {
        return new Artist("dwnkqdoqndwioqdnwoq", "Abu Ali", "", "", new ArrayList<>(), new ArrayList<>(), "", "nasheeds", new Timestamp(new Date()));
    }

    public static ArrayList<Artist> previews() {
        ArrayList<Artist> artists = new ArrayList<>();

        artists.add(Artist.preview());
        artists.add(Artist.preview());
        artists.add(Artist.preview());

        return artists;
    }

    /**
     * A missing date_created key leaves dateCreated null and makes the constructor throw, while
     * other missing string keys just become null fields.
     */
    public static Artist init(Map<String, Object> data) {
        String id = (String) data.get("id");
        String name = (String) data.get("name");
        String description = (String) data.get("description");
        String profilePicture = (String) data.get("profile_picture");
        ArrayList<String> albums = (ArrayList) data.get("albums");
        ArrayList<Tag> tags = Tag.initArray((ArrayList) data.get("tags"));
        String userId = (String) data.get("user_id");
        String category = (String) data.get("category");
        Timestamp dateCreated = (Timestamp) data.get("date_created");
        return new Artist(id, name, description, profilePicture, albums, tags, userId, category, dateCreated);
    }
}
