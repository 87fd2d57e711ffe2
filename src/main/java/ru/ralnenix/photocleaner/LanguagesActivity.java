/*
 * Lists the language names in a plain list. A tap stores the code at the same position of
 * language_codes, so the two arrays must be in the same order. MainActivity then starts in a new
 * task that replaces the old one, so every screen is built again in the chosen language.
 */
package ru.ralnenix.photocleaner;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

/**
 * Lists the app's languages. A choice is saved as the "locale" preference that Utils.setLocale
 * reads, and MainActivity starts again in that language.
 */
public class LanguagesActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        setContentView(list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.language_names)));
        list.setOnItemClickListener((parent, view, position, id) -> {
            // commit writes synchronously, so the locale is stored before the restarted
            // MainActivity reads it.
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                    .putString("locale", getResources().getStringArray(R.array.language_codes)[position]).commit();
            startActivity(new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
        });
    }
}
