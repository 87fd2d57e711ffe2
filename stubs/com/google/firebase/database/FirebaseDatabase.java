package com.google.firebase.database;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Firebase's Realtime Database, whose package is not served: keeps the values of
 * this process in memory, by path, with no server behind it.
 */
public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();

    final ConcurrentHashMap<String, Object> values = new ConcurrentHashMap<>();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }
}
