/*
 * Hosts every screen of the app as a fragment in one main view, choosing each one by a string tag.
 * Requests go through showFragment or showFragmentWithArg, then scheduleFragmentChange, then the
 * shared DelayedFragmentChange runnable, and finally replaceFragment, with a 100 ms lock between
 * changes. Swipes (SwipeNavigator) and the back key turn the current tag into a neighbouring tag.
 * On resume, processLaunchIntent either loads a demo system or posts StartupTask; StartupTask,
 * ChooseDevicesTask, checkStoredSystem and DataReceiver then pick a system, and useDevice checks
 * it and navigates. The static runnables and receivers reach the activity only through the weak
 * mainActivityRef, and the static atomic flags carry state across lifecycle calls and activity
 * instances.
 */
package com.renrilin.advantage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.emoji.bundled.BundledEmojiCompatConfig;
import androidx.emoji.text.EmojiCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrilin.advantage.aircon.AirconFragment;
import com.renrilin.advantage.aircon.AirconHelpFragment;
import com.renrilin.advantage.aircon.AirconUtils;
import com.renrilin.advantage.aircon.AirconZonesFragment;
import com.renrilin.advantage.aircon.AirconsSetupFragment;
import com.renrilin.advantage.aircon.MultipleAirconFragment;
import com.renrilin.advantage.aircon.ProgramSetDaysFragment;
import com.renrilin.advantage.aircon.ProgramSetTimeFragment;
import com.renrilin.advantage.aircon.RenameAirconFragment;
import com.renrilin.advantage.aircon.ZoneRenameAndSetupSensorFragment;
import com.renrilin.advantage.aircon.ZoneSetupFragment;
import com.renrilin.advantage.comms.CommunicationClient;
import com.renrilin.advantage.comms.CommunicationEndpoint;
import com.renrilin.advantage.config.TechSetupActivationCodeFragment;
import com.renrilin.advantage.config.TechSetupDealerPhoneFragment;
import com.renrilin.advantage.config.TechSetupDealerPinFragment;
import com.renrilin.advantage.config.TechSetupDimOffsetFragment;
import com.renrilin.advantage.config.TechSetupLaunchFragment;
import com.renrilin.advantage.config.TechSetupPasswordFragment;
import com.renrilin.advantage.drawer.fragment.AppDrawerPagerFragment;
import com.renrilin.advantage.enums.AcState;
import com.renrilin.advantage.enums.AirconMode;
import com.renrilin.advantage.enums.HubCheck;
import com.renrilin.advantage.enums.ScreenLogger;
import com.renrilin.advantage.enums.ServiceUpdateCheck;
import com.renrilin.advantage.lights.DemoSystemLoader;
import com.renrilin.advantage.lights.LightScenesFragment;
import com.renrilin.advantage.lights.LightsAlarmSetTimeFragment;
import com.renrilin.advantage.lights.LightsFragment;
import com.renrilin.advantage.lights.LightsGroupsRenameFragment;
import com.renrilin.advantage.lights.LightsHelpFragment;
import com.renrilin.advantage.lights.LightsRenameLightFragment;
import com.renrilin.advantage.lights.LightsSetupFragment;
import com.renrilin.advantage.lights.LightsWizardFragment;
import com.renrilin.advantage.lights.SceneEditFragment;
import com.renrilin.advantage.lights.SceneTimesFragment;
import com.renrilin.advantage.lights.SetLocationFragment;
import com.renrilin.advantage.manager.AirconStore;
import com.renrilin.advantage.manager.AlarmStore;
import com.renrilin.advantage.manager.AllDeviceConnectionManager;
import com.renrilin.advantage.manager.AwsConnectionManager;
import com.renrilin.advantage.manager.ConfigDownloader;
import com.renrilin.advantage.manager.FirebaseConnectionManager;
import com.renrilin.advantage.manager.GroupStore;
import com.renrilin.advantage.manager.HubSettings;
import com.renrilin.advantage.model.LightStore;
import com.renrilin.advantage.model.MonitorStore;
import com.renrilin.advantage.manager.NativeConnectionManager;
import com.renrilin.advantage.manager.RampTiming;
import com.renrilin.advantage.manager.RampTimingV2;
import com.renrilin.advantage.model.SceneStore;
import com.renrilin.advantage.manager.SensorStore;
import com.renrilin.advantage.manager.SystemStore;
import com.renrilin.advantage.manager.ThingStore;
import com.renrilin.advantage.model.Aircon;
import com.renrilin.advantage.model.SystemData;
import com.renrilin.advantage.model.TspErrorCode;
import com.renrilin.advantage.monitor.AutoActionEditFragment;
import com.renrilin.advantage.monitor.MonitorEditFragment;
import com.renrilin.advantage.monitor.MonitorEditPhoneFragment;
import com.renrilin.advantage.monitor.MonitorsFragment;
import com.renrilin.advantage.things.ThingsFragment;
import com.renrilin.advantage.things.ThingsGroupsRenameFragment;
import com.renrilin.advantage.things.ThingsHelpFragment;
import com.renrilin.advantage.things.ThingsRenameFragment;
import com.renrilin.advantage.things.ThingsRenameListFragment;
import com.renrilin.advantage.things.ThingsSetupFragment;
import com.renrilin.advantage.things.ThingsSummaryFragment;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/***
 * Main activity and root of the app.  Switches fragments.
 *
 */
public class ActivityMain extends AppConfig implements SystemStatus.IRefreshable, View.OnClickListener {
    /**
     * Only scheduleFragmentChange touches this flag in this class: it clears it whenever any tag
     * other than "FragmentMultipleAircon" is requested. Nothing here sets it to true.
     */
    public static final AtomicBoolean multipleAirconShown = new AtomicBoolean(false);

    /**
     * These three flags follow the same rule as multipleAirconShown. scheduleFragmentChange clears
     * each one unless the requested tag is its own screen, including the phone variants for scene
     * time and monitor edit.
     */
    public static final AtomicBoolean lightsAlarmShown = new AtomicBoolean(false);
    public static final AtomicBoolean sceneTimeShown = new AtomicBoolean(false);
    public static final AtomicBoolean monitorEditShown = new AtomicBoolean(false);
    /**
     * Holds the argument of the most recent request: showFragment stores "" and
     * showFragmentWithArg stores its argument. onConfigurationChanged reads it back so the rebuilt
     * screen gets the same argument it was first shown with.
     */
    public static final AtomicReference<String> fragmentArgument = new AtomicReference<>("");

    /**
     * Set at the very start of onCreate, even when the startup check then quits early. Cleared
     * near the end of onDestroy.
     */
    public static final AtomicBoolean isCreated = new AtomicBoolean(false);
    /**
     * Starts true. In this class only onDestroy writes it, setting it back to true.
     */
    public static final AtomicBoolean isInBackground = new AtomicBoolean(true);

    public static final Object sessionLock = new Object();

    /**
     * Gates every fragment transaction. It is true until onResumeFragments passes the startup
     * check, and onPause, onSaveInstanceState and onDestroy set it back to true. While it is true,
     * replaceFragment and setupLayout commit nothing and ChooseDevicesTask stops, because
     * committing after onSaveInstanceState throws IllegalStateException.
     */
    public static AtomicBoolean stateSaved = new AtomicBoolean(true);
    /**
     * A weak reference, so the static runnables and receivers never keep a destroyed activity
     * alive. onCreate sets it only after the startup check passes, and onDestroy sets it to null.
     * Always read it through getActivityOrNull.
     */
    public static WeakReference<ActivityMain> mainActivityRef;
    private static final String logTag = ActivityMain.class.getSimpleName();
    /**
     * A global broadcast, sent with sendBroadcast from onResumeFragments, StartupTask and
     * useDevice.
     */
    private static final Intent hideUiIntent = new Intent("com.renrilin.advantage.HIDE_UI");
    /**
     * An empty string means not yet known. getAppPackage fills it lazily from the application
     * context, and onCreate sets it directly.
     */
    private static final AtomicReference<String> packageName = new AtomicReference<>("");
    /**
     * Set to true when useDevice rejects the system or DataReceiver shows the AA4 screen. Nothing
     * in this class clears it, so the AA4 screen appears at most once per process.
     */
    public static final AtomicBoolean incompatibleSystem = new AtomicBoolean(false);
    /**
     * The no-argument Handler binds to the Looper of the thread that creates the activity, which
     * is the main thread. Every runnable posted here therefore runs on the UI thread, together
     * with the lifecycle methods and the receivers.
     */
    public final Handler handler = new Handler();
    /**
     * Each task is a single instance, so handler.removeCallbacks can cancel any pending post of it
     * by identity before it is posted again.
     */
    private final StartupTask startupTask = new StartupTask();
    private final ChooseDevicesTask chooseDevicesTask = new ChooseDevicesTask();
    private final FragmentChangeUnlocker unlockTask = new FragmentChangeUnlocker();
    private final DelayedFragmentChange fragmentChangeTask = new DelayedFragmentChange();
    private final CloseAppReceiver closeAppReceiver = new CloseAppReceiver();
    private final DataReceiver dataReceiver = new DataReceiver();
    private final SwipeNavigator swipeListener = new SwipeNavigator();
    private final ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
    private final ReceiverDataUartOld oldUartReceiver = new ReceiverDataUartOld();
    private final ReceiverPackageUpgrade packageReceiver = new ReceiverPackageUpgrade();
    /**
     * A new instance is created on every onResumeFragments, after the previous one's pending post
     * has been removed.
     */
    private LightsRampTask lightsRampTask;
    private LightsRampV2Task lightsRampV2Task;
    /**
     * Created on first use by startCommunication, which only wall panels reach. onDestroy stops it
     * and sets it to null.
     */
    private CommunicationClient communicationClient;
    private Dialog notificationDialog;
    private Dialog filterCleanDialog;
    private Dialog tspUpdateDialog;
    private Dialog hueBridgeDialog;
    /**
     * False for 100 ms after each scheduled change, until FragmentChangeUnlocker runs. While it is
     * false, the next change is delayed by 100 ms instead of being posted at once.
     */
    private boolean fragmentChangeAllowed = true;
    /**
     * Set by setupLayout after it empties the fragment back stack. It makes the next
     * replaceFragment rebuild the screen even when the tag equals currentFragmentTag, and that
     * call consumes it.
     */
    private boolean forceReplace = false;
    /**
     * Stays false when communicationClient.start throws, so the next resume tries again.
     */
    private boolean communicationStarted = false;

    /**
     * Posted 60 s after onCreate, on wall panels that are not in demo mode only.
     */
    private final MinuteTicker minuteTask = new MinuteTicker();

    /**
     * A self-repeating, once-a-minute poll. When no activity is reachable it does nothing and does
     * not repost, so the chain ends.
     */
    private static class MinuteTicker implements Runnable {
        @Override
        public void run() {
            ActivityMain main = ActivityMain.getInstance();
            if (main != null) {
                Log.d(logTag, "DBG Runnable Tick - 1 minute");
                // The next tick is queued before any of the work below runs.
                main.handler.postDelayed(this, 60 * 1000);

                AllDeviceConnectionManager allDeviceConManager = AllDeviceConnectionManager.getInstance();
                NativeConnectionManager nativeConManager = NativeConnectionManager.getInstance();
                AwsConnectionManager awsConManager = AwsConnectionManager.getInstance();
                FirebaseConnectionManager firebaseComManager = FirebaseConnectionManager.getInstance();

                // The native connection is registered on every tick. The second connection is
                // registered only when the package name contains "myair5".
                allDeviceConManager.register(main, nativeConManager.getConnection());
                if (getAppPackage().contains("myair5")) {
                    allDeviceConManager.register(main, awsConManager.getConnection(main));
                }

                // Skipped while appStatus is 3. That is the value DataReceiver sets when it takes
                // the first system on a wall panel, and the value useDevice sets when old tracking
                // data is found.
                if (AppState.appStatus.get() != 3) {
                    AppUtils.requestSystemData(main);
                }

                // Every tick runs this fixed sequence of native requests and polls, in the same
                // order.
                nativeConManager.checkDestinationUrl(main);
                nativeConManager.requestCloudUpdate(main);
                nativeConManager.requestAppStatus(main);
                nativeConManager.pollHub(main);
                nativeConManager.pollLights(main);
                nativeConManager.pollThings(main);

                if (getAppPackage().contains("myair5")) {
                    // Reads the monitor data under the MonitorStore class lock, the same lock that
                    // every other monitor access in this class uses.
                    synchronized (MonitorStore.class) {
                        nativeConManager.syncMonitors(main, MonitorStore.getData(main));
                    }

                    nativeConManager.requestAppsStatus(main);

                    if (!AppUtils.isMyPlus()) {
                        awsConManager.requestCloudUpdate(main);
                    }
                }

                // Monitors are uploaded and checked only when at least one monitor exists.
                synchronized (MonitorStore.class) {
                    if (MonitorStore.getData(main).myMonitors.monitors.size() > 0) {
                        firebaseComManager.uploadMonitors(main);
                        firebaseComManager.checkMonitors(main);
                    }
                }
            }
        }
    }

    /**
     * Maps the current tag to the next or previous page in the same module. Next uses
     * slide_out_left and previous uses slide_out_right. Any tag without a case leaves the screen
     * as it is. For example, a lights-only system (no aircons, no things tab, lights tab drawn)
     * cycles Lights → Scenes → Monitors → Setup → Summary → Lights.
     */
    private static class SwipeNavigator implements SwipeView.IPageChangeListener {

