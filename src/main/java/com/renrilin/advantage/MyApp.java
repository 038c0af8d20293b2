/*
 * Stores the application context in a static field in onCreate; getAppContext returns null before
 * that runs.
 */
package com.renrilin.advantage;

import android.app.Application;
import android.content.Context;

/**
 * The application object. Keeps the application context for code that runs without a screen.
 */
public class MyApp extends Application {

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
