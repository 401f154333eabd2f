/*
 * Robolectric tests of the edit-account and subscription screens, driven through TestSupport
 * helpers. Those helpers sign users up, read stored documents by path and run pending work with
 * idle. Local helpers open a screen, type a new email and press save to get the reauthentication
 * dialog, and fill and submit that dialog. Tests check the stored user and sign-in email after
 * password, Google or Apple reauthentication. Others check the stored profile picture after a
 * gallery pick, and the subscription screen's offering row, failed purchase, restore and policy
 * links.
 */
package rensabex.nasheedify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rensabex.nasheedify.TestSupport.get;
import static rensabex.nasheedify.TestSupport.idle;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.android.gms.common.api.Status;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.OAuthProvider;
import com.revenuecat.purchases.Purchases;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import rensabex.nasheedify.DetailViews.Account.EditAccountDetailsActivity;
import rensabex.nasheedify.DetailViews.Account.SubscriptionActivity;
import rensabex.nasheedify.Model.AuthDataResultModel;
import rensabex.nasheedify.Utilities.RevenueCatManager;
import rensabex.nasheedify.Utilities.UserManagers.FirebaseUserManager;

/** Jobs 24 (edit account) and 25 (subscription), started with the plain intents of the account tab's rows. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    /**
     * setup() runs the activity through its lifecycle to resumed; idle then lets the screen's
     * asynchronous loads finish before any assertion.
     */
    private static <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
        idle();
        return activity;
    }

    /** Types a new email and taps save: the reauthentication dialog it shows. */
    private static AlertDialog changeEmail(EditAccountDetailsActivity screen, String email) {
        ((EditText) screen.findViewById(R.id.email)).setText(email);
        // Saving with a changed email is what shows the reauthentication dialog; the cast below
        // assumes the newest dialog is an AlertDialog.
        screen.findViewById(R.id.saveButton).performClick();
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void reauthenticate(AlertDialog dialog, String email, String password) {
        ((EditText) dialog.findViewById(R.id.editTextEmail)).setText(email);
        ((EditText) dialog.findViewById(R.id.editTextPassword)).setText(password);
        // The positive button submits the credentials; idle lets the sign-in and any writes
        // complete before the caller checks the store.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void editNameAndEmailAfterPasswordReauthenticationAWrongPasswordSavingNothing() {
        // The later successful reauthentication uses "secret123", so this test relies on that
        // being the password signUpUser registers.
        String uid = TestSupport.signUpUser("Khadija");
        String oldEmail = (String) get("users/" + uid).get("email"), email = TestSupport.id("new") + "@mail.example";
        // Only create() at first: the screen exists but has not loaded the user, which is the
        // state the early save click checks; start and resume then continue on the same
        // controller.
        ActivityController<EditAccountDetailsActivity> controller = Robolectric.buildActivity(EditAccountDetailsActivity.class).create();
        controller.get().findViewById(R.id.saveButton).performClick(); // before the user has loaded: nothing
        EditAccountDetailsActivity screen = controller.start().resume().get();
        idle();
        assertEquals("Khadija", ((TextView) screen.findViewById(R.id.name)).getText().toString());

        ((EditText) screen.findViewById(R.id.name)).setText("Khadija B");
        // The wrong password must leave both the email and the edited name unsaved and show no
        // toast, so the name is written only after a successful reauthentication.
        reauthenticate(changeEmail(screen, email), oldEmail, "wrong-one");
        assertEquals(oldEmail, get("users/" + uid).get("email"));
        assertEquals("Khadija", get("users/" + uid).get("name"));
        assertNull(ShadowToast.getLatestToast());
        // A second save on the same screen opens a fresh dialog; the edited name is still in its
        // field.
        reauthenticate(changeEmail(screen, email), oldEmail, "secret123");

        assertEquals("Khadija B", get("users/" + uid).get("name"));
        assertEquals(email, get("users/" + uid).get("email"));
        assertEquals(email, FirebaseAuth.getInstance().getCurrentUser().getEmail()); // the sign-in email too
        assertEquals("Settings Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void googleAndAppleAccountsReauthenticateWithTheirProviderBeforeTheEmailChanges() throws Exception {
        String idToken = TestSupport.id("google-token");
        // Signs in with a Google credential built from a unique token, and signInFederated writes
        // the user document.
        String uid = signInFederated(FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(idToken, null)));
        EditAccountDetailsActivity screen = open(EditAccountDetailsActivity.class);
        String email = TestSupport.id("new") + "@mail.example";
        AlertDialog dialog = changeEmail(screen, email);
        // The button label shows that the dialog chose Google from the signed-in account instead
        // of asking for a password.
        assertEquals("Authenticate with Google", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Google's account picker (absent here) hands back the chosen account and keeps it as the last one.
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The account carries the same token used for sign-in and an expiry one hour ahead: the
        // current time in seconds plus 3600.
        GoogleSignInAccount account = GoogleSignInAccount.zab("{\"id\":\"g1\",\"tokenId\":\"" + idToken + "\",\"displayName\":\"G\","
                + "\"expirationTime\":\"" + (System.currentTimeMillis() / 1000 + 3600) + "\",\"obfuscatedIdentifier\":\"g1\",\"grantedScopes\":[]}");
        Storage.getInstance(screen).saveDefaultGoogleSignInAccount(account, GoogleSignInOptions.DEFAULT_SIGN_IN);
        // RESULT_OK with the account and a success status completes the Google path, after which
        // the new email must be stored.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        idle();
        assertEquals(email, get("users/" + uid).get("email"));

        // The Apple path signs in through the apple.com OAuth provider, and its positive click
        // needs no answered activity, only idle.
        uid = signInFederated(FirebaseAuth.getInstance().startActivityForSignInWithProvider(screen, OAuthProvider.newBuilder("apple.com").build()));
        email = TestSupport.id("new") + "@mail.example";
        // A new screen is opened so that it loads the Apple user rather than the Google one.
        dialog = changeEmail(open(EditAccountDetailsActivity.class), email);
        assertEquals("Authenticate with Apple", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(email, get("users/" + uid).get("email"));
    }

    /** Signs in through a provider and writes the user document as a first sign-in does. */
    private static String signInFederated(com.google.android.gms.tasks.Task<?> signIn) {
        // Waits for the sign-in task to finish before reading the current user.
        TestSupport.result(signIn);
        AuthDataResultModel model = new AuthDataResultModel(FirebaseAuth.getInstance().getCurrentUser());
        // Writing the document here matches a first sign-in, so the edit screen has a user record
        // to load.
        FirebaseUserManager.getInstance().createNewUser(model, "User", "", null, null);
        idle();
        return model.uid;
    }

    @Test
    public void aPickedProfilePictureIsUploadedAndStored() throws Exception {
        String uid = TestSupport.signUpUser("Maryam");
        EditAccountDetailsActivity screen = open(EditAccountDetailsActivity.class);
        // The tap starts the picture picker for result, whose intent is captured on the next line.
        screen.findViewById(R.id.profilePictureSelection).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The gallery (absent here) hands back a content Uri of a picture.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8×8 PNG encoded in memory serves as the picked picture's bytes.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        Uri picture = Uri.parse("content://gallery.example/pictures/" + uid);
        // Registering the stream makes the content resolver return those bytes when the screen
        // opens this Uri.
        shadowOf(screen.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picture));
        idle();

        String stored = (String) get("users/" + uid).get("profile_picture");
        // The stored value must be a file URI containing the uid, and the next check shows that
        // bytes were actually written to that file.
        assertTrue(stored, stored.startsWith("file:") && stored.contains(uid));
        assertTrue(new File(Uri.parse(stored).getPath()).length() > 0);
    }

    @Test
    public void subscriptionListsTheOfferingPurchaseFailsRestoreAndLinksOpen() {
        // Purchases are configured with the application before the screen opens, and then one
        // package is added with an id, a title and a price.
        RevenueCatManager.configure(RuntimeEnvironment.getApplication(), "REVENUECAT_API_KEY");
        Purchases.addStorePackage(TestSupport.id("pro_monthly"), "Pro Monthly", "$4.99");
        SubscriptionActivity screen = open(SubscriptionActivity.class);

        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // Measuring and laying out the list at 1080×1920 creates its view holders; without a
        // layout pass, findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Pro Monthly", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("$4.99", ((TextView) row.findViewById(R.id.price)).getText().toString());
        row.performClick();
        idle();
        // Tapping the row attempts a purchase, and this test expects it to end in the failure
        // toast.
        assertEquals("Failed to purchase", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.restore).performClick();
        idle();
        assertEquals("Successfully restored purchases", ShadowToast.getTextOfLatestToast());
        // Each policy link must launch an ACTION_VIEW intent whose URL lies under the policies
        // path.
        for (int link : new int[]{R.id.terms, R.id.privacy}) {
            screen.findViewById(link).performClick();
            Intent view = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertTrue(view.getDataString().startsWith("https://site.example/policies/"));
        }
    }
}
