// Stand-in for Firebase Auth's FirebaseUser: an in-memory account with an email and a display name.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final String email;
    private String displayName;

    FirebaseUser(String email, String displayName) {
        this.email = email;
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        // A request built without a name clears it here; Firebase keeps fields that were never
        // set.
        displayName = request.displayName;
        return Tasks.forResult(null);
    }
}
