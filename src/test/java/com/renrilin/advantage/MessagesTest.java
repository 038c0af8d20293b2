/*
 * Covers what the main activity shows outside its screens: notifications from the messaging
 * service, dialogs opened from pushes, the filter-clean, bridge and hub-app version dialogs, the
 * upgrade button on panel and phone, and the demo start. Installed packages and telephony are
 * faked through Robolectric's package manager, intents reach the activity through its controller,
 * and dialogs are read as the latest one created, so tests compare instances to tell a new dialog
 * from the one already shown. Each test first drops answers left from earlier tests and afterwards
 * settles pending requests.
 */
package com.renrilin.advantage;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.renrilin.advantage.model.SystemData;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Notifications, dialogs, the upgrade button, the demo start, and the rules they rest on. */
public class MessagesTest extends AppTestBase {

    @Before
    public void dropEarlierAnswers() {
        dropLateAnswers();
    }

    @After
    public void settleRequests() {
        settle();
    }

    /**
     * One day in milliseconds, used to check that a reminder lands between 89 and 90 days ahead.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ShadowPackageManager packages() {
        return shadowOf(app().getPackageManager());
    }

    /**
     * Registers a fake installed package with the given versionCode, used to make the service look
     * outdated or a store present.
     */
    private static void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        packages().installPackage(info);
    }

    /**
     * The most recently created dialog, which may already be dismissed; null when none was created
     * in this test.
     */
    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Opens an intent the way the system hands it to the running activity. */
    private void deliver(Intent intent) {
        // Pause, newIntent, resume is the order a running activity goes through on a new intent;
        // the half second lets dialogs and started activities appear.
        controller.pause();
        controller.newIntent(intent);
        controller.resume();
        idle(500);
    }

    /** A message handed to the messaging service is posted; opening it shows the message dialog. */
    @Test
    public void messageIsPostedAndOpensTheMessageDialog() {
        // The service is created directly and destroyed in finally, so a failing check does not
        // leave it running.
        ServiceController<FirebaseComms> service = Robolectric.buildService(FirebaseComms.class).create();
        try {
            launch();
            service.withIntent(new Intent().putExtra("notificationTitle", "Garage")
                    .putExtra("notificationMessage", "The garage door is open")).startCommand(0, 1);
            NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = null;
            // Picks the posted notification by its title, since other notifications may be active.
            for (StatusBarNotification posted : shadowOf(manager).getActiveNotifications()) {
                if ("Garage".equals(posted.getNotification().extras.getString(Notification.EXTRA_TITLE))) {
                    notification = posted.getNotification();
                }
            }
            assertNotNull(notification);

            // Opening the notification replays the intent saved in its PendingIntent into the
            // running activity.
            deliver(shadowOf(notification.contentIntent).getSavedIntent());
            Dialog dialog = dialog();
            assertTrue(dialog.isShowing());
            assertEquals("Garage", text(dialog, R.id.dialog_title));
            assertEquals("The garage door is open", text(dialog, R.id.dialog_message));
            // This message carries no phoneNumber, so the call button stays gone.
            assertEquals(View.GONE, dialog.findViewById(R.id.buttonCallDialogNotification).getVisibility());
            dialog.findViewById(R.id.buttonOkDialogNotification).performClick();
            assertFalse(dialog.isShowing());
        } finally {
            service.destroy();
        }
    }

    /**
     * Builds a push aimed at ActivityMain with an empty title, a fixed message and one action
     * extra, phoneNumber or appPackageNameToOpen.
     */
    private static Intent push(String extra, String value) {
        return new Intent(app(), ActivityMain.class).putExtra("notificationTitle", "")
                .putExtra("notificationMessage", "Service due").putExtra(extra, value);
    }

    /** A push opened from outside may give a number to call or an app to open instead. */
    @Test
    public void launchIntentOffersCallButtonOrOpensTheApp() {
        // With telephony declared the call button shows; the empty title makes the dialog fall
        // back to the default title string.
        packages().setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        controller = Robolectric.buildActivity(ActivityMain.class, push("phoneNumber", "0400 111 222")).setup();
        activity = controller.get();
        Dialog dialog = dialog();
        assertEquals(app().getString(R.string.notification_message_dialog_title_string), text(dialog, R.id.dialog_title));
        TextView call = dialog.findViewById(R.id.buttonCallDialogNotification);
        assertEquals(View.VISIBLE, call.getVisibility());
        call.performClick();
        // The call button starts ACTION_DIAL with the number as a tel: URI, spaces kept.
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0400 111 222", dial.getData().toString());

        // A launchable activity with a MAIN/LAUNCHER filter is registered for com.example.gate, so
        // a launch intent can resolve for that package.
        ComponentName gate = new ComponentName("com.example.gate", "com.example.gate.Main");
        packages().addActivityIfNotPresent(gate);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages().addIntentFilterForActivity(gate, launcher);
        deliver(push("appPackageNameToOpen", "com.example.gate"));
        // The app push opens the app straight away: no new dialog appears, the latest is still the
        // call dialog, and the next started activity is the gate's.
        assertSame(dialog, dialog());
        assertEquals(gate, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    /**
     * A due filter-clean reminder opens aircon setup, OK sets the next one; the Hue sensors
     * page shows the Hue bridge dialog when the hub tells that its bridge is lost, and OK closes it.
     */
    @Test
    public void filterReminderAndHueBridgeDialogs() throws Exception {
        // The hub flag is set before launch, and filterCleanTime of 1000 ms after the epoch makes
        // the reminder long overdue.
        hubSet(hub, "setSystem", "{\"hueBridgeRemovedNotInWhitelist\":true}");
        app().getSharedPreferences("ui", Context.MODE_PRIVATE).edit().putLong("filterCleanTime", 1000).commit();
        launchWallPanel();
        waitFor(() -> "FragmentAirconsSetup".equals(screen()), 5);
        Dialog reminder = dialog();
        assertTrue(reminder.isShowing());
        reminder.findViewById(R.id.buttonOkDialogFilterCleanReminder).performClick();
        assertFalse(reminder.isShowing());
        // OK moves the reminder to about 90 days from now; the window above 89 and up to 90 days
        // allows for time spent during the test.
        long next = ActiveFragmentHelper.getFilterCleanTime(activity) - System.currentTimeMillis();
        assertTrue(next > 89 * DAY && next <= 90 * DAY);

        show("FragmentSetupHueSensors");
        Dialog hue = dialog();
        // A different instance shows the bridge dialog is newly created, not the reminder shown
        // again.
        assertNotSame(reminder, hue);
        assertTrue(hue.isShowing());
        hue.findViewById(R.id.buttonOkDialogHueBridgeRemovedNotInWhitelist).performClick();
        assertFalse(hue.isShowing());
    }

    /** No reminder is set yet: one is set 90 days on, and nothing shows until it is due. */
    @Test
    public void filterReminderIsSetOnFirstUseAndWaits() {
        launchWallPanel();
        // With no filterCleanTime stored, no dialog is created at start, yet a time 90 days on is
        // stored.
        assertTrue(dialog() == null);
        long next = ActiveFragmentHelper.getFilterCleanTime(activity) - System.currentTimeMillis();
        assertTrue(next > 89 * DAY && next <= 90 * DAY);
        // A pause and resume runs the start checks again; waiting for appStatus 3 and the start
        // screen gives the reminder check its chance before asserting again that no dialog exists.
        controller.pause().resume();
        waitFor(() -> AppState.appStatus.get() == 3 && "FragmentThingsSummary".equals(screen()), 20);
        idle(500);
        assertTrue(dialog() == null);
    }

    /** The phone warns when the hub's TSP app (myAppRev) is not newer than 15.522, until "don't show again". */
    @Test
    public void tspUpdateDialogComparesVersionsUntilSilenced() throws Exception {
        // 15.400 is older than 15.522, so the warning shows at launch.
        hubSet(hub, "setSystem", "{\"myAppRev\":\"15.400\"}");
        launch();
        Dialog first = dialog();
        assertTrue(first.isShowing());
        first.findViewById(R.id.buttonOkDialogTspAppNeedUpdate).performClick();

        SystemData data = new SystemData();
        // 15.600, "15.5x" and "15" all leave the latest dialog unchanged, so none of them warns;
        // assertSame's first argument names the version that failed.
        for (String newer : new String[]{"15.600", "15.5x", "15"}) {
            data.system.myAppRev = newer;
            activity.checkAppRevision(data);
            assertSame(newer, first, dialog());
        }
        // An equal version warns again with a new dialog; ticking "don't show again" before OK
        // must keep the next start from warning.
        data.system.myAppRev = "15.522";
        activity.checkAppRevision(data);
        Dialog same = dialog();
        assertTrue(same.isShowing());
        ((CheckBox) same.findViewById(R.id.dontShowAgainCheckbox)).setChecked(true);
        same.findViewById(R.id.buttonOkDialogTspAppNeedUpdate).performClick();

        // After resume, waiting for appStatus 1 and the start screen lets the revision check run
        // again; the latest dialog staying the same instance proves no new warning.
        controller.pause().resume();
        waitFor(() -> AppState.appStatus.get() == 1 && "FragmentThingsSummary".equals(screen()), 20);
        idle(500);
        assertSame(same, dialog());
    }

    /** On a wall panel whose service is outdated the upgrade bar shows (by the next poll) and its button shows the service's instructions. */
    @Test
    public void upgradeButtonShowsServiceInstructionsOnPanel() {
        // An aaservice at versionCode 5 counts as outdated; advancing the clock by 61 s lets the
        // next poll show the bar.
        install("com.renrilin.advantage.aaservice", 5);
        launchWallPanel();
        advance(61_000);
        waitFor(() -> view(R.id.upgrade_bar).getVisibility() == View.VISIBLE, 10);
        click(R.id.upgrade_aaservice);
        waitFor(() -> "FragmentUpgradeInstructions".equals(screen()), 5);
        idle(300);
        // On a panel the instructions are scr_upgrade_update4, where a phone without a store gets
        // scr_upgrade_update3.
        assertEquals(app().getString(R.string.scr_upgrade_update4), this.<TextView>view(R.id.scr_text).getText().toString());
    }

    /** A phone opens the store page, or the app's own instructions where there is no store. */
    @Test
    public void upgradeButtonOnPhoneOpensStoreOrInstructions() {
        // Robolectric installs no store package by default, so the first click opens the app's own
        // instructions.
        launch();
        click(R.id.upgrade_aaservice);
        waitFor(() -> "FragmentUpgradeInstructions".equals(screen()), 5);
        idle(300);
        assertEquals(app().getString(R.string.scr_upgrade_update3), this.<TextView>view(R.id.scr_text).getText().toString());

        install("com.android.vending", 1);
        click(R.id.upgrade_aaservice);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + app().getPackageName(), store.getData().toString());
    }

    /** A demo unit starts the demo system of its stored step, without a hub. */
    @Test
    public void demoStartsByStoredStep() {
        // Stored step 4 opens FragmentMultipleAircon with a two-aircon system named Demo, and the
        // hub log shows no GET at all.
        app().getSharedPreferences("device", Context.MODE_PRIVATE).edit().putBoolean("demoMode", true).commit();
        ActiveFragmentHelper.setDemoState(app(), 4);
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        activity = controller.get();
        waitFor(() -> "FragmentMultipleAircon".equals(screen()), 10);
        assertEquals("Demo", AppState.getInstance().data.system.name);
        assertEquals(2, AppState.getInstance().data.aircons.size());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("FragmentMultipleAircon"));
        assertFalse(hub.requested("GET"));
    }
}
