/*
 * Drives the playlist screens end to end under Robolectric. Each test seeds Firestore first: it
 * signs up a user, then writes nasheed and playlist documents through the data helpers. It then
 * opens MainActivity's Library tab and walks from screen to screen by following the intents each
 * screen starts. At each screen it taps rows, popup menus and buttons. At the end it reads the
 * stored documents back to check what the screens wrote. Screens read their data when they are set
 * up, so the seeding has to come before library() or follow().
 */
package rensabex.nasheedify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rensabex.nasheedify.TestSupport.get;
import static rensabex.nasheedify.TestSupport.id;
import static rensabex.nasheedify.TestSupport.idle;
import static rensabex.nasheedify.TestSupport.map;
import static rensabex.nasheedify.TestSupport.put;
import static rensabex.nasheedify.TestSupport.signUpUser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.firestore.FieldValue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import rensabex.nasheedify.DetailViews.Library.Nasheed.LikedNasheedActivity;
import rensabex.nasheedify.DetailViews.PlayerViews.NasheedPlayerActivity;
import rensabex.nasheedify.DetailViews.PlaylistActivity;
import rensabex.nasheedify.DetailViews.PlaylistEditorActivity;
import rensabex.nasheedify.DetailViews.PlaylistSelectionActivity;
import rensabex.nasheedify.Model.Nasheed;
import rensabex.nasheedify.Model.Playlist;

@RunWith(RobolectricTestRunner.class)
public class PlaylistScreensTest {

    @Before
    public void setUp() {
        TestSupport.setUpPicasso();
    }

    // ---- data in, through the Firestore API ----

    private static String nasheed(String title) {
        String id = id("n");
        // The document is keyed by the same string as its id field. Its artist is "a1" and its
        // file is a local file URI rather than a network address.
        put("nasheeds/" + id, TestSupport.nasheedDoc(id, title, "a1", "file:///dev/null"));
        return id;
    }

    /** A playlist as LibraryFragment creates it (with its analytics documents), saved by the user. */
    private static String playlist(String name, String authorId, String savedBy, String... nasheedIds) {
        String id = id("p");
        // The id varargs are copied into a new ArrayList because Arrays.asList returns a
        // fixed-size list. The stored list can then grow or shrink.
        put("playlists/" + id, map("id", id, "name", name, "description", "About " + name, "author_id", authorId,
                "date_created", new Date(), "nasheeds", new ArrayList<>(Arrays.asList(nasheedIds)),
                "status", "public", "tags", new ArrayList<>(), "thumbnail", ""));
        // The three analytics documents start empty or at zero. The tests below rely on these
        // starting values: opening a page should bring views_add to one entry and total_views to
        // 1, and deleting a playlist should bring total_follows to -1.
        put("playlists/" + id + "/analytics/views_data", map("views_add", new ArrayList<>(), "views_remove", new ArrayList<>()));
        put("playlists/" + id + "/analytics/follows_data", map("follows_add", new ArrayList<>(), "follows_remove", new ArrayList<>()));
        put("playlists/" + id + "/analytics/general_data", map("total_follows", 0L, "total_shares", 0L, "total_views", 0L));
        // Adds the saved entry to the user's saved_playlists. Its status is "admin" when the
        // author is also the saver and "user" otherwise. For example, playlist("Mine", uid, uid)
        // stores admin, and playlist("Someone else's", other, uid) stores user. A Firestore update
        // fails on a missing document, so the saving user must already be signed up.
        TestSupport.result(TestSupport.doc("users/" + savedBy).update("saved_playlists",
                FieldValue.arrayUnion(map("id", id, "status", authorId.equals(savedBy) ? "admin" : "user"))));
        return id;
    }

    // ---- driving the screens ----

