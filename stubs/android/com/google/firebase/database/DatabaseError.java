// Stand-in for Firebase Realtime Database's error (see FirebaseDatabase); given when the tree's file can't be read.
package com.google.firebase.database;

public class DatabaseError {
}
