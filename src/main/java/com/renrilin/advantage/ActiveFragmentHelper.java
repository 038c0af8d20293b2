/*
 * Keeps two kinds of state. Static fields hold the last screen of each module, the current module
 * and the last setup sub-screen; they are lost with the process or by clear(). The "ui"
 * preferences hold the last shown tag, the setup flags and the stored numbers, which survive
 * restarts. setLastFragmentTag is the one writer of the history and of the setup flags it derives
 * from each tag, while the getters only read. Favourite scenes are one comma-joined string that is
 * rewritten whole on every change. The singleton instance only tracks awaited item updates.
 */
package com.renrilin.advantage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.renrilin.advantage.model.Aircon;
import com.renrilin.advantage.model.LightStore;
import com.renrilin.advantage.update.AppState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Remembers where the user is: the last screen of each module, the screen a shared editor was
 * opened from, setup progress, and the small persistent UI states (preload step, demo step, TSP
 * dialog, filter-clean time, favourite scenes). Persistent values live in the preferences "ui".
 */
public class ActiveFragmentHelper {

    private static final String PREFS = "ui";

    /** Editors opened from several modules; they return to the screen they were opened from. */
    private static final String[] SHARED_EDITORS = {
            "FragmentSceneSetTime", "FragmentSceneSetLocation", "FragmentMonitorEdit", "FragmentAutoActionEdit"};

    /** Start and system-state screens: never a page to return to. */
    private static final List<String> SYSTEM_SCREENS = Arrays.asList(
            "FragmentLoading", "FragmentPreloading", "FragmentPostLoading", "FragmentMultipleSystems",
            "FragmentInCompatible", "FragmentAA4Error", "FragmentActivation", "FragmentUpgradeInstructions",
            "FragmentUpdateWallScreen", "FragmentUpdateScreen", "FragmentStatusInfo");

    /**
     * Matched by exact tag. A tag here becomes lastAirconFragment and the current module.
     * FragmentAirconsSetup is in this list and in AIRCON_SETUP_SCREENS, so it is a module screen
     * and also marks aircon setup.
     */
    private static final List<String> AIRCON_SCREENS = Arrays.asList(
            "FragmentAircon", "FragmentZones", "FragmentPrograms", "FragmentProgramSetTime",
            "FragmentProgramSetDays", "FragmentMultipleAircon", "FragmentAirconMonitors", "FragmentAirconsSetup");

    /**
     * Any of these tags on its own marks aircon setup as in progress, whatever the current module
     * is.
     */
    private static final List<String> AIRCON_SETUP_SCREENS = Arrays.asList(
            "FragmentAirconsSetup", "FragmentZoneSetup", "FragmentZoneRenameAndSetupSensor", "FragmentRenameAircon");

    /** Screens opened from a module's setup page. */
    private static final List<String> SETUP_SCREENS = Arrays.asList(
            "FragmentZoneSetup", "FragmentZoneRenameAndSetupSensor", "FragmentRenameAircon",
            "FragmentAdvanced", "FragmentRenameSystem", "FragmentRemoteAccess", "FragmentRemoteAccessLog",
            "FragmentAdvancedSetup", "FragmentGoogleHome", "FragmentSetupHueSensors", "FragmentSetLocation",
            "FragmentTechSetupPassword", "FragmentTechSetupDealerPin", "FragmentTechSetupDealerPhone",
            "FragmentTechSetupLaunch", "FragmentTechSetupActivationCode", "FragmentTechSetupDMDimOffset");

    /**
     * These defaults are returned until a screen of that module is recorded, and clear() restores
     * the same values.
     */
    private static String lastAirconFragment = "FragmentAircon";
    private static String lastLightsFragment = "FragmentLights";
    private static String lastThingsFragment = "FragmentThingsSummary";
    private static String lastSetupFragment = "";
    private static String currentModule = "";

    /**
     * Created lazily by getInstance and dropped by clear(), so a later getInstance starts with no
     * awaited updates.
     */
    private static ActiveFragmentHelper instance;

    /** Thing id → time (ms) at which a commanded change was sent and its update is awaited. */
    private final Map<String, Long> expectedItemUpdates = new HashMap<>();

