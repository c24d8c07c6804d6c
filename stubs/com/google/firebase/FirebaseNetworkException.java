// Stand-in for Firebase's FirebaseNetworkException: the type callers catch for a network failure.
// Nothing here raises it, since the stand-ins use no network.
package com.google.firebase;

public class FirebaseNetworkException extends FirebaseException {
    public FirebaseNetworkException(String message) {
        super(message);
    }
}
