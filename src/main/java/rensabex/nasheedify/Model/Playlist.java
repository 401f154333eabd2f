/*
 * Models a user-built playlist: its metadata, ordered nasheed ids, visibility status and tags.
 * init reads a map with snake_case keys, and hashMap writes one back with the status turned into
 * its id string and the tags reduced to their ids. PlaylistStatus parses stored status strings and
 * maps each status to two integer menu positions. unmarked creates a new empty playlist with a
 * random UUID as its id.
 */
package rensabex.nasheedify.Model;

import com.google.firebase.Timestamp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

public class Playlist implements Serializable {
    public String id;
    public String name;
    public String description;
    public String authorId;
    public Date dateCreated;
    public ArrayList<String> nasheeds;
    public PlaylistStatus status;
    public ArrayList<Tag> tags;
    public String thumbnail;

    public Playlist(String id, String name, String description, String authorId, Timestamp dateCreated, ArrayList<String> nasheeds, PlaylistStatus status, ArrayList<Tag> tags, String thumbnail) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.authorId = authorId;
        this.dateCreated = dateCreated.toDate();
        this.nasheeds = nasheeds;
        this.status = status;
        this.tags = tags;
        this.thumbnail = thumbnail;
    }

    public enum PlaylistStatus {
        PUBLIC("public", "Public"),
        UNLISTED("unlisted", "Unlisted"),
        PRIVATE("private", "Private");

        /**
         * id is the lower-case value stored in maps, while name holds the capitalised display
         * text. This name field is separate from the enum's built-in name() method, which returns
         * PUBLIC, UNLISTED or PRIVATE.
         */
        public String id;
        public String name;

        PlaylistStatus(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Returns a zero-based position: PUBLIC 0, UNLISTED 1, PRIVATE 2.
         */
        public int menuId() {
            switch (this) {
                case UNLISTED:
                    return 1;

                case PRIVATE:
                    return 2;

                default:
                    return 0;
            }
        }
         /**
          * Uses the same order but one-based: PUBLIC 1, UNLISTED 2, PRIVATE 3, so menuItem() is
          * always menuId() plus one.
          */
         public int menuItem() {
             switch (this) {
                 case UNLISTED:
                     return 2;

                 case PRIVATE:
                     return 3;

                 default:
                     return 1;
             }
         }

        /**
         * Matching is case-sensitive, so unknown strings such as Private with a capital letter
         * fall back to PUBLIC; a null id throws NullPointerException.
         */
        public static PlaylistStatus init(String id) {
            switch (id) {
                case "public":
                    return PUBLIC;

                case "unlisted":
                    return UNLISTED;

                case "private":
                    return PRIVATE;

                default:
                    return PUBLIC;
            }
        }
    }

    /**
     * status and tags must be non-null. Each tag is written as its id alone, and dateCreated is
     * written as a java.util.Date.
     */
    public Map<String, Object> hashMap() {
        Map<String, Object> data = new HashMap<>();
        data.put("id", this.id);
        data.put("name", this.name);
        data.put("description", this.description);
        data.put("author_id", this.authorId);
        data.put("date_created", this.dateCreated);
        data.put("nasheeds", this.nasheeds);
        data.put("status", this.status.id);
        data.put("tags", this.tags.stream().map(x -> x.id).collect(Collectors.toCollection(ArrayList::new)));
        data.put("thumbnail", this.thumbnail);

        return data;
    }

    /**
     * A missing status key throws inside PlaylistStatus.init, and a missing date_created throws in
     * the constructor.
     */
    public static Playlist init(Map<String, Object> data) {
        String id = (String) data.get("id");
        String name = (String) data.get("name");
        String description = (String) data.get("description");
        String authorId = (String) data.get("author_id");
        Timestamp dateCreated = (Timestamp) data.get("date_created");
        ArrayList<String> nasheeds = (ArrayList<String>) data.get("nasheeds");
        PlaylistStatus status = PlaylistStatus.init((String) data.get("status"));
        ArrayList<Tag> tags = Tag.initArray((ArrayList) data.get("tags"));
        String thumbnail = (String) data.get("thumbnail");

        return new Playlist(id, name, description, authorId, dateCreated, nasheeds, status, tags, thumbnail);
    }

    /**
     * Each call gets a new random UUID string as its id, the name New Playlist, PUBLIC status and
     * the current time. The author, description, tags and nasheeds are all empty.
     */
    public static Playlist unmarked() {
        return new Playlist(UUID.randomUUID().toString(), "New Playlist", "", "", new Timestamp(new Date()), new ArrayList<>(), PlaylistStatus.PUBLIC, new ArrayList<>(), "");
    }

    /**
     * Returns a sample playlist holding a single nasheed id.
     */
    public static Playlist preview() {
        ArrayList<String> nasheeds = new ArrayList<>();
        nasheeds.add("1PxqHodXtmsYHQkJbhtk");
        return new Playlist("762E3E8D-9663-454D-86B1-CA76D60A952D", "Islamic Feels", "Feeling Islamic???", "GjvRbZMKAreEtqQZPZm1P5VSyNq2", new Timestamp(new Date()), nasheeds, PlaylistStatus.PUBLIC, new ArrayList<Tag>(), "");
    }

    public static ArrayList<Playlist> previews() {
        ArrayList<Playlist> output = new ArrayList<>();

        output.add(Playlist.preview());
        output.add(Playlist.preview());
        output.add(Playlist.preview());

        return output;
    }
}
