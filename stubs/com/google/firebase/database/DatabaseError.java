// Stand-in for Firebase Realtime Database's DatabaseError (the in-memory tree never cancels a read).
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
