/*
 * Tests the four bottom tabs of MainActivity for a user signed up fresh before each test. Each
 * test writes its Firestore data with put or update before start, because the fragments read it
 * when they are created. laidOut forces a fixed measure and layout so that RecyclerView rows
 * exist. row, titles and text read what the rows show, and showsText searches a whole view tree.
 * Tests that write the metadata/home_view document delete it in a finally block because every test
 * shares it. TestSupport.bind binds a holder directly to a position so tests can check how
 * recycled rows behave.
 */
package rensabex.nasheedify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rensabex.nasheedify.TestSupport.bind;
import static rensabex.nasheedify.TestSupport.get;
import static rensabex.nasheedify.TestSupport.id;
import static rensabex.nasheedify.TestSupport.idle;
import static rensabex.nasheedify.TestSupport.map;
import static rensabex.nasheedify.TestSupport.put;
import static rensabex.nasheedify.TestSupport.result;
import static rensabex.nasheedify.TestSupport.waitFor;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.revenuecat.purchases.Purchases;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import rensabex.nasheedify.DetailViews.Account.EditAccountDetailsActivity;
import rensabex.nasheedify.DetailViews.Account.SubscriptionActivity;
import rensabex.nasheedify.DetailViews.TagCategoriesActivity;
import rensabex.nasheedify.MainView.HomeFragment;
import rensabex.nasheedify.MainView.LibraryFragment;
import rensabex.nasheedify.MainView.SearchFragment;
import rensabex.nasheedify.MainView.SettingsFragment;
import rensabex.nasheedify.Model.Tag;

