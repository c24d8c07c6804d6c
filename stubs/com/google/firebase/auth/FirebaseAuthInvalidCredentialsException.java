// Stand-in for Firebase Auth's FirebaseAuthInvalidCredentialsException: wrong password or unknown token.
package com.google.firebase.auth;

public class FirebaseAuthInvalidCredentialsException extends FirebaseAuthException {
    FirebaseAuthInvalidCredentialsException(String message) {
        super(message);
    }
}
