package rensabex.nasheedify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static rensabex.nasheedify.TestSupport.get;
import static rensabex.nasheedify.TestSupport.idle;
import static rensabex.nasheedify.TestSupport.signUpUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import rensabex.nasheedify.Model.DBUser;
import rensabex.nasheedify.Utilities.UserManagers.FirebaseUserManager;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private static DBUser user(String uid) {
        AtomicReference<DBUser> user = new AtomicReference<>();
        FirebaseUserManager.getInstance().getUser(uid, user::set);
        idle();
        return user.get();
    }

    @Test
    public void newUserReadsBackWithEmptyListsAndNotificationsOn() {
        String uid = signUpUser("Amina");
        DBUser user = user(uid);
        assertEquals("Amina", user.name);
        assertTrue(user.likedNasheeds.isEmpty() && user.playedNasheeds.isEmpty() && user.savedPlaylists.isEmpty());
        assertTrue(user.sendPodcastNotifications);
        assertTrue(get("users/" + uid).get("date_created") instanceof com.google.firebase.Timestamp);
    }
}
