/*
 * Holds one podcast record read from a map with snake_case keys such as author_id, rss_feed and
 * photo_url. init casts each value, and the constructor converts date_created from a Timestamp
 * into a Date, so that key must be present and non-null.
 */
package rensabex.nasheedify.Model;

import com.google.firebase.Timestamp;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class DBPodcast implements Serializable {
    public String id;
    public String title;
    public String authorId;
    public Date dateCreated;
    public String rssFeed;
    public String photoURL;

    public DBPodcast(String id, String title, String authorId, Timestamp dateCreated, String rssFeed, String photoURL) {
        this.id = id;
        this.title = title;
        this.authorId = authorId;
        this.dateCreated = dateCreated.toDate();
        this.rssFeed = rssFeed;
        this.photoURL = photoURL;
    }

    /**
     * Missing string keys only produce null fields, because no defaults are substituted.
     */
    public static DBPodcast init(Map<String, Object> data) {
        String id = (String) data.get("id");
        String title = (String) data.get("title");
        String authorId = (String) data.get("author_id");
        Timestamp dateCreated = (Timestamp) data.get("date_created");
        String rssFeed = (String) data.get("rss_feed");
        String photoURL = (String) data.get("photo_url");

        return new DBPodcast(id, title, authorId, dateCreated, rssFeed, photoURL);
    }
}
