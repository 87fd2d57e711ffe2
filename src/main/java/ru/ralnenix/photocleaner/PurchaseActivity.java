package ru.ralnenix.photocleaner;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import ru.ralnenix.photocleaner.billing.Billing;

/**
 * Sells the time that emptying the trash and deleting photos check for: once paid, "timeEnd"
 * (epoch ms, in the default shared preferences) is set to the end of the period bought.
 */
public class PurchaseActivity extends AppCompatActivity {
    static final String PRODUCT = "month";
    static final long PERIOD = 30L * 24 * 60 * 60 * 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        TextView status = findViewById(R.id.purchase_status);
        findViewById(R.id.buy).setOnClickListener(v -> Billing.purchase(this, PRODUCT, paid -> {
            if (paid) {
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                        .putLong("timeEnd", System.currentTimeMillis() + PERIOD).commit();
                status.setText(R.string.purchase_done);
            } else {
                status.setText(R.string.purchase_failed);
            }
        }));
    }
}
