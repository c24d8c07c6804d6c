// Stand-in for the Facebook SDK's LoginManager: starts the Facebook login screen for a result and
// turns that result, whose data carries the extras below, into a call of the registered callback.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class LoginManager {
    // Fits in 16 bits, as FragmentActivity requires of request codes.
    public static final int REQUEST_CODE = 0xFB01;
    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    public static final String EXTRA_PERMISSIONS = "com.facebook.login.PERMISSIONS";
    public static final String EXTRA_ACCESS_TOKEN = "com.facebook.login.ACCESS_TOKEN";
    public static final String EXTRA_EMAIL = "com.facebook.login.EMAIL";
    public static final String EXTRA_NAME = "com.facebook.login.NAME";
    public static final String EXTRA_ERROR = "com.facebook.login.ERROR";

    private static final LoginManager INSTANCE = new LoginManager();

    private final Map<CallbackManager, FacebookCallback<LoginResult>> callbacks = new HashMap<>();
    // The access tokens handed out, by token.
    private final Map<String, AccessToken> accessTokens = new HashMap<>();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbacks.put(callbackManager, callback);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        // The SDK opens its own login activity, while this stub starts an action-only intent, so
        // the host must answer it with a result for the callback to run.
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    // Stand-in only: called by CallbackManager.onActivityResult. Any result but the login's is
    // ignored. An error extra wins over the result code; a cancelled result is a cancel; otherwise
    // the data must hold an access token.
    public boolean onActivityResult(CallbackManager callbackManager, int requestCode, int resultCode, Intent data) {
        FacebookCallback<LoginResult> callback = callbacks.get(callbackManager);
        if (requestCode != REQUEST_CODE || callback == null) {
            return false;
        }
        String error = data == null ? null : data.getStringExtra(EXTRA_ERROR);
        String token = data == null ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
        if (error != null) {
            callback.onError(new FacebookException(error));
        } else if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else if (token == null) {
            callback.onError(new FacebookException("The login result has no access token"));
        } else {
            AccessToken accessToken = new AccessToken(token, data.getStringExtra(EXTRA_EMAIL), data.getStringExtra(EXTRA_NAME));
            // Unlike the SDK, success does not make the token current for
            // AccessToken.getCurrentAccessToken; the token is only kept for findAccessToken.
            accessTokens.put(token, accessToken);
            callback.onSuccess(new LoginResult(accessToken));
        }
        return true;
    }

    // Stand-in only: the access token handed out as this token, or null. This is what Firebase
    // would learn by asking Facebook about the token.
    public AccessToken findAccessToken(String token) {
        return accessTokens.get(token);
    }
}
