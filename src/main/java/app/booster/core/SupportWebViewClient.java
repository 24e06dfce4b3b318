package app.booster.core;

import android.app.Activity;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;

/**
 * Keeps every later page load of the support screen in its WebView, sent with the same headers as
 * the first one.
 */
public class SupportWebViewClient extends WebViewClient {

    private final Activity activity;
    private final HashMap<String, String> headers;

    public SupportWebViewClient(Activity activity, HashMap<String, String> headers) {
        this.activity = activity;
        this.headers = headers;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        view.loadUrl(request.getUrl().toString(), headers);
        return true;
    }
}
