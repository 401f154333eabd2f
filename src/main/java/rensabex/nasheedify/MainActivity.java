/*
 * Hosts the app's main screen: a bottom navigation bar swaps tab fragments into a content area,
 * and an auth panel with sign-in and sign-up forms covers the screen while no user is signed in.
 * onCreate wires everything in one pass. It forwards the analytics instance ID to RevenueCat,
 * looks up views, registers an auth-state listener that toggles panel and content, and routes
 * email, Apple and Google buttons to shared singletons. It then requests permissions, stores the
 * messaging token for a signed-in user and creates a notification channel. onDestroy removes the
 * listener registered in onCreate.
 */
package rensabex.nasheedify;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;
import com.revenuecat.purchases.Purchases;

import rensabex.nasheedify.MainView.HomeFragment;
import rensabex.nasheedify.MainView.LibraryFragment;
import rensabex.nasheedify.MainView.SearchFragment;
import rensabex.nasheedify.MainView.SettingsFragment;
import rensabex.nasheedify.Model.AuthDataResultModel;
import rensabex.nasheedify.Model.Authentication.GoogleSignInResultModel;
import rensabex.nasheedify.Utilities.AnalyticsManagers.FirebaseAnalyticsManager;
import rensabex.nasheedify.Utilities.Authentication.AuthenticationManager;
import rensabex.nasheedify.Utilities.Authentication.AuthenticationViewModel;
import rensabex.nasheedify.Utilities.Authentication.SignInGoogleHelper;
import rensabex.nasheedify.Utilities.Authentication.SignInWithEmailViewModel;
import rensabex.nasheedify.Utilities.RevenueCatManager;
import rensabex.nasheedify.Utilities.UserManagers.FirebaseUserManager;

import java.util.HashMap;

/**
 * Acts as the bottom bar's item-selected listener itself, so every tab tap arrives in
 * onNavigationItemSelected.
 */
public class MainActivity extends AppCompatActivity implements NavigationBarView.OnItemSelectedListener{

    BottomNavigationView bottomNavigation;
    FrameLayout contentArea;
    /**
     * May be null when the theme has no action bar; tab titles are set only when it exists.
     */
    ActionBar actionBar;

    // Sign-in UI
    ScrollView authView;
    /**
     * signInView and signUpView alternate inside authView: either option button shows one form and
     * sets the other to GONE.
     */
    LinearLayout signInView;
    LinearLayout signUpView;

    // Refs for Sign Up UI
    TextInputEditText sign_up_name;
    TextInputEditText sign_up_email;
    TextInputEditText sign_up_password;
    Button sign_up_button;

    Button sign_in_button;
    TextInputEditText sign_in_email;
    TextInputEditText sign_in_password;

    ImageView sign_up_apple;
    ImageView sign_up_google;
    ImageView sign_in_apple;
    ImageView sign_in_google;

    //Option Buttons
    Button sign_in_option_button;
    Button create_one_option_button;

    // Kept so onDestroy can remove it from the app-wide auth instance.
    FirebaseAuth.AuthStateListener authStateListener;

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity is started; the callback ignores the grant result.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Stores the application context rather than the activity in a static field, so the field
        // does not keep this activity alive after it is destroyed.
        FirebaseAnalyticsManager.context = getApplicationContext();
        //Get the Firebase Analytics app instance ID
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // RevenueCat is configured only when the instance ID lookup succeeds; there is no failure
        // listener, so a failed lookup leaves configure uncalled from here.
        firebaseAnalytics.getAppInstanceId().addOnSuccessListener(instanceId -> {
            //Transfer Analytics Instance ID to RevenueCat
            RevenueCatManager.configure(this, "REVENUECAT_API_KEY");
            RevenueCatManager.setFirebaseAppInstanceId(instanceId);
            Purchases.getSharedInstance().setFirebaseAppInstanceID(instanceId);
        });


        //UI Manipulation------------------------------------------------------------------------------------------------
        actionBar = this.getSupportActionBar();

