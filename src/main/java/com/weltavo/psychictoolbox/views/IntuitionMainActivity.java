/*
 * Shows the server's intuition page in a WebView with JavaScript enabled. It exposes a bridge
 * named "Android", so the page's scripts can call showAlert to open a native dialog.
 */
package com.weltavo.psychictoolbox.views;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.weltavo.psychictoolbox.R;
import com.weltavo.psychictoolbox.constants.Constants;

public class IntuitionMainActivity extends AppCompatActivity {
    private static final String INTUITION_URL = Constants.HOST_URL + "/?p=intuition&view=android";
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intuition_main);

        webView = findViewById(R.id.webView);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(INTUITION_URL);
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");
    }

    /**
     * One Builder serves every showAlert call, and each call overwrites the title, message and
     * button before creating a new dialog.
     */
    public static class WebAppInterface {
        private final AlertDialog.Builder builder;

        public WebAppInterface(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /**
         * Display a dialog with an OK button.
         */
        @JavascriptInterface
        public void showAlert(String title, String message) {
            // Scripts call in on the JavaScript bridge thread; dialogs belong to the UI thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                builder.setTitle(title);
                builder.setMessage(message);
                // The button does nothing itself, because the dialog closes on a button press
                // anyway.
                builder.setPositiveButton("Ok", (dialog, which) -> {
                    // Noop button.
                });
                builder.create().show();
            });
        }
    }
}
