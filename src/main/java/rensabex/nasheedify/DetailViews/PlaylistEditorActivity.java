/*
 * Edits a copy of the playlist from the intent extras and writes it back only when save is tapped,
 * except for the thumbnail. A picked image is uploaded as soon as it is chosen. The status menu
 * and the tags dialog change the playlist object directly, while name and description are read
 * from their fields on save. The nasheed list is filled by loadNasheeds, both at start and when
 * the row adapter passes back a new id list. Save and delete set a result for PlaylistActivity and
 * close the screen; delete waits for the user record.
 */
package rensabex.nasheedify.DetailViews;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputEditText;
import com.squareup.picasso.Picasso;

import rensabex.nasheedify.Model.AuthDataResultModel;
import rensabex.nasheedify.Model.DBUser;
import rensabex.nasheedify.Model.Nasheed;
import rensabex.nasheedify.Model.Playlist;
import rensabex.nasheedify.Model.Tag;
import rensabex.nasheedify.R;
import rensabex.nasheedify.RecyclerViews.HorizontalLists.NasheedInPlaylistEditorRecyclerViewAdapter;
import rensabex.nasheedify.Utilities.Authentication.AuthenticationManager;
import rensabex.nasheedify.Utilities.FirebaseStorageManager;
import rensabex.nasheedify.Utilities.UserManagers.FirebaseUserManager;
import rensabex.nasheedify.Utilities.UserManagers.PlaylistsUserManager;

import java.util.ArrayList;
import java.util.stream.Collectors;

/**
 * Edits the playlist of the "playlist" extra: name, description, status, tags, thumbnail and its
 * nasheeds. Save writes the playlist; delete removes it and the user's saved entry.
 */
public class PlaylistEditorActivity extends AppCompatActivity {

    /** Result given to PlaylistActivity when the playlist was deleted. */
    public static final int RESULT_DELETED = RESULT_FIRST_USER;

    /**
     * One call carrying a playlist's nasheed ids; loadNasheeds has the same shape and is what the
     * row adapter is given.
     */
    public interface NasheedUpdaterCallback {
        void onCallback(ArrayList<String> nasheeds);
    }

