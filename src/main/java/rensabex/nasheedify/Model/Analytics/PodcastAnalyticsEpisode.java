/*
 * Records one episode-level analytics event: the episode id, the listener's gender and age, and
 * the timestamp. It flattens them into a map with the keys gender, date, age and episode_id.
 */
package rensabex.nasheedify.Model.Analytics;

import com.google.firebase.Timestamp;

import rensabex.nasheedify.Model.DBUser;

import java.util.HashMap;
import java.util.Map;

public class PodcastAnalyticsEpisode {
    public String episodeId;
    public DBUser.Gender gender;
    public Timestamp date;
    public Integer age;

    public PodcastAnalyticsEpisode(String episodeId, DBUser.Gender gender, Timestamp date, Integer age) {
        this.episodeId = episodeId;
        this.gender = gender;
        this.date = date;
        this.age = age;
    }

    public Map<String, Object> hashMap() {
        Map<String, Object> data = new HashMap<>();
        // Null gender or age turns into an empty string. The date and episode_id entries are
        // copied as held, so a null there stays null in the map.
        data.put("gender", gender != null ? gender.id : "");
        data.put("date", date);
        data.put("age", age != null ? age : "");
        data.put("episode_id", episodeId);
        return data;
    }
}
