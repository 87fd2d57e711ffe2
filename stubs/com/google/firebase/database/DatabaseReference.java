package com.google.firebase.database;

/**
 * Stand-in for a Realtime Database location (see FirebaseDatabase).
 */
public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String name) {
        return new DatabaseReference(database, path + "/" + name);
    }

    /**
     * Stores the value; an increment from ServerValue adds to the number already stored.
     */
    public void setValue(Object value) {
        if (value instanceof ServerValue.Increment) {
            long delta = ((ServerValue.Increment) value).delta;
            database.values.merge(path, delta, (old, add) -> ((Number) old).longValue() + (Long) add);
        } else {
            database.values.put(path, value);
        }
    }

    /** The value stored here, or null. */
    public Object getValue() {
        return database.values.get(path);
    }
}
