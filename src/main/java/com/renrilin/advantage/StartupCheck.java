/*
 * Lets an activity run only when the installed package sits under the product's package prefix.
 * Otherwise it logs the package name, shows a long toast and finishes the activity. It then
 * returns false, so the caller must stop its own set-up.
 */
package com.renrilin.advantage;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.renrilin.advantage.vams.R;

/**
 * The check made before the app starts: only the product's own installation may run. A copy
 * installed under a foreign package is told so and closed.
 */
public final class StartupCheck {

    private static final String TAG = StartupCheck.class.getSimpleName();
    private static final String PRODUCT_PACKAGE = "com.renrilin.advantage.";

    private StartupCheck() {
    }

    public static boolean canStart(Activity activity) {
        // The trailing dot admits only packages beneath the prefix: "com.renrilin.advantage.vams"
        // passes, while "com.renrilin.advantagex" and the bare prefix without a dot do not.
        if (activity.getPackageName().startsWith(PRODUCT_PACKAGE)) {
            return true;
        }
        Log.e(TAG, "not a product installation: " + activity.getPackageName());
        Toast.makeText(activity, R.string.shell_not_supported, Toast.LENGTH_LONG).show();
        // finish() only schedules the close, so the false result is what keeps the caller from
        // going on.
        activity.finish();
        return false;
    }
}
