/*
 * Activity base class whose countFromText parses a TextView's text as an int, throwing
 * NumberFormatException otherwise.
 */
package ru.ralnenix.photocleaner.base;

import android.annotation.SuppressLint;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity {
    protected int countFromText(TextView view) {
        return Integer.parseInt(view.getText().toString());
    }
}
