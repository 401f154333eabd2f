/*
 * Models a podcast show with its metadata and episode list, built either from a JSON object or as
 * fixed sample data. Parsing is strict: init reads every field with required getters and hands the
 * episodes array to PodcastEpisode.initArray. Any missing key there aborts the whole show with a
 * JSONException. Being Serializable relies on the episode list's elements also being serializable,
 * which PodcastEpisode provides.
 */
package rensabex.nasheedify.Model.Podcast;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Podcast implements Serializable {
    public String id;
    public String title;
    public String author;
    public String description;
    public String photo;
    public String link;
    /**
     * Holds the very list passed to the constructor, which assigns it without copying, so later
     * changes made by the caller show through here.
     */
    public ArrayList<PodcastEpisode> episodes;

    public Podcast(String id, String title, String author, String description, String photo, String link, ArrayList<PodcastEpisode> episodes) {
        this.id = id;
        this.title = title;
        this.author = author;
        this.description = description;
        this.photo = photo;
        this.link = link;
        this.episodes = episodes;
    }

    /**
     * The photo field is read from the JSON key photoURL, not photo. Every key is required, and an
     * absent one throws JSONException instead of leaving a null field.
     */
    public static Podcast init(JSONObject jsonObject) throws JSONException {
       return new Podcast(jsonObject.getString("id"), jsonObject.getString("title"), jsonObject.getString("author"), jsonObject.getString("description"), jsonObject.getString("photoURL"), jsonObject.getString("link"), PodcastEpisode.initArray(jsonObject.getJSONArray("episodes")));
    }

    /**
     * Builds a sample show with thirteen separate but identical episodes from
     * PodcastEpisode.preview. All other fields are fixed literals, and the description is not
     * plain text: it holds quoted text, line breaks and an HTML anchor.
     */
    public static Podcast preview() {
        ArrayList<PodcastEpisode> episodes = new ArrayList<>();
        episodes.add(PodcastEpisode.preview());
        episodes.add(PodcastEpisode.preview());
        episodes.add(PodcastEpisode.preview());
        episodes.add(PodcastEpisode.preview());
        episodes.add(PodcastEpisode.preview());
        episodes.add(PodcastEpisode.preview());
        episodes.add(PodcastEpisode.preview());
        episodes.add(PodcastEpisode.preview());
        episodes.add(PodcastEpisode.preview());
        episodes.add(PodcastEpisode.preview());
        episodes.add(PodcastEpisode.preview());
        episodes.add(PodcastEpisode.preview());
        episodes.add(PodcastEpisode.preview());
        return new Podcast("oZAgyJPiIOKyAFbLxzlz", "Islamic Feelings ♡", "Islamic Feelings", "\"Whoever relieves a Muslim of a burden from the burdens of the world, Allah will relieve him of a burden from the burdens on the Day of Judgement...\" (Tirmidhi 1930)\n\n\u2661Through the mercy of Allah, this platform strives to be a source of relief for those seeking to heal and embark on a path of spiritual growth. Together we hope to create a platform of sadqa jariyah, where we will share advice, islamic knowledge & more\u2661\n\nAll socials, playlists & more can be found in the link below www.islamicfeelings.com/\n\n Support this podcast: <a href=\"https://podcasters.spotify.com/pod/show/islamicfeelings/support\" rel=\"payment\">https://podcasters.spotify.com/pod/show/islamicfeelings/support</a>", "https://d3t3ozftmdmh3i.cloudfront.net/production/podcast_uploaded_nologo/16740880/16740880-1683470216234-372fa400a7394.jpg", "www.islamicfeelings.com", episodes);
    }
}
