// Stand-in for Firebase Realtime Database's DataSnapshot: the JSON value found at a path.
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

public class DataSnapshot {

    private final JsonElement value;

    DataSnapshot(JsonElement value) {
        this.value = value;
    }

    /** Maps, lists, strings, numbers and booleans as the JSON holds them; null where nothing is stored. */
    public <T> T getValue(Class<T> valueType) {
        return value == null ? null : new Gson().fromJson(value, valueType);
    }
}
