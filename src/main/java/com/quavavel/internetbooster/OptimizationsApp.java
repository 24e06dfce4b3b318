package com.quavavel.internetbooster;

import androidx.multidex.MultiDexApplication;

import android.content.SharedPreferences;

public class OptimizationsApp extends MultiDexApplication {

    public static SharedPreferences prefs;
    /** The running application, for code that holds a resource id but no context. */
    public static OptimizationsApp instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // Assigned once at app start; prefs stays null until this onCreate has run.
        prefs = getSharedPreferences("mprefsnameasd", MODE_PRIVATE);

    }
}
