/*
 * Helpers for the app drawer. The page index is kept in the private app_drawer SharedPreferences
 * file, the column count is computed from display metrics, and getString passes its text through
 * unchanged.
 */
package com.renrilin.advantage.drawer.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

/**
 * Small helpers of the app drawer: the page it was left on (kept in SharedPreferences) and the
 * number of list columns that fit the screen.
 */
public final class DrawerUtils {

    public static final String PREF_KEY_PAGE = "app_drawer_page";

    private static final String PREFS_NAME = "app_drawer";

    private DrawerUtils() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The page saved under key: 0 (apps) unless 1 (settings) was saved.
     */
    public static int getSavedPage(Context context, String key) {
        // Any stored value other than 1, for example 2 or -1, reads back as 0, so callers only
        // ever get 0 or 1.
        return prefs(context).getInt(key, 0) == 1 ? 1 : 0;
    }

    public static void savePage(Context context, String key, int page) {
        // apply writes to disk in the background, but a getSavedPage made right afterwards already
        // sees the new value.
        prefs(context).edit().putInt(key, page).apply();
    }

    /**
     * How many columns of widthDp (in dp) fit the screen's width.
     */
    public static int getColumnCountForWidth(Context context, float widthDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float screenWidthDp = metrics.widthPixels / metrics.density;
        // The result is truncated: 800 px at density 2 is 400 dp, which fits 3 columns of 120 dp.
        // A widthDp wider than the screen gives 0.
        return (int) (screenWidthDp / widthDp);
    }

    /**
     * Returns text as it is given.
     */
    public static String getString(String text) {
        return text;
    }
}
