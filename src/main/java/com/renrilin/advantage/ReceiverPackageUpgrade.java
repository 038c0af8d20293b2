/*
 * Receiver for package-replaced broadcasts: it logs the package name and clears UpgradeManager's
 * checking flag.
 */
package com.renrilin.advantage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * A package on the device was replaced (an app update). The versions are checked again, so an
 * upgrade prompt disappears once the update is in.
 */
public class ReceiverPackageUpgrade extends BroadcastReceiver {

    public ReceiverPackageUpgrade() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Uri data = intent.getData();
        // The package name is the scheme-specific part of the package: URI; with no data an empty
        // name is logged.
        Log.d("ReceiverPackageUpgrade", "package replaced: " + (data == null ? "" : data.getSchemeSpecificPart()));
        // Only the flag is reset here; this method starts no check itself.
        UpgradeManager.getInstance(context).checking.set(false);
    }
}
