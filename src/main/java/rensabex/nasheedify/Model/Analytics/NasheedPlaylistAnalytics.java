/*
 * Holds one analytics event tied to a playlist id, plus the listener's gender, age and timestamp.
 * It converts them into a map with the keys gender, date, age and playlist_id.
 */
package rensabex.nasheedify.Model.Analytics;

import com.google.firebase.Timestamp;

import rensabex.nasheedify.Model.DBUser;

import java.util.HashMap;
import java.util.Map;

public class NasheedPlaylistAnalytics {
    public String playlistId;
    public DBUser.Gender gender;
    public Timestamp date;
    public Integer age;

    public NasheedPlaylistAnalytics(String playlistId, DBUser.Gender gender, Timestamp date, Integer age) {
        this.playlistId = playlistId;
        this.gender = gender;
        this.date = date;
        this.age = age;
    }

    public Map<String, Object> hashMap() {
        Map<String, Object> data = new HashMap<>();
        // Only gender and age get an empty-string substitute for null. Date and playlist_id are
        // written exactly as held, so either can be a null map value.
        data.put("gender", gender != null ? gender.id : "");
        data.put("date", date);
        data.put("age", age != null ? age : "");
        data.put("playlist_id", playlistId);
        return data;
    }
}
