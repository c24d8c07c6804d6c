// Stand-in for Google Sign-In's GoogleSignIn: hands out the sign-in client and reads the account
// from the sign-in activity's result data, which carries the extras below. GoogleSignInOptions and
// GoogleSignInAccount are the real classes from play-services-base.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.SIGN_IN";
    public static final String EXTRA_EMAIL = "com.google.android.gms.auth.api.signin.EMAIL";
    public static final String EXTRA_DISPLAY_NAME = "com.google.android.gms.auth.api.signin.DISPLAY_NAME";
    public static final String EXTRA_ID_TOKEN = "com.google.android.gms.auth.api.signin.ID_TOKEN";

    // The accounts handed out, by ID token.
    private static final Map<String, GoogleSignInAccount> accounts = new HashMap<>();

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        // Context and options are ignored, so every client gives the same intent whatever ID token
        // or scopes were requested.
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        // A cancel fails with the status code of Status.RESULT_CANCELED, which is
        // CommonStatusCodes.CANCELED, whereas Google Sign-In reports
        // GoogleSignInStatusCodes.SIGN_IN_CANCELLED.
        if (data == null || (!data.hasExtra(EXTRA_EMAIL) && !data.hasExtra(EXTRA_ID_TOKEN))) {
            // No account in the answer, as when the user leaves the sign-in screen.
            return Tasks.forException(new ApiException(Status.RESULT_CANCELED));
        }
        String idToken = data.getStringExtra(EXTRA_ID_TOKEN);
        // The real account class has no public constructor; this is its package-private one:
        // version, id, ID token, email, display name, photo, server auth code, expiry, obfuscated
        // id, granted scopes, given name, family name.
        GoogleSignInAccount account = new GoogleSignInAccount(3, null, idToken, data.getStringExtra(EXTRA_EMAIL),
                data.getStringExtra(EXTRA_DISPLAY_NAME), null, null, 0L, null, new ArrayList<Scope>(), null, null);
        if (idToken != null) {
            accounts.put(idToken, account);
        }
        return Tasks.forResult(account);
    }

    // Stand-in only: the account an ID token was handed out for, or null. This is what Firebase
    // would learn by asking Google about the token.
    public static GoogleSignInAccount findAccount(String idToken) {
        return accounts.get(idToken);
    }
}
