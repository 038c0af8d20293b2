package com.renrilin.advantage;

import android.app.Activity;

/**
 * The check made before the app starts (ActivityMain.onCreate and onResumeFragments; demo mode
 * passes it). Its callers name no condition for a start, so every start is allowed; the
 * activation gate (ActivityMain.checkActivationState) stays where it is.
 */
public final class StartupCheck {

    private StartupCheck() {
    }

    public static boolean canStart(Activity activity) {
        return true;
    }
}