/** Jobs 6-10 and 23: the four tabs of MainActivity for a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

    /**
     * A publish date one day back in UTC, written in RFC 1123 form as feed dates are, so the
     * episode counts as new and the podcast tile shows its new badge.
     */
    private static final String YESTERDAY =
            DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).minusDays(1));

    /**
     * Kept so that a test can recreate the activity the way a rotation does.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private String uid;

    @Before
    public void signedIn() {
        // Each test gets its own signed-in user, whose document path is built from this uid.
        uid = TestSupport.signUpUser("Tester");
    }

    private void start() {
        TestSupport.setUpPicasso();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    /**
     * The fragment currently placed in the content area.
     */
    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_area);
    }

    /**
     * Selecting the item on the BottomNavigationView runs the same listener as a tap; idle lets
     * the fragment transaction commit before shown() reads it.
     */
    private Fragment tab(int itemId) {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(itemId);
        idle();
        return shown();
    }

    /**
     * A RecyclerView that has not been measured and laid out has no child views, so
     * findViewHolderForAdapterPosition would return null; a 1080 by 4000 pixel box gives room for
     * the rows these tests read.
     */
    private static RecyclerView laidOut(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv;
    }

    private static View row(RecyclerView rv, int position) {
        // Throws a null pointer if the position did not fit into the laid-out area.
        return laidOut(rv).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Reads R.id.title from every adapter position, so each row type used here must have that
     * view.
     */
    private static List<String> titles(RecyclerView rv) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) titles.add(text(row(rv, i), R.id.title));
        return titles;
    }

    private static boolean showsText(View view, String wanted) {
        // contentEquals compares characters, so a styled CharSequence with the same text still
        // matches.
        if (view instanceof TextView && wanted.contentEquals(((TextView) view).getText())) return true;
        // Depth-first search through the children, used on the window's decor view to find text
        // shown in a dialog.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), wanted)) return true;
            }
        }
        return false;
    }

    private static void putNasheed(String id, String title, String tag) {
        // Builds the nasheed document with TestSupport.nasheedDoc; the last argument is its tag,
        // which the tag search screen filters on.
        put("nasheeds/" + id, TestSupport.nasheedDoc(id, title, "artist", "https://files.example/" + id + ".mp3", tag));
    }

    @Test
    public void eachBottomTabShowsItsFragmentAndTitle() {
        start();
        // The home tab is the first one shown after start.
        assertTrue(shown() instanceof HomeFragment);
        assertTrue(tab(R.id.search) instanceof SearchFragment);
        assertEquals("Search", activity.getSupportActionBar().getTitle());
        assertTrue(tab(R.id.library) instanceof LibraryFragment);
        assertEquals("Library", activity.getSupportActionBar().getTitle());
        // The recreated activity replaces the field, because later helpers read views from it.
        activity = controller.recreate().get(); // a rotation keeps the tab
        idle();
        assertTrue(shown() instanceof LibraryFragment);
        assertTrue(tab(R.id.account) instanceof SettingsFragment);
        assertEquals("Account", activity.getSupportActionBar().getTitle());
        assertTrue(tab(R.id.home) instanceof HomeFragment);
        // The home tab's title is the app name rather than a tab label.
        assertEquals("Nasheedify", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void homeShowsTitledNasheedAndPodcastSectionsOfHomeView() throws Exception {
        // Each id call gives a distinct value, so the two nasheeds are separate documents.
        String first = id("n"), second = id("n"), podcast = id("p");
        putNasheed(first, "Tala al Badru", "love");
        putNasheed(second, "Ya Nabi", "poems");
        // Dated yesterday, so this podcast has a new episode.
        TestSupport.servePodcast(podcast, "Seerah Talks", new String[]{id("ep"), "Episode One", YESTERDAY});
        // home_view holds a nasheeds list of title and nasheed_list maps and a podcasts list of
        // title and podcast_list maps.
        put("metadata/home_view", map(
                "nasheeds", List.of(map("title", "Fresh Nasheeds", "nasheed_list", List.of(first, second))),
                "podcasts", List.of(map("title", "New Podcasts", "podcast_list", List.of(podcast)))));
        try {
            start();
            View home = shown().getView();
            // The first row of the section list is bound with its title at once, but its inner
            // list fills in later.
            View section = row(home.findViewById(R.id.nasheedSectionsRecyclerView), 0);
            assertEquals("Fresh Nasheeds", text(section, R.id.title));
            // The section's nasheeds are fetched asynchronously, so the looper is idled before the
            // inner list is read.
            idle();
            assertEquals(List.of("Tala al Badru", "Ya Nabi"), titles(section.findViewById(R.id.recyclerView)));

            View podcastSection = row(home.findViewById(R.id.podcastSectionsRecyclerView), 0);
            assertEquals("New Podcasts", text(podcastSection, R.id.title));
            RecyclerView podcasts = podcastSection.findViewById(R.id.recyclerView);
            // The podcast list gets its adapter only after the feed has been fetched off the main
            // thread, so this polls rather than idling once.
            waitFor(() -> podcasts.getAdapter() != null);
            View tile = row(podcasts, 0);
            idle();
            assertEquals("Seerah Talks", text(tile, R.id.title));
            // The new badge shows because the latest episode was published yesterday.
            assertEquals(View.VISIBLE, tile.findViewById(R.id.newItemView).getVisibility());
        } finally {
            // home_view is shared by every test, so it is removed even when an assertion fails.
            result(TestSupport.doc("metadata/home_view").delete());
        }
    }

    @Test
    public void homeWithoutHomeViewDocumentShowsNoSections() {
        // Makes sure the document is missing, whichever test ran before.
        result(TestSupport.doc("metadata/home_view").delete());
        start();
        View home = shown().getView();
        // Without the document the section lists still get adapters, with zero items.
        assertEquals(0, ((RecyclerView) home.findViewById(R.id.nasheedSectionsRecyclerView)).getAdapter().getItemCount());
        assertEquals(0, ((RecyclerView) home.findViewById(R.id.podcastSectionsRecyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void searchFiltersTagsByTypedTextAndATagListsItsNasheeds() {
        String quran = id("n"), gym = id("n");
        putNasheed(quran, "Surah " + quran, "quran");
        putNasheed(gym, "Workout " + gym, "gym");
        start();
        View search = tab(R.id.search).getView();
        RecyclerView tags = search.findViewById(R.id.recyclerView);
        EditText field = search.findViewById(R.id.searchField);
        // With an empty field the list shows every Tag value.
        assertEquals(Tag.values().length, tags.getAdapter().getItemCount());
        // Matching ignores case and accepts part of a word: "MOTIV" leaves only Motivational.
        field.setText("MOTIV");
        assertEquals(List.of("Motivational"), titles(tags));
        field.setText("xyz");
        assertEquals(0, tags.getAdapter().getItemCount());
        // Clearing the field brings back the full list.
        field.setText("");
        assertEquals(Tag.values().length, tags.getAdapter().getItemCount());

        // "qur" leaves the Quran tag as the only row the tap at position 0 uses.
        field.setText("qur");
        row(tags, 0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The tapped Tag is passed as the serializable "tag" extra.
        assertEquals(Tag.QURAN, intent.getSerializableExtra("tag"));
        // Robolectric records the started intent but does not start the activity, so the test
        // builds it from that intent.
        TagCategoriesActivity tagScreen = Robolectric.buildActivity(TagCategoriesActivity.class, intent).setup().get();
        idle();
        List<String> listed = titles(tagScreen.findViewById(R.id.recyclerView));
        assertTrue(listed.contains("Surah " + quran));
        // Only nasheeds tagged quran are listed.
        assertFalse(listed.contains("Workout " + gym));
        // The screen's title is the tag's display name.
        assertEquals("Quran", tagScreen.getTitle().toString());
    }

    @Test
    public void libraryShowsCountsFollowedAndSavedRowsAndSwitchesToPodcasts() throws Exception {
        String liked = id("n"), artist = id("ar"), album = id("al"), playlist = id("pl"), podcast = id("p");
        putNasheed(liked, "Liked", "love");
        // Documents with every field the library rows read; they are written before start because
        // the library loads them when it opens.
        put("artists/" + artist, map("id", artist, "name", "Artist " + artist, "description", "", "profile_picture", "",
                "albums", List.of(), "tags", List.of(), "user_id", "", "category", "nasheed", "date_created", Timestamp.now()));
        put("albums/" + album, map("id", album, "name", "Album " + album, "artists", "Artist", "artist_id", artist,
                "nasheeds", List.of(), "tags", List.of(), "date_published", Timestamp.now(), "date_created", Timestamp.now(), "thumbnail", ""));
        put("playlists/" + playlist, map("id", playlist, "name", "Playlist " + playlist, "description", "", "author_id", "someone",
                "date_created", Timestamp.now(), "nasheeds", List.of(), "status", "public", "tags", List.of(), "thumbnail", ""));
        TestSupport.servePodcast(podcast, "Podcast " + podcast, new String[]{id("ep"), "Latest Episode", YESTERDAY});
        String user = "users/" + uid;
        result(TestSupport.doc(user).update("liked_nasheeds", List.of(liked)));
        result(TestSupport.doc(user).update("followed_artists", List.of(artist)));
        result(TestSupport.doc(user).update("followed_podcasts", List.of(podcast)));
        result(TestSupport.doc(user).update("saved_albums", List.of(album)));
        // saved_playlists entries are id and status maps, unlike the other saved lists, which hold
        // plain ids.
        result(TestSupport.doc(user).update("saved_playlists", List.of(map("id", playlist, "status", "user"))));

        start();
        View library = tab(R.id.library).getView();
        // The podcast placeholder is hidden once the followed podcast has loaded, so this waits
        // for that before checking the rows.
        waitFor(() -> library.findViewById(R.id.podcastPlaceholder).getVisibility() == View.GONE);
        // One item uses the singular word and zero uses the plural.
        assertEquals("1 nasheed", text(library, R.id.likedNasheedCount));
        assertEquals("0 nasheeds", text(library, R.id.downloadsNasheedCount));
        assertEquals(List.of("Artist " + artist), titles(library.findViewById(R.id.artistsRecyclerView)));
        assertEquals(List.of("Album " + album), titles(library.findViewById(R.id.albumsRecyclerView)));
        assertEquals(List.of("Playlist " + playlist), titles(library.findViewById(R.id.playlistsRecyclerView)));

        // The podcasts radio button shows the podcast layout and hides the nasheed layout.
        library.findViewById(R.id.podcastsRB).performClick();
        assertEquals(View.VISIBLE, library.findViewById(R.id.podcastLayout).getVisibility());
        assertEquals(View.GONE, library.findViewById(R.id.nasheedLayout).getVisibility());
        assertEquals("0 episodes", text(library, R.id.likedEpisodesCount));
        assertEquals(List.of("Podcast " + podcast), titles(library.findViewById(R.id.podcastsRecyclerView)));
        // The latest-episodes row lists the followed podcast's newest episode.
        assertEquals(List.of("Latest Episode"), titles(library.findViewById(R.id.latestEpisodesRecyclerView)));

        // A new row's more button does nothing until the row's user has loaded, then opens its menu.
        for (int list : new int[]{R.id.albumsRecyclerView, R.id.playlistsRecyclerView}) {
            // bind with a null holder makes a new row; the first click comes before its user has
            // loaded and does nothing, and the click after idle opens the menu, whose first item
            // reads "Saved" for a saved album or playlist.
            View more = bind(library.findViewById(list), null, 0).itemView.findViewById(R.id.moreButton);
            more.performClick();
            idle();
            more.performClick();
            assertEquals("Saved", ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(0).getTitle().toString());
        }
    }

    @Test
    public void addPlaylistMakesOwnPlaylistsUntilTheFreeLimitOfThree() {
        start();
        // start configures Purchases, which the playlist limit check uses.
        assertTrue(Purchases.isConfigured());
        View library = tab(R.id.library).getView();
        View addPlaylist = library.findViewById(R.id.addPlaylist);
        // Each of the three clicks adds one playlist row and hides the empty placeholder.
        for (int i = 0; i < 3; i++) {
            addPlaylist.performClick();
            idle();
            assertEquals(View.VISIBLE, library.findViewById(R.id.savedPlaylistsLayout).getVisibility());
            assertEquals(View.GONE, library.findViewById(R.id.playlistPlaceholder).getVisibility());
            assertEquals(i + 1, titles(library.findViewById(R.id.playlistsRecyclerView)).size());
        }
        // A new playlist's default name is "New Playlist".
        assertEquals("New Playlist", titles(library.findViewById(R.id.playlistsRecyclerView)).get(0));
        // Each saved_playlists entry is a map holding the playlist id.
        List<Map<String, Object>> saved = (List<Map<String, Object>>) get("users/" + uid).get("saved_playlists");
        assertEquals(3, saved.size());
        for (Map<String, Object> entry : saved) {
            // Every created playlist names this user as its author.
            assertEquals(uid, get("playlists/" + entry.get("id")).get("author_id"));
        }

        // A fourth click shows the limit message and writes no new playlist.
        addPlaylist.performClick();
        idle();
        assertTrue(showsText(activity.getWindow().getDecorView(), "You have reached your limit of 3 playlists. Upgrade to create more!"));
        assertEquals(3, ((List<?>) get("users/" + uid).get("saved_playlists")).size());
    }

    @Test
    public void accountTabSwitchesNotificationsOpensRowsResetsPasswordLogsOutAndDeletes() {
        String email = (String) get("users/" + uid).get("email");
        // Notifications are set off before start so the switch starts unchecked and one click
        // writes true.
        result(TestSupport.doc("users/" + uid).update("send_podcast_notifications", false));
        start();
        View settings = tab(R.id.account).getView();
        SwitchMaterial notifications = settings.findViewById(R.id.notificationsSwitch);
        assertFalse(notifications.isChecked());
        notifications.performClick();
        idle();
        assertEquals(true, get("users/" + uid).get("send_podcast_notifications"));

        settings.findViewById(R.id.editAccountDetails).performClick();
        // Each account row starts its own activity, read here from the recorded intent.
        assertEquals(EditAccountDetailsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.subscription).performClick();
        assertEquals(SubscriptionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        settings.findViewById(R.id.resetPassword).performClick();
        idle();
        // A password reset is confirmed by a log entry, under the auth log tag, that names the
        // reset and this user's email.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAuthStandIn").stream().anyMatch(log -> log.msg.contains("reset") && log.msg.contains(email)));

        settings.findViewById(R.id.logOut).performClick();
        idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Log-out brings back the auth view on its sign-in form and hides the tab content.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.signInView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.authView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.content_area).getVisibility());

        ((EditText) activity.findViewById(R.id.sign_in_email)).setText(email);
        ((EditText) activity.findViewById(R.id.sign_in_password)).setText("secret123");
        // Signing back in is needed, because deleting an account requires a signed-in user.
        activity.findViewById(R.id.sign_in_button).performClick();
        idle();
        // Uses the settings view taken before log-out.
        settings.findViewById(R.id.deleteAccount).performClick();
        idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.authView).getVisibility());
        // A fresh sign-in with the old password fails, so the account was deleted and not just
        // signed out.
        Task<AuthResult> again = FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret123");
        idle();
        assertFalse(again.isSuccessful());
    }

    @Test
    public void homeRowsReboundToAnotherSectionOrPodcastShowOnlyTheirOwn() throws Exception {
        String nasheed = id("n"), fresh = id("p"), old = id("p");
        putNasheed(nasheed, "Tala al Badru", "love");
        TestSupport.servePodcast(fresh, "Fresh Talks", new String[]{id("ep"), "New Episode", YESTERDAY});
        // This podcast's only episode has a fixed older date, so it gets no new badge.
        TestSupport.servePodcast(old, "Old Talks", new String[]{id("ep"), "Old Episode", "Fri, 23 Feb 2024 15:45:30 GMT"});
        // Each kind has a loaded section at index 0 and an empty section named "Soon" at index 1.
        put("metadata/home_view", map(
                "nasheeds", List.of(map("title", "Fresh", "nasheed_list", List.of(nasheed)), map("title", "Soon", "nasheed_list", List.of())),
                "podcasts", List.of(map("title", "Talks", "podcast_list", List.of(fresh, old)), map("title", "Soon", "podcast_list", List.of()))));
        try {
            start();
            View home = shown().getView();
            RecyclerView podcasts = null;
            for (int id : new int[]{R.id.nasheedSectionsRecyclerView, R.id.podcastSectionsRecyclerView}) {
                // A section row recycled for the empty section while the first one loads stays empty.
                RecyclerView sections = home.findViewById(id);
                // A new holder is bound to section 0, which starts loading its items, and is then
                // rebound to the empty section 1 before the load returns.
                RecyclerView.ViewHolder row = bind(sections, null, 0);
                bind(sections, row, 1);
                // A second holder for section 0 is used to wait until that section's load has
                // finished.
                RecyclerView loaded = bind(sections, null, 0).itemView.findViewById(R.id.recyclerView);
                waitFor(() -> loaded.getAdapter() != null);
                // The late result for section 0 must not land in the holder now showing the empty
                // section.
                assertEquals(0, ((RecyclerView) row.itemView.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
                // After the loop this holds the podcast section's inner list, used for the tile
                // check below.
                podcasts = loaded;
            }
            // A tile rebound from a podcast with a new episode to one without loses the badge.
            RecyclerView.ViewHolder tile = bind(podcasts, null, 0);
            idle();
            // Position 0 is the podcast with yesterday's episode.
            assertEquals(View.VISIBLE, tile.itemView.findViewById(R.id.newItemView).getVisibility());
            bind(podcasts, tile, 1);
            idle();
            // Rebinding the same holder to the older podcast hides the badge the earlier bind
            // showed.
            assertEquals(View.GONE, tile.itemView.findViewById(R.id.newItemView).getVisibility());
        } finally {
            // Removes the shared document even when an assertion fails.
            result(TestSupport.doc("metadata/home_view").delete());
        }
    }
}