        contentArea = findViewById(R.id.content_area);
        bottomNavigation = findViewById(R.id.bottom_navigation);
        bottomNavigation.setOnItemSelectedListener(this);

        // The home fragment is attached even while signed out. The content area is hidden rather
        // than left empty until auth state is known. A recreated activity keeps its restored tab.
        if (savedInstanceState == null) displayFragment(new HomeFragment());

        authView = findViewById(R.id.authView);

        signInView = findViewById(R.id.signInView);
        signUpView = findViewById(R.id.signUpView);

        //Grab Email/Password for Create Account Form
        sign_up_name = findViewById(R.id.sign_up_name);
        sign_up_email = findViewById(R.id.sign_up_email);
        sign_up_password = findViewById(R.id.sign_up_password);
        //Grab Email/Password for Sign in Form
        sign_in_email = findViewById(R.id.sign_in_email);
        sign_in_password = findViewById(R.id.sign_in_password);

        //Set Up Button Ref
        sign_up_button = findViewById(R.id.sign_up_button);
        sign_in_button = findViewById(R.id.sign_in_button);
        //Add In Button Refs for More Options
        sign_in_option_button = findViewById(R.id.sign_in_option_button);
        create_one_option_button = findViewById(R.id.create_one_option_button);
        //New SignIn Types
        sign_up_apple = findViewById(R.id.sign_up_apple);
        sign_up_google = findViewById(R.id.sign_up_google);
        sign_in_apple = findViewById(R.id.sign_in_apple);
        sign_in_google = findViewById(R.id.sign_in_google);


        //SignIn Eventlistener
        sign_up_button.setOnClickListener(view -> SignInWithEmailViewModel.getInstance().signUp(sign_up_name.getText().toString(), sign_up_email.getText().toString(), sign_up_password.getText().toString()));

        sign_in_button.setOnClickListener(view -> SignInWithEmailViewModel.getInstance().signIn(sign_in_email.getText().toString(), sign_in_password.getText().toString()));

        // Firebase calls this once on registration and again on each sign-in or sign-out, so panel
        // and content visibility follow the current user.
        authStateListener = firebaseAuth -> {

            //Show Sign In Stuff if we have not signed in. When we have signed in, hide the sign in View.
            if (firebaseAuth.getCurrentUser() == null) {

                // Signed out: the auth panel covers the screen, and GONE removes the content area
                // and bottom bar from layout rather than just hiding them.
                authView.setVisibility(View.VISIBLE);
                contentArea.setVisibility(View.GONE);
                bottomNavigation.setVisibility(View.GONE);

            } else {
                contentArea.setVisibility(View.VISIBLE);
                bottomNavigation.setVisibility(View.VISIBLE);

                authView.setVisibility(View.GONE);
            }

        };
        // Registration triggers an immediate callback with the current user, so the initial
        // visibility needs no separate check.
        FirebaseAuth.getInstance().addAuthStateListener(authStateListener);

        //More Option Listeners -------------------------------

        sign_in_option_button.setOnClickListener(e -> {
            signInView.setVisibility(View.VISIBLE);
            signUpView.setVisibility(View.GONE);
        });

        create_one_option_button.setOnClickListener(e -> {
            signInView.setVisibility(View.GONE);
            signUpView.setVisibility(View.VISIBLE);
        });


        //Permissions
        askNotificationPermission();

        requestPermissions();


        //Authentication-------------------------------------------------------------------------------------------------
        SignInGoogleHelper signInGoogleHelper = new SignInGoogleHelper(this, new SignInGoogleHelper.ResultCallback() {
            @Override
            public void onSuccess(GoogleSignInResultModel result) {
                // Write custom event
                FirebaseAnalyticsManager.getInstance().logEvent("SignIn", new HashMap<String, Object>() {{
                    put("message", "User Signed In");
                    put("method", "google");
                }});

                // Three chained asynchronous steps: Firebase sign-in with the Google result, then
                // a lookup by uid, then a profile write only for a new user.
                AuthenticationManager.getInstance().signInWithGoogle(result, authModel -> {

                    AuthenticationManager.getInstance().userExists(authModel.uid, userExists -> {

                        // Returning users keep their stored profile; createNewUser runs only for a
                        // uid with no record.
                        if(userExists) return;

                        // A Google account without an email is stored with an empty string rather
                        // than null, and the display name defaults to "User".
                        String email = authModel.email == null ? "": authModel.email;
                        FirebaseUserManager.getInstance().createNewUser(authModel, "User", email, null, null);
                    });

                });

            }

            @Override
            public void onError(Exception e) {
                // The toast is the only response to a failure; the auth panel stays as it was.
                Toast.makeText(MainActivity.this, "Google Sign-In Failed", Toast.LENGTH_LONG).show();
            }
        });

