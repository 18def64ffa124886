/*
 * Hosts a LogsFragment in the log frame, giving it the path passed in the launching intent's
 * "FILE_NAME" extra.
 */
package pl.com.galnolix.android.androbonownik.ui.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.gastroset.adapter.LogsFragment;

public class LogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_log);

        // Null when the intent carries no such extra. It is passed on unchecked.
        String path = this.getIntent().getStringExtra("FILE_NAME");
        // Runs on every onCreate, including recreation, and each time puts a fresh fragment into
        // the frame.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.log_content_frame, new LogsFragment(path))
                .commit();
    }
}
