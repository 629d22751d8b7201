// Stand-in for Firebase Authentication (a sign-in service that can't be had here): phone sign-in with a code
// that PhoneAuthProvider makes and logs, checked here; the signed-in user lives for the process.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseException;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        if (PhoneAuthProvider.check(credential)) {
            currentUser = new FirebaseUser();
            source.setResult(new AuthResult());
        } else {
            source.setException(new FirebaseException("The verification code is invalid."));
        }
        return source.getTask();
    }
}
