/*
 * Describes a home screen made of titled sections, where each nasheed or podcast section carries
 * only a title and a list of ids. init reads the two section arrays from a map and builds each
 * section through its own initArray and init. A section fetches its full items later by handing
 * its id list to the shared FirebaseUserManager instance.
 */
package rensabex.nasheedify.Model;

import android.content.Context;

import rensabex.nasheedify.Utilities.UserManagers.FirebaseUserManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public class DBHomeView implements Serializable {
    public ArrayList<DBNasheedsData> nasheeds;
    public ArrayList<DBPodcastsData> podcasts;

    public DBHomeView(ArrayList<DBNasheedsData> nasheeds, ArrayList<DBPodcastsData> podcasts) {
        this.nasheeds = nasheeds;
        this.podcasts = podcasts;
    }

    /**
     * Both keys must be present, because a null list makes the for-each loop in either initArray
     * throw NullPointerException.
     */
    public static DBHomeView init(Map<String, Object> data) {
        ArrayList<Map<String, Object>> nasheedsData = (ArrayList<Map<String, Object>>) data.get("nasheeds");
        ArrayList<Map<String, Object>> podcastsData = (ArrayList<Map<String, Object>>) data.get("podcasts");

        ArrayList<DBNasheedsData> nasheeds = DBNasheedsData.initArray(nasheedsData);
        ArrayList<DBPodcastsData> podcasts = DBPodcastsData.initArray(podcastsData);

        return new DBHomeView(nasheeds, podcasts);
    }

    public static class DBNasheedsData {
        public String title;
        public ArrayList<String> nasheedList;

        public DBNasheedsData(String title, ArrayList<String> nasheedList) {
            this.title = title;
            this.nasheedList = nasheedList;
        }

        /**
         * Passes the stored ids and the caller's callback to
         * FirebaseUserManager.getInstance().getNasheeds; this method returns nothing itself.
         */
        public void nasheeds(FirebaseUserManager.FirestoreNasheedsCallback callback) {
            FirebaseUserManager.getInstance().getNasheeds(this.nasheedList, callback);
        }

        /**
         * Keeps the input order with one section per map, and an empty list gives an empty result.
         */
        public static ArrayList<DBNasheedsData> initArray(ArrayList<Map<String, Object>> items) {
            ArrayList<DBNasheedsData> result = new ArrayList<>();

            for (Map<String, Object> data : items) {
                result.add(init(data));
            }

            return result;
        }
        public static DBNasheedsData init(Map<String, Object> data) {
            String title = (String) data.get("title");
            // The nasheed_list value is cast unchecked, so a non-string element only fails when it
            // is later read as a String.
            ArrayList<String> nasheeds = (ArrayList<String>) data.get("nasheed_list");

            return new DBNasheedsData(title, nasheeds);
        }
    }

    public static class DBPodcastsData {
        public String title;
        public ArrayList<String> podcastList;

        public DBPodcastsData(String title, ArrayList<String> podcastList) {
            this.title = title;
            this.podcastList = podcastList;
        }

        /**
         * Follows the same pattern as the nasheed section, but the podcast lookup also needs an
         * Android Context.
         */
        public void podcasts(Context context, FirebaseUserManager.FirestorePodcastsCallback callback) {
            FirebaseUserManager.getInstance().getPodcastsWithId(this.podcastList, context, callback);
        }

        public static ArrayList<DBPodcastsData> initArray(ArrayList<Map<String, Object>> items) {
            ArrayList<DBPodcastsData> result = new ArrayList<>();

            for (Map<String, Object> data : items) {
                result.add(init(data));
            }

            return result;
        }
        /**
         * Reads the podcast_list key, and a missing key leaves podcastList null.
         */
        public static DBPodcastsData init(Map<String, Object> data) {
            String title = (String) data.get("title");
            ArrayList<String> podcasts = (ArrayList<String>) data.get("podcast_list");

            return new DBPodcastsData(title, podcasts);
        }
    }
}
