// Stand-in for Firebase Realtime Database's DatabaseError.
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public static DatabaseError fromException(Throwable e) {
        return new DatabaseError(e.toString());
    }

    public String getMessage() {
        return message;
    }
}
