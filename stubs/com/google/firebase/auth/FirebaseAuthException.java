// Stand-in for Firebase Auth's FirebaseAuthException: base of the sign-in failures below.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {
    FirebaseAuthException(String message) {
        super(message);
    }
}
