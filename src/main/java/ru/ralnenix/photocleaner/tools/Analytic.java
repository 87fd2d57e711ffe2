/*
 * Sends one analytics event to three places: a Logcat line, Amplitude and App.facebook. The Bundle
 * values are turned into a JSONObject of strings for Amplitude. configUser pushes a UserConfig's
 * bundle as user properties to both services.
 */
package ru.ralnenix.photocleaner.tools;

import android.os.Bundle;
import android.util.Log;

import com.amplitude.api.Amplitude;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ralnenix.photocleaner.App;

public interface Analytic {
    static void log(String event, Bundle bundle) {
        StringBuilder stringBuilder = new StringBuilder();
        for (String key : bundle.keySet()) {
            // Each entry goes on its own line as key:::value, so a bundle with a = 1 and b = 2
            // logs "event:::a:::1\nb:::2\n".
            stringBuilder.append(key).append(":::").append(bundle.get(key)).append('\n');
        }
        Log.i(Analytic.class.getSimpleName(), String.format("%s:::%s\n", event, stringBuilder.toString()));
        Amplitude.getInstance().logEvent(event, map(bundle));
        App.facebook.logEvent(event, bundle);
    }

    static JSONObject map(Bundle in) {
        JSONObject jsonObject = new JSONObject();
        for (String key : in.keySet()) {
            try {
                // Every value is stored as its toString() text, so numbers and booleans reach
                // Amplitude as strings.
                jsonObject.put(key, in.get(key).toString());
            } catch (JSONException ignored) {
            }
        }
        return jsonObject;
    }

    /**
     * Both services get the same live bundle that the config keeps filling.
     */
    static void configUser(UserConfig config) {
        Amplitude.getInstance().setUserProperties(map(config.getBundle()));
        App.facebook.updateUserProperties(config.getBundle(), null);
    }
}
