// Stand-in for Firebase Auth's FirebaseAuth: keeps the accounts in memory and signs users in with
// an email and password or with a Google or Facebook credential. Every call returns a completed Task.
package com.google.firebase.auth;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final int MIN_PASSWORD_LENGTH = 6;

    // Accounts and passwords by lower-cased email, since emails do not depend on case.
    private final Map<String, FirebaseUser> users = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void setLanguageCode(String languageCode) {
        // The language is only for the mails Firebase sends, and this stand-in sends none.
    }

    /**
     * An empty email is accepted and a null password throws NullPointerException here, whereas
     * Firebase rejects an empty or null email or password with IllegalArgumentException and also
     * rejects a badly formed email.
     */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (password.length() < MIN_PASSWORD_LENGTH) {
            return Tasks.forException(new FirebaseAuthWeakPasswordException(
                    "The password must have at least " + MIN_PASSWORD_LENGTH + " characters"));
        }
        if (users.containsKey(key(email))) {
            return Tasks.forException(new FirebaseAuthUserCollisionException("The email " + email + " is already in use"));
        }
        FirebaseUser user = new FirebaseUser(email, null);
        users.put(key(email), user);
        passwords.put(key(email), password);
        return signIn(user);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = users.get(key(email));
        if (user == null) {
            return Tasks.forException(new FirebaseAuthInvalidUserException("No account has the email " + email));
        }
        // An account made with Google or Facebook has no password, so no password matches it.
        if (!password.equals(passwords.get(key(email)))) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The password is wrong"));
        }
        return signIn(user);
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        if (!users.containsKey(key(email))) {
            return Tasks.forException(new FirebaseAuthInvalidUserException("No account has the email " + email));
        }
        // No mail is sent, unlike Firebase, which mails a reset link; the task only tells whether
        // the account exists.
        return Tasks.forResult(null);
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        FirebaseUser owner = ownerOf(credential);
        if (owner == null) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException(
                    "The " + credential.provider + " token is unknown"));
        }
        if (owner.getEmail() == null) {
            return signIn(owner);
        }
        FirebaseUser user = users.get(key(owner.getEmail()));
        if (user == null) {
            user = owner;
            users.put(key(owner.getEmail()), user);
        }
        return signIn(user);
    }

    // Whom the token belongs to, as Google or Facebook would tell Firebase; null for a token they
    // never handed out.
    private static FirebaseUser ownerOf(AuthCredential credential) {
        if (AuthCredential.GOOGLE.equals(credential.provider)) {
            GoogleSignInAccount account = GoogleSignIn.findAccount(credential.token);
            return account == null ? null : new FirebaseUser(account.getEmail(), account.getDisplayName());
        }
        AccessToken token = LoginManager.getInstance().findAccessToken(credential.token);
        return token == null ? null : new FirebaseUser(token.getEmail(), token.getName());
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        currentUser = user;
        return Tasks.forResult(new AuthResult());
    }

    private static String key(String email) {
        return email.toLowerCase(Locale.ROOT);
    }
}