    /** MainActivity, signed in, on its Library tab. */
    private static Activity library() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.library);
        idle();
        return main;
    }

    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        // Robolectric's getNextStartedActivity removes the intent it returns from the queue. Each
        // follow therefore consumes exactly one started screen.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        // The target is built from the captured intent itself, so every extra the source screen
        // put on it reaches the new activity.
        T activity = Robolectric.buildActivity(type, next).setup().get();
        idle();
        return activity;
    }

    private static View row(RecyclerView rv, int position) {
        // Robolectric gives the RecyclerView no real layout pass. Measuring and laying it out at
        // an exact 1080x1920 makes it bind view holders for the rows that fit. For a position with
        // no bound holder, findViewHolderForAdapterPosition returns null, and .itemView then
        // throws.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static PopupMenu rowMenu(RecyclerView rv, int position) {
        row(rv, position).findViewById(R.id.moreButton).performClick();
        idle();
        // Returns the most recently shown popup, which is the one the moreButton click just
        // opened.
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    private static void choose(PopupMenu popup, int itemId) {
        // Calls the popup's click listener directly with the item found by id. An id that is not
        // in the menu gives findItem null.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        idle();
    }

    private static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        // Collects the titles in menu order, so the assertions check order as well as content.
        for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    /** The Library tab's saved playlist at the position, opened by its row. */
    private static PlaylistActivity openSavedPlaylist(int position) {
        Activity main = library();
        // Only one playlist is saved in these tests, so position 0 is the row that opens it.
        row(main.findViewById(R.id.playlistsRecyclerView), position).performClick();
        return follow(main, PlaylistActivity.class);
    }

    private static PlaylistEditorActivity openEditor(PlaylistActivity page) {
        page.findViewById(R.id.editButton).performClick();
        return follow(page, PlaylistEditorActivity.class);
    }

    /** Hands the editor's result back to the page, as the system does when the editor closes. */
    private static void returnTo(PlaylistActivity page, PlaylistEditorActivity editor) {
        // The editor must already be finishing, so that the result code read below is the one it
        // set before closing.
        assertTrue(editor.isFinishing());
        // The page started the editor for a result. Replaying that same request makes
        // receiveResult match its request code and hand back the editor's result code with no data
        // intent.
        Intent request = shadowOf(page).getNextStartedActivityForResult().intent;
        shadowOf(page).receiveResult(request, shadowOf(editor).getResultCode(), null);
        idle();
    }

    private static InputStream png() {
        try {
            // The path is resolved against the working directory, so the tests have to run from
            // the module root.
            return new FileInputStream("src/main/res/drawable/placeholder.png");
        } catch (IOException e) {
            // FileNotFoundException is an IOException. Wrapping it lets callers use png() inline
            // without declaring a checked exception.
            throw new AssertionError(e);
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<?> list(String path, String field) {
        // A document read with get can come back null, as the delete test asserts. Calling list on
        // a missing document therefore fails with a NullPointerException.
        return (List<?>) get(path).get(field);
    }

    // ---- jobs ----

    /** Job 14: a liked nasheed's row menu offers like and save-to-playlist (no download unpaid). */
    @Test
    public void nasheedRowMenuLikesAndOpensPlaylistSelection() {
        String uid = signUpUser("Bilal");
        String n = nasheed("Tala al Badru");
        // The nasheed is liked before the Library opens, so that the liked screen's first row is
        // this nasheed.
        TestSupport.result(TestSupport.doc("users/" + uid).update("liked_nasheeds", FieldValue.arrayUnion(n)));

        Activity main = library();
        main.findViewById(R.id.likedNasheed).performClick();
        LikedNasheedActivity liked = follow(main, LikedNasheedActivity.class);
        PopupMenu menu = rowMenu(liked.findViewById(R.id.recyclerView), 0);

        // The first item reads "Liked" because the nasheed starts out liked, and the menu has no
        // download item.
        assertEquals(Arrays.asList("Liked", "Save to Playlist"), titles(menu.getMenu()));
        choose(menu, R.id.like);
        // Choosing like on an already liked nasheed unlikes it. The item's title flips to "Like"
        // and the id leaves liked_nasheeds.
        assertEquals("Like", menu.getMenu().getItem(0).getTitle().toString());
        assertFalse(list("users/" + uid, "liked_nasheeds").contains(n));

        // Reuses the same popup after the toggle. The Nasheed goes to the selection screen as a
        // serializable "nasheed" extra.
        choose(menu, R.id.saveToPlaylist);
        Intent next = shadowOf(liked).getNextStartedActivity();
        assertEquals(PlaylistSelectionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(n, ((Nasheed) next.getSerializableExtra("nasheed")).id);
    }

    /** Job 15: only the user's own playlists are offered; a tap adds the nasheed to it. */
    @Test
    public void selectionListsOwnPlaylistsAndTapAddsTheNasheed() {
        String other = signUpUser("Other");
        String uid = signUpUser("Dawud");
        String n = nasheed("Hasbi Rabbi");
        // Both playlists are saved by uid, but only the first one is authored by uid.
        String own = playlist("Mine", uid, uid);
        playlist("Someone else's", other, uid);
        TestSupport.result(TestSupport.doc("users/" + uid).update("liked_nasheeds", FieldValue.arrayUnion(n)));

        Activity main = library();
        main.findViewById(R.id.likedNasheed).performClick();
        LikedNasheedActivity liked = follow(main, LikedNasheedActivity.class);
        choose(rowMenu(liked.findViewById(R.id.recyclerView), 0), R.id.saveToPlaylist);
        PlaylistSelectionActivity selection = follow(liked, PlaylistSelectionActivity.class);

        RecyclerView rv = selection.findViewById(R.id.recyclerView);
        // Two playlists are saved, but only one row is listed, which shows that the other user's
        // playlist is left out.
        assertEquals(1, rv.getAdapter().getItemCount());
        View mine = row(rv, 0);
        assertEquals("Mine", ((TextView) mine.findViewById(R.id.title)).getText().toString());
        mine.performClick();
        idle();
        // The playlist started with no nasheeds, so after the tap its list is exactly [n].
        assertEquals(Arrays.asList(n), list("playlists/" + own, "nasheeds"));
        assertEquals("Added Nasheed to Playlist", ShadowToast.getTextOfLatestToast());
    }

    /** Job 16 (and 26's view count): the page from the Library row shows and plays its nasheeds. */
    @Test
    public void playlistPageShowsItsNasheedsPlaysThemAndCountsAView() {
        String uid = signUpUser("Hamza");
        // The nasheeds are created in argument order, so "First" sits at index 0 and "Second" at
        // index 1.
        String p = playlist("Morning", uid, uid, nasheed("First"), nasheed("Second"));

        PlaylistActivity page = openSavedPlaylist(0);
        assertEquals("Morning", text(page, R.id.name));
        assertEquals("About Morning", text(page, R.id.description));
        RecyclerView rv = page.findViewById(R.id.recyclerView);
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("Second", ((TextView) row(rv, 1).findViewById(R.id.title)).getText().toString());
        // The viewer is the author here, so the edit button is shown.
        assertEquals(View.VISIBLE, page.findViewById(R.id.editButton).getVisibility());
        assertEquals(1, list("playlists/" + p + "/analytics/views_data", "views_add").size());
        assertEquals(1L, ((Number) get("playlists/" + p + "/analytics/general_data").get("total_views")).longValue());

        page.findViewById(R.id.playButton).performClick();
        // peekNextStartedActivity leaves the intent in the queue, unlike the getNext calls used
        // elsewhere.
        Intent play = shadowOf(page).peekNextStartedActivity();
        assertEquals(2, ((List<?>) play.getSerializableExtra("nasheeds")).size());
        // The default passed here is true. Reading false therefore proves that the play button set
        // the extra to false.
        assertFalse(play.getBooleanExtra("isShuffling", true));
        ActivityController<NasheedPlayerActivity> player = Robolectric.buildActivity(NasheedPlayerActivity.class, play).setup();
        idle();
        assertEquals("First", text(player.get(), R.id.name));
        player.pause().stop().destroy();
    }

    /** Job 17: the editor saves name, status and tags, and a nasheed removed through its row menu. */
    @Test
    public void editorSavesItsEditsAndThePageReloads() {
        String uid = signUpUser("Yusuf");
        String keep = nasheed("Keep");
        // "Drop" sits at row 0 and "Keep" at row 1, so deleting row 0 below removes "Drop".
        String p = playlist("Old name", uid, uid, nasheed("Drop"), keep);
        PlaylistActivity page = openSavedPlaylist(0);
        PlaylistEditorActivity editor = openEditor(page);

        ((TextInputEditText) editor.findViewById(R.id.name)).setText("New name");

        editor.findViewById(R.id.status).performClick();
        PopupMenu statuses = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(Arrays.asList("Public", "Unlisted", "Private"), titles(statuses.getMenu()));
        // "Public" starts checked because the seeded status is "public".
        assertTrue(statuses.getMenu().getItem(0).isChecked());
        choose(statuses, Playlist.PlaylistStatus.PRIVATE.menuItem());
        assertEquals("Private", text(editor, R.id.status));

        editor.findViewById(R.id.tags).performClick();
        AlertDialog tags = (AlertDialog) ShadowDialog.getLatestDialog();
        tags.getListView().performItemClick(null, 0, 0);   // Gym
        tags.getListView().performItemClick(null, 8, 8);   // Love
        tags.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The picked tags are shown capitalised and joined by ", ", but they are stored in
        // lowercase, as the save assertions below show.
        assertEquals("Gym, Love", text(editor, R.id.tags));

        RecyclerView rv = editor.findViewById(R.id.recyclerView);
        // The row is removed only from the editor's list. Firestore keeps both nasheeds until the
        // save button is pressed.
        choose(rowMenu(rv, 0), R.id.delete);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("Keep", ((TextView) row(rv, 0).findViewById(R.id.title)).getText().toString());

        editor.findViewById(R.id.saveButton).performClick();
        idle();
        Map<String, Object> saved = get("playlists/" + p);
        assertEquals("New name", saved.get("name"));
        assertEquals("private", saved.get("status"));
        assertEquals(Arrays.asList("gym", "love"), saved.get("tags"));
        assertEquals(Arrays.asList(keep), saved.get("nasheeds"));

        // The page reloads from Firestore after the editor's result, so its name and row count now
        // match what was saved.
        returnTo(page, editor);
        assertEquals("New name", text(page, R.id.name));
        assertEquals(1, ((RecyclerView) page.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    /** Job 17: delete removes the playlist and the user's saved entry, and both screens close. */
    @Test
    public void editorDeletesThePlaylistAndTheSavedEntry() {
        String uid = signUpUser("Zayd");
        String p = playlist("Doomed", uid, uid);
        PlaylistActivity page = openSavedPlaylist(0);
        PlaylistEditorActivity editor = openEditor(page);

        editor.findViewById(R.id.deleteButton).performClick();
        idle();
        assertNull(get("playlists/" + p));
        assertTrue(list("users/" + uid, "saved_playlists").isEmpty());
        // The general_data document can still be read after its parent playlist is deleted,
        // because deleting a Firestore document leaves its subcollections in place. Its follow
        // count drops from 0 to -1.
        assertEquals(-1L, ((Number) get("playlists/" + p + "/analytics/general_data").get("total_follows")).longValue());

        returnTo(page, editor);
        // The page finishes when it receives the result from a deleting editor.
        assertTrue(page.isFinishing());
    }

    /** Job 17: a picked picture is uploaded as the thumbnail, and a later save keeps it. */
    @Test
    public void editorUploadsThePickedThumbnailAndSaveKeepsIt() {
        String uid = signUpUser("Idris");
        String p = playlist("Pictured", uid, uid);
        PlaylistActivity page = openSavedPlaylist(0);
        PlaylistEditorActivity editor = openEditor(page);

        editor.findViewById(R.id.thumbnailSelection).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The gallery app answers with a content Uri of the picture.
        Uri picture = Uri.parse("content://com.google.android.apps.photos.contentprovider/0/1/" + id("img"));
        // Registers the placeholder PNG as the content behind the URI, so that the editor can open
        // the picked picture through its ContentResolver.
        shadowOf(editor.getContentResolver()).registerInputStream(picture, png());
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        idle();
        // The thumbnail is written as soon as the picture is picked, before any save. Its URL
        // contains the playlist's storage path.
        String thumbnail = (String) get("playlists/" + p).get("thumbnail");
        assertTrue(thumbnail, thumbnail.contains("playlists/" + p + "/"));

        editor.findViewById(R.id.saveButton).performClick();
        idle();
        // The later save keeps the uploaded URL instead of clearing it.
        assertEquals(thumbnail, get("playlists/" + p).get("thumbnail"));
    }

    // ---- rules and branches ----

    /** Someone else's playlist has no edit button; an empty playlist's play and shuffle do nothing. */
    @Test
    public void nonAuthorCannotEditAndEmptyPlaylistDoesNotPlay() {
        String author = signUpUser("Author");
        String uid = signUpUser("Reader");
        // The reader saves the author's playlist, so the saved entry is stored with status "user".
        playlist("Empty", author, uid);

        PlaylistActivity page = openSavedPlaylist(0);
        assertEquals("Empty", text(page, R.id.name));
        // The reader is not the author, so the edit button is GONE.
        assertEquals(View.GONE, page.findViewById(R.id.editButton).getVisibility());
        while (shadowOf(page).getNextStartedActivity() != null) ;   // what MainActivity asked for
        page.findViewById(R.id.playButton).performClick();
        page.findViewById(R.id.shuffleButton).performClick();
        // The queue was drained beforehand, so a null here means neither the play click nor the
        // shuffle click on the empty playlist started a screen.
        assertNull(shadowOf(page).getNextStartedActivity());
    }
}
