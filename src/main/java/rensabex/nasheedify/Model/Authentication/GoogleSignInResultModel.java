/*
 * Carries the ID token, access token, display name and profile picture value from one sign-in
 * result. The fields are public and mutable, and each getter returns its field unchanged.
 */
package rensabex.nasheedify.Model.Authentication;

public class GoogleSignInResultModel {
    public String idToken;
    public String accessToken;
    public String name;
    public String profilePic;

    /**
     * Stores each argument as given, nulls included.
     */
    public GoogleSignInResultModel(String idToken, String accessToken, String name, String profilePic) {
        this.idToken = idToken;
        this.accessToken = accessToken;
        this.name = name;
        this.profilePic = profilePic;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getName() {
        return name;
    }

    public String getProfilePic() {
        return profilePic;
    }
}
