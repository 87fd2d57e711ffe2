package ru.ralnenix.photocleaner;

import android.app.Application;

import com.amplitude.api.Amplitude;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

/**
 * Starts the analytics SDKs that Analytic writes to. Their ids in res/values are placeholders
 * with no account behind them, so the events stay in the SDKs' own queues on the device.
 */
public class App extends Application {
    public static AppEventsLogger facebook;

    @Override
    public void onCreate() {
        super.onCreate();
        FacebookSdk.setAutoInitEnabled(false);
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.setFlushBehavior(AppEventsLogger.FlushBehavior.EXPLICIT_ONLY);
        facebook = AppEventsLogger.newLogger(this);
        Amplitude.getInstance().initialize(this, getString(R.string.amplitude_api_key)).setOffline(true);
    }
}
