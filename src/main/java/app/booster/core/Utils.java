package app.booster.core;

import android.content.Context;
import android.os.Build;

/**
 * Helpers for the support screen: the FAQ page's address and a short text of the Android version.
 */
public class Utils {

    /**
     * The FAQ page on the support host that the contact ticket URL uses, for this app's package.
     */
    public static String getFaqUrl(Context context) {
        return "https://support.example/faq?package=" + context.getPackageName();
    }

    /**
     * For example "Android 15 (API 35)".
     */
    public static String getSystemInfo() {
        return "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }
}
