package com.quavavel.internetbooster;

import androidx.multidex.MultiDexApplication;

import android.content.SharedPreferences;

public class OptimizationsApp extends MultiDexApplication {

    public static SharedPreferences prefs;

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned once at app start; prefs stays null until this onCreate has run.
        prefs = getSharedPreferences("mprefsnameasd", MODE_PRIVATE);

    }
}
