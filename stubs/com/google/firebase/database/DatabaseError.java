// Stand-in for the Firebase Realtime Database's error type; the in-memory database never cancels
// a listener, so it makes none.
package com.google.firebase.database;

public class DatabaseError {
}
