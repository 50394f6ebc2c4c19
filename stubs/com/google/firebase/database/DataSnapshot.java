// Stand-in for Firebase Realtime Database's DataSnapshot: the data at one path of the in-memory
// tree, read back through Gson.
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final JsonElement node;

    DataSnapshot(JsonElement node) {
        this.node = node == null || node.isJsonNull() ? null : node;
    }

    public boolean exists() {
        return node != null;
    }

    public Object getValue() {
        // Gson reads every number as a Double here, while Firebase gives whole numbers as Long.
        return node == null ? null : new Gson().fromJson(node, Object.class);
    }

    public <T> T getValue(Class<T> valueType) {
        // As the real mapper: an object is read into a class only through its no-argument
        // constructor.
        if (node != null && node.isJsonObject() && !Map.class.isAssignableFrom(valueType)) {
            try {
                valueType.getDeclaredConstructor();
            } catch (NoSuchMethodException e) {
                throw new DatabaseException("Class " + valueType.getName() + " does not define a no-argument constructor.");
            }
        }
        return node == null ? null : new Gson().fromJson(node, valueType);
    }

    public DataSnapshot child(String path) {
        // The path is taken as one key, so "a/b" finds nothing here, while Firebase walks each
        // segment.
        return new DataSnapshot(node != null && node.isJsonObject() ? node.getAsJsonObject().get(path) : null);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node != null && node.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : node.getAsJsonObject().entrySet()) {
                children.add(new DataSnapshot(entry.getValue()));
            }
        } else if (node instanceof JsonArray) {
            for (JsonElement element : node.getAsJsonArray()) {
                children.add(new DataSnapshot(element));
            }
        }
        return children;
    }
}
