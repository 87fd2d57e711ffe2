package com.google.firebase.database;

/**
 * Stand-in for the database's server-side values (see FirebaseDatabase).
 */
public class ServerValue {
    static class Increment {
        final long delta;

        Increment(long delta) {
            this.delta = delta;
        }
    }

    public static Object increment(long delta) {
        return new Increment(delta);
    }
}
