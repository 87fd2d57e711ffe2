package ru.ralnenix.photocleaner;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;

import ru.ralnenix.photocleaner.billing.Billing;

/** Test helper: sets the billing stand-in to answer paid or unpaid, and buys through the app. */
class Purchases {
    static void answerPaid(boolean paid) throws Exception {
        Field field = Billing.class.getDeclaredField("paid");
        field.setAccessible(true);
        field.setBoolean(null, paid);
    }

    static PurchaseActivity buy() {
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        purchase.findViewById(R.id.buy).performClick();
        return purchase;
    }
}
