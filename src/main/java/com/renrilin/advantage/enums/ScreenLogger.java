/*
 * A lazily created singleton that writes "category: screen" at info level under the ScreenLogger
 * tag. getInstance is synchronized, so first calls made at the same time create only one instance.
 */
package com.renrilin.advantage.enums;

import android.util.Log;

/** Writes each screen the app shows to the log, under its category (e.g. "screenz"). */
public class ScreenLogger {
    private static final String TAG = "ScreenLogger";
    private static ScreenLogger instance;

    public static synchronized ScreenLogger getInstance() {
        if (instance == null) {
            instance = new ScreenLogger();
        }
        return instance;
    }

    public void log(String category, String screen) {
        Log.i(TAG, category + ": " + screen);
    }
}
