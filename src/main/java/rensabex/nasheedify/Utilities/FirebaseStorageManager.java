/*
 * Uploads images to Firebase Storage and records their download links. A bitmap is JPEG-encoded
 * and stored under users/<userId> or playlists/<playlistId> with a random file name. Once the
 * upload succeeds, its download URL is fetched, logged to analytics and saved on the user or
 * playlist through the matching user manager. loadFromUri decodes an image from a content Uri into
 * a Bitmap.
 */
package rensabex.nasheedify.Utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import rensabex.nasheedify.Model.DBUser;
import rensabex.nasheedify.Utilities.AnalyticsManagers.FirebaseAnalyticsManager;
import rensabex.nasheedify.Utilities.UserManagers.FirebaseUserManager;
import rensabex.nasheedify.Utilities.UserManagers.PlaylistsUserManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

public class FirebaseStorageManager {
    /**
     * Root reference of the default Firebase Storage bucket; the path helpers below build child
     * paths from it.
     */
    private StorageReference storage = FirebaseStorage.getInstance().getReference();

    public static FirebaseStorageManager getInstance(){
        return new FirebaseStorageManager();
    }



    private StorageReference usersReference(String userId){
        return storage.child("users").child(userId);
    }

    private StorageReference playlistsReference(String playlistId){
        return storage.child("playlists").child(playlistId);
    }


    //UTILITY

    public Bitmap loadFromUri(Uri uri, Context context){
        // Returns null when decoding throws an IOException, so callers must check the result
        // before passing it to an upload method, which calls compress on it.
        Bitmap bitmap = null;
        try{
            ImageDecoder.Source source = ImageDecoder.createSource(context.getContentResolver(),uri);
            bitmap = ImageDecoder.decodeBitmap(source);
        }catch (IOException e) { e.printStackTrace(); }
        return bitmap;
    }

    //UPDATE IMAGES

    public void updateProfileImage(DBUser user, Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 keeps the JPEG at full quality, at the cost of a larger upload.
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] data = baos.toByteArray();
        // A random UUID name means each save creates a new file instead of overwriting an earlier
        // one, so the saved link refers to the newly uploaded bytes.
        String uniqueID = UUID.randomUUID().toString();
        StorageReference profileReference = usersReference(user.id).child(uniqueID + ".jpeg");

        UploadTask uploadTask = profileReference.putBytes(data);
        uploadTask.addOnSuccessListener(taskSnapshot -> {
            // The upload has already finished at this point, so the continuation only requests the
            // download URL; if the upload or the URL lookup fails, no link is logged or saved.
            uploadTask.continueWithTask(task -> {
                return profileReference.getDownloadUrl();
            }).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    // Save in database
                    Uri link = task.getResult();
                    FirebaseAnalyticsManager.getInstance().logEvent("UserImageSave", new HashMap<String, Object>(){
                        {
                            put("message", "User Saved Profile Image");
                            put("albumId", link.toString());
                        }
                    });
                    FirebaseUserManager.getInstance().updateUserProfilePicture(user.id, link.toString());
                }
            });
        });
    }

    public void savePlaylistImage(String playlistId, Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] data = baos.toByteArray();
        String uniqueID = UUID.randomUUID().toString();
        StorageReference reference = playlistsReference(playlistId).child(uniqueID + ".jpeg");

        UploadTask uploadTask = reference.putBytes(data);
        uploadTask.addOnSuccessListener(taskSnapshot -> {
            uploadTask.continueWithTask(task -> {
                return reference.getDownloadUrl();
            }).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    // Save in database
                    Uri link = task.getResult();
                    FirebaseAnalyticsManager.getInstance().logEvent("PlaylistImageSave", new HashMap<String, Object>(){
                        {
                            put("message", "User Saved Playlist Thumbnail Image");
                            put("albumId", link.toString());
                        }
                    });
                    // Same flow as the profile image, but the link is logged as a playlist event
                    // and written as that playlist's thumbnail.
                    PlaylistsUserManager.getInstance().updatePlaylistThumbnail(playlistId, link.toString());
                }
            });
        });
    }
}
