// Stand-in for Firebase Realtime Database (com.google.firebase.database), which no registry here serves.
// The database is a JSON document on this machine, named by the system property firebase.database.file.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    /** Each attached listener with the path it listens at. */
    private final Map<ValueEventListener, String> listeners = new ConcurrentHashMap<>();
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    /** The document's modification time and length when the watcher last looked. */
    private String lastState;
    private Thread watcher;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    synchronized void addListener(String path, ValueEventListener listener) {
        listeners.put(listener, path);
        deliver(listener, path);
        if (watcher == null) {
            lastState = documentState();
            watcher = new Thread(this::watch, "firebase-database-watcher");
            watcher.setDaemon(true);
            watcher.start();
        }
    }

    void removeListener(ValueEventListener listener) {
        listeners.remove(listener);
    }

    /** Delivers every attached listener's value again whenever the document changes. */
    private void watch() {
        while (true) {
            String state = documentState();
            if (!state.equals(lastState)) {
                lastState = state;
                for (Map.Entry<ValueEventListener, String> entry : listeners.entrySet()) {
                    deliver(entry.getKey(), entry.getValue());
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static String documentState() {
        File file = documentFile();
        return file == null ? "" : file.lastModified() + ":" + file.length();
    }

    private static File documentFile() {
        String name = System.getProperty("firebase.database.file");
        return name == null ? null : new File(name);
    }

    private void deliver(ValueEventListener listener, String path) {
        JsonElement value;
        try (Reader reader = new FileReader(documentFile())) {
            value = JsonParser.parseReader(reader);
            for (String key : path.split("/")) {
                if (value == null || !value.isJsonObject()) {
                    value = null;
                    break;
                }
                value = value.getAsJsonObject().get(key);
            }
        } catch (Exception e) {
            DatabaseError error = new DatabaseError("Could not read the database document: " + e);
            mainThread.post(() -> {
                if (listeners.containsKey(listener)) {
                    listener.onCancelled(error);
                }
            });
            return;
        }
        DataSnapshot snapshot = new DataSnapshot(value);
        mainThread.post(() -> {
            if (listeners.containsKey(listener)) {
                listener.onDataChange(snapshot);
            }
        });
    }
}
