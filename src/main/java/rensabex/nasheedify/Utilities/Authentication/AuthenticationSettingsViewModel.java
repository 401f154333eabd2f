/*
 * Settings-screen actions that each fetch a new AuthenticationManager and act on the signed-in
 * user: password change, reset email, account deletion and sign-out.
 */
package rensabex.nasheedify.Utilities.Authentication;

import rensabex.nasheedify.Model.AuthDataResultModel;

public class AuthenticationSettingsViewModel {

    public static AuthenticationSettingsViewModel getInstance() {
        return new AuthenticationSettingsViewModel();
    }

    /**
     * Requires a signed-in user; the update task's result is not observed.
     */
    public void resetPassword(String newPassword) {
        AuthenticationManager.getInstance().getFirebaseUser().updatePassword(newPassword);
    }

    public void resetPasswordSend() {
        AuthDataResultModel authDataResultModel = AuthenticationManager.getInstance().getAuthenticatedUser();
        // Users without an email on their account get no reset email.
        if (authDataResultModel.email == null) { return; }
        AuthenticationManager.getInstance().resetPasswordSend(authDataResultModel.email);
    }

    public void deleteAccount() {
        AuthenticationManager.getInstance().deleteAccount();
    }

    public void logOut() {
        AuthenticationManager.getInstance().signOut();
    }


}
