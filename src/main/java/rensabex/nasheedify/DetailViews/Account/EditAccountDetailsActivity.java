/*
 * Lets the signed-in user change their display name, email and profile picture. onCreate looks up
 * the user's stored record, fills the fields from it and keeps it in originalUserData. The save
 * button compares the fields with that record and writes only what differs. An email change first
 * goes through a reauthentication dialog, and its provider-specific flow reports back through a
 * boolean callback. A picked gallery image is turned into a bitmap, shown at once and uploaded
 * against the stored record.
 */
package rensabex.nasheedify.DetailViews.Account;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputEditText;
import com.squareup.picasso.Picasso;

import rensabex.nasheedify.Model.AuthDataResultModel;
import rensabex.nasheedify.Model.Authentication.GoogleSignInResultModel;
import rensabex.nasheedify.Model.DBUser;
import rensabex.nasheedify.R;
import rensabex.nasheedify.Utilities.AnalyticsManagers.FirebaseAnalyticsManager;
import rensabex.nasheedify.Utilities.Authentication.AuthenticationManager;
import rensabex.nasheedify.Utilities.Authentication.AuthenticationViewModel;
import rensabex.nasheedify.Utilities.Authentication.SignInGoogleHelper;
import rensabex.nasheedify.Utilities.Authentication.SignInWithEmailViewModel;
import rensabex.nasheedify.Utilities.FirebaseStorageManager;
import rensabex.nasheedify.Utilities.UserManagers.FirebaseUserManager;

import java.util.HashMap;

public class EditAccountDetailsActivity extends AppCompatActivity {

