package com.quavavel.internetbooster;

import a.p.b_2;

import android.content.SharedPreferences;

public class OptimizationsApp extends b_2 {

    public static SharedPreferences prefs;

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned once at app start; prefs stays null until this onCreate has run.
        prefs = getSharedPreferences("mprefsnameasd", MODE_PRIVATE);

    }
}
