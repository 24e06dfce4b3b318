// Stand-in for Firebase Realtime Database's DatabaseReference: a path in the JSON document of FirebaseDatabase.
package com.google.firebase.database;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, path + "/" + pathString);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(path, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(listener);
    }
}