    /**
     * Every access opens the same named preferences. Writes use apply(), which Android makes
     * visible to later reads in the process at once and stores on disk in the background.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

// ----------------------------------------------------------------------------------------------
// Screen history
// ----------------------------------------------------------------------------------------------

    private static boolean isSharedEditor(String tag) {
        // Matching is by substring, so a longer tag that contains an editor name also counts as
        // that editor.
        for (String editor : SHARED_EDITORS) {
            if (tag.contains(editor)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isHelp(String tag) {
        // A help tag is stored as the active name but touches no module history. Without the early
        // return that follows this check, "FragmentLightsHelp" would become lastLightsFragment,
        // because lights tags are matched by substring.
        return tag.endsWith("Help");
    }

    /**
     * Records a screen being shown. A shared editor leaves the record alone, so the screen it was
     * opened from stays the active one until the user goes elsewhere.
     */
    public static synchronized void setLastFragmentTag(Context context, String tag) {
        // Null, empty, editor and system tags change nothing, not even the stored tag, so
        // getActiveFragmentName keeps naming the screen beneath them.
        if (tag == null || tag.isEmpty() || isSharedEditor(tag) || SYSTEM_SCREENS.contains(tag)) {
            return;
        }
        // The tag is written before the help check, so a help screen does become the active
        // fragment name.
        prefs(context).edit().putString("lastFragmentTag", tag).apply();
        if (isHelp(tag)) {
            return;
        }

        // module stays true only for the three modules. Aircon tags match by exact list entry;
        // lights and things tags match by substring, so their setup pages FragmentLightsSetup and
        // FragmentThingsSetup also count as module screens.
        boolean module = true;
        if (AIRCON_SCREENS.contains(tag)) {
            lastAirconFragment = tag;
        } else if (tag.contains("FragmentLights")) {
            lastLightsFragment = tag;
        } else if (tag.contains("FragmentThings")) {
            lastThingsFragment = tag;
        } else {
            module = false;
        }
        // A module screen, setup pages included, becomes the current module and clears the setup
        // sub-screen. A sub-screen is remembered only while the current module ends with "Setup".
        // For example, FragmentRenameSystem shown after FragmentThingsSetup is kept, but shown
        // after FragmentLights it is not.
        if (module) {
            currentModule = tag;
            lastSetupFragment = "";
        } else if (currentModule.endsWith("Setup") && SETUP_SCREENS.contains(tag)) {
            lastSetupFragment = tag;
        }

        // The three flags are recomputed only for module screens and setup sub-screens; other
        // screens leave them as they are. Each flag is true when the tag is that module's setup
        // page, or is a sub-screen while that page is the current module. For example,
        // FragmentZoneSetup sets the aircon flag, and FragmentLights clears all three.
        if (module || SETUP_SCREENS.contains(tag)) {
            boolean inAircon = AIRCON_SETUP_SCREENS.contains(tag)
                    || (!module && currentModule.equals("FragmentAirconsSetup"));
            // The old flag is read before setInAirconSetup overwrites it, so the uid is captured
            // only on entering aircon setup. Moving between sub-screens keeps the aircon that
            // setup began with. With no current aircon or uid, "" is stored.
            if (inAircon && !isInAirconSetup(context)) {
                String uid = "";
                synchronized (AppState.class) {
                    Aircon aircon = AppState.getInstance().getCurrentAircon();
                    if (aircon != null && aircon.info != null && aircon.info.uid != null) {
                        uid = aircon.info.uid;
                    }
                }
                prefs(context).edit().putString("setupAirconUid", uid).apply();
            }
            setInAirconSetup(context, inAircon);
            setInLightsSetup(context, tag.equals("FragmentLightsSetup")
                    || (!module && currentModule.equals("FragmentLightsSetup")));
            setInThingsSetup(context, tag.equals("FragmentThingsSetup")
                    || (!module && currentModule.equals("FragmentThingsSetup")));
        }
    }

    /**
     * The screen the user is working from: the last screen shown that is not a shared editor
     * (for an editor, the list it was opened from). Never null.
     */
    public static String getActiveFragmentName(Context context) {
        // Before any screen has been recorded, "FragmentThingsSummary" is returned.
        return prefs(context).getString("lastFragmentTag", "FragmentThingsSummary");
    }

    /** The module screen most recently shown (aircon, lights or things, setup pages included). */
    public static synchronized String getCurrentModule() {
        return currentModule;
    }

    public static synchronized String getLastAirconFragment() {
        return lastAirconFragment;
    }

    public static synchronized String getLastLightsFragment() {
        return lastLightsFragment;
    }

    public static synchronized String getLastThingsFragment() {
        return lastThingsFragment;
    }

    /** The setup sub-screen last shown from a setup page, or "" when that page itself was last. */
    public static synchronized String getLastSetupFragment() {
        return lastSetupFragment;
    }

// ----------------------------------------------------------------------------------------------
// Setup progress
// ----------------------------------------------------------------------------------------------

    public static boolean isInAirconSetup(Context context) {
        return prefs(context).getBoolean("inAirconSetup", false);
    }

    public static void setInAirconSetup(Context context, boolean inSetup) {
        prefs(context).edit().putBoolean("inAirconSetup", inSetup).apply();
    }

    /** The aircon being set up when aircon setup was entered. */
    public static String getSetupAirconUid(Context context) {
        // Written only by setLastFragmentTag on entering aircon setup. Nothing here clears it when
        // setup ends, so it holds the last aircon set up.
        return prefs(context).getString("setupAirconUid", "");
    }

    public static boolean isInLightsSetup(Context context) {
        return prefs(context).getBoolean("inLightsSetup", false);
    }

    public static void setInLightsSetup(Context context, boolean inSetup) {
        prefs(context).edit().putBoolean("inLightsSetup", inSetup).apply();
    }

    public static boolean isInThingsSetup(Context context) {
        return prefs(context).getBoolean("inThingsSetup", false);
    }

