// Stand-in for the Firebase Realtime Database (com.google.firebase.database), written for this
// project: in-memory, for the Robolectric host.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
