/*
 * Tests MainActivity's sign-in and sign-up screens under Robolectric. Each test starts signed out,
 * builds the activity with start, works its views by id through tap and type, and then checks the
 * FirebaseAuth current user and the user documents read through TestSupport.get. tap idles the
 * main looper after each click, so auth and Firestore callbacks have finished before any assertion
 * runs. tabsShown defines the signed-in screen. Google sign-in is played out by answering the
 * activity the app starts for a result with a prepared account intent.
 */
package rensabex.nasheedify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rensabex.nasheedify.TestSupport.get;
import static rensabex.nasheedify.TestSupport.idle;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.Map;

/** Jobs 1-5: the sign-in and sign-up forms of MainActivity, Google and Apple sign-in, start-up work. */
@RunWith(RobolectricTestRunner.class)
public class MainAuthTest {

    /**
     * Set by start and read by tap, type and shows, so a test must call start before it uses any
     * of them.
     */
    private MainActivity activity;

    /**
     * Signing out before every test means each one opens on the auth screen, whatever user an
     * earlier test left in FirebaseAuth.
     */
    @Before
    public void signedOut() {
        FirebaseAuth.getInstance().signOut();
        // Lets the sign-out's listeners run before the test begins.
        idle();
    }

    /**
     * Picasso is set up before the activity is built; setup() runs create, start and resume, and
     * idle then runs whatever those steps posted.
     */
    private MainActivity start() {
        TestSupport.setUpPicasso();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Idles after the click so that the asynchronous auth and Firestore work the click starts has
     * finished when the caller asserts.
     */
    private void tap(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Looks only at this view's own visibility flag, not at its parents'.
     */
    private boolean shows(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The signed-in screen: content area and bottom navigation visible, and the auth view hidden.
     */
    private boolean tabsShown() {
        return shows(R.id.content_area) && shows(R.id.bottom_navigation) && !shows(R.id.authView);
    }

    @Test
    public void signUpFormCreatesAccountAndUserDocumentButNotWithAnEmptyField() {
        // A fresh start shows the sign-in form inside the auth view, with the sign-up form hidden.
        start();
        assertTrue(shows(R.id.authView) && shows(R.id.signInView) && !shows(R.id.signUpView));
        tap(R.id.create_one_option_button);
        assertTrue(shows(R.id.signUpView) && !shows(R.id.signInView));

        String email = TestSupport.id("sara") + "@mail.example";
        type(R.id.sign_up_email, email);
        type(R.id.sign_up_password, "secret123");
        tap(R.id.sign_up_button);                       // name left empty: nothing happens
        // No account is created while a field is empty, and the auth view stays up.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(shows(R.id.authView));

        type(R.id.sign_up_name, "Sara");
        tap(R.id.sign_up_button);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Fails with a null pointer if the second attempt did not sign anyone in.
        assertEquals(email, user.getEmail());
        assertTrue(tabsShown());
        Map<String, Object> doc = get("users/" + user.getUid());
        assertEquals("Sara", doc.get("name"));
        assertEquals(email, doc.get("email"));
        // A new user document has podcast notifications switched on by default.
        assertEquals(true, doc.get("send_podcast_notifications"));
    }

    @Test
    public void signInFormSignsInOnlyWithTheRightPasswordAndOptionButtonsSwitchForms() {
        // signUpUser leaves this user signed in, and the password it sets must be "secret123",
        // since that password succeeds further down.
        String uid = TestSupport.signUpUser("Omar");
        String email = (String) get("users/" + uid).get("email");
        FirebaseAuth.getInstance().signOut();
        idle();
        // This activity is destroyed before any sign-in, so it can show that a closed activity's
        // views no longer follow auth changes.
        MainActivity closed = Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy().get(); // e.g. rotated away
        start();

        // The two option buttons switch between the forms and each hides the other.
        tap(R.id.create_one_option_button);
        assertTrue(shows(R.id.signUpView) && !shows(R.id.signInView));
        tap(R.id.sign_in_option_button);
        assertTrue(shows(R.id.signInView) && !shows(R.id.signUpView));

        type(R.id.sign_in_email, email);
        type(R.id.sign_in_password, "wrong-password");
        tap(R.id.sign_in_button);
        // A wrong password signs nobody in and leaves the sign-in form showing.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(shows(R.id.authView) && shows(R.id.signInView));

        type(R.id.sign_in_password, "secret123");
        tap(R.id.sign_in_button);
        assertEquals(uid, FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertTrue(tabsShown());
        assertEquals(View.VISIBLE, closed.findViewById(R.id.authView).getVisibility()); // no longer updated
    }

    /** The picker's answer as Google Play services gives it: the account saved, and in the result intent. */
    private Intent googlePickerResult(String idToken) throws Exception {
        // The account is built from JSON whose expiry is one hour from now in epoch seconds; with
        // currentTimeMillis at 1_700_000_000_000 the expirationTime is "1700003600".
        GoogleSignInAccount account = GoogleSignInAccount.zab("{\"id\":\"" + idToken + "\",\"tokenId\":\"" + idToken
                + "\",\"displayName\":\"Google User\",\"expirationTime\":\"" + (System.currentTimeMillis() / 1000 + 3600)
                + "\",\"obfuscatedIdentifier\":\"obf-" + idToken + "\",\"grantedScopes\":[\"email\"]}");
        // The account is stored as the default signed-in account and also put in the result intent
        // under "googleSignInAccount".
        Storage.getInstance(activity).saveDefaultGoogleSignInAccount(account, GoogleSignInOptions.DEFAULT_SIGN_IN);
        return new Intent().putExtra("googleSignInAccount", account);
    }

    @Test
    public void googleImageLaunchesGoogleSignInAndFirstSignInWritesTheUserDocument() throws Exception {
        start();
        tap(R.id.sign_in_google);
        // Tapping the Google image must start an activity for a result; its intent is answered
        // below.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(request);

        // RESULT_OK with the prepared account stands for a completed picker; a fresh id makes each
        // run a new Google user.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, googlePickerResult(TestSupport.id("gtoken")));
        idle();

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assertNotNull(user);
        assertTrue(tabsShown());
        Map<String, Object> doc = get("users/" + user.getUid());
        // The first Google sign-in writes the document with the name "User" and an empty email,
        // not with the account's display name.
        assertEquals("User", doc.get("name"));
        assertEquals("", doc.get("email"));
    }

    @Test
    public void cancelledOrFailedGooglePickerSignsNobodyIn() {
        start();
        // The sign-up form's Google button also launches the picker.
        tap(R.id.sign_up_google);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled picker returns no data and must not sign anyone in.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        tap(R.id.sign_up_google);
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent()); // no account: an error status
        idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(shows(R.id.authView));
    }

    @Test
    public void appleSignInCreatesTheUserDocumentOnlyOnce() {
        start();
        // The Apple button signs in at once, without an activity result step.
        tap(R.id.sign_in_apple);
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assertNotNull(user);
        assertTrue(tabsShown());
        // The user document's id field holds the uid.
        assertEquals(user.getUid(), get("users/" + user.getUid()).get("id"));

        // The name is changed so the second sign-in can show whether the document gets rewritten.
        TestSupport.result(TestSupport.doc("users/" + user.getUid()).update("name", "Yusuf"));
        FirebaseAuth.getInstance().signOut();
        idle();
        // After sign-out the sign-in form is showing, so the sign-up form is opened first to reach
        // its Apple button.
        tap(R.id.create_one_option_button);
        tap(R.id.sign_up_apple);
        assertEquals(user.getUid(), FirebaseAuth.getInstance().getCurrentUser().getUid());
        // Same uid and the name is unchanged, so a second Apple sign-in does not write the user
        // document again.
        assertEquals("Yusuf", get("users/" + user.getUid()).get("name"));
    }

    @Test
    public void startStoresDeviceTokenCreatesChannelAndAsksForNotifications() {
        String uid = TestSupport.signUpUser("Huda");
        // The storage permissions are granted before start, so the last permission request checked
        // below is the notification one.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        start();

        String token = TestSupport.result(FirebaseMessaging.getInstance().getToken());
        // device_tokens must be a list holding only this device's messaging token.
        assertEquals(List.of(token), get("users/" + uid).get("device_tokens"));
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // Start-up creates the podcast notification channel.
        assertNotNull(notifications.getNotificationChannel("podcast_notification_channel"));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(shows(R.id.authView));
    }
}
