/*
 * isUpdateNeeded reads the version through HubCheck.serviceVersion. A missing service gives -1 and
 * so false, which means only an installed version from 0 to 9 needs an update.
 */
package com.renrilin.advantage.enums;

import android.content.Context;

/** Whether the panel's companion service (HubCheck.SERVICE_PACKAGE) is installed in a version older than this app needs. */
public class ServiceUpdateCheck {
    /** Oldest companion service version this app works with. */
    static final long MIN_SERVICE_VERSION = 10;

    public boolean isUpdateNeeded(Context context) {
        long version = HubCheck.serviceVersion(context);
        return version >= 0 && version < MIN_SERVICE_VERSION;
    }
}
