// Stand-in for the Firebase Realtime Database (com.google.firebase.database), written for this
// project: in-memory, for the Robolectric host.
// Nothing in the stand-in cancels a listener, so none is ever made; it carries a message.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
