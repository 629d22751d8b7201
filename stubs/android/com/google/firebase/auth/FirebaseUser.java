// Stand-in for Firebase Authentication's signed-in user (see FirebaseAuth).
package com.google.firebase.auth;

public class FirebaseUser {
    /** A phone sign-in sets no display name. */
    public String getDisplayName() {
        return null;
    }
}
