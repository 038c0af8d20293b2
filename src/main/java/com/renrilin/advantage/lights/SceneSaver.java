/*
 * A stateless singleton that turns a Scene into JSON and sends it to the hub as setScene.
 */
package com.renrilin.advantage.lights;

import android.content.Context;

import com.google.gson.Gson;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.model.Scene;
import com.renrilin.advantage.update.AppState;

/**
 * Hands scenes to the hub: the scene is sent as it is (null fields left out) with the command
 * setScene. The hub runs a scene sent with runNow set, or one sent with only its id and name;
 * a scene with a blank name is deleted; any other scene is stored.
 */
public class SceneSaver {

    private static final SceneSaver instance = new SceneSaver();

    private SceneSaver() {
    }

    public static SceneSaver getInstance() {
        return instance;
    }

    public void saveScene(Context context, Scene scene) {
        String json;
        synchronized (AppState.class) {
            // Serialized under the AppState lock, so the scene isn't read while code holding the
            // same lock changes it; the send happens outside the lock.
            json = new Gson().toJson(scene);
        }
        AppUtils.sendCommand(context, "setScene", "json=" + json);
    }
}
