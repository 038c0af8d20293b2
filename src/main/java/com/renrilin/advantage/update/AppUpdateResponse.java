package com.renrilin.advantage.update;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * Update information for each app, keyed by app
 */
public class AppUpdateResponse {

    /**
     * Starts empty, so a response with no "apps" key yields an empty map rather than null.
     */
    @SerializedName("apps")
    public HashMap<String, AppUpdateInfo> apps = new HashMap<>();

}
