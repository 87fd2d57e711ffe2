package ru.ralnenix.photocleaner;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shown on the first visit of a viewer: down trashes a photo, up keeps it.
 */
public class OtherOnboardActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_onboard);
        findViewById(R.id.close).setOnClickListener(v -> finish());
    }
}
