package com.quavavel.internetbooster;

import com.google.gson.Gson;

import com.getcapacitor.JSObject;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * A utility class that subscribes to Firebase database events under "app_events"
 * and forwards them to a callback as JSON objects
 */
public class TopicSubscriber {
    private final String eventPath = "app_events";
    private final FirebaseDatabase database = FirebaseDatabase.getInstance();
    /**
     * Only one callback is held. Each attach replaces it, so every attached event reports to the
     * latest listener.
     */
    private EventCallback listener;

    public TopicSubscriber() {
    }

    public void attach(String eventName, EventCallback listener) {
        this.listener = listener;

        database.getReference(eventPath)
                .child(eventName)
                .addValueEventListener(eventListener);
    }

    /**
     * Removes the shared listener from eventName only. Other attached events keep firing.
     */
    public void detach(String eventName) {
        database.getReference(eventPath)
                .child(eventName)
                .removeEventListener(eventListener);
    }

    /**
     * One listener instance serves every event name, so detach passes the same object that attach
     * added.
     */
    private final ValueEventListener eventListener = new ValueEventListener() {
        @Override
        public void onCancelled(DatabaseError e) {
            listener.onError(e);
        }

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // The value is converted to JSON text and reparsed as a JSObject. A failure reaches
            // onError instead of onData.
            try {
                Object valueObject = dataSnapshot.getValue(Object.class);

                Gson gson = new Gson();
                String json = gson.toJson(valueObject);

                JSObject object = new JSObject(json);
                listener.onData(object);
            } catch (Exception e) {
                e.printStackTrace();
                listener.onError(DatabaseError.fromException(e));
            }

        }
    };

    public interface EventCallback {
        void onError(DatabaseError error);

        void onData(JSObject object);
    }
}