        /***
         * Moves to the NEXT fragment
         */
        @Override
        public void onNextPage() {
            ActivityMain main = ActivityMain.getInstance();
            if (main != null) {
                // Reads the shared current tag. replaceFragment sets it only when a change is
                // actually committed.
                switch (AppConfig.currentFragmentTag.get()) {
                    // With the things tab drawn, the lights cycle shrinks to Lights ↔ Setup: from
                    // Setup, the lights-only condition fails, so it returns to Lights.
                    case "FragmentLights":
                        synchronized (AppState.class) {
                            AppState appState = AppState.getInstance();
                            if (appState.data.system.drawThingsTab) {
                                main.showFragment("FragmentLightsSetup", R.anim.slide_out_left);
                            } else {
                                main.showFragment("FragmentLightsScenes", R.anim.slide_out_left);
                            }
                        }
                        break;
                    case "FragmentLightsSummary":
                        main.showFragment("FragmentLights", R.anim.slide_out_left);
                        break;
                    case "FragmentLightsScenes":
                        main.showFragment("FragmentLightsMonitors", R.anim.slide_out_left);
                        break;
                    case "FragmentLightsMonitors":
                        main.showFragment("FragmentLightsSetup", R.anim.slide_out_left);
                        break;
                    // The Summary page is part of the lights cycle only when the system is
                    // lights-only: no aircons, no things tab, and the lights tab drawn.
                    case "FragmentLightsSetup":
                        synchronized (AppState.class) {
                            AppState appState = AppState.getInstance();
                            if (!appState.data.system.hasAircons && !appState.data.system.drawThingsTab && appState.data.system.drawLightsTab) {
                                main.showFragment("FragmentLightsSummary", R.anim.slide_out_left);
                            } else {
                                main.showFragment("FragmentLights", R.anim.slide_out_left);
                            }
                        }
                        break;
                    // The Things page, and the Things Setup page, take part in the cycle only when
                    // hasThings is true with a non-empty list, or hasSensors is true with a
                    // non-empty list. A null Boolean counts as false. Without either, the cycle is
                    // Summary → Scenes → Monitors → Summary.
                    case "FragmentThingsSummary":
                        synchronized (AppState.class) {
                            AppState appState = AppState.getInstance();
                            if ((appState.data.system.hasThings != null && appState.data.system.hasThings && appState.data.myThings.things.size() > 0) ||
                                    (appState.data.system.hasSensors != null && appState.data.system.hasSensors && appState.data.mySensors.sensors.size() > 0))
                                main.showFragment("FragmentThings", R.anim.slide_out_left);
                            else
                                main.showFragment("FragmentThingsScenes", R.anim.slide_out_left);
                        }
                        break;
                    case "FragmentThings":
                        main.showFragment("FragmentThingsScenes", R.anim.slide_out_left);
                        break;
                    case "FragmentThingsScenes":
                        main.showFragment("FragmentThingsMonitors", R.anim.slide_out_left);
                        break;
                    case "FragmentThingsMonitors":
                        synchronized (AppState.class) {
                            AppState appState = AppState.getInstance();
                            if ((appState.data.system.hasThings != null && appState.data.system.hasThings && appState.data.myThings.things.size() > 0) ||
                                    (appState.data.system.hasSensors != null && appState.data.system.hasSensors && appState.data.mySensors.sensors.size() > 0))
                                main.showFragment("FragmentThingsSetup", R.anim.slide_out_left);
                            else
                                main.showFragment("FragmentThingsSummary", R.anim.slide_out_left);
                        }
                        break;
                    case "FragmentThingsSetup":
                        main.showFragment("FragmentThingsSummary", R.anim.slide_out_left);
                        break;
                    // FULL_AIRCON_CONTROL decides whether FragmentAircon is in the aircon cycle at
                    // all. Without it, Setup wraps around to Zones.
                    case "FragmentAirconsSetup":
                        if (AppUtils.hasFeature(AppUtils.Feature.FULL_AIRCON_CONTROL))
                            main.showFragment("FragmentAircon", R.anim.slide_out_left);
                        else
                            main.showFragment("FragmentZones", R.anim.slide_out_left);
                        break;
                    // Zones goes on to Programs only with the SCENES feature, exactly one aircon
                    // (a count of 0 also falls into this branch) and no things tab. Otherwise it
                    // jumps straight to AirconsSetup.
                    case "FragmentZones":
                        if (AppUtils.hasFeature(AppUtils.Feature.SCENES)) {
                            synchronized (AppState.class) {
                                AppState appState = AppState.getInstance();
                                if (appState.data.system.noOfAircons > 1) {
                                    main.showFragment("FragmentAirconsSetup", R.anim.slide_out_left);
                                } else {
                                    if (appState.data.system.drawThingsTab)
                                        main.showFragment("FragmentAirconsSetup", R.anim.slide_out_left);
                                    else
                                        main.showFragment("FragmentPrograms", R.anim.slide_out_left);
                                }
                            }
                        } else {
                            main.showFragment("FragmentAirconsSetup", R.anim.slide_out_left);
                        }
                        break;
                    // With EVENTS, only a single-aircon system moves on to the monitors page. With
                    // more aircons, a swipe here does nothing. Example for a single aircon with
                    // every feature and no things tab: Aircon → Zones → Programs → AirconMonitors
                    // → AirconsSetup → Aircon.
                    case "FragmentPrograms":
                        if (AppUtils.hasFeature(AppUtils.Feature.EVENTS)) {
                            synchronized (AppState.class) {
                                if (AppState.getInstance().data.system.noOfAircons == 1)
                                    main.showFragment("FragmentAirconMonitors", R.anim.slide_out_left);
                            }
                        } else {
                            main.showFragment("FragmentAirconsSetup", R.anim.slide_out_left);
                        }
                        break;
                    // Only a single-aircon system swipes on from the monitors page.
                    case "FragmentAirconMonitors":
                        synchronized (AppState.class) {
                            if (AppState.getInstance().data.system.noOfAircons == 1)
                                main.showFragment("FragmentAirconsSetup", R.anim.slide_out_left);
                        }
                        break;
                    case "FragmentAircon":
                        main.showFragment("FragmentZones", R.anim.slide_out_left);
                        break;

                    default:
                        break;
                }
            }
        }

