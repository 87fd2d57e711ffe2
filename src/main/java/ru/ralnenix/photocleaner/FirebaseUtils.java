package ru.ralnenix.photocleaner;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

/**
 * Usage counters in Firebase's Realtime Database, one per name under "counters".
 */
public class FirebaseUtils {
    public static void increment(String name) {
        FirebaseDatabase.getInstance().getReference("counters").child(name).setValue(ServerValue.increment(1));
    }
}