    public static void setInThingsSetup(Context context, boolean inSetup) {
        prefs(context).edit().putBoolean("inThingsSetup", inSetup).apply();
    }

// ----------------------------------------------------------------------------------------------
// Stored states
// ----------------------------------------------------------------------------------------------

    /** 4 = preloading done. */
    public static int getPreloadState(Context context) {
        return prefs(context).getInt("preloadState", 0);
    }

    public static void setPreloadState(Context context, int state) {
        prefs(context).edit().putInt("preloadState", state).apply();
    }

    /** 2 = never show the "TSP app needs update" dialog again. */
    public static int getTspDialogState(Context context) {
        return prefs(context).getInt("tspDialogState", 0);
    }

    public static void setTspDialogState(Context context, int state) {
        prefs(context).edit().putInt("tspDialogState", state).apply();
    }

    /** The demo system shown on a demo device (0..12). */
    public static int getDemoState(Context context) {
        return prefs(context).getInt("demoState", 0);
    }

    public static void setDemoState(Context context, int state) {
        prefs(context).edit().putInt("demoState", state).apply();
    }

    /** Epoch ms at which the filter-clean reminder is due; 0 when none is set. */
    public static long getFilterCleanTime(Context context) {
        return prefs(context).getLong("filterCleanTime", 0);
    }

    public static void setFilterCleanTime(Context context, long time) {
        prefs(context).edit().putLong("filterCleanTime", time).apply();
    }

    /** The hub address set up for a MyPlus panel ("" when none). */
    public static String getMyPlusConfig(Context context) {
        return prefs(context).getString("myPlusConfig", "");
    }

    /** The setting that keeps the chosen system out of the local SystemStore. */
    public static boolean isLocalStoreDisabled(Context context) {
        return prefs(context).getBoolean("localStoreDisabled", false);
    }

// ----------------------------------------------------------------------------------------------
// Favourite scenes (ordered, at most LightStore.MAX_NO_OF_FAVOURITE_SCENES)
// ----------------------------------------------------------------------------------------------

    private static List<String> favourites(Context context) {
        // An empty stored string is handled on its own, because splitting "" yields one empty id.
        // Ids round-trip only if they contain no comma.
        String stored = prefs(context).getString("favouriteScenes", "");
        List<String> ids = new ArrayList<>();
        if (!stored.isEmpty()) {
            ids.addAll(Arrays.asList(stored.split(",")));
        }
        return ids;
    }

    private static void saveFavourites(Context context, List<String> ids) {
        prefs(context).edit().putString("favouriteScenes", TextUtils.join(",", ids)).apply();
    }

    public static synchronized boolean isFavouriteScene(Context context, String sceneId) {
        // A null id is never a favourite.
        return sceneId != null && favourites(context).contains(sceneId);
    }

    /** Stars or un-stars a scene. Returns false when nothing changed (the maximum is reached). */
    public static synchronized boolean toggleFavouriteScene(Context context, String sceneId) {
        // Removal is tried first, so a starred scene is always un-starred, even when the list is
        // full. A new id is appended at the end, which keeps the starring order, and duplicates
        // cannot arise. Example: at the maximum, starring an unstarred id returns false and stores
        // nothing.
        List<String> ids = favourites(context);
        if (ids.remove(sceneId)) {
            saveFavourites(context, ids);
            return true;
        }
        if (sceneId == null || ids.size() >= LightStore.MAX_NO_OF_FAVOURITE_SCENES) {
            return false;
        }
        ids.add(sceneId);
        saveFavourites(context, ids);
        return true;
    }

    /**
     * Unlike toggle this never adds, and an unknown id leaves the preferences unwritten.
     */
    public static synchronized void removeSceneId(Context context, String sceneId) {
        List<String> ids = favourites(context);
        if (ids.remove(sceneId)) {
            saveFavourites(context, ids);
        }
    }

// ----------------------------------------------------------------------------------------------
// Instance: pending item updates
// ----------------------------------------------------------------------------------------------

    public static synchronized ActiveFragmentHelper getInstance() {
        // Lazy creation holds the class lock that clear() also takes, so creating and dropping the
        // instance cannot interleave.
        if (instance == null) {
            instance = new ActiveFragmentHelper();
        }
        return instance;
    }

    /** Notes that a command for the thing was sent and its changed state is awaited from the hub. */
    public void expectItemUpdate(Context context, String thingId) {
        // The map has its own lock, separate from the class lock. Sending again for the same id
        // overwrites the entry with the newer send time.
        synchronized (expectedItemUpdates) {
            expectedItemUpdates.put(thingId, System.currentTimeMillis());
        }
    }

    /** Forgets the in-memory history (the persistent values stay). */
    public static synchronized void clear() {
        // Resets to the same values as the field initialisers. Dropping the instance also forgets
        // all awaited updates.
        lastAirconFragment = "FragmentAircon";
        lastLightsFragment = "FragmentLights";
        lastThingsFragment = "FragmentThingsSummary";
        lastSetupFragment = "";
        currentModule = "";
        instance = null;
    }
}
