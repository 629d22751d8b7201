package com.valrolia.thetamilstatus.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.valrolia.thetamilstatus.MainActivity;
import com.valrolia.thetamilstatus.R;

/**
 * Lists the languages the app offers; the choice is stored in prefs "language" under "locale" and the home
 * screen opens again, which sets itself up in that locale.
 */
public class LanguageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);
        final String[] codes = getResources().getStringArray(R.array.language_codes);
        ListView languagesView = findViewById(R.id.languages);
        languagesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                getSharedPreferences("language", MODE_PRIVATE).edit().putString("locale", codes[position]).commit();
                startActivity(new Intent(LanguageActivity.this, MainActivity.class));
                finish();
            }
        });
    }
}