        // Both Apple buttons trigger the same sign-in, as do the two Google buttons below; the two
        // forms differ only in their email flow.
        sign_up_apple.setOnClickListener(view -> AuthenticationViewModel.getInstance().signInApple(this));

        sign_in_apple.setOnClickListener(view -> AuthenticationViewModel.getInstance().signInApple(this));

        sign_up_google.setOnClickListener(view -> AuthenticationViewModel.getInstance().signInGoogle(signInGoogleHelper, this));

        sign_in_google.setOnClickListener(view -> AuthenticationViewModel.getInstance().signInGoogle(signInGoogleHelper, this));


        //Get FCM Token and put into db
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if(!task.isSuccessful()){
                    Log.w("FCM", "Fetching FCM registration token failed", task.getException());
                    return;
                }

                // getResult is read only after the success check, because on a failed task it
                // throws.
                String token = task.getResult();
                if(!token.isEmpty()){
                    if(AuthenticationManager.getInstance().getFirebaseUser() != null) {
                        AuthDataResultModel model = AuthenticationManager.getInstance().getAuthenticatedUser();
                        FirebaseUserManager.getInstance().updateDeviceTokenString(model.uid, token);
                        Log.d("FCM", "FCM Token: " + token);
                    }
                }
            }
        });

        //Setup Notification Channel
        createNotificationChannel();
    }

    private void askNotificationPermission(){
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); on older
        // versions this method does nothing.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // When a rationale is due, nothing is requested, so the permission stays ungranted
                // for this launch.
                if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {

                } else {
                    // Directly ask for the permission
                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                }
            }
        }
    }

    private void createNotificationChannel(){
        // Creating a channel with an existing ID changes at most its name and description, so
        // running this on each onCreate keeps any importance the user changed.
        NotificationChannel notificationChannel = new NotificationChannel("podcast_notification_channel", "Podcast Notification Channel", NotificationManager.IMPORTANCE_DEFAULT);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    private void displayFragment(Fragment fragment){
        // replace removes the fragment already in the content area, so tabs never stack. No
        // back-stack entry is added, so Back leaves the activity instead of returning to the
        // previous tab.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_area, fragment).commit();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Falls back to the home tab if the item ID matches no case.
        Fragment selectedFragment = new HomeFragment();
        switch (item.getItemId()){
            case R.id.home:
                selectedFragment = new HomeFragment();
                if (actionBar != null){
                    actionBar.setTitle("Nasheedify");
                }
                break;
            case R.id.search:
                selectedFragment = new SearchFragment();
                if (actionBar != null){
                    actionBar.setTitle("Search");
                }
                break;
            case R.id.library:
                selectedFragment = new LibraryFragment();
                if (actionBar != null){
                    actionBar.setTitle("Library");
                }
                break;
            case R.id.account:
                selectedFragment = new SettingsFragment();
                if (actionBar != null){
                    actionBar.setTitle("Account");
                }
                break;
        }
        displayFragment(selectedFragment);
        // Returning true marks the tapped item as selected in the bar.
        return true;
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the listener keeps the process-wide auth instance from calling into this
        // destroyed activity's views and from holding a reference to it.
        FirebaseAuth.getInstance().removeAuthStateListener(authStateListener);
    }

    public void requestPermissions(){
        // The result arrives in onRequestPermissionsResult with request code 1000.
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED){
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1000);
        }
    }
}
