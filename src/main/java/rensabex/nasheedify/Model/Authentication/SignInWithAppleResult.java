/*
 * Pairs a name and an email from a sign-in result, with a one-method callback interface for
 * passing such a result on.
 */
package rensabex.nasheedify.Model.Authentication;

public class SignInWithAppleResult {

    public interface SignInWithAppleCallback {
        void onCallback(SignInWithAppleResult result);
    }
    public SignInWithAppleResult(String name, String email) {
        this.name = name;
        this.email = email;
    }

    public String name;
    public String email;
}
