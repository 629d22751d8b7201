// Stand-in for Firebase Storage's upload (see FirebaseStorage): only its snapshot type is named by the app.
package com.google.firebase.storage;

public class UploadTask {
    public static class TaskSnapshot {
    }
}
