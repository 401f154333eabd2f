package rensabex.nasheedify.MainView;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.material.switchmaterial.SwitchMaterial;

import rensabex.nasheedify.DetailViews.Account.EditAccountDetailsActivity;
import rensabex.nasheedify.DetailViews.Account.SubscriptionActivity;
import rensabex.nasheedify.Model.AuthDataResultModel;
import rensabex.nasheedify.Model.DBUser;
import rensabex.nasheedify.R;
import rensabex.nasheedify.Utilities.Authentication.AuthenticationManager;
import rensabex.nasheedify.Utilities.Authentication.AuthenticationSettingsViewModel;
import rensabex.nasheedify.Utilities.UserManagers.FirebaseUserManager;

/**
 * Account tab: opens the account details and subscription screens, switches podcast
 * notifications, and resets the password, logs out or deletes the account. Logging out and
 * deleting sign the user out, and MainActivity's auth listener then shows the sign-in form.
 */
public class SettingsFragment extends Fragment {

    TextView editAccountDetails;
    TextView subscription;
    SwitchMaterial notificationsSwitch;
    TextView resetPassword;
    TextView logOut;
    TextView deleteAccount;
    /**
     * Null until the user record loads; the switch listener only exists after that, so it always
     * has a user.
     */
    DBUser dbUser;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public SettingsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        editAccountDetails = v.findViewById(R.id.editAccountDetails);
        subscription = v.findViewById(R.id.subscription);
        notificationsSwitch = v.findViewById(R.id.notificationsSwitch);
        resetPassword = v.findViewById(R.id.resetPassword);
        logOut = v.findViewById(R.id.logOut);
        deleteAccount = v.findViewById(R.id.deleteAccount);

        // Assumes a signed-in user; its uid is read with no null check.
        AuthDataResultModel authDataResultModel = AuthenticationManager.getInstance().getAuthenticatedUser();

        // The listener is attached only once the stored state is shown, so showing it writes
        // nothing, and a tap before the user loads has no user to write to.
        FirebaseUserManager.getInstance().getUser(authDataResultModel.uid, user -> {
            dbUser = user;
            notificationsSwitch.setChecked(user.sendPodcastNotifications);
            // Each change writes the new checked state straight to the stored user.
            notificationsSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                    FirebaseUserManager.getInstance().toggleSendNotification(dbUser, isChecked));
        });

        // Both screens are started with plain intents carrying no extras.
        editAccountDetails.setOnClickListener(view -> startActivity(new Intent(getActivity(), EditAccountDetailsActivity.class)));
        subscription.setOnClickListener(view -> startActivity(new Intent(getActivity(), SubscriptionActivity.class)));

        resetPassword.setOnClickListener(view -> AuthenticationSettingsViewModel.getInstance().resetPasswordSend());
        logOut.setOnClickListener(view -> AuthenticationSettingsViewModel.getInstance().logOut());
        // This screen asks for no confirmation before handing the tap on.
        deleteAccount.setOnClickListener(view -> AuthenticationSettingsViewModel.getInstance().deleteAccount());
    }
}
