/*
 * Carries a listener's gender, age and event time for one analytics record, and flattens them into
 * a map keyed gender, date and age.
 */
package rensabex.nasheedify.Model.Analytics;

import com.google.firebase.Timestamp;

import rensabex.nasheedify.Model.DBUser;

import java.util.HashMap;
import java.util.Map;

public class ArtistAnalytics {
    public DBUser.Gender gender;
    public Timestamp date;
    public Integer age;

    public ArtistAnalytics(DBUser.Gender gender, Timestamp date, Integer age) {
        this.gender = gender;
        this.date = date;
        this.age = age;
    }

    public Map<String, Object> hashMap() {
        Map<String, Object> data = new HashMap<>();
        // A missing gender or age becomes an empty string, so both keys are always present. The
        // date goes in unchanged, null included.
        data.put("gender", gender != null ? gender.id : "");
        data.put("date", date);
        data.put("age", age != null ? age : "");
        return data;
    }

}
