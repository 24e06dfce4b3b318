/*
 * Shows a support page in a WebView, chosen by the launching intent's action. "faq" loads a URL
 * from Utils, while "contact" builds one from the sender's details in the extras. The page is
 * loaded with an extra request header. The activity finishes as soon as it stops and destroys its
 * WebView when it is destroyed.
 */
package com.quavavel.internetbooster;

import androidx.appcompat.app.AppCompatActivity;

import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import app.booster.core.SupportWebViewClient;
import app.booster.core.Utils;

import okhttp3.HttpUrl;

import java.util.HashMap;
import java.util.Locale;

public class SupportActivity extends AppCompatActivity {

    public String url;
    public WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);

        webView = findViewById(R.id.webview);

        // Without an action and extras there is nothing to show, so the activity closes at once.
        if (getIntent() != null && getIntent().getAction() != null && getIntent().getExtras() != null) {
            String action = getIntent().getAction();

            Bundle data = getIntent().getExtras();

            if (action.equals("faq")) {
                url = Utils.getFaqUrl(this);
            } else if (action.equals("contact")) {
                String email = data.getString("email");
                String firstName = data.getString("firstName");
                String lastName = data.getString("lastName");
                String firebaseToken = data.getString("firebaseToken");

                // The builder percent-encodes each path segment and query value, so an email or
                // name containing spaces or symbols still yields a valid URL. The device model,
                // system info, app name and language travel as query parameters beside the user's
                // fields.
                HttpUrl httpUrl = new HttpUrl.Builder()
                        .scheme("https")
                        .host("support.example")
                        .port(443)
                        .addPathSegment("ticket")
                        .addPathSegment("id")
                        .addPathSegment(email)
                        .addPathSegment("package")
                        .addPathSegment(getPackageName())
                        .addQueryParameter("model", Build.MANUFACTURER + " " + Build.MODEL)
                        .addQueryParameter("system", Utils.getSystemInfo())
                        .addQueryParameter("appName", getString(R.string.app_name))
                        .addQueryParameter("firstName", firstName)
                        .addQueryParameter("lastName", lastName)
                        .addQueryParameter("lang", Locale.getDefault().getLanguage())
                        .addQueryParameter("firebaseToken", firebaseToken)
                        .build();

                url = httpUrl.toString();
            }

            NetworkOptimizer.logDebug("url -> " + url);

            HashMap<String, String> extraHeaders = new HashMap<>();
            // The same header map goes both to loadUrl, which applies it only to this first
            // request, and to the SupportWebViewClient.
            extraHeaders.put("ticket-system-key", "YOUR_TICKET_SYSTEM_KEY");

            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new SupportWebViewClient(SupportActivity.this, extraHeaders));

            webView.loadUrl(url, extraHeaders);
        } else {
            finish();
        }
    }

    @Override
    public void onPause() {
        NetworkOptimizer.logDebug("onPause");

        super.onPause();
    }

    @Override
    public void onStop() {
        NetworkOptimizer.logDebug("onStop");

        super.onStop();
        // Finishing here ends the activity whenever the screen is left, so coming back needs a new
        // launching intent.
        finish();
    }

    @Override
    public void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