        /***
         * Moves to the PREVIOUS fragment
         */
        @Override
        public void onPreviousPage() {
            ActivityMain main = ActivityMain.getInstance();
            if (main != null) {
                // Each case reverses the matching case of onNextPage, so swiping back and forth
                // returns to the same page.
                switch (AppConfig.currentFragmentTag.get()) {
                    // The reverse of the lights cycle: with the things tab drawn, Setup goes back
                    // to Lights; otherwise it goes back through Monitors.
                    case "FragmentLightsSetup":
                        synchronized (AppState.class) {
                            if (AppState.getInstance().data.system.drawThingsTab) {
                                main.showFragment("FragmentLights", R.anim.slide_out_right);
                            } else {
                                main.showFragment("FragmentLightsMonitors", R.anim.slide_out_right);
                            }
                        }

                        break;
                    case "FragmentLightsSummary":
                        main.showFragment("FragmentLightsSetup", R.anim.slide_out_right);
                        break;
                    // A lights-only system wraps from Lights back to Summary. Any other system
                    // wraps back to Setup.
                    case "FragmentLights":
                        synchronized (AppState.class) {
                            AppState appState = AppState.getInstance();
                            if (!appState.data.system.hasAircons && !appState.data.system.drawThingsTab && appState.data.system.drawLightsTab) {
                                main.showFragment("FragmentLightsSummary", R.anim.slide_out_right);
                            } else {
                                main.showFragment("FragmentLightsSetup", R.anim.slide_out_right);
                            }
                        }
                        break;
                    case "FragmentLightsMonitors":
                        main.showFragment("FragmentLightsScenes", R.anim.slide_out_right);
                        break;
                    case "FragmentLightsScenes":
                        main.showFragment("FragmentLights", R.anim.slide_out_right);
                        break;
                    case "FragmentThingsSetup":
                        main.showFragment("FragmentThingsMonitors", R.anim.slide_out_right);
                        break;
                    case "FragmentThingsMonitors":
                        main.showFragment("FragmentThingsScenes", R.anim.slide_out_right);
                        break;
                    // Goes back to Things only if the Things page is in the cycle, using the same
                    // things-or-sensors test as onNextPage. Otherwise it goes to Summary.
                    case "FragmentThingsScenes":
                        synchronized (AppState.class) {
                            AppState appState = AppState.getInstance();
                            if ((appState.data.system.hasThings != null && appState.data.system.hasThings && appState.data.myThings.things.size() > 0) ||
                                    (appState.data.system.hasSensors != null && appState.data.system.hasSensors && appState.data.mySensors.sensors.size() > 0))
                                main.showFragment("FragmentThings", R.anim.slide_out_right);
                            else
                                main.showFragment("FragmentThingsSummary", R.anim.slide_out_right);
                        }
                        break;
                    case "FragmentThings":
                        main.showFragment("FragmentThingsSummary", R.anim.slide_out_right);
                        break;
                    // Without things or sensors, Setup is skipped and Summary wraps back to
                    // Monitors.
                    case "FragmentThingsSummary":
                        synchronized (AppState.class) {
                            AppState appState = AppState.getInstance();
                            if ((appState.data.system.hasThings != null && appState.data.system.hasThings && appState.data.myThings.things.size() > 0) ||
                                    (appState.data.system.hasSensors != null && appState.data.system.hasSensors && appState.data.mySensors.sensors.size() > 0))
                                main.showFragment("FragmentThingsSetup", R.anim.slide_out_right);
                            else
                                main.showFragment("FragmentThingsMonitors", R.anim.slide_out_right);
                        }
                        break;
                    // Picks the last page that onNextPage would have visited before Setup. Zones
                    // applies when the things tab is drawn or the aircon count is not 1. Otherwise
                    // it is Monitors with EVENTS, Programs with SCENES, or Zones when neither
                    // feature is present.
                    case "FragmentAirconsSetup":
                        synchronized (AppState.class) {
                            if (AppState.getInstance().data.system.drawThingsTab || AppState.getInstance().data.system.noOfAircons != 1) {
                                main.showFragment("FragmentZones", R.anim.slide_out_right);
                            } else {
                                if (AppUtils.hasFeature(AppUtils.Feature.EVENTS)) {
                                    main.showFragment("FragmentAirconMonitors", R.anim.slide_out_right);
                                } else if (AppUtils.hasFeature(AppUtils.Feature.SCENES)) {
                                    main.showFragment("FragmentPrograms", R.anim.slide_out_right);
                                } else {
                                    main.showFragment("FragmentZones", R.anim.slide_out_right);
                                }
                            }
                        }
                        break;
                    // Only a single-aircon system swipes back from the monitors and programs
                    // pages. With more aircons, nothing happens.
                    case "FragmentAirconMonitors":
                        synchronized (AppState.class) {
                            if (AppState.getInstance().data.system.noOfAircons == 1) {
                                main.showFragment("FragmentPrograms", R.anim.slide_out_right);
                            }
                        }
                        break;
                    case "FragmentPrograms":
                        synchronized (AppState.class) {
                            if (AppState.getInstance().data.system.noOfAircons == 1) {
                                main.showFragment("FragmentZones", R.anim.slide_out_right);
                            }
                        }
                        break;
                    // Zones goes back to Aircon only when FULL_AIRCON_CONTROL puts Aircon in the
                    // cycle. Otherwise it wraps to AirconsSetup.
                    case "FragmentZones":
                        if (AppUtils.hasFeature(AppUtils.Feature.FULL_AIRCON_CONTROL))
                            main.showFragment("FragmentAircon", R.anim.slide_out_right);
                        else
                            main.showFragment("FragmentAirconsSetup", R.anim.slide_out_right);
                        break;
                    case "FragmentAircon":
                        main.showFragment("FragmentAirconsSetup", R.anim.slide_out_right);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /***
     * Redo the ramp timers
     */
    private static class LightsRampTask implements Runnable {
        /**
         * Runs one ramp step and reschedules itself only while lightsRamp.process returns true.
         * Once it returns false, the chain stops until onResumeFragments creates and posts a new
         * task.
         */
        @Override
        public void run() {
            ActivityMain main = ActivityMain.getInstance();
            if (main != null) {
                Log.d(logTag, "DBG timer RunnableLightsRamping");
                if (NativeConnectionManager.getInstance().lightsRamp.process(main)) {
                    // The interval between steps is the ramp period divided by the number of
                    // steps. With a 1000 ms period and 10 steps, for example, a step runs every
                    // 100 ms.
                    main.handler.postDelayed(this, (RampTiming.period) / RampTiming.steps);
                } else {
                    Log.d(logTag, "DBG RunnableLightsRamping not rescheduled");
                }
            } else {
                Log.d(logTag, "DBG RunnableLightsRamping activityMain is null");
            }
        }
    }

    /**
     * The same self-rescheduling scheme as LightsRampTask, but driven by lightsRampV2 and
     * RampTimingV2. Once stopped, it can also be restarted through rescheduleLightsRampV2.
     */
    private static class LightsRampV2Task implements Runnable {
        @Override
        public void run() {
            ActivityMain main = ActivityMain.getInstance();
            if (main != null) {
                Log.d(logTag, "DBG timer RunnableLightsRampingV2");
                if (NativeConnectionManager.getInstance().lightsRampV2.process(main)) {
                    // The delay is one step of the V2 ramp: period divided by steps.
                    main.handler.postDelayed(this, (RampTimingV2.period) / RampTimingV2.steps);
                } else {
                    Log.d(logTag, "DBG RunnableLightsRampingV2 not rescheduled");
                }
            } else {
                Log.d(logTag, "DBG RunnableLightsRampingV2 activityMain is null");
            }
        }
    }

    /**
     * Registered with LocalBroadcastManager for the closeApp action in onCreate and removed in
     * onDestroy. It finishes the activity if one is reachable.
     */
    private static class CloseAppReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Activity activity = ActivityMain.getInstance();
            if (activity != null) {
                activity.finish();
            }
        }
    }

    /**
     * Registered only on wall panels that are not test devices. It passes each connectivity change
     * on to the native connection manager, together with the current network availability.
     */
    private static class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action can be null, so it is checked before it is compared.
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                    NativeConnectionManager nativeConManager = NativeConnectionManager.getInstance();
                    nativeConManager.onConnectivityChanged(context, AppUtils.isNetworkAvailable(true));
                }
            }
        }
    }

    /***
     * Gives fragments access to the activity.
     *
     * @return ActivityMain of main
     */
    public static ActivityMain getInstance() {
        // The variant that reports a missing activity. Every static task and receiver here uses it
        // and simply returns when it gets null.
        return getActivityOrNull(true);
    }

    /***
     * returns the activity reference if it exists, returns null if it doesn't
     *
     * @param logOnNull do we want to log an exception if the ActivityMain reference is null
     * @return ActivityMain of main
     */
    public static ActivityMain getActivityOrNull(boolean logOnNull) {
        // Reports two different null cases: the reference was never set or was cleared in
        // onDestroy, or the activity behind it has been garbage collected. The field is copied
        // into a local first so that it is read only once.
        ActivityMain activityMain;
        WeakReference<ActivityMain> ref = mainActivityRef;
        if (ref != null) {
            activityMain = ref.get();
            if (activityMain == null && logOnNull) {
                AppUtils.reportException(new NullPointerException("activityMain is null"));
            }
        } else {
            activityMain = null;
            if (logOnNull) {
                AppUtils.reportException(new NullPointerException("activityMainWeakReference is null"));
            }
        }
        return activityMain;
    }

    /**
     * Can run before onCreate, because it falls back to the application context. After the first
     * call it always returns the cached value.
     */
    public static String getAppPackage() {
        if (packageName.get().isEmpty()) {
            packageName.set(MyApp.getAppContext().getPackageName());
        }
        return packageName.get();
    }

    /**
     * Does not finish the activity. It only brings the home screen to the front through goHome, as
     * the top-level back presses do.
     */
    public void closeAppClick(View view) {
        goHome();
    }

    /**
     * The main per-resume start-up path. It resets state, rebuilds the layout, restarts the ramp
     * timers and ends in processLaunchIntent (or FragmentPreloading). Nothing runs when the
     * startup check fails, so stateSaved then stays true and no fragment can be committed.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        Log.d(logTag, "onResumeFragments");
        // Need to check the Settings.canDrawOverlays first in case the request permission activity starts
        if (DeviceUtils.isWallPanel(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q  && !Settings.canDrawOverlays(this)) {
            return;
        }

        FirebaseComms.log("App resumed");

        // Demo mode skips StartupCheck entirely.
        if (DeviceUtils.isDemoMode(this) || StartupCheck.canStart(this)) {
            stateSaved.set(false);
            // Phones forget the logged-in system on every resume, so discovery and system choice
            // run again. Wall panels keep their data.
            if (!DeviceUtils.isWallPanel(this)) { // Clear out logged in devices each time we resume.
                synchronized (AppState.class) {
                    AppState appState = AppState.getInstance();
                    appState.data.clear();
                    appState.loggedIn = false;
                }
            }

            // uiShown is cleared here, and the same broadcast is sent again once useDevice has
            // picked a system.
            AppState.uiShown.set(false);

            sendBroadcast(hideUiIntent);
            // Wall panels start at appStatus 2 and request data straight away; their dataReceiver
            // was already registered in onCreate. Phones register dataReceiver here (onPause
            // unregisters it) and start at appStatus 0. DataReceiver branches on these two values.
            if (DeviceUtils.isWallPanel(this)) {
                AppState.appStatus.set(2);
                AppUtils.requestSystemData(this);
                ConfigDownloader.getInstance().download(getApplicationContext(), false);
            } else {
                IntentFilter filter = new IntentFilter("com.renrilin.advantage.systemDataUpdate");
                filter.addAction("com.renrilin.advantage.connectionIssue");
                LocalBroadcastManager.getInstance(ActivityMain.this).registerReceiver(dataReceiver, filter);
                AppState.appStatus.set(0);
            }

            // The old post is removed before a new task is created, so at most one chain of each
            // ramp task runs.
            if (lightsRampTask != null) {
                handler.removeCallbacks(lightsRampTask);
            }
            lightsRampTask = new LightsRampTask();
            handler.postDelayed(lightsRampTask, (RampTiming.period) / RampTiming.steps);

            if (lightsRampV2Task != null) {
                handler.removeCallbacks(lightsRampV2Task);
            }
            lightsRampV2Task = new LightsRampV2Task();
            handler.postDelayed(lightsRampV2Task, (RampTimingV2.period) / RampTimingV2.steps);

            // Start communication threads if we are on a wall panel
            if (DeviceUtils.isWallPanel(this)) {
                // The communication client starts only on real wall panels: not test devices, not
                // demo mode, and not MyPlus.
                if (!DeviceUtils.isTestDevice(this) && !DeviceUtils.isDemoMode(this) && !AppUtils.isMyPlus()) {
                    startCommunication();
                }
            }

            // Must come before any navigation below, because setupLayout replaces the content
            // view, empties the fragment back stack and sets forceReplace.
            setupLayout();

            // Resets the upgrade manager's checking flag on every resume.
            UpgradeManager.getInstance(this).checking.set(false);

            // Until the stored preload state is 4, a wall panel whose package contains "myair5"
            // only shows FragmentPreloading. onSystemStatusChanged later stores 4 and calls
            // processLaunchIntent. Test devices, demo mode and phones go straight to
            // processLaunchIntent.
            if (!DeviceUtils.isTestDevice(this) && !DeviceUtils.isDemoMode(this) && DeviceUtils.isWallPanel(this) && ActiveFragmentHelper.getPreloadState(this) != 4) {
                if (getAppPackage().contains("myair5")) {
                    showFragment("FragmentPreloading", 0);
                } else {
                    processLaunchIntent();
                }
            } else {
                processLaunchIntent();
            }
        }
    }

    /**
     * Receives system data updates and connection issues.
     */
    private static class DataReceiver extends BroadcastReceiver {

        /**
         * Handles the two local broadcasts registered on this receiver. What it does depends on
         * AppState.appStatus: 2 (wall panel resume), 0 (phone resume) and 4 are handled; any other
         * value falls straight through to the activation and AA4 checks. Local broadcasts are
         * delivered on the main thread.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(logTag, "DataReceiver onReceive");

            // Nothing is processed once the activity has been destroyed.
            ActivityMain main = ActivityMain.getInstance();
            if (main == null) {
                return;
            }

            // While HubCheck reports new tracking data, every broadcast is ignored, including
            // connection issues.
            if (HubCheck.hasNewTracking(context)) {
                return;
            }

            String intentAction = intent.getAction();
            if (intentAction != null) {
                switch (intentAction) {
                    case "com.renrilin.advantage.systemDataUpdate":
                        Log.v(logTag, "DataReceiver received systemDataUpdate");
                        // A wall panel that is waiting takes the first known system, moves
                        // appStatus from 2 to 3 and calls useDevice. The return runs whether or
                        // not a system was found, so the activation and AA4 checks are skipped for
                        // this broadcast.
                        if (AppState.appStatus.get() == 2) {
                            synchronized (AppState.class) {
                                AppState appState = AppState.getInstance();
                                if (appState.systems.getFirst() != null) {
                                    AppState.appStatus.set(3);
                                    main.useDevice(appState.systems.getFirst());
                                }
                                return;
                            }
                        }
                        // With at most one allowed system, the first discovered system is used.
                        // With none discovered, appStatus becomes 5 and the app navigates without
                        // a system. With more than one allowed system (for example a count of 3),
                        // the multiple-systems screen is shown, however many systems were found.
                        if (AppState.appStatus.get() == 0) {
                            int noOfSystemsAllowed = SystemList.getInstance(context).getCount();
                            if (noOfSystemsAllowed <= 1) {

                                synchronized (AppState.class) {
                                    AppState appState = AppState.getInstance();
                                    // FirebaseComms is enabled before useDevice, except on MyPlus.
                                    // appStatus 1 marks this path.
                                    if (appState.systems.size() > 0) {
                                        if (!AppUtils.isMyPlus()) {
                                            FirebaseComms firebaseComms = FirebaseComms.getInstance();
                                            if (firebaseComms != null) {
                                                firebaseComms.setEnabled(true);
                                            }
                                        }
                                        AppState.appStatus.set(1);
                                        main.useDevice(appState.systems.getFirst());
                                        return;
                                    }
                                    // No system was found: the local search flag is cleared, and
                                    // appStatus 5 stops ChooseDevicesTask from choosing later.
                                    LocalHubFinder.searching.set(false);
                                    AppState.appStatus.set(5);
                                    // needsUpdate is a Boolean that can be null. Null counts as no
                                    // update.
                                    if (appState.data.system.needsUpdate != null && appState.data.system.needsUpdate) {
                                        AppUtils.showFragment(main, "FragmentUpdateWallScreen", 0, "app");
                                        return;
                                    }
                                    AppUtils.finishLoading(context);
                                    main.navigateByState();
                                    return;
                                }
                            }
                            // We have more than one system on the network
                            if (!AppConfig.currentFragmentTag.get().equals("FragmentMultipleSystems")) {
                                // The tag guard keeps repeated update broadcasts from
                                // re-requesting the screen that is already showing.
                                AppUtils.showFragment(main, "FragmentMultipleSystems", 0);
                            }
                        } else if (AppState.appStatus.get() == 4) {
                            LocalHubFinder.searching.set(false);
                            AppState.appStatus.set(5);
                            synchronized (AppState.class) {
                                AppState appState = AppState.getInstance();

                                if (appState.data.system.needsUpdate != null && appState.data.system.needsUpdate) {
                                    AppUtils.showFragment(main, "FragmentUpdateWallScreen", 0, "app");
                                    return;
                                }
                            }
                            AppUtils.finishLoading(context);
                            main.navigateByState();
                        }
                        // Reached only on paths that did not return above. When
                        // checkActivationState returns true (a wall panel with an expired code),
                        // the AA4 check is skipped for this broadcast.
                        if (main.checkActivationState()) {
                            break;
                        }
                        // The AA4 screen is not shown over the multiple-systems, loading or
                        // incompatible screens. Because incompatibleSystem is never cleared here,
                        // it is shown once at most.
                        if (AirconUtils.getErrorCode().equals("AA4")) {
                            if (!incompatibleSystem.get() &&
                                    !AppConfig.currentFragmentTag.get().equals("FragmentMultipleSystems") &&
                                    !AppConfig.currentFragmentTag.get().equals("FragmentLoading") &&
                                    !AppConfig.currentFragmentTag.get().equals("FragmentInCompatible")) {
                                Log.d(logTag, "dataSystemData changed - AA4 error");
                                main.showFragment("FragmentAA4Error", 0);
                                incompatibleSystem.set(true);
                            }
                        }
                        break;
                    // Connection issues are only logged, and only outside appStatus 0.
                    case "com.renrilin.advantage.connectionIssue":
                        if (AppState.appStatus.get() != 0) {
                            Log.d(logTag, "connectionIssue received");
                        }
                        break;
                    default:
                        break;
                }
            } else {
                Log.d(logTag, "Warning null intent.getAction");
            }
        }
    }

    /**
     * Posted 100 ms after each scheduled change. It reopens changes, so a change requested inside
     * that window is delayed rather than dropped.
     */
    private static class FragmentChangeUnlocker implements Runnable {
        @Override
        public void run() {
            ActivityMain main = ActivityMain.getInstance();
            if (main == null) {
                return;
            }
            main.fragmentChangeAllowed = true;
        }
    }

    /**
     * A single shared instance. setArgs overwrites the tag and animation, and
     * scheduleFragmentChange removes any pending post first, so only the last request made within
     * the window is applied.
     */
    private static class DelayedFragmentChange implements Runnable {
        /**
         * The resource id passed to replaceFragment, where 0 means no animation.
         */
        private int animRes;
        private String fragmentTag;

        @Override
        public void run() {
            ActivityMain main = ActivityMain.getInstance();
            if (main != null) {
                main.replaceFragment(fragmentTag, animRes);
            }
        }

        /**
         * Must be called before posting, because run reads these fields when it fires, not when it
         * is posted.
         */
        private void setArgs(String tag, int anim) {
            this.fragmentTag = tag;
            this.animRes = anim;
        }
    }

    /**
     * Never calls super.onBackPressed, so the back key never pops the fragment stack or finishes
     * the activity. Each screen maps to a parent tag, and top-level screens call goHome, which
     * only brings the home screen forward. Tags without a case are only logged.
     */
    @Override
    public void onBackPressed() {
        // set this here once rather than having to do it in the case statements
        String previousFragmentTag = ActiveFragmentHelper.getActiveFragmentName(this);

        // The switch uses the in-memory current tag. previousFragmentTag, read from
        // ActiveFragmentHelper, is used only by the scene and monitor edit cases.
        switch (AppConfig.currentFragmentTag.get()) {
            case "FragmentThingsSummary":
            case "FragmentLightsSummary":
            case "FragmentMultipleAircon":
                goHome();
                break;
            // A single aircon is a top-level screen here. With more aircons, back returns to the
            // aircon list.
            case "FragmentAircon":
                synchronized (AppState.class) {
                    if (AppState.getInstance().data.system.noOfAircons == 1)
                        goHome();
                    else
                        showFragment("FragmentMultipleAircon", R.anim.slide_out_right);
                }
                break;
            // Without FULL_AIRCON_CONTROL, Zones is the top of the aircon module.
            case "FragmentZones":
                if (!AppUtils.hasFeature(AppUtils.Feature.FULL_AIRCON_CONTROL))
                    goHome();
                else
                    showFragment("FragmentAircon", R.anim.slide_out_right);
                break;
            // With more than one aircon, both Programs and Monitors go back to the aircon list
            // instead of stepping through the single-aircon cycle.
            case "FragmentPrograms":
                synchronized (AppState.class) {
                    if (AppState.getInstance().data.system.noOfAircons == 1)
                        showFragment("FragmentZones", R.anim.slide_out_right);
                    else
                        showFragment("FragmentMultipleAircon", R.anim.slide_out_right);
                }
                break;
            case "FragmentAirconMonitors":
                synchronized (AppState.class) {

                    if (AppState.getInstance().data.system.noOfAircons == 1)
                        showFragment("FragmentPrograms", R.anim.slide_out_right);
                    else
                        showFragment("FragmentMultipleAircon", R.anim.slide_out_right);
                }
                break;
            // Mirrors onPreviousPage for AirconsSetup, except that with more than one aircon it
            // always goes to Zones.
            case "FragmentAirconsSetup":
                synchronized (AppState.class) {
                    AppState appState = AppState.getInstance();

                    if (appState.data.system.noOfAircons == 1) {
                        if (appState.data.system.drawThingsTab)
                            showFragment("FragmentZones", R.anim.slide_out_right);
                        else {
                            if (AppUtils.hasFeature(AppUtils.Feature.EVENTS)) {
                                showFragment("FragmentAirconMonitors", R.anim.slide_out_right);
                            } else if (AppUtils.hasFeature(AppUtils.Feature.SCENES)) {
                                showFragment("FragmentPrograms", R.anim.slide_out_right);
                            } else {
                                showFragment("FragmentZones", R.anim.slide_out_right);
                            }
                        }
                    } else {
                        showFragment("FragmentZones", R.anim.slide_out_right);
                    }
                }
                break;
            // The program editors step back one level each: Days → Time → Programs.
            case "FragmentProgramSetTime":
                showFragment("FragmentPrograms", 0);
                break;
            case "FragmentProgramSetDays":
                showFragment("FragmentProgramSetTime", 0);
                break;
            case "FragmentRenameAircon":
            case "FragmentZoneSetup":
                showFragment("FragmentAirconsSetup", R.anim.slide_out_right);
                break;
            case "FragmentZoneRenameAndSetupSensor":
                showFragment("FragmentZoneSetup", R.anim.slide_out_right);
                break;
            case "FragmentAdvanced":
            case "FragmentRenameSystem":
            case "FragmentRemoteAccess":
            case "FragmentAdvancedSetup":
                // Shared setup screens return to the setup page of the module recorded by
                // ActiveFragmentHelper. Any module name without "FragmentLights" or
                // "FragmentThings" falls back to the aircon setup.
                String fragmentTagBeforeWall = ActiveFragmentHelper.getCurrentModule();
                if (fragmentTagBeforeWall.contains("FragmentLights")) {
                    showFragment("FragmentLightsSetup", R.anim.slide_out_right);
                } else if (fragmentTagBeforeWall.contains("FragmentThings")) {
                    showFragment("FragmentThingsSetup", R.anim.slide_out_right);
                } else {
                    showFragment("FragmentAirconsSetup", R.anim.slide_out_right);
                }
                break;
            // Lights is top-level unless the system is lights-only; then back goes to the Summary
            // page.
            case "FragmentLights":
                synchronized (AppState.class) {
                    AppState appState = AppState.getInstance();
                    if (!appState.data.system.hasAircons && !appState.data.system.drawThingsTab && appState.data.system.drawLightsTab) {
                        showFragment("FragmentLightsSummary", R.anim.slide_out_right);
                    } else {
                        goHome();
                    }
                }
                break;
            case "FragmentLightsScenes":
                showFragment("FragmentLights", R.anim.slide_out_right);
                break;
            case "FragmentLightsMonitors":
                showFragment("FragmentLightsScenes", R.anim.slide_out_right);
                break;
            // Mirrors onPreviousPage for the lights setup page.
            case "FragmentLightsSetup":
                synchronized (AppState.class) {
                    if (AppState.getInstance().data.system.drawThingsTab) {
                        showFragment("FragmentLights", R.anim.slide_out_right);
                    } else {
                        showFragment("FragmentLightsMonitors", R.anim.slide_out_right);
                    }
                }
                break;
            case "FragmentLightsGroupsRename":
            case "FragmentLightsRenameLight":
            case "FragmentLightsWizard":
                showFragment("FragmentLightsSetup", R.anim.slide_out_right);
                break;
            case "FragmentThings":
                showFragment("FragmentThingsSummary", R.anim.slide_out_right);
                break;
            // Only the things list is checked here, not sensors. A system with sensors but no
            // things goes back to the summary.
            case "FragmentThingsScenes":
                synchronized (AppState.class) {
                    AppState appState = AppState.getInstance();
                    if (appState.data.system.hasThings != null && appState.data.system.hasThings && appState.data.myThings.things.size() > 0) {
                        showFragment("FragmentThings", R.anim.slide_out_right);
                    } else {
                        showFragment("FragmentThingsSummary", R.anim.slide_out_right);
                    }
                }
                break;
            case "FragmentThingsMonitors":
                showFragment("FragmentThingsScenes", R.anim.slide_out_right);
                break;
            case "FragmentThingsSetup":
                showFragment("FragmentThingsMonitors", R.anim.slide_out_right);
                break;
            case "FragmentThingsRename":
            case "FragmentThingsGroupsRename":
                showFragment("FragmentThingsSetup", R.anim.slide_out_right);
                break;
            // A first press on the drawer jumps back to its first page without animation. A press
            // while already on the first page (or with no drawer fragment found) goes home.
            case "FRAGMENT_TAG_APPS_TAB_PACKAGE":
                AppDrawerPagerFragment drawerFragment = (AppDrawerPagerFragment) getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG_APPS_TAB_PACKAGE");
                if (drawerFragment != null && drawerFragment.getPager().getCurrentItem() != 0) {
                    drawerFragment.getPager().setCurrentItem(0, false);
                } else {
                    goHome();
                }
                break;
            case "FragmentThingsRenameSingleThing":
                showFragment("FragmentThingsRename", R.anim.slide_out_right);
                break;
            case "FragmentTechSetupPassword":
            case "FragmentTechSetupLaunch":
            case "FragmentSetLocation":
            case "FragmentGoogleHome":
            case "FragmentSetupHueSensors":
                showFragment("FragmentAdvancedSetup", R.anim.slide_out_right);
                break;
            case "FragmentTechSetupActivationCode":
            case "FragmentTechSetupDealerPin":
                showFragment("FragmentTechSetupLaunch", R.anim.slide_out_right);
                break;
            case "FragmentTechSetupDealerPhone":
                showFragment("FragmentTechSetupDealerPin", R.anim.slide_out_right);
                break;
            // Returns to the scenes page of whichever module ActiveFragmentHelper names. When no
            // module matches, back does nothing.
            case "FragmentSceneSetTime":
                if (previousFragmentTag.contains("FragmentLights"))
                    AppUtils.showFragment(this, "FragmentLightsScenes", 0);
                else if (previousFragmentTag.contains("FragmentThings"))
                    AppUtils.showFragment(this, "FragmentThingsScenes", 0);
                else if (previousFragmentTag.contains("FragmentPrograms"))
                    AppUtils.showFragment(this, "FragmentPrograms", 0);
                break;
            // The same module lookup as scene editing, but returning to the monitors page. Aircon
            // monitors need the full "FragmentAirconMonitors" name.
            case "FragmentMonitorEdit":
                if (previousFragmentTag.contains("FragmentLights"))
                    AppUtils.showFragment(this, "FragmentLightsMonitors", 0);
                else if (previousFragmentTag.contains("FragmentThings"))
                    AppUtils.showFragment(this, "FragmentThingsMonitors", 0);
                else if (previousFragmentTag.contains("FragmentAirconMonitors"))
                    AppUtils.showFragment(this, "FragmentAirconMonitors", 0);
                break;
            // currentFragmentTag is concatenated as the holder object, so its toString supplies
            // the text in the log.
            default:
                // Do nothing
                Log.d(logTag, "Back pressed for unknown fragment - " + AppConfig.currentFragmentTag);
        }
    }

    /**
     * Dispatches on view id. The upgrade button is wired in setupLayout, and each dialog's OK
     * button is wired when that dialog is built.
     */
    @Override
    public void onClick(View v) {

        // On wall panels, a service update (argument "update4") takes precedence over an app
        // update ("update3"). When neither is needed, the click does nothing.
        if (v.getId() == R.id.upgrade_aaservice) {
            UpgradeManager upgradeManager = UpgradeManager.getInstance(this);
            if (DeviceUtils.isWallPanel(this)) {
                if (new ServiceUpdateCheck().isUpdateNeeded(this)) {
                    showFragmentWithArg("FragmentUpgradeInstructions", 0, "update4");
                } else if (upgradeManager.needsUpdate(this)) {
                    showFragmentWithArg("FragmentUpgradeInstructions", 0, "update3");
                }
            } else {
                // Phones open the store listing for this package through an ACTION_VIEW intent
                // when a store is present. Otherwise they show the instructions screen.
                if (UpgradeManager.hasPlayStore(this)) {
                    startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + getAppPackage())));
                } else {
                    showFragmentWithArg("FragmentUpgradeInstructions", 0, "update3");
                }
            }
        } else if (v.getId() == R.id.buttonOkDialogNotification) {
            dismissNotificationDialog();
        } else if (v.getId() == R.id.buttonOkDialogFilterCleanReminder) {
            AppUtils.resetFilterCleanReminder(this);
            dismissFilterDialog();
        } else if (v.getId() == R.id.buttonOkDialogTspAppNeedUpdate) {
            // Ticking "don't show again" stores TSP dialog state 2, which makes checkAppRevision
            // skip the dialog from then on.
            if (tspUpdateDialog != null) {
                CheckBox checkBox = tspUpdateDialog.findViewById(R.id.dontShowAgainCheckbox);
                if (checkBox.isChecked()) {
                    ActiveFragmentHelper.setTspDialogState(this, 2);
                }
            }
            dismissTspDialog();
        } else if (v.getId() == R.id.buttonOkDialogHueBridgeRemovedNotInWhitelist) {
            dismissHueDialog();
        }
    }

    /**
     * The activity handles this configuration change itself, so it rebuilds the layout and shows
     * the current tag again with its stored argument.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // setupLayout also sets forceReplace, so the following request is not skipped even though
        // its tag equals currentFragmentTag.
        if (!stateSaved.get()) {
            setupLayout();
        }
        // Clearing the flag before the request makes scheduleFragmentChange post the re-show with
        // a 100 ms delay instead of immediately.
        fragmentChangeAllowed = false;
        showFragmentWithArg(AppConfig.currentFragmentTag.get(), 0, fragmentArgument.get());
    }

    /**
     * The one-time setup of this activity instance. Receivers, services and the minute ticker for
     * wall panels start here, and onDestroy undoes them. Per-resume work lives in
     * onResumeFragments.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before the startup check, so it is true even when onCreate quits early.
        isCreated.set(true);

        Log.d(logTag, "onCreate");

        // When quitting early, no layout is set and mainActivityRef stays unset, so every static
        // task and receiver finds no activity.
        if (!(DeviceUtils.isDemoMode(this) || StartupCheck.canStart(this))) {
            return; // quit
        }

        // EmojiCompat must be initialised before views that render emoji are inflated. setupLayout
        // repeats both steps on each resume.
        EmojiCompat.init(new BundledEmojiCompatConfig(ActivityMain.this));
        setContentView(R.layout.activity_main);

        packageName.set(getPackageName());
        // Drops any callbacks still queued on the handler before this instance posts its own.
        handler.removeCallbacksAndMessages(null);
        // replaceFragment commits only while stateSaved is false. onResumeFragments clears it, and
        // processLaunchIntent then requests the loading screen again.
        replaceFragment("FragmentLoading", 0);

        // From here on, getInstance returns this activity.
        mainActivityRef = new WeakReference<>(this);

        // Demo wall panels skip all of this: no service, no extra receivers, no minute ticker and
        // no dataReceiver.
        if (DeviceUtils.isWallPanel(this) && !DeviceUtils.isDemoMode(this)) {
            if (!AppUtils.isMyPlus()) {
                Intent fbClientService = new Intent(this, FirebaseComms.class);
                // From API 26, the service is started with startForegroundService, which obliges
                // the service to call startForeground promptly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(fbClientService);
                } else {
                    startService(fbClientService);
                }
            }

            // These two receivers are registered only on non-legacy hardware with API 26 or
            // higher. onDestroy unregisters them under the same API check.
            if (!AppUtils.isLegacyHardware() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                registerReceiver(oldUartReceiver, new IntentFilter("com.renrilin.advantage.MESSAGE_FROM_CB"));

                IntentFilter packageReplacedFilter = new IntentFilter(Intent.ACTION_PACKAGE_REPLACED);
                // ACTION_PACKAGE_REPLACED broadcasts carry a package: URI, so the filter needs the
                // "package" data scheme to match them.
                packageReplacedFilter.addDataScheme("package");
                registerReceiver(packageReceiver, packageReplacedFilter);
            }
            // MyPlus wall panels copy the stored MyPlus configuration into HubSettings at
            // creation.
            if (AppUtils.isMyPlus()) { // myplus
                HubSettings.myPlusConfig.set(ActiveFragmentHelper.getMyPlusConfig(this));
            }

            // Starts the once-a-minute poll. MinuteTicker keeps reposting itself for as long as
            // the activity is reachable.
            handler.postDelayed(minuteTask, 60 * 1000);

            // Wall panels register dataReceiver once, for the life of the activity. Phones
            // register it on each resume instead.
            IntentFilter filter = new IntentFilter("com.renrilin.advantage.systemDataUpdate");
            filter.addAction("com.renrilin.advantage.connectionIssue");
            LocalBroadcastManager.getInstance(ActivityMain.this).registerReceiver(dataReceiver, filter);
        }

        // Registered only on non-test wall panels. onDestroy unregisters it unconditionally and
        // logs the IllegalArgumentException that other devices produce.
        if (DeviceUtils.isWallPanel(this) && !DeviceUtils.isTestDevice(this)) {
            IntentFilter connectionFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
            registerReceiver(connectivityReceiver, connectionFilter);
        }

        // Registered on every device that passes the startup check, demo mode included.
        IntentFilter filterClose = new IntentFilter("com.renrilin.advantage.closeApp");
        LocalBroadcastManager.getInstance(ActivityMain.this).registerReceiver(closeAppReceiver, filterClose);

        // Creates the messaging channel at start-up as well. Creating a channel whose id already
        // exists does not add a second one.
        if (!AppUtils.isLegacyHardware()) {
            // Set up notifications on devices that support it
            String channelId = getString(R.string.notification_channel_id_firebase_cloud_messaging);
            String channelName = getString(R.string.notification_channel_id_firebase_cloud_messaging_name);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification channels exist only from API 26.
            if (notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(new NotificationChannel(
                        channelId,
                        channelName,
                        NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
    }

    /**
     * Tears down everything onCreate set up, saves the system store on wall panels, and then
     * clears the app-wide singletons so the next instance starts from scratch.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(logTag, "onDestroy");
        // Blocks any fragment commit that is still pending after destruction.
        stateSaved.set(true);

        // Only wall panels still hold dataReceiver at this point; phones already removed it in
        // onPause.
        if (DeviceUtils.isWallPanel(this)) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(dataReceiver);
            } catch (IllegalArgumentException e) {
                AppUtils.logException(e);

            }
        }
        // closeConnections must run before the connection manager singletons are cleared further
        // down.
        closeConnections();
        // Prevent potential memory leaks
        mainActivityRef = null;

        // Stopping the service is harmless when it was never started.
        stopService(new Intent(this, FirebaseComms.class));

        // The field is copied into a local before it is stopped, and the field is then set to
        // null.
        CommunicationEndpoint endpoint = communicationClient;
        if (endpoint != null) {
            endpoint.stop();
            communicationClient = null;
        }

        // Stops the minute poll. removeCallbacksAndMessages further down clears everything else.
        handler.removeCallbacks(minuteTask);
        // This receiver was registered only on non-test wall panels. On any other device,
        // unregisterReceiver throws IllegalArgumentException, which is caught and logged.
        try {
            unregisterReceiver(connectivityReceiver);
        } catch (IllegalArgumentException e) {
            AppUtils.logException(e);
        }

        // These receivers were registered only on non-legacy wall panels. Elsewhere the
        // IllegalArgumentException is caught and logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                unregisterReceiver(oldUartReceiver);
            } catch (IllegalArgumentException e) {
                AppUtils.logException(e);
            }

            try {
                unregisterReceiver(packageReceiver);
            } catch (IllegalArgumentException e) {
                AppUtils.logException(e);
            }
        }

        // The close receiver is unregistered on every device, matching its unconditional
        // registration.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(closeAppReceiver);
        } catch (IllegalArgumentException e) {
            AppUtils.logException(e);
        }

        // Saves the system store before the instances are cleared below.
        if (DeviceUtils.isWallPanel(this)) {
            SystemStore.getInstance(this).save(this);
        }
        // Both flags are written after all receivers are gone.
        isCreated.set(false);
        isInBackground.set(true);

        // Removes every runnable still queued on this handler, including the ramp chains and the
        // delayed orientation change from onResume.
        handler.removeCallbacksAndMessages(null);
        // Stops the config download before the downloader instance is cleared.
        ConfigDownloader.getInstance().stop(getApplicationContext());

        // Clears the app-wide singletons after everything above is done with them, so the next
        // onCreate and resume build fresh instances.
        MonitorStore.clearInstance();
        AppState.reset();
        AllDeviceConnectionManager.clearInstance();
        NativeConnectionManager.clearInstance();
        SceneStore.clearInstance();
        AwsConnectionManager.clearInstance();
        SystemStore.clearInstance();
        ConfigDownloader.clearInstance();
        FirebaseConnectionManager.clearInstance();
        LightStore.clearInstance();
        ThingStore.clearInstance();
        SensorStore.clearInstance();
        GroupStore.clearInstance();
        AirconStore.clearInstance();
        AlarmStore.clearInstance();
        ActiveFragmentHelper.clear();
    }

    /**
     * Stores the new intent so the next processLaunchIntent reads its notification extras.
     * NEW_TASK with CLEAR_TOP and SINGLE_TOP, as used in showNotification, delivers a tap on a
     * notification here when an instance already exists.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(logTag, "onNewIntent");
        // A null intent leaves the previous one in place.
        if (intent != null) {
            setIntent(intent);
        }
    }

    /**
     * Locks the orientation, closes dialogs and stops searches and polling. Phones also drop their
     * system state here, so the next resume rediscovers systems.
     */
    @Override
    protected void onPause() {
        // The lock is set before the pause completes. onResume lifts it again after a 2 s delay.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        super.onPause();
        Log.d(logTag, "onPause");
        FirebaseComms.log("App paused");
        // The dialogs are closed because they refer to views of this activity. The dismiss helpers
        // also set their fields to null.
        dismissNotificationDialog();
        dismissFilterDialog();
        dismissTspDialog();
        dismissHueDialog();

        // Demo phones keep their state. Other phones remove dataReceiver, stop the FirebaseComms
        // service (except on MyPlus) and reset AppState.
        if (!DeviceUtils.isWallPanel(this) && !DeviceUtils.isDemoMode(this)) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(dataReceiver);
            } catch (IllegalArgumentException e) {
                AppUtils.logException(e);

            }
            if (!AppUtils.isMyPlus())
                stopService(new Intent(this, FirebaseComms.class));
            AppState.reset();
        }

        // Set before polling stops, so a ChooseDevicesTask that is already running returns without
        // choosing.
        stateSaved.set(true);
        stopLocalPolling();
        stopClientSearch();

        // Cancels outstanding requests and clears the local search flag, which ChooseDevicesTask
        // reads.
        cancelRequests();
        LocalHubFinder.searching.set(false);

        // Only the one-shot and start-up tasks are removed here. The minute ticker and the ramp
        // chains keep running while paused, until onDestroy.
        handler.removeCallbacks(fragmentChangeTask);
        handler.removeCallbacks(unlockTask);
        handler.removeCallbacks(startupTask);
        handler.removeCallbacks(chooseDevicesTask);
        handler.removeCallbacks(localSearchTask);
    }

    /**
     * Only request code 200 is handled, and only by logging whether the first permission was
     * granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 200) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(logTag, "Can log to disk");

            } else {
                Log.d(logTag, "Cannot log to disk");

            }
        }
    }

    /**
     * The orientation is restored only after a 2 s delay. On API 29 and higher, a wall panel
     * without the overlay permission is sent to the settings screen first.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(logTag, "onResume");
        // onResumeFragments repeats this check and returns early, so nothing starts until the
        // permission is granted.
        if (DeviceUtils.isWallPanel(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays(this)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            startActivity(intent);
            return;
        }

        // Lifts the lock set in onPause. Phones that are not tablets follow the sensor in portrait
        // only; wall panels, test devices and tablets follow the sensor in every orientation.
        handler.postDelayed(new Runnable() {
            @SuppressLint("SourceLockedOrientationActivity")
            @Override
            public void run() {
                if (!DeviceUtils.isWallPanel(ActivityMain.this) && !DeviceUtils.isTestDevice(ActivityMain.this) &&
                        !ActivityMain.this.getResources().getBoolean(R.bool.isTablet)) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            }
        }, 2000);
    }

    /**
     * After this point, a fragment commit would throw IllegalStateException, so the flag stops
     * replaceFragment and setupLayout.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Set after super so that it covers the rest of the pause sequence.
        stateSaved.set(true);
    }

    /**
     * Brings the home screen to the front through an ACTION_MAIN intent with CATEGORY_HOME. The
     * activity itself keeps running.
     */
    public void goHome() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        // NEW_TASK lets the home activity be started in its own task.
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    /***********************************************************************************************************
     * Used when we change system and need to navigate to the page we were last on
     ***********************************************************************************************************/
    void navigateByState() {
        // Restores the screen that was last active once a system is chosen. The checks run in a
        // fixed order: the drawer, MyPlus, a setup that was interrupted, a mismatch between the
        // aircon list and a single aircon, and finally the stored tag itself.
        String currentFragment = ActiveFragmentHelper.getActiveFragmentName(this);
        // The drawer returns before AppState is locked, and it is shown regardless of the system
        // type.
        if (currentFragment.equals("FRAGMENT_TAG_APPS_TAB_PACKAGE")) {
            showFragment("FRAGMENT_TAG_APPS_TAB_PACKAGE", 0);
            return;
        } else {
            synchronized (AppState.class) {
                AppState appState = AppState.getInstance();

                // For myAir plus
                if (AppUtils.isMyPlus()) {
                    // MyPlus always starts on Zones, whatever screen was stored.
                    showFragment("FragmentZones", 0);
                    return;
                } else if (ActiveFragmentHelper.isInAirconSetup(this)) {
                    String oldUid = ActiveFragmentHelper.getSetupAirconUid(this);
                    if (oldUid != null && !oldUid.isEmpty()) {
                        appState.selectAircon(oldUid);
                    }
                    ActiveFragmentHelper.setInAirconSetup(this, false);
                    showFragment("FragmentAirconsSetup", 0);
                    return;
                } else if (ActiveFragmentHelper.isInLightsSetup(this)) {
                    ActiveFragmentHelper.setInLightsSetup(this, false);
                    showFragment("FragmentLightsSetup", 0);
                    return;
                } else if (ActiveFragmentHelper.isInThingsSetup(this)) {
                    ActiveFragmentHelper.setInThingsSetup(this, false);
                    showFragment("FragmentThingsSetup", 0);
                    return;
                }

                // The aircon screens for a single aircon are replaced by the aircon list when the
                // system kind is MYAIR_PLUS and single-aircon mode is off. The list is swapped the
                // other way for a SINGLE_MYAIR system.
                if ((currentFragment.equals("FragmentAircon") || currentFragment.equals("FragmentZones") || currentFragment.equals("FragmentPrograms") || currentFragment.equals("FragmentProgramSetTime"))
                        && appState.getSystemKind() == AppState.SystemKind.MYAIR_PLUS && !AppUtils.isSingleAirconMode()) {
                    showFragment("FragmentMultipleAircon", 0);
                    return;
                } else if (currentFragment.equals("FragmentMultipleAircon") && appState.getSystemKind() == AppState.SystemKind.SINGLE_MYAIR) {
                    showFragment("FragmentAircon", 0);
                    return;
                }
            }
        }

        // The program time editor is never restored; its parent, Programs, is shown instead. Every
        // other tag is shown as stored.
        if (currentFragment.equals("FragmentProgramSetTime")) {
            showFragment("FragmentPrograms", 0);
        } else if (currentFragment.equals("FragmentMultipleAircon") && AppUtils.isSingleAirconMode()) {
            showFragment("FragmentAircon", 0);
        } else {
            AppUtils.showFragment(this, currentFragment, 0);
        }
    }

    /**
     * Builds a new dialog on every call and overwrites the field. Its OK button reaches onClick,
     * which calls dismissHueDialog.
     */
    void showHueBridgeDialog() {
        hueBridgeDialog = new Dialog(this);
        hueBridgeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        hueBridgeDialog.setContentView(R.layout.dialog_hue_bridge_removed_not_in_whitelist);
        hueBridgeDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        hueBridgeDialog.findViewById(R.id.buttonOkDialogHueBridgeRemovedNotInWhitelist).setOnClickListener(this);
        // Touches outside the dialog do not close it; only the OK button or onPause does.
        hueBridgeDialog.setCanceledOnTouchOutside(false);
        hueBridgeDialog.show();
    }

    /**
     * Restarts the V2 ramp chain after it has stopped. It uses the task that onResumeFragments
     * creates, so call it only after a resume has run.
     */
    public void rescheduleLightsRampV2() {
        handler.removeCallbacks(lightsRampV2Task);
        handler.postDelayed(lightsRampV2Task, (RampTimingV2.period) / RampTimingV2.steps);
    }

    /***
     * Resets the shown flags of other fragments and posts the fragment change
     *
     * @param fragment tag of the fragment to show
     */
    private void scheduleFragmentChange(String fragment, int anim) {

        // Each shown flag survives only a request for its own screen; any other tag clears it.
        if (!fragment.equals("FragmentMultipleAircon")) {
            multipleAirconShown.set(false);
        }
        if (!fragment.equals("FragmentLightsAlarmSetTime")) {
            lightsAlarmShown.set(false);
        }
        if (!fragment.equals("FragmentSceneSetTime") && !fragment.equals("FragmentSceneSetTimePhone")) {
            sceneTimeShown.set(false);
        }
        if (!fragment.equals("FragmentMonitorEdit") && !fragment.equals("FragmentMonitorEditPhone")) {
            monitorEditShown.set(false);
        }

        // Removing the pending change before setArgs means only the latest request runs. For
        // example, if B is requested 30 ms after A and A has not yet run, A is dropped and B runs.
        handler.removeCallbacks(fragmentChangeTask);
        fragmentChangeTask.setArgs(fragment, anim);

        // Inside the 100 ms lock, the change waits 100 ms. Otherwise it is still posted, not run
        // inline, so it always executes from the handler.
        if (!fragmentChangeAllowed) {
            handler.postDelayed(fragmentChangeTask, 100);
        } else {
            handler.postDelayed(fragmentChangeTask, 0);
        }

        // Restarts the 100 ms lock on every request. A quick series of requests therefore keeps
        // the lock closed until 100 ms after the last one.
        handler.removeCallbacks(unlockTask);
        handler.postDelayed(unlockTask, 100);
        // Set after the post, so this request itself is not delayed by its own lock.
        fragmentChangeAllowed = false;
    }

    /**
     * Commits the fragment for a tag into main_view. The existing instance is reused when one with
     * that tag exists; otherwise a new one is created from the mapping below. It then updates the
     * header and logs an analytics event.
     */
    private void replaceFragment(String tag, int anim) {
        // Logs every requested tag, including requests that are skipped below.
        ScreenLogger.getInstance().log("screenz", tag);
        // A direct call also cancels any delayed change still queued, so a stale request cannot
        // override it.
        handler.removeCallbacks(fragmentChangeTask);
        // Repeating the current tag does nothing unless setupLayout has just set forceReplace.
        if (AppConfig.currentFragmentTag.get().equals(tag) && !forceReplace) {
            Log.d(logTag, "Have been asked to replace the current active fragment - doing nothing. " + tag);
            return;
        }

        // When the package name contains "zone10", FragmentAircon is never shown.
        if (tag.equals("FragmentAircon") && getAppPackage().contains("zone10")) {
            Log.d(logTag, "Have been asked to replace current fragment with " + tag + ", but we are ZONE10E - doing nothing");
            return;
        }

        // forceReplace is used up here, even when stateSaved then blocks the commit.
        forceReplace = false;
        // Nothing is committed while the state is saved; the request is only logged.
        if (stateSaved.get()) {
            Log.d(logTag, "Trying to change a fragment after bundle saved has been called");
        } else {
            Log.d(logTag, "Changing to : " + tag);
            // An existing fragment with the same tag is reused, keeping its state, instead of
            // being created again.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
            if (fragment == null) {
                // Several tags share a class: Programs and both scenes tags use
                // LightScenesFragment, the two summary tags share one class, and the three
                // monitors tags use MonitorsFragment. The tag under which the fragment is added
                // tells the instances apart.
                switch(tag){
                    case "FragmentAircon":
                        fragment = new AirconFragment();
                        break;
                    case "FragmentZones":
                        fragment = new AirconZonesFragment();
                        break;
                    case "FragmentPrograms":
                        fragment = new LightScenesFragment();
                        break;
                    case "FragmentLights":
                        fragment = new LightsFragment();
                        break;
                    case "FragmentLightsSummary":
                    case "FragmentThingsSummary":
                        fragment = new ThingsSummaryFragment();
                        break;
                    case "FragmentAirconHelp":
                        fragment = new AirconHelpFragment();
                        break;
                    case "FragmentAirconsSetup":
                        fragment = new AirconsSetupFragment();
                        break;
                    case "FragmentZoneSetup":
                        fragment = new ZoneSetupFragment();
                        break;
                    case "FragmentZoneRenameAndSetupSensor":
                        fragment = new ZoneRenameAndSetupSensorFragment();
                        break;
                    case "FragmentProgramSetTime":
                        fragment = new ProgramSetTimeFragment();
                        break;
                    case "FragmentProgramSetDays":
                        fragment = new ProgramSetDaysFragment();
                        break;
                    case "FragmentActivation":
                        fragment = new ActivationFragment();
                        break;
                    case "FragmentLoading":
                        fragment = new LoadingFragment();
                        break;
                    case "FragmentRenameSystem":
                        fragment = new RenameSystemFragment();
                        break;
                    case "FragmentRenameAircon":
                        fragment = new RenameAirconFragment();
                        break;
                    case "FragmentInCompatible":
                        fragment = new InCompatibleFragment();
                        break;
                    case "FragmentAdvanced":
                        fragment = new AdvancedFragment();
                        break;
                    case "FragmentLightsWizard":
                        fragment = new LightsWizardFragment();
                        break;
                    case "FragmentLightsSetup":
                        fragment = new LightsSetupFragment();
                        break;
                    case "FragmentLightsScenes":
                        fragment = new LightScenesFragment();
                        break;
                    case "FragmentLightsGroupsRename":
                        fragment = new LightsGroupsRenameFragment();
                        break;
                    case "FragmentLightsRenameLight":
                        fragment = new LightsRenameLightFragment();
                        break;
                    case "FragmentLightsHelp":
                        fragment = new LightsHelpFragment();
                        break;
                    case "FragmentMultipleSystems":
                        fragment = new MultipleSystemsFragment();
                        break;
                    case "FragmentAA4Error":
                        fragment = new AA4ErrorFragment();
                        break;
                    case "FragmentMultipleAircon":
                        fragment = new MultipleAirconFragment();
                        break;
                    case "FragmentStatusInfo":
                        fragment = new StatusInfoFragment();
                        break;
                    case "FragmentUpgradeInstructions":
                        fragment = new UpgradeInstructionsFragment();
                        break;
                    case "FragmentUpdateScreen":
                        fragment = new UpdateScreenFragment();
                        break;
                    case "FragmentSceneSetTime":
                        fragment = new SceneEditFragment();
                        break;
                    case "FragmentSceneSetTimePhone":
                        fragment = new SceneTimesFragment();
                        break;
                    case "FragmentLightsAlarmSetTime":
                        fragment = new LightsAlarmSetTimeFragment();
                        break;
                    case "FragmentPreloading":
                        fragment = new PreloadingFragment();
                        break;
                    case "FragmentRemoteAccess":
                        fragment = new RemoteAccessFragment();
                        break;
                    case "FragmentUpdateWallScreen":
                        fragment = new UpdateWallScreenFragment();
                        break;
                    case "FragmentSceneSetLocation":
                    case "FragmentSetLocation":
                        fragment = new SetLocationFragment();
                        break;
                    case "FragmentRemoteAccessLog":
                        fragment = new RemoteAccessLogFragment();
                        break;
                    case "FragmentGoogleHome":
                        fragment = new GoogleHomeFragment();
                        break;
                    case "FragmentAdvancedSetup":
                        fragment = new AdvancedSetupFragment();
                        break;
                    case "FragmentThings":
                        fragment = new ThingsFragment();
                        break;
                    case "FragmentThingsScenes":
                        fragment = new LightScenesFragment();
                        break;
                    case "FragmentThingsSetup":
                        fragment = new ThingsSetupFragment();
                        break;
                    case "FragmentThingsGroupsRename":
                        fragment = new ThingsGroupsRenameFragment();
                        break;
                    case "FragmentThingsRename":
                        fragment = new ThingsRenameListFragment();
                        break;
                    case "FragmentThingsRenameSingleThing":
                        fragment = new ThingsRenameFragment();
                        break;
                    case "FragmentThingsHelp":
                        fragment = new ThingsHelpFragment();
                        break;
                    case "FRAGMENT_TAG_APPS_TAB_PACKAGE":
                        fragment = new AppDrawerPagerFragment();
                        break;
                    case "FragmentTechSetupPassword":
                        fragment = new TechSetupPasswordFragment();
                        break;
                    case "FragmentTechSetupDealerPin":
                        fragment = new TechSetupDealerPinFragment();
                        break;
                    case "FragmentTechSetupDealerPhone":
                        fragment = new TechSetupDealerPhoneFragment();
                        break;
                    case "FragmentTechSetupLaunch":
                        fragment = new TechSetupLaunchFragment();
                        break;
                    case "FragmentTechSetupActivationCode":
                        fragment = new TechSetupActivationCodeFragment();
                        break;
                    case "FragmentPostLoading":
                        fragment = new PostLoadingFragment();
                        break;
                    case "FragmentThingsMonitors":
                    case "FragmentLightsMonitors":
                    case "FragmentAirconMonitors":
                        fragment = new MonitorsFragment();
                        break;
                    case "FragmentMonitorEdit":
                        fragment = new MonitorEditFragment();
                        break;
                    case "FragmentAutoActionEdit":
                        fragment = new AutoActionEditFragment();
                        break;
                    case "FragmentMonitorEditPhone":
                        fragment = new MonitorEditPhoneFragment();
                        break;
                    case "FragmentTechSetupDMDimOffset":
                        fragment = new TechSetupDimOffsetFragment();
                        break;
                    case "FragmentSetupHueSensors":
                        fragment = new SetupHueSensorsFragment();
                        break;
                    // An unknown tag leaves the fragment null, so neither the screen nor
                    // currentFragmentTag changes.
                    default:
                        Log.d(logTag, "Trying to go to a fragment that doesn't exist yet - " + tag);
                }
            }
            // Nothing below runs for an unknown tag.
            if (fragment != null) {
                // The tag is recorded in memory and in ActiveFragmentHelper before the commit.
                // navigateByState and onBackPressed read these values.
                AppConfig.currentFragmentTag.set(tag);
                ActiveFragmentHelper.setLastFragmentTag(this, tag);
                // A second check, in case the state was saved between the first check and this
                // point.
                if (stateSaved.get()) {
                    return;
                }
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                // The animation is applied only to the outgoing fragment; the incoming one has no
                // animation.
                if (anim != 0) {
                    transaction.setCustomAnimations(0, anim);
                }
                // The drawer header is hidden before any replace, even when the drawer is the
                // fragment being replaced.
                AppDrawerPagerFragment drawerFragment = (AppDrawerPagerFragment) getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG_APPS_TAB_PACKAGE");
                if (drawerFragment != null) {
                    drawerFragment.hideHeader();
                }
                // The tag is stored with the fragment so later findFragmentByTag calls can reuse
                // it. The back stack entry has no name, and setupLayout pops the whole stack on
                // the next resume.
                transaction.replace(R.id.main_view, fragment, tag);
                transaction.addToBackStack(null);
                transaction.commit();
                // Runs the transaction at once, so the header update below and any later
                // findFragmentByTag already see the new fragment.
                getSupportFragmentManager().executePendingTransactions();

                // The header is added by setupLayout. Before the first setupLayout it is missing,
                // and only a log line is written.
                HeaderFragment header = (HeaderFragment) getSupportFragmentManager().findFragmentByTag("FragmentHeader");

                if (header != null) {
                    header.updateHeaderForScreen(tag);
                } else {
                    Log.d(logTag, "FragmentHeader is null in replaceFragment");
                }

                // Firebase analytics - if we didn't just do a stateLoss
                if (!stateSaved.get()) {
                    // Each committed change becomes a "view_item" event whose content_id is the
                    // tag. Only content_type differs between wall panel and phone.
                    FirebaseAnalytics fbAnalytics = FirebaseAnalytics.getInstance(this);
                    String contentName = "Screen Name";

                    if (DeviceUtils.isWallPanel(this)) {
                        // _id is literally the tag name of the fragment
                        String contentType = "Tablet on Wall";
                        Bundle firebaseGaBundle = new Bundle();
                        firebaseGaBundle.putString("content_name", contentName);
                        firebaseGaBundle.putString("content_type", contentType);
                        firebaseGaBundle.putString("content_id", tag);
                        fbAnalytics.logEvent("view_item", firebaseGaBundle);
                    } else {
                        String contentType = "Phone";

                        Bundle firebaseGaBundle = new Bundle();
                        firebaseGaBundle.putString("content_name", contentName);
                        firebaseGaBundle.putString("content_type", contentType);
                        firebaseGaBundle.putString("content_id", tag);
                        fbAnalytics.logEvent("view_item", firebaseGaBundle);
                    }
                }
            }
        }
    }

    /**
     * The way out of FragmentPreloading. It stores preload state 4, which onResumeFragments
     * checks, and then continues the start-up that was held back.
     */
    @Override
    public void onSystemStatusChanged() {
        ActiveFragmentHelper.setPreloadState(this, 4);
        processLaunchIntent();
    }

    /**
     * The argument is stored before scheduling, so it applies to this request. It stays in place
     * until the next showFragment or showFragmentWithArg.
     */
    public void showFragmentWithArg(String fragment, int anim, String arg) {
        fragmentArgument.set(arg);
        scheduleFragmentChange(fragment, anim);
    }

    /**
     * Clears any argument left over from an earlier showFragmentWithArg.
     */
    public void showFragment(String fragment, int anim) {
        fragmentArgument.set("");
        scheduleFragmentChange(fragment, anim);
    }

    /***
     * Shows a snack bar in the header fragment
     *
     * @param message to show on screen
     */
    public void showSnackBar(String message) {
        // The snack bar lives in the header fragment. Without a header, the message is dropped and
        // only a log line is written.
        HeaderFragment header = (HeaderFragment) getSupportFragmentManager().findFragmentByTag("FragmentHeader");

        if (header != null) {
            header.showSnackbar(message);
        } else {
            Log.d(logTag, "FragmentHeader is null in displayCustomSnackBar");
        }
    }

    /**
     * Rebuilds the whole layout on each resume and on each configuration change, then wires the
     * swipe listener and the upgrade button to the new views.
     */
    private void setupLayout() {
        // setContentView creates new views, so the swipe listener and click listener below have to
        // be set again each time.
        EmojiCompat.init(new BundledEmojiCompatConfig(ActivityMain.this));
        setContentView(R.layout.activity_main);

        SwipeView swipeView = findViewById(R.id.swipe_view);
        swipeView.setPageChangeListener(swipeListener);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The empty back stack and the new header are committed only while no state is saved. In
        // that case, forceReplace makes the next replaceFragment refill main_view even if the tag
        // has not changed.
        if (fragmentManager != null && !stateSaved.get()) {
            // Popping inclusively with a null name removes every back stack entry.
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            HeaderFragment header = new HeaderFragment();
            FragmentTransaction transaction = fragmentManager.beginTransaction();

            transaction.add(R.id.header, header, "FragmentHeader");
            transaction.commit();
            fragmentManager.executePendingTransactions();
            // Without this flag, re-showing the current tag would return early and leave main_view
            // empty.
            forceReplace = true;
        }

        // Each setupLayout wires this button to onClick again, because the view is new.
        findViewById(R.id.upgrade_aaservice).setOnClickListener(this);
    }

    /**
     * Runs only on non-legacy phones where the TSP dialog has not been turned off (state 2). It
     * compares the hub's revision string with a fixed local version and shows the dialog when the
     * local version is equal or newer.
     */
    public void checkAppRevision(SystemData systemData) {
        if (!DeviceUtils.isWallPanel(this) && !AppUtils.isLegacyHardware() && ActiveFragmentHelper.getTspDialogState(this) != 2) {
            String myAppRev = systemData.system.myAppRev;
            // A missing revision skips the check.
            if (myAppRev != null) {
                final String thisVersion = "15.522";
                String[] separatedMyAppRev = myAppRev.split("\\.");
                String[] separatedThisVersion = thisVersion.split("\\.");

                Integer mainVersion = null;
                Integer subVersion = null;
                Integer mainVersionLocal = null;
                Integer subVersionLocal = null;

                // Only strings with exactly two dot-separated parts are compared; any other form
                // is ignored without a log.
                if (separatedMyAppRev.length == 2 && separatedThisVersion.length == 2) {
                    try {
                        mainVersion = Integer.parseInt(separatedMyAppRev[0]);
                        subVersion = Integer.parseInt(separatedMyAppRev[1]);
                        mainVersionLocal = Integer.parseInt(separatedThisVersion[0]);
                        subVersionLocal = Integer.parseInt(separatedThisVersion[1]);
                    } catch (NumberFormatException e) {
                        AppUtils.logException(e, "Warning exception caught! Cannot parse myAppRev version string!");
                    }

                    // After a parse failure, some values stay null, so the comparison is skipped.
                    if (mainVersion != null && subVersion != null && mainVersionLocal != null && subVersionLocal != null) {
                        // Each version becomes major × 1000 + minor. The local value is 15 × 1000
                        // + 522 = 15522. A hub revision "15.400" gives 15400, so the dialog is
                        // shown; "16.10" gives 16010, so it is not. A part such as "5" counts as
                        // 5, not 500.
                        int hubVersion = mainVersion * 1000 + subVersion;
                        int localVersion = mainVersionLocal * 1000 + subVersionLocal;
                        if (localVersion >= hubVersion) {
                            showTspUpdateDialog();
                        }
                    }
                }
            }
        }
    }

    /**
     * Posts a system notification whose tap opens this activity with the message and title as
     * extras. processLaunchIntent later reads these extras and shows them in a dialog.
     */
    public void showNotification(String tag, int id, String title, String message) {
        String channelId = getString(R.string.notification_channel_id_firebase_cloud_messaging);
        String channelName = getString(R.string.notification_channel_id_firebase_cloud_messaging_name);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Intent intent = new Intent(this, ActivityMain.class);
            // NEW_TASK with CLEAR_TOP and SINGLE_TOP hands the intent to an existing instance
            // through onNewIntent; a new instance is started only when none exists.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("notificationMessage", message);
            intent.putExtra("notificationTitle", title);
            // The notification id also serves as the request code, so notifications with different
            // ids keep separate pending intents. FLAG_ONE_SHOT lets each pending intent be used
            // only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_ONE_SHOT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
            builder.setSmallIcon(R.mipmap.ic_notification);
            builder.setContentTitle(title);
            builder.setContentText(message);
            builder.setAutoCancel(true);
            builder.setSound(defaultSoundUri);
            builder.setContentIntent(pendingIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(new NotificationChannel(
                        channelId,
                        channelName,
                        NotificationManager.IMPORTANCE_DEFAULT));
            }
            // The tag and id pair identifies the notification. Posting again with the same pair
            // replaces the earlier one.
            notificationManager.notify(tag, id, builder.build());
        }
    }

    /**
     * The OK button goes through onClick, which resets the filter reminder before closing the
     * dialog.
     */
    private void showFilterCleanDialog() {
        filterCleanDialog = new Dialog(this);
        filterCleanDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        filterCleanDialog.setContentView(R.layout.dialog_filter_clean_reminder);
        filterCleanDialog.getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);
        filterCleanDialog.findViewById(R.id.buttonOkDialogFilterCleanReminder).setOnClickListener(this);
        // The dialog can only be closed with its button or by onPause.
        filterCleanDialog.setCanceledOnTouchOutside(false);
        filterCleanDialog.show();
    }

    /**
     * Builds the TSP update dialog with a different message text for the "ezone" package and turns
     * matching text into a link.
     */
    private void showTspUpdateDialog() {
        // A dialog that is already showing is not stacked a second time.
        if (tspUpdateDialog != null && tspUpdateDialog.isShowing()) {
            return;
        }

        tspUpdateDialog = new Dialog(this);
        tspUpdateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        tspUpdateDialog.setContentView(R.layout.dialog_tsp_app_need_update);
        tspUpdateDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        tspUpdateDialog.findViewById(R.id.buttonOkDialogTspAppNeedUpdate).setOnClickListener(this);

        TextView messageView = tspUpdateDialog.findViewById(R.id.dialog_message);
        if (getAppPackage().contains("ezone")) {
            messageView.setText(getString(R.string.tsp_app_need_update_dialog_message_string_ezone));
        }

        // Every match of the pattern links to the same address
        Linkify.TransformFilter filter = new Linkify.TransformFilter() {
            @Override
            public String transformUrl(final Matcher match, String url) {
                return getString(R.string.tsp_app_need_update_dialog_message_link);
            }
        };

        // Every match of the resource pattern in the message becomes a link. Because the scheme is
        // null, the link target is exactly the string returned by the filter.
        String linkifyPattern = getString(R.string.tsp_app_need_update_dialog_message_pattern_to_linkify);
        Linkify.addLinks(messageView, Pattern.compile(linkifyPattern), null, null, filter);
        tspUpdateDialog.setCanceledOnTouchOutside(false);
        tspUpdateDialog.show();
    }

    /**
     * Only onResumeFragments calls this, and only for real wall panels. The client's endpoint
     * comes from an integer string resource.
     */
    private void startCommunication() {
        // The client is created once per activity instance and reused on later resumes.
        if (communicationClient == null) {
            communicationClient = new CommunicationClient(this, Integer.parseInt(getString(R.string.communication_endpoint)));
        }

        // Start is attempted only until one attempt succeeds; after an IOException the flag stays
        // false and the next resume tries again.
        if (!communicationStarted) {
            try {
                communicationClient.start(3000, true);
                communicationStarted = true;
            } catch (IOException e) {
                communicationStarted = false;
                AppUtils.reportException(e);
            }
        }
    }

    /**
     * Each dismiss helper also sets its field to null, so repeated calls (from onClick and then
     * onPause) do nothing.
     */
    private void dismissFilterDialog() {
        if (filterCleanDialog != null) {
            filterCleanDialog.dismiss();
            filterCleanDialog = null;
        }
    }

    private void dismissTspDialog() {
        if (tspUpdateDialog != null) {
            tspUpdateDialog.dismiss();
            tspUpdateDialog = null;
        }
    }

    private void dismissHueDialog() {
        if (hueBridgeDialog != null) {
            hueBridgeDialog.dismiss();
            hueBridgeDialog = null;
        }
    }

    private void dismissNotificationDialog() {
        if (notificationDialog != null) {
            notificationDialog.dismiss();
            notificationDialog = null;
        }
    }

    /**
     * The branch point after each resume. Demo mode shows any notification in the intent and loads
     * a demo system. Other devices show a holding screen, handle notification extras, and then
     * either use a stored system or post StartupTask.
     */
    private void processLaunchIntent() {
        // Demo mode never starts discovery or StartupTask.
        if (DeviceUtils.isDemoMode(this)) {
            Intent remoteIntent = getIntent();
            // The extras are used only when the message and the title are both present.
            if (remoteIntent.hasExtra("notificationMessage") && remoteIntent.hasExtra("notificationTitle")) {
                String notificationMessage = remoteIntent.getStringExtra("notificationMessage");
                String notificationTitle = remoteIntent.getStringExtra("notificationTitle");
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancelAll();
                }

                // An empty title falls back to the default dialog title, and an empty message
                // shows no dialog.
                if (notificationTitle.isEmpty()) {
                    notificationTitle = getString(R.string.notification_message_dialog_title_string);
                }
                if (!notificationMessage.isEmpty()) {
                    showNotificationDialog(notificationTitle, notificationMessage, null);
                }

                // The extras are removed so a later resume does not show the same message again.
                remoteIntent.removeExtra("notificationMessage");
                remoteIntent.removeExtra("notificationTitle");
            }
            navigateToStartFragment();
            return;
        } else {
            // Phones allowed more than one system go straight to the multiple-systems screen; any
            // other device shows the loading screen.
            if (!DeviceUtils.isWallPanel(this) && SystemList.getInstance(this).getCount() > 1) {
                replaceFragment("FragmentMultipleSystems", 0);
            } else {
                replaceFragment("FragmentLoading", 0);
            }
        }

        // Notification data
        Intent launchIntent = getIntent();
        // The extras that showNotification (or a remote message) put into the intent.
        if (launchIntent.hasExtra("notificationMessage") && launchIntent.hasExtra("notificationTitle")) {
            String notificationMessage = launchIntent.getStringExtra("notificationMessage");
            String notificationTitle = launchIntent.getStringExtra("notificationTitle");
            String notificationPhoneNumber = launchIntent.getStringExtra("phoneNumber");
            String appPackageNameToOpen = launchIntent.getStringExtra("appPackageNameToOpen");
            Log.d(logTag, "DBG - Notification Title: " + notificationTitle + ", Notification Message: " + notificationMessage);
            // Every notification from this app is cancelled, not just the one that was tapped.
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancelAll();
            }

            if (notificationTitle.isEmpty()) {
                notificationTitle = getString(R.string.notification_message_dialog_title_string);
            }

            // When a package to open is given, that app's launch intent is started. The dialog is
            // shown only when that package has no launch intent.
            if (appPackageNameToOpen != null && !appPackageNameToOpen.isEmpty()) {
                Intent openIntent = getPackageManager().getLaunchIntentForPackage(appPackageNameToOpen);
                if (openIntent != null) {
                    openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(openIntent);
                } else {
                    // The app to open is not installed
                    showNotificationDialog(notificationTitle, notificationMessage, notificationPhoneNumber);
                }
            } else {
                // Without a package to open, an empty message shows nothing.
                if (!notificationMessage.isEmpty()) {
                    showNotificationDialog(notificationTitle, notificationMessage, notificationPhoneNumber);
                }
            }

            // The extras are removed so the next resume does not repeat this. The stored last tag
            // is then set to the things summary.
            launchIntent.removeExtra("notificationMessage");
            launchIntent.removeExtra("notificationTitle");
            launchIntent.removeExtra("phoneNumber");
            launchIntent.removeExtra("appPackageNameToOpen");
            // Show things as default fragment in this case
            ActiveFragmentHelper.setLastFragmentTag(this, "FragmentThingsSummary");
        }

        // A wall panel with a usable stored system goes through useDevice inside checkStoredSystem
        // and then checks activation. Every other case starts discovery through StartupTask.
        if (DeviceUtils.isWallPanel(this) && checkStoredSystem()) {
            checkActivationState();
        } else {
            handler.post(startupTask);
        }
    }


    /**
     * Uses the given system: stores it, checks that it is compatible and navigates to the fragment
     * that was last being displayed.
     */
    public void useDevice(SystemData systemData) {
        // Adopts a system. It stores and broadcasts the system data, adjusts the first aircon,
        // rejects incompatible systems, sets appStatus, and navigates. A pending ChooseDevicesTask
        // is cancelled first, so it cannot pick a second system.
        handler.removeCallbacks(chooseDevicesTask);
        Log.d(logTag, "useDevice called");

        // The synchronized block re-enters when the caller already holds the AppState class lock,
        // as checkStoredSystem and ChooseDevicesTask do, because Java monitors are reentrant.
        synchronized (AppState.class) {
            AppState appState = AppState.getInstance();

            UpgradeManager upgradeManager = UpgradeManager.getInstance(this);
            // Incompatible JSON stops the process only for packages containing "myair5"; other
            // packages carry on.
            if (!upgradeManager.isJsonCompatible(this, systemData)) {
                if (getAppPackage().contains("myair5")) {
                    AppUtils.showFragment(this, "FragmentUpdateWallScreen", 0, "json");
                    return;
                }
            }
            // The system is saved to the local store unless local storage is disabled.
            if (!ActiveFragmentHelper.isLocalStoreDisabled(this)) {
                SystemStore.getInstance(this).store(this, systemData);
            }

            Log.d(logTag, "updateLocalStoreAndBroadcast in useDevice");
            // Everything below reads the state that was just updated.
            appState.updateLocalStoreAndBroadcast(this, systemData, false);

            AirconUtils.refreshSystemInfo();

            // firstKey gives the lowest key of the sorted aircon map, so the same aircon is picked
            // every time.
            if (systemData.aircons.size() > 0) {
                Aircon aircon = systemData.aircons.get(systemData.aircons.firstKey());
                if (aircon != null && aircon.info.uid != null) {
                    // For "zone10" packages, a partial update carrying only the uid sets the mode
                    // to cool and turns fresh air off when it is on.
                    if (getAppPackage().contains("zone10")) {
                        Aircon zoneAircon = new Aircon(aircon.info.uid);
                        zoneAircon.info.mode = AirconMode.cool;
                        if (aircon.info.freshAirStatus != Aircon.FreshAirMode.none) {
                            zoneAircon.info.freshAirStatus = Aircon.FreshAirMode.none;
                        }
                        appState.updateAircon(this, zoneAircon);
                    }

                    // Another partial update turns the aircon on when AirconUtils.shouldTurnOn
                    // asks for it.
                    if (AirconUtils.shouldTurnOn(aircon)) {
                            Aircon switchOnAircon = new Aircon(aircon.info.uid);
                            switchOnAircon.info.state = AcState.on;
                            appState.updateAircon(this, switchOnAircon);
                    }
                }
            }

            // While preloading, the compatibility checks and navigation are postponed.
            // onSystemStatusChanged then leads through processLaunchIntent into checkStoredSystem,
            // which calls useDevice again.
            if (AppConfig.currentFragmentTag.get().equals("FragmentPreloading")) {
                Log.d(logTag, "Showing FRAGMENT_TAG_PRELOADING, do not go in now");
                return;
            } else if (appState.getSystemType() == null) {
                Log.d(logTag, "null aircon type in useDevice!!!");
                return;
            } else {
                Log.d(logTag, "SYSTEM_TYPE: " + appState.getSystemType());

                // The first package substring that matches selects the required system type, and
                // the comparison is case-sensitive. For example, an "ezone" package passes only
                // when the type contains "e-zone". Every rejection sets incompatibleSystem and
                // shows FragmentInCompatible.
                if (getAppPackage().contains("vams") && !appState.getSystemType().contains("vams")) {
                    incompatibleSystem.set(true);
                    showFragment("FragmentInCompatible", 0);
                    return;
                } else if (getAppPackage().contains("anywair") && !appState.getSystemType().contains("anywAiR")) {
                    incompatibleSystem.set(true);
                    showFragment("FragmentInCompatible", 0);
                    return;
                } else if (getAppPackage().contains("ezone") && !appState.getSystemType().contains("e-zone")) {
                    incompatibleSystem.set(true);
                    showFragment("FragmentInCompatible", 0);
                    return;
                } else if (getAppPackage().contains("zone10") && !appState.getSystemType().contains("zone10")) {
                    incompatibleSystem.set(true);
                    showFragment("FragmentInCompatible", 0);
                    return;
                } else if (getAppPackage().contains("myair4") && !appState.getSystemType().contains("MyAir4")) {
                    incompatibleSystem.set(true);
                    showFragment("FragmentInCompatible", 0);
                    return;
                } else if (getAppPackage().contains("myair5") && (!appState.getSystemType().contains("MyAir5") || HubCheck.isUnsupported())) {
                    incompatibleSystem.set(true);
                    showFragment("FragmentInCompatible", 0);
                    return;
                }
                // Any of the TSP error codes AA123 to AA129 rejects the system in the same way as
                // a type mismatch.
                if (appState.data.system.tspErrorCode != null) {
                    if (appState.data.system.tspErrorCode.equals(TspErrorCode.AA123) ||
                            appState.data.system.tspErrorCode.equals(TspErrorCode.AA124) ||
                            appState.data.system.tspErrorCode.equals(TspErrorCode.AA125) ||
                            appState.data.system.tspErrorCode.equals(TspErrorCode.AA126) ||
                            appState.data.system.tspErrorCode.equals(TspErrorCode.AA127) ||
                            appState.data.system.tspErrorCode.equals(TspErrorCode.AA128) ||
                            appState.data.system.tspErrorCode.equals(TspErrorCode.AA129)) {
                        incompatibleSystem.set(true);
                        showFragment("FragmentInCompatible", 0);
                        return;
                    }
                }
            }
        }

        // On a wall panel without new tracking data, appStatus becomes 3, which stops MinuteTicker
        // from requesting system data, and zone sensor data is sent. Every other case uses
        // appStatus 1.
        if (DeviceUtils.isWallPanel(this) && !HubCheck.hasNewTracking(this)) {
            Log.d(logTag, "Old tracking data here");
            AppState.appStatus.set(3);
            AppUtils.sendCommand(this, "setAllZoneSensorData", "");
        } else {
            AppState.appStatus.set(1);
        }
        // useDevice is the second place the hide-UI broadcast is sent, after the holding screens.
        sendBroadcast(hideUiIntent);
        checkActivationState();

        // The discovered list is emptied once a system has been chosen. After this,
        // checkStoredSystem can only go through loggedIn.
        synchronized (AppState.class) {
            AppState appState = AppState.getInstance();
            appState.systems.clear();
        }

        // Headless mode stops before any screen or dialog is shown.
        if (AppUtils.isHeadless()) {
            return;
        }

        // Phones switch from searching to listening on the chosen system.
        if (!DeviceUtils.isWallPanel(this)) {
            stopDeviceSearch();
            startListening(this);
        }

        // A wall panel that needs an update shows the update screen, except on test devices or
        // while preloading. A phone whose system reports needsUpdate shows the update screen with
        // the "app" argument.
        if (DeviceUtils.isWallPanel(this)) {
            if (UpgradeManager.getInstance(this).needsUpdate(this)) {
                if (!DeviceUtils.isTestDevice(this) && !AppConfig.currentFragmentTag.get().equals("FragmentPreloading")) {
                    AppUtils.showFragment(this, "FragmentUpdateScreen", 0);
                    return;
                }
            }
        } else {
            synchronized (AppState.class) {
                AppState appState = AppState.getInstance();
                if (appState.data.system.needsUpdate != null && appState.data.system.needsUpdate) {
                    AppUtils.showFragment(this, "FragmentUpdateWallScreen", 0, "app");
                    return;
                }
            }
        }
        // The revision check and the filter reminder run only after navigation, so their dialogs
        // appear over the restored screen.
        navigateByState();
        checkAppRevision(systemData);

        // The filter reminder applies only to wall panels with aircons. A null hasAircons counts
        // as false.
        if (DeviceUtils.isWallPanel(this) && systemData.system.hasAircons != null && systemData.system.hasAircons) {
            Calendar calendar = Calendar.getInstance();
            // Calendar months start at 0, so month 1 is the second month. The time of day is kept
            // from the current time.
            calendar.set(2019, 1, 1);
            long dateFeb2019 = calendar.getTimeInMillis();
            long currentDate = System.currentTimeMillis();
            if (currentDate >= dateFeb2019) {
                long filterCleanInterval = ActiveFragmentHelper.getFilterCleanTime(this);
                // A stored value of 0 means no reminder has been set, so one is created. Otherwise
                // the stored value is compared with currentTimeMillis as an absolute due time;
                // once it is reached, the dialog appears and the aircon setup screen is shown.
                if (filterCleanInterval == 0) {
                    AppUtils.resetFilterCleanReminder(this);
                } else if (currentDate >= filterCleanInterval) {
                    showFilterCleanDialog();
                    showFragment("FragmentAirconsSetup", 0);
                }
            }
        }
    }

    /**
     * Builds a new dialog on every call and overwrites notificationDialog. The OK button reaches
     * onClick, which calls dismissNotificationDialog.
     */
    private void showNotificationDialog(String title, String message, String phoneNumber) {
        notificationDialog = new Dialog(this);
        notificationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        notificationDialog.setContentView(R.layout.dialog_notification_message);
        notificationDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        notificationDialog.findViewById(R.id.buttonOkDialogNotification).setOnClickListener(this);
        TextView notificationTitle = notificationDialog.findViewById(R.id.dialog_title);
        notificationTitle.setText(title);
        TextView notificationMessage = notificationDialog.findViewById(R.id.dialog_message);
        notificationMessage.setText(message);

        Button phoneButton = notificationDialog.findViewById(R.id.buttonCallDialogNotification);
        // The call button starts hidden. It appears only for a non-empty number on a device that
        // has telephony.
        phoneButton.setVisibility(View.GONE);

        if (phoneNumber != null && !phoneNumber.isEmpty() && getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            phoneButton.setVisibility(View.VISIBLE);
            phoneButton.setText("call " + phoneNumber);
            phoneButton.setVisibility(View.VISIBLE);
            // The listener captures phoneNumber, a parameter that is effectively final.
            phoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.callPhoneNumber(phoneNumber);
                }
            });
        }

        notificationDialog.setCanceledOnTouchOutside(false);
        notificationDialog.show();
    }

    /**
     * Loads the demo system chosen by the stored demo state and then shows a start screen based on
     * what that system contains.
     */
    private void navigateToStartFragment() {
        synchronized (AppState.class) {
            AppState appState = AppState.getInstance();

            // Each case passes its own set of flags to the loader. Any other state loads nothing,
            // and the current AppState decides the start screen.
            switch (ActiveFragmentHelper.getDemoState(this)) {
                case 0:
                    DemoSystemLoader.loadDemoSystem(this, false, false, true,
                            true, false);
                    break;
                case 1:
                    DemoSystemLoader.loadDemoSystem(this, false, false, true,
                            false, false);
                    break;
                case 2:
                    DemoSystemLoader.loadDemoSystem(this, false, false, false,
                            true, false);
                    break;
                case 3:
                    DemoSystemLoader.loadDemoSystem(this, true, false, true, true,
                            false);
                    break;
                case 4:
                    DemoSystemLoader.loadDemoSystem(this, true, false, true,
                            false, false);
                    break;
                case 5:
                    DemoSystemLoader.loadDemoSystem(this, false, true, true,
                            false, false);
                    break;
                // The test systems are forced to aircons without lights, whatever the loader set.
                case 6:
                    DemoSystemLoader.loadTestSystem(this, false);
                    appState.data.system.hasAircons = true;
                    appState.data.system.hasLights = false;
                    break;
                case 7:
                    DemoSystemLoader.loadTestSystem(this, true);
                    appState.data.system.hasAircons = true;
                    appState.data.system.hasLights = false;
                    break;
                case 8:
                    DemoSystemLoader.loadDemoSystem(this, false, false, false,
                            false, true);
                    break;
                case 9:
                    DemoSystemLoader.loadDemoSystem(this, false, false, true, false,
                            true);
                    break;
                case 10:
                    DemoSystemLoader.loadDemoSystem(this, false, false, false, true,
                            true);
                    break;
                case 11:
                    DemoSystemLoader.loadDemoSystem(this, false, false, true, true,
                            true);
                    break;
                case 12:
                    DemoSystemLoader.loadDemoSystem(this, true, false, true, true,
                            true);
                    break;
                default:
                    break;
            }

            // Start screen order: the things summary when the things tab is drawn, the aircon list
            // for more than one aircon, Zones or Aircon for a single aircon, and Lights otherwise.
            // Example: state 6 with no things tab and one aircon opens FragmentAircon, unless the
            // package contains "zone10" or MyPlus is active.
            if (appState.data.system.drawThingsTab) {
                showFragment("FragmentThingsSummary", 0);
            } else if (appState.data.system.hasAircons && appState.data.aircons.size() >  1) {
                showFragment("FragmentMultipleAircon", 0);
            } else if (appState.data.system.hasAircons) {
                // "zone10" packages and MyPlus open Zones, since replaceFragment refuses
                // FragmentAircon for "zone10".
                if (getAppPackage().contains("zone10") || AppUtils.isMyPlus()) {
                    showFragment("FragmentZones", 0);
                } else {
                    showFragment("FragmentAircon", 0);
                }
            } else {
                showFragment("FragmentLights", 0);
            }
        }
    }

    /**
     * Shows the activation fragment when the activation code has expired.
     *
     * @return true if the activation code changed on a wall panel
     */
    private boolean checkActivationState() {
        // Returns true only for a wall panel that is not already on the activation screen and has
        // an expired code; DataReceiver then skips its AA4 check. On other devices an expired code
        // still shows the activation screen, but the method returns false.
        if (DeviceUtils.isWallPanel(this) && !AppConfig.currentFragmentTag.get().equals("FragmentActivation")) {
            if (AirconUtils.getActivationStatus() == Aircon.CodeStatus.expired) {
                Log.d(logTag, "Activation code changed");
                // Always true at this point, because the outer condition already excludes the
                // activation screen.
                if (!AppConfig.currentFragmentTag.get().equals("FragmentActivation")) {
                    showFragment("FragmentActivation", 0);
                }
                return true;
            }
        } else if (AppConfig.currentFragmentTag.get().equals("FragmentActivation")
                && AirconUtils.getActivationStatus() == Aircon.CodeStatus.noCode) {
            // Leaves the activation screen for the aircon setup once no code is present. Wall
            // panels reach this too while they are on the activation screen.
            showFragment("FragmentAirconsSetup", 0);
        }
        // The path for phones: an expired code shows the activation screen without making the
        // method return true.
        if (AirconUtils.getActivationStatus().equals(Aircon.CodeStatus.expired)
                && !AppConfig.currentFragmentTag.get().equals("FragmentActivation")) {
            showFragment("FragmentActivation", 0);
        }
        return false;
    }

    /**
     * Returns true when useDevice was called. While SystemStore.holdOffUntil is still in the
     * future, nothing is tried and the result is false.
     */
    private boolean checkStoredSystem() {
        if (SystemStore.holdOffUntil.get() < System.currentTimeMillis()) {
            synchronized (AppState.class) {
                AppState appState = AppState.getInstance();
                // A logged-in state reuses its own data. Phones also restart local polling after
                // useDevice.
                if (appState.loggedIn) {
                    useDevice(appState.data);
                    if (!DeviceUtils.isWallPanel(this)) {
                        startLocalPolling();
                    }
                    return true;
                } else {
                    // Without a login, exactly one discovered system is used. Zero systems, or two
                    // and more, return false.
                    if (appState.systems.size() == 1) {
                        useDevice(appState.systems.getFirst());
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /***
     * Starts the services and the search for systems, then schedules choosing a device.
     */
    private static class StartupTask implements Runnable {
        /**
         * Starts services and discovery, then schedules ChooseDevicesTask 30 s later. A wall panel
         * that can use its stored system straight away returns without scheduling.
         */
        @Override
        public void run() {
            ActivityMain main = ActivityMain.getInstance();
            if (main == null) {
                return;
            }

            // Hides any UI shown before a system is chosen.
            main.sendBroadcast(hideUiIntent);

            // Phones start the FirebaseComms service here, except on MyPlus. Wall panels did that
            // in onCreate.
            if (!DeviceUtils.isWallPanel(main)) {
                if (!AppUtils.isMyPlus()) {
                    Intent fbClientService = new Intent(main, FirebaseComms.class);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        main.startForegroundService(fbClientService);
                    } else {
                        main.startService(fbClientService);
                    }
                }
            } else {
                // Unlike MinuteTicker, this registers both connections regardless of the package
                // name.
                AppUtils.requestSystemData(main);
                AllDeviceConnectionManager allDeviceConManager = AllDeviceConnectionManager.getInstance();
                NativeConnectionManager nativeConManager = NativeConnectionManager.getInstance();
                AwsConnectionManager awsConManager = AwsConnectionManager.getInstance();
                allDeviceConManager.register(main, nativeConManager.getConnection());
                allDeviceConManager.register(main, awsConManager.getConnection(main));
            }

            // Local polling starts on every device before the stored-system check.
            main.startLocalPolling();
            if (DeviceUtils.isWallPanel(main)) {
                if (main.checkStoredSystem()) {
                    return;
                }
            } else {
                // Phones run the HTTP client search, then clear the search flag and run
                // localSearchTask on its own thread, away from the UI thread.
                Log.d(logTag, "Searching for http clients");
                AppConfig.startHttpClientSearch(main);
                LocalHubFinder.searching.set(false);
                new Thread(main.localSearchTask).start();
            }

            // Any pending post is removed first, so only one choice is ever scheduled.
            main.handler.removeCallbacks(main.chooseDevicesTask);
            main.handler.postDelayed(main.chooseDevicesTask, 30 * 1000);
        }
    }

    private static class ChooseDevicesTask implements Runnable {
        /**
         * Runs 30 s after start-up and repeats every 30 s while no system is found. It stops in
         * the background, on the multiple-systems screen, and once appStatus is 5. It uses a
         * system only when exactly one is found and exactly one is allowed.
         */
        @Override
        public void run() {
            ActivityMain main = ActivityMain.getInstance();
            if (main == null) {
                return;
            }
            // Removes any other queued copy of itself, so at most one repost is pending
            // afterwards.
            main.handler.removeCallbacks(main.chooseDevicesTask);

            // Returns without reposting, so the chain ends when the activity is in the background;
            // onResumeFragments starts it again through StartupTask.
            if (stateSaved.get()) { // we are in the background
                return;
            }
            // Wall panels request data again and use a stored system when possible. Phones wait
            // another 30 s until the cloud is ready.
            if (DeviceUtils.isWallPanel(main)) {
                AppUtils.requestSystemData(main); // wall panels
                if (main.checkStoredSystem()) {
                    return;
                }
            } else {
                if (!AppConfig.cloudReady) {
                    main.handler.postDelayed(main.chooseDevicesTask, 30 * 1000);
                    return;
                }
            }

            // The multiple-systems screen ends the chain, because the choice is made on that
            // screen.
            if (AppConfig.currentFragmentTag.get().equals("FragmentMultipleSystems")) {
                return;
            }
            // While the status info screen is showing, the choice waits another 30 s.
            if (AppConfig.currentFragmentTag.get().equals("FragmentStatusInfo")) {
                main.handler.postDelayed(main.chooseDevicesTask, 30 * 1000);
                return;
            }

            // appStatus 5 means DataReceiver found no system and has already navigated, so nothing
            // is chosen.
            if (AppState.appStatus.get() == 5) {
                return;
            }

            int numberOfSystems;
            synchronized (AppState.class) {
                AppState appState = AppState.getInstance();
                numberOfSystems = appState.systems.size();
            }

            // The number of systems allowed comes from SystemList, not from the discovered list.
            int numberOfSystemsAllowed = SystemList.getInstance(main).getCount();
            Log.d(logTag, "Choose Devices - number of systems " + numberOfSystems);
            // With nothing found, the task reposts after 30 s, whether or not a local search is
            // still running.
            if (numberOfSystems == 0) {
                if (LocalHubFinder.searching.get()) {
                    Log.d(logTag, "Choose Devices - Still looking for local systems");
                }
                main.handler.postDelayed(main.chooseDevicesTask, 30 * 1000);
            } else if (numberOfSystems == 1 && numberOfSystemsAllowed == 1) {
                synchronized (AppState.class) {
                    AppState appState = AppState.getInstance();
                    SystemData systemData = appState.systems.getFirst();
                    main.useDevice(systemData);
                }
            }
        }
    }
}
