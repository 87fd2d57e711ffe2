package ru.ralnenix.photocleaner.billing;

import android.app.Activity;

/**
 * Stand-in for the app store's billing service, which can't be had here. Every purchase answers
 * unpaid; nothing in the app can change that, only a test can.
 */
public class Billing {
    public interface PurchaseListener {
        void onPurchaseResult(boolean paid);
    }

    private static boolean paid = false;

    public static void purchase(Activity activity, String product, PurchaseListener listener) {
        listener.onPurchaseResult(paid);
    }
}
