/*
 * Models one podcast episode, parsed from a JSON object or built as a sample, and keeps the
 * publication time as the raw string from the data. getPublishingDate parses that string as a UTC
 * timestamp with milliseconds and a literal Z. getFormattedDate then renders the result as month
 * name, day and year. initArray is how Podcast.init turns its episodes array into this type, one
 * object per element in array order.
 */
package rensabex.nasheedify.Model.Podcast;

import android.net.Uri;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PodcastEpisode implements Serializable {
    public String id;
    public String title;
    public String author;
    public String thumbnail;
    public String publishingString;
    public Double duration;
    public String mp3;
    public String podcastId;

    public PodcastEpisode(String id, String title, String author, String thumbnail, String publishingString, Double duration, String mp3, String podcastId) {
        this.id = id;
        this.title = title;
        this.author = author;
        this.thumbnail = thumbnail;
        this.publishingString = publishingString;
        this.duration = duration;
        this.mp3 = mp3;
        this.podcastId = podcastId;
    }

    /**
     * An element that is not an object, or that lacks a required key, makes the whole call throw,
     * so a partial list is never returned. An empty array gives an empty list.
     */
    public static ArrayList<PodcastEpisode> initArray(JSONArray jsonArray) throws JSONException {
        ArrayList<PodcastEpisode> episodes = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject episodeObject = jsonArray.getJSONObject(i);
            episodes.add(PodcastEpisode.init(episodeObject));
        }
        return episodes;
    }

    public static PodcastEpisode init(JSONObject episodeObject) throws JSONException {
        // thumbnail is the only optional key and becomes null when absent. The fields
        // publishingString, mp3 and podcastId are filled from keys with other spellings:
        // publishingDate, mp3Link and podcast_id.
        return new PodcastEpisode(episodeObject.getString("id"), episodeObject.getString("title"), episodeObject.getString("author"), episodeObject.optString("thumbnail", null), episodeObject.getString("publishingDate"), episodeObject.getDouble("duration"), episodeObject.getString("mp3Link"), episodeObject.getString("podcast_id"));
    }

    /**
     * Uri.parse does not validate its input, so a malformed mp3 string still yields a Uri object.
     */
    public Uri mp3Link() {
        return Uri.parse(mp3);
    }

    public Date getPublishingDate() {
        // The Z is matched as a literal character, so the time zone comes from setTimeZone below,
        // not from the text. The sample episode's publishingString fits this pattern.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(this.publishingString);
        } catch (ParseException e) {
            e.printStackTrace();
            // Text that does not match the pattern yields the current time instead of an
            // exception, so a bad date shows up as now.
            return Calendar.getInstance().getTime();
        }
    }

    public String getFormattedDate() {
        // This pattern uses the device's default locale and time zone. Month names follow the
        // device language, and a time of 23:30 UTC prints as the next day on a device at UTC+2.
        DateFormat dateFormat = new SimpleDateFormat("MMMM dd',' yyyy");
        if (getPublishingDate() == null) {
            return null;
        }
        return dateFormat.format(getPublishingDate());
    }

    public static PodcastEpisode preview() {
        // Fixed sample values with zero duration. The podcast id equals the show id in
        // Podcast.preview, so these episodes point back to that sample show.
        return new PodcastEpisode("b6a1f059-a71c-4991-81f3-40b22edc0186", "mini message: eustress | islamic feelings", "Islamic Feelings", "https://d3t3ozftmdmh3i.cloudfront.net/production/podcast_uploaded_episode/16740880/16740880-1706400497792-bc9401e363094.jpg", "2024-02-23T15:45:30.123Z", 0d, "https://traffic.megaphone.fm/APO1438327917.mp3", "oZAgyJPiIOKyAFbLxzlz");
    }
}
