// Stand-in for Firebase Realtime Database's DatabaseReference: a path into the in-memory tree.
// Writes land at once; a single-value listener is called at once with the data at the path.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    /**
     * The path is not checked here, while Firebase throws DatabaseException for keys containing
     * '.', '#', '$', '[' or ']'.
     */
    public DatabaseReference child(String pathString) {
        String child = pathString.replaceAll("^/+|/+$", "");
        return new DatabaseReference(database, path.isEmpty() ? child : path + "/" + child);
    }

    public Task<Void> setValue(Object value) {
        synchronized (database) {
            JsonElement tree = value == null ? null : new Gson().toJsonTree(value);
            if (path.isEmpty()) {
                for (String key : database.root.deepCopy().keySet()) {
                    database.root.remove(key);
                }
                if (tree != null && tree.isJsonObject()) {
                    for (String key : tree.getAsJsonObject().keySet()) {
                        database.root.add(key, tree.getAsJsonObject().get(key));
                    }
                }
                return Tasks.forResult(null);
            }
            String[] keys = path.split("/+");
            JsonObject node = database.root;
            for (int i = 0; i < keys.length - 1; i++) {
                JsonElement next = node.get(keys[i]);
                if (next == null || !next.isJsonObject()) {
                    if (tree == null) {
                        return Tasks.forResult(null);
                    }
                    next = new JsonObject();
                    node.add(keys[i], next);
                }
                node = next.getAsJsonObject();
            }
            if (tree == null || tree.isJsonNull()) {
                node.remove(keys[keys.length - 1]);
            } else {
                // An empty object is stored as it is here, while Firebase keeps no empty nodes and
                // treats writing one as a delete.
                node.add(keys[keys.length - 1], tree);
            }
        }
        return Tasks.forResult(null);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        JsonElement node;
        synchronized (database) {
            node = database.root;
            for (String key : path.isEmpty() ? new String[0] : path.split("/+")) {
                node = node != null && node.isJsonObject() ? node.getAsJsonObject().get(key) : null;
            }
            node = node == null ? null : node.deepCopy();
        }
        listener.onDataChange(new DataSnapshot(node));
    }
}
