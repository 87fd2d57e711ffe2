/*
 * Builds an android Bundle step by step: each add method puts one value and returns the builder so
 * calls can chain, and make hands back the bundle.
 */
package ru.ralnenix.photocleaner.utils;

import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BundleMaker {
    private Bundle bundle = new Bundle();

    public BundleMaker addString(String key, String value) {
        bundle.putString(key, value);
        return this;
    }
    
    public BundleMaker addInt(String key, int value) {
        bundle.putInt(key, value);
        return this;
    }

    public BundleMaker addBoolean(String key, boolean value) {
        bundle.putBoolean(key, value);
        return this;
    }

    public BundleMaker addDate(String key) {
        // Stamps the current time, formatted by the device's default locale and time zone, e.g.
        // "05-03-2021_14:07:09".
        bundle.putString(key, new SimpleDateFormat("dd-MM-yyyy_HH:mm:ss").format(new Date()));
        return this;
    }

    public Bundle make() {
        // Returns the same instance, so later add calls also change a bundle already taken from
        // make.
        return bundle;
    }
}
