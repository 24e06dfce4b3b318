package com.quavavel.internetbooster;

import a.b.k.m;

import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import app.booster.core.SupportWebViewClient;
import app.booster.core.Utils;

import f.s;

import java.util.HashMap;
import java.util.Locale;

public class SupportActivity extends m {

    public String url;
    public WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);

        webView = findViewById(R.id.webview);

        // With no action or no extras there is nothing to load, so the screen closes at once.
        if (getIntent() != null && getIntent().getAction() != null && getIntent().getExtras() != null) {
            String action = getIntent().getAction();

            Bundle data = getIntent().getExtras();

            // An action other than "faq" or "contact" leaves url unset before it is loaded.
            if (action.equals("faq")) {
                url = Utils.getFaqUrl(this);
            } else if (action.equals("contact")) {
                // getString returns null for a missing extra, and that null is passed on as is.
                String email = data.getString("email");
                String firstName = data.getString("firstName");
                String lastName = data.getString("lastName");
                String firebaseToken = data.getString("firebaseToken");

                s httpUrl = new s.a_2()
                        .d("https")
                        .c("support.example")
                        .a(443)
                        .a("ticket")
                        .a("id")
                        .a(email)
                        .a("package")
                        .a(getPackageName())
                        .a("model", Build.MANUFACTURER + " " + Build.MODEL)
                        .a("system", Utils.getSystemInfo())
                        .a("appName", getString(R.string.app_name))
                        .a("firstName", firstName)
                        .a("lastName", lastName)
                        .a("lang", Locale.getDefault().getLanguage())
                        .a("firebaseToken", firebaseToken)
                        .a();

                url = httpUrl.h;
            }

            String log = "url -> " + url;
            Utils.log();

            // The same header map goes with the first load and is handed to the client for later
            // requests.
            HashMap<String, String> extraHeaders = new HashMap<>();
            extraHeaders.put("ticket-system-key", "YOUR_TICKET_SYSTEM_KEY");

            // JavaScript is enabled only on this path, just before the first load.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new SupportWebViewClient(SupportActivity.this, extraHeaders));

            webView.loadUrl(url, extraHeaders);
        } else {
            finish();
        }
    }

    @Override
    public void onPause() {
        Utils.log();

        super.onPause();
    }

    @Override
    public void onStop() {
        Utils.log();

        super.onStop();
        // Finishing on stop keeps the page out of the back stack, so returning always runs
        // onCreate and reloads.
        finish();
    }

    @Override
    public void onDestroy() {
        // Destroy the WebView before super. webView is assigned before the intent check, so it is
        // already set here.
        webView.destroy();
        super.onDestroy();
    }
}