    LinearLayout thumbnailSelection;
    ShapeableImageView thumbnail;
    TextInputEditText name, description;
    TextView status, tags;
    RecyclerView recyclerView;
    RelativeLayout saveButton, deleteButton;
    NasheedInPlaylistEditorRecyclerViewAdapter adapter;
    ArrayList<Nasheed> nasheeds;
    Playlist playlist;
    /**
     * Null until the getUser callback runs; only delete needs it.
     */
    DBUser dbUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist_editor);

        // Status and tag changes go straight into this object, so nothing reaches the server until
        // save writes it.
        playlist = (Playlist) getIntent().getExtras().get("playlist");

        thumbnailSelection = findViewById(R.id.thumbnailSelection);
        thumbnail = findViewById(R.id.thumbnail);
        name = findViewById(R.id.name);
        description = findViewById(R.id.description);
        status = findViewById(R.id.status);
        tags = findViewById(R.id.tags);
        recyclerView = findViewById(R.id.recyclerView);
        saveButton = findViewById(R.id.saveButton);
        deleteButton = findViewById(R.id.deleteButton);

        name.setText(playlist.name);
        description.setText(playlist.description);
        status.setText(playlist.status.name);
        showTags();
        if (!playlist.thumbnail.isEmpty()) {
            Picasso.get().load(playlist.thumbnail).error(R.drawable.placeholder).into(thumbnail);
        } else {
            thumbnail.setImageResource(R.drawable.placeholder);
        }

        nasheeds = new ArrayList<>();
        // A nasheed removed through a row's menu comes back as the playlist's new id list.
        adapter = new NasheedInPlaylistEditorRecyclerViewAdapter(nasheeds, playlist, this::loadNasheeds, PlaylistEditorActivity.this);
        recyclerView.setLayoutManager(new LinearLayoutManager(PlaylistEditorActivity.this));
        recyclerView.setAdapter(adapter);
        // The first fill uses the playlist's own id list; later fills come from the adapter with
        // the ids left after a removal.
        loadNasheeds(playlist.nasheeds);

        AuthDataResultModel authenticatedUser = AuthenticationManager.getInstance().getAuthenticatedUser();
        FirebaseUserManager.getInstance().getUser(authenticatedUser.uid, user -> dbUser = user);

        status.setOnClickListener(this::statusMenu);
        tags.setOnClickListener(view -> tagsDialog());

        thumbnailSelection.setOnClickListener(view -> {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // 1046 is the request code onActivityResult checks to know the picked image belongs
            // here.
            startActivityForResult(photoPickerIntent, 1046);
        });

        saveButton.setOnClickListener(view -> {
            // Name and description are read only at this point; status and tags are already on the
            // playlist from their menus.
            playlist.name = name.getText().toString();
            playlist.description = description.getText().toString();
            // The thumbnail is written on its own once an upload finishes, so the stored one is
            // taken over; this playlist's copy would put the old thumbnail back.
            FirebaseUserManager.getInstance().getPlaylist(playlist.id, storedPlaylist -> {
                playlist.thumbnail = storedPlaylist.thumbnail;
                PlaylistsUserManager.getInstance().updatePlaylist(playlist);
                Toast.makeText(this, "Playlist Saved", Toast.LENGTH_LONG).show();
                // The result and finish come inside the callback, so the screen stays open until
                // the stored playlist has been read.
                setResult(RESULT_OK);
                finish();
            });
        });

        deleteButton.setOnClickListener(view -> {
            // The user is needed to remove the saved entry; wait until it has loaded.
            if (dbUser == null) return;
            // The playlist is deleted and then removed from the user's saved entries.
            // RESULT_DELETED tells PlaylistActivity to close instead of rereading the playlist.
            PlaylistsUserManager.getInstance().deletePlaylist(playlist);
            PlaylistsUserManager.getInstance().removePlaylistFromUser(dbUser, playlist);
            setResult(RESULT_DELETED);
            finish();
        });
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request code and the presence of data are checked here.
        if (data != null && requestCode == 1046) {
            final Uri imageUri = data.getData();
            Bitmap image = FirebaseStorageManager.getInstance().loadFromUri(imageUri, this);
            // A picture that can't be read leaves the thumbnail as it was.
            if (image == null) return;
            thumbnail.setImageBitmap(image);
            // Uploaded at once, independent of save, which is why save copies the stored thumbnail
            // rather than keeping this object's.
            FirebaseStorageManager.getInstance().savePlaylistImage(playlist.id, image);
        }
    }

    private void loadNasheeds(ArrayList<String> nasheedIds) {
        FirebaseUserManager.getInstance().getNasheeds(nasheedIds, databaseNasheeds -> {
            // The whole list is replaced on each call, so a removal shows as the remaining
            // nasheeds rather than as extra rows.
            nasheeds.clear();
            nasheeds.addAll(databaseNasheeds);
            adapter.notifyDataSetChanged();
        });
    }

    /**
     * The three statuses, in menuId order with menuItem ids; the current one is checked.
     */
    private void statusMenu(View anchor) {
        // Each status is added with menuItem as its item id and menuId as its order, so the menu
        // order is set by menuId.
        PopupMenu popupMenu = new PopupMenu(this, anchor);
        for (Playlist.PlaylistStatus playlistStatus : Playlist.PlaylistStatus.values()) {
            popupMenu.getMenu().add(Menu.NONE, playlistStatus.menuItem(), playlistStatus.menuId(), playlistStatus.name);
        }
        // Exclusive checking in the default group means only one status can show a tick at a time.
        popupMenu.getMenu().setGroupCheckable(Menu.NONE, true, true);
        popupMenu.getMenu().findItem(playlist.status.menuItem()).setChecked(true);
        popupMenu.setOnMenuItemClickListener(item -> {
            for (Playlist.PlaylistStatus playlistStatus : Playlist.PlaylistStatus.values()) {
                // Maps the tapped item id back to its status; an id that matches none leaves the
                // status unchanged.
                if (playlistStatus.menuItem() == item.getItemId()) playlist.status = playlistStatus;
            }
            status.setText(playlist.status.name);
            return true;
        });
        popupMenu.show();
    }

    private void tagsDialog() {
        String[] items = Tag.stringItems();
        boolean[] checked = new boolean[items.length];
        // The playlist's tag names, used to tick the matching strings in the dialog.
        ArrayList<String> current = playlist.tags.stream().map(tag -> tag.name).collect(Collectors.toCollection(ArrayList::new));
        for (int i = 0; i < items.length; i++) {
            checked[i] = current.contains(items[i]);
        }

        new AlertDialog.Builder(this)
                .setTitle("Tags")
                .setMultiChoiceItems(items, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton("OK", (dialog, which) -> {
                    ArrayList<String> selected = new ArrayList<>();
                    for (int i = 0; i < items.length; i++) {
                        // Selection keeps the order of items, whatever order the boxes were ticked
                        // in; ticking the third and then the first gives [items[0], items[2]].
                        if (checked[i]) selected.add(items[i]);
                    }
                    playlist.tags = Tag.initNameArray(selected);
                    showTags();
                })
                .setNegativeButton("Cancel", (dialog, which) -> dialog.cancel())
                .show();
    }

    private void showTags() {
        // Two tags named A and B display as "A, B"; no tags shows the "Add tags" prompt instead.
        tags.setText(playlist.tags.isEmpty() ? "Add tags" : playlist.tags.stream().map(tag -> tag.name).collect(Collectors.joining(", ")));
    }
}
