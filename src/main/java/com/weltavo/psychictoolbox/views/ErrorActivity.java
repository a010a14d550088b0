/*
 * Shows an error text handed over by another screen. Callers put the text in the Intent under
 * ERROR_MESSAGE_KEY, and onCreate copies it into textErrorMessage.
 */
package com.weltavo.psychictoolbox.views;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.weltavo.psychictoolbox.R;

public class ErrorActivity extends AppCompatActivity {
    public static final String ERROR_MESSAGE_KEY = "AppCompatActivity.ERROR_MESSAGE";

    TextView textErrorMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);

        Intent intent = getIntent();
        // Null when the extra is absent, which leaves the text view empty.
        String errorMessage = intent.getStringExtra(ERROR_MESSAGE_KEY);

        textErrorMessage = findViewById(R.id.textErrorMessage);

        textErrorMessage.setText(errorMessage);
    }
}