    LinearLayout profilePictureSelection;
    ShapeableImageView profilePicture;
    TextInputEditText name, email;
    RelativeLayout saveButton;
    /**
     * Null until the user lookup in onCreate calls back. The save button does nothing until then;
     * the image picker result reads it too.
     */
    DBUser originalUserData;
    /**
     * Built in onCreate and handed to the Google reauthentication flow in reauthenticationDialog;
     * its onSuccess reports through reauthenticationCallback.
     */
    SignInGoogleHelper helper;
    /**
     * Set each time reauthenticationDialog builds a dialog, so the Google helper's onSuccess
     * reaches the save flow that opened the latest dialog. It is null until the first dialog is
     * built.
     */
    FirebaseUserManager.FirestoreBooleanCallback reauthenticationCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_account_details);

        profilePictureSelection = findViewById(R.id.profilePictureSelection);
        profilePicture = findViewById(R.id.profilePicture);
        name = findViewById(R.id.name);
        email = findViewById(R.id.email);
        saveButton = findViewById(R.id.saveButton);

        // Only the uid is used here, as the key for the stored-user lookup below.
        AuthDataResultModel authenticatedUser = AuthenticationManager.getInstance().getAuthenticatedUser();

        // Retrieving and setting the logged in user's data
        FirebaseUserManager.getInstance().getUser(authenticatedUser.uid, user -> {
            originalUserData = user;
            name.setText(originalUserData.name);
            email.setText(originalUserData.email);
            // An empty profilePicture string means no picture is stored, so the placeholder is set
            // directly. The error(...) drawable covers a stored URL that fails to load.
            if (!originalUserData.profilePicture.isEmpty()) {
                Picasso.get()
                        .load(originalUserData.profilePicture)
                        .error(R.drawable.placeholder)
                        .into(profilePicture);
            } else {
                profilePicture.setImageResource(R.drawable.placeholder);
            }
        });

        saveButton.setOnClickListener(view -> {
            // Saving needs the stored record to compare against and to supply the user id for the
            // writes.
            if (originalUserData == null) return;
            String nameToSave = name.getText().toString();
            String emailToSave = email.getText().toString();
            // Uses String.equals, so any difference, even letter case alone, counts as an email
            // change and requires reauthentication.
            if (!emailToSave.equals(originalUserData.email)) {
                // Email Changed
                // Reauthenticate user to update the email
                reauthenticationDialog(result -> {
                    // A false result saves nothing, not even a changed name.
                    if (result) {
                        FirebaseUserManager.getInstance().updateUserEmail(originalUserData.id, emailToSave);
                        // The name is written alongside the email only when it differs too; one
                        // toast covers both writes.
                        if (!nameToSave.equals(originalUserData.name)) {
                            FirebaseUserManager.getInstance().updateUserName(originalUserData.id, nameToSave);
                        }
                        Toast.makeText(this, "Settings Saved", Toast.LENGTH_LONG).show();
                    }
                });
            } else if (!nameToSave.equals(originalUserData.name)) {
                // Only name changed
                FirebaseUserManager.getInstance().updateUserName(originalUserData.id, nameToSave);
                Toast.makeText(this, "Settings Saved", Toast.LENGTH_LONG).show();
            }
        });

        // The callback is only called on success. onError leaves it uncalled, so a failed Google
        // sign-in produces no result at all.
        // Made here: registering for an activity result is refused once the screen has started.
        helper = new SignInGoogleHelper(this, new SignInGoogleHelper.ResultCallback() {
            @Override
            public void onSuccess(GoogleSignInResultModel signInData) {
                // Firebase Analytics Tracking
                FirebaseAnalyticsManager.getInstance().logEvent("Reauthenticated", new HashMap<String, Object>() {{
                    put("message", "User Reauthenticated");
                    put("method", "google");
                }});
                AuthenticationManager.getInstance().reauthenticateWithGoogle(signInData);
                // Completes the callback stored by reauthenticationDialog, which then runs the
                // email and name writes.
                reauthenticationCallback.onCallback(true);
            }

            @Override
            public void onError(Exception e) {
            }
        });

        // The picker is launched with request code 1046, and onActivityResult matches on that
        // code.
        profilePictureSelection.setOnClickListener((View view) -> {
            // Create intent to Open Image applications like Gallery, Google Photos
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

            // Start the Intent
            startActivityForResult(photoPickerIntent, 1046);
        });
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Runs only for the picker's request code and when an Intent came back.
        if (data != null && requestCode == 1046) {
            final Uri imageUri = data.getData();
            // The content URI is decoded into a Bitmap, shown immediately, then uploaded using the
            // stored user record.
            Bitmap image = FirebaseStorageManager.getInstance().loadFromUri(imageUri, this);
            profilePicture.setImageBitmap(image);
            FirebaseStorageManager.getInstance().updateProfileImage(originalUserData, image);
        }
    }

    /**
     * Shows a non-cancelable dialog fitted to the user's sign-in provider and starts that
     * provider's reauthentication. The result goes to callback, which is also stored for the
     * Google helper.
     */
    private void reauthenticationDialog(FirebaseUserManager.FirestoreBooleanCallback callback) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.activity_input_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setView(dialogView);
        builder.setTitle("Reauthenticate");
        builder.setMessage("Reauthenticate to Change your Email");

        EditText editTextEmail = dialogView.findViewById(R.id.editTextEmail);
        EditText editTextPassword = dialogView.findViewById(R.id.editTextPassword);

        // Only the first provider in the list decides the flow, even if the account has several.
        AuthenticationManager.AuthProviderOption providerOption = AuthenticationManager.getInstance().getProvider().get(0);
        // Apple and Google reauthenticate through their own sign-in flows, so the typed fields are
        // hidden; only email sign-in needs them visible.
        switch (providerOption) {
            case APPLE:
                editTextEmail.setVisibility(View.GONE);
                editTextPassword.setVisibility(View.GONE);
                break;
            case GOOGLE:
                editTextEmail.setVisibility(View.GONE);
                editTextPassword.setVisibility(View.GONE);
                break;
            case EMAIL:
                editTextEmail.setVisibility(View.VISIBLE);
                editTextPassword.setVisibility(View.VISIBLE);
                break;
        }

        builder.setCancelable(false) // prevent closing the dialog when clicked outside of dialog box
                .setPositiveButton(providerOption.reauthenticateTitle, null)
                .setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());

        AlertDialog alertDialog = builder.create();

        // Must be stored before the Google flow can finish, because the helper's onSuccess reads
        // this field rather than the parameter.
        reauthenticationCallback = callback;

        // The button exists only once the dialog is shown, so its click handler is attached here.
        // Replacing the handler means the dialog closes only through the dismiss call below.
        alertDialog.setOnShowListener(dialogShow -> {
            // Custom click listener to handle the positive button
            Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(dialogViewPositive -> {
                // Handle the positive button click here
                switch (providerOption) {
                    case APPLE:
                        AuthenticationViewModel.getInstance().reAuthenticateWithApple(this, callback);
                        break;
                    case GOOGLE:
                        // The Google path passes the helper built in onCreate, whose onSuccess
                        // fires the stored callback.
                        AuthenticationViewModel.getInstance().reAuthenticateWithGoogle(helper, this, callback);
                        break;
                    case EMAIL:
                        String email = editTextEmail.getText().toString();
                        String password = editTextPassword.getText().toString();
                        // The typed email and password are passed unchecked; an empty field goes
                        // through as an empty string.
                        SignInWithEmailViewModel.getInstance().reauthenticate(email, password, callback);
                        break;
                }
                // Closes the dialog right after the flow starts; the outcome arrives later through
                // callback.
                alertDialog.dismiss();
            });
        });

        // Show the dialog
        alertDialog.show();
    }

}
