package com.renrilin.advantage.update;

import com.google.gson.annotations.SerializedName;

/**
 * Update information for a single app
 */
public class AppUpdateInfo {

    @SerializedName("version")
    public Integer version;

    /**
     * Gson keeps this false when the JSON omits forceUpdate, but an explicit null gives null.
     */
    @SerializedName("forceUpdate")
    public Boolean forceUpdate = false;

}
