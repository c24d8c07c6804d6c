// Stand-in for Google Sign-In's GoogleSignInClient: gives the intent that opens the Google sign-in
// screen. The answer comes back as that activity's result (see GoogleSignIn).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN);
    }
}
