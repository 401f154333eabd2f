/*
 * Holds one analytics event's listener gender, age and timestamp, and turns them into a
 * string-keyed map under the keys gender, date and age.
 */
package rensabex.nasheedify.Model.Analytics;

import com.google.firebase.Timestamp;

import rensabex.nasheedify.Model.DBUser;

import java.util.HashMap;
import java.util.Map;

public class AlbumAnalytics {
    public DBUser.Gender gender;
    public Timestamp date;
    public Integer age;

    public AlbumAnalytics(DBUser.Gender gender, Timestamp date, Integer age) {
        this.gender = gender;
        this.date = date;
        this.age = age;
    }

    public Map<String, Object> hashMap() {
        Map<String, Object> data = new HashMap<>();
        // A null gender or age is stored as an empty string rather than left out. The date is
        // stored as given, even when it is null.
        data.put("gender", gender != null ? gender.id : "");
        data.put("date", date);
        data.put("age", age != null ? age : "");
        return data;
    }

}
