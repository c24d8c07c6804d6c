// Stand-in for Firebase Auth's AuthResult: the value of a successful sign-in task. Callers only
// check that the task succeeded, then read FirebaseAuth.getCurrentUser().
package com.google.firebase.auth;

public class AuthResult {
    AuthResult() {
    }
}
