/*
 * Four fixed master scenes, s1 to s4, with no lights, plus a length test that tells a master id
 * from a user scene id.
 */
package com.renrilin.advantage.model;

/**
 * The four master scenes. Each constant is a scene with the master id; lists fall back to these
 * when the hub has not sent the master scene yet.
 */
public final class MasterSceneId {
    public static final Scene SCENE_MY_WELCOME = new Scene("s1", "MyWelcome", null);
    public static final Scene SCENE_MY_GOODBYE = new Scene("s2", "MyGoodbye", null);
    public static final Scene SCENE_MY_ECO = new Scene("s3", "MyEco", null);
    public static final Scene SCENE_MY_SUNSET = new Scene("s4", "MySunset", null);

    private MasterSceneId() {
    }

    /** Master ids are short ("s1" to "s4"); user scene ids are longer. */
    static boolean isMasterId(String id) {
        // Any id shorter than four characters counts as a master id, so "s1" passes and "s10001"
        // fails; null never passes.
        return id != null && id.length() < 4;
    }
}
