/*
 * Gathers per-user photo counts into one Bundle and sends it as analytics user properties once
 * every tracked count has been set. Each setter stores its value, marks its key as filled and
 * checks whether every flag is true. Setters are synchronized so that concurrent callers do not
 * interleave updates to the bundle and the flag map.
 */
package ru.ralnenix.photocleaner.tools;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserConfig {
    private final Bundle bundle;
    /**
     * The six counts that must all be set before the user is configured; each starts false.
     */
    private final Map<String, Boolean> filled;

    public UserConfig() {
        bundle = new Bundle();
        filled = new HashMap<>();
        filled.put("AllGroupPhotoInSimilar", false);
        filled.put("AllPhotoInScreenshots", false);
        filled.put("AllGroupPhotoInDuplicates", false);
        filled.put("AllGroupPhotoInOther", false);
        filled.put("AllPhotoInPhoto", false);
        filled.put("AllPhotoInTrash", false);
    }

    public synchronized Bundle setSimilars(int similars){
        bundle.putInt("AllGroupPhotoInSimilar", similars);
        fill("AllGroupPhotoInSimilar");
        // The live bundle is returned, not a copy.
        return bundle;
    }

    public synchronized Bundle setScreenshots(int screenshots) {
        bundle.putInt("AllPhotoInScreenshots", screenshots);
        fill("AllPhotoInScreenshots");
        return bundle;
    }

    public synchronized Bundle setDuplicatesGroup(int duplicates) {
        bundle.putInt("AllGroupPhotoInDuplicates", duplicates);
        fill("AllGroupPhotoInDuplicates");
        return bundle;
    }

    public synchronized Bundle setOtherGroups(int other) {
        bundle.putInt("AllGroupPhotoInOther", other);
        fill("AllGroupPhotoInOther");
        return bundle;
    }

    public synchronized Bundle setAllPhotos(int photos) {
        bundle.putInt("AllPhotoInPhoto", photos);
        fill("AllPhotoInPhoto");
        return bundle;
    }

    public synchronized Bundle setTrashPhotos(int trash) {
        bundle.putInt("AllPhotoInTrash", trash);
        fill("AllPhotoInTrash");
        return bundle;
    }

    public synchronized Bundle setPromocode(String promocode) {
        bundle.putString("Promocode", promocode);
        // "Promocode" is not one of the seeded keys, so filling it adds a new true flag and never
        // holds back configuration.
        fill("Promocode");
        return bundle;
    }

    /**
     * Returns at the first false flag; once all are true, every later setter call sends the
     * properties again.
     */
    private void isConfigured() {
        List<Boolean> flags = new ArrayList<>(filled.values());
        for (boolean flag : flags) {
            if (!flag) {
                return;
            }
        }
        Analytic.configUser(this);
    }

    private void fill(String key) {
        filled.put(key, true);
        isConfigured();
    }

    public Bundle getBundle() {
        return bundle;
    }
}
