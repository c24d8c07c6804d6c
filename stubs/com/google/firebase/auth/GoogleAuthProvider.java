// Stand-in for Firebase Auth's GoogleAuthProvider: wraps a Google ID token in a credential.
package com.google.firebase.auth;

public class GoogleAuthProvider {
    // The Google sign-in stand-in hands out no access tokens, so the ID token alone names the account.
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(AuthCredential.GOOGLE, idToken);
    }
}
