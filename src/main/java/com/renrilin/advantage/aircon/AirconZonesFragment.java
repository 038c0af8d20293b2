/*
 * Draws the zone screen for the current aircon: up to ten zone rows, a fresh air row, and a power
 * and timer row. onCreateView binds each row's child views into SparseArrays keyed by zone number
 * 1 to 10, and tags every clickable view with that number so onClick can route it to
 * handleZoneTouch. onResume registers a local broadcast receiver and redraws everything, and
 * onPause unregisters it and closes any open dialogs. updateZone rebuilds one row from AirconUtils
 * and ZoneUtils state. A touch either opens a blocking dialog (quiet night, MyAuto, climate
 * control clash, zone warning) or sends a change through those utilities and then redraws.
 */
package com.renrilin.advantage.aircon;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.DeviceUtils;
import com.renrilin.advantage.config.FeatureFlags;
import com.renrilin.advantage.model.Aircon.FreshAirMode;
import com.renrilin.advantage.enums.AirconMode;
import com.renrilin.advantage.drawer.utils.DrawerUtils;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The screen for conventional zones
 */
public class AirconZonesFragment extends BaseFragment implements View.OnClickListener, ViewPowerToggleButton.OnChangeListener {
    private final static String TAG = AirconZonesFragment.class.getSimpleName();
    /**
     * Each of these per-zone arrays is keyed by zone number 1 to 10 and filled by bindZoneViews in
     * onCreateView, so a lookup such as zoneLayouts.get(3) returns the view inside the third zone
     * row. A key outside 1 to 10 returns null, so callers keep zone numbers in that range.
     */
    private final SparseArray<LinearLayout> zoneLayouts = new SparseArray<>(10);
    private final SparseArray<View> zoneSeparators = new SparseArray<>(10);
    private final SparseArray<RelativeLayout> zoneNameLayouts = new SparseArray<>(10);
    private final SparseArray<TextView> zoneNameTexts = new SparseArray<>(10);
    private final SparseArray<TextView> zoneTempTexts = new SparseArray<>(10);
    private final SparseArray<ImageView> zonePlusIcons = new SparseArray<>(10);
    private final SparseArray<ImageView> zoneMinusIcons = new SparseArray<>(10);
    private final SparseArray<LinearLayout> zonePlusButtons = new SparseArray<>(10);
    private final SparseArray<LinearLayout> zoneMinusButtons = new SparseArray<>(10);
    private final SparseArray<ViewUserTouchArea> zonePlusTouchAreas = new SparseArray<>(10);
    private final SparseArray<ViewUserTouchArea> zoneMinusTouchAreas = new SparseArray<>(10);
    /**
     * The dialog fields keep the dialog currently in use, so that its own buttons, its
     * auto-dismiss timer, onPause() and onResume() can all reach it and dismiss it.
     */
    protected Dialog quietNightDialog;
    protected Dialog myAutoDialog;
    protected Dialog programClashDialog;
    private final SparseArray<ImageView> constantMarks = new SparseArray<>(10);
    private final SparseArray<ImageView> myZoneIcons = new SparseArray<>(10);
    private final SparseArray<ImageView> myZoneImages = new SparseArray<>(10);
    private final SparseArray<ImageView> motionSensorIcons = new SparseArray<>(10);
    private final SparseArray<ImageView> warningLayouts = new SparseArray<>(10);
    private final SparseArray<TextView> measuredTemps = new SparseArray<>(10);
    /**
     * Static, so the value is shared by every instance of this fragment class. The receiver
     * compares it with the current zone count to detect that the zone layout has changed since the
     * last initZoneButtons().
     */
    private static int lastZoneCount = 0;
    /**
     * The receiver holds only a weak reference to this fragment, so its registration with
     * LocalBroadcastManager does not keep the fragment alive.
     */
    private final ZoneUpdateReceiver systemReceiver = new ZoneUpdateReceiver(this);
    private Dialog warningDialog;
    /**
     * Holds only the most recently scheduled auto-dismiss timer. Each dialog show overwrites it,
     * while earlier timers still run their own tasks.
     */
    private Timer dismissTimer;
    /**
     * The zone last drawn as MyZone, or 0 when none has been drawn. updateZone uses it to redraw
     * the previous MyZone as unselected when the MyZone moves.
     */
    private int selectedZone = 0;
    private LinearLayout freshAirLayout;
    private ViewPowerToggleButton freshAirToggle;
    private TextView freshAirDescText;
    /**
     * The fresh air mode last applied by applyFreshAirMode, which the receiver compares against
     * the current mode to avoid redrawing the row when nothing changed.
     */
    private FreshAirMode freshAirMode = FreshAirMode.none;
    private ViewPowerToggleButton airconPowerToggle;
    private ConstraintLayout powerControlLayout;
    private ViewScaledTimerToggleButtonText toggleTimerButton;
    private ViewScaledTimerStartButtonText startTimerButton;
    /*
     * Warning
     */
    private final int NO_WARNING = 0;
    private TextView activeWarningText;
    private ImageView warningIcon;

    /**
     * Indexed by zone number minus one, so zone 1 uses index 0. updateZone writes one of
     * NO_WARNING, CLASH, LOW_BATTERY or TIMEOUT here, and a tap on the zone's warning icon in
     * handleZoneTouch reads it to choose the screen or dialog to show.
     */
    private int[] zoneWarningStates = new int[10];
    /**
     * These warning codes are compared only with ==, so a zone holds exactly one warning state at
     * a time.
     */
    private static final int CLASH = 1;
    private static final int LOW_BATTERY = 2;
    private static final int TIMEOUT = 4;
    private boolean myAutoDialogShown = false;
    private boolean programClashDialogShown = false;
    private boolean quietNightDialogShown = false;
    /**
     * True from the moment a warning dialog starts being built until a Handler post clears it 100
     * ms later, so repeated taps inside that window do not build a second dialog.
     */
    private boolean warningDialogPending = false;
    private boolean warningDialogShown = false;
    /**
     * A single fading blink animation shared by every refresh. updatePowerControl uses
     * hasStarted() to avoid restarting it on each redraw, and it is reset whenever the warning
     * goes away.
     */
    private final Animation warningAnimation = new AlphaAnimation(0f, 1f);
    private TextView airconNameText;
    /**
     * Records whether MyZone was supported at the last initZoneButtons(), so the receiver can
     * re-initialise the rows when support changes.
     */
    private boolean lastMyZoneFlag = false;
    private ScrollViewZones zonesScrollView;


    /**
     * Static nested class, so it carries no implicit reference to the fragment. Every call goes
     * through the weak reference, and onReceive does nothing once the fragment has been collected.
     */
    static private class ZoneUpdateReceiver extends BroadcastReceiver {
        private WeakReference<AirconZonesFragment> owner;

        public ZoneUpdateReceiver(AirconZonesFragment fragment) {
            owner = new WeakReference<>(fragment);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Null means the fragment has already been garbage collected, so there is no view left
            // to update.
            AirconZonesFragment fragment = owner.get();
            if (fragment == null) {
                return;
            }
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "com.renrilin.advantage.systemDataUpdate":
                        Log.d(TAG, "systemData changed - updating");
                        // re-initialise the zone buttons when the zone count or the MyZone flag has changed
                        if (AirconZonesFragment.lastZoneCount != AirconUtils.getNumberOfZones() || fragment.lastMyZoneFlag != AirconUtils.isMyZoneSupported().booleanValue()) {
                            fragment.initZoneButtons();
                        }
                        // getMyZone() returns an Integer, and equals() compares it with the int
                        // selectedZone after boxing. Example: selectedZone is 3 and MyZone becomes
                        // 5, so updateZone(5) runs, and inside it zone 3 is also redrawn as
                        // unselected.
                        if (!AirconUtils.getMyZone().equals(fragment.selectedZone)) {
                            //there has been a change in the selected zone
                            if (!AirconUtils.getMyZone().equals(0)) {
                                //a new zone has been selected
                                fragment.updateZone(AirconUtils.getMyZone());
                            } else {
                                //there was a selected zone which is no longer selected
                                //if there is still a selected zone, update it to show
                                //as not selected otherwise do nothing (do not attempt
                                //to update a non-existing zone).
                                if (fragment.selectedZone > 0 && fragment.selectedZone <= AirconUtils.getNumberOfZones()) {
                                    // Redraws the previous MyZone so it loses its selected look.
                                    // The range check skips zones that disappeared when the zone
                                    // count shrank.
                                    fragment.updateZone(fragment.selectedZone);
                                }
                            }
                        }
                        // The last zone's separator depends on whether the fresh air row exists,
                        // so it is refreshed together with the fresh air row.
                        if (!AirconUtils.getFreshAirMode().equals(fragment.freshAirMode)) {
                            fragment.applyFreshAirMode(AirconUtils.getFreshAirMode());
                            fragment.updateZoneSeparator(AirconUtils.getNumberOfZones());
                        }
                        // After the targeted updates above, the power toggle, timer buttons and
                        // power row are resynced, and initZoneButtons() then redraws every visible
                        // zone through updateZoneVisibility().
                        fragment.setToggleState(AirconUtils.isAirconOn(), fragment.airconPowerToggle);
                        AirconUtils.updateTimerButtons(null, fragment.toggleTimerButton, fragment.startTimerButton);
                        fragment.updatePowerControl();
                        fragment.initZoneButtons();
                        break;
                    case "com.renrilin.advantage.zoneDataUpdate":
                        Log.d(TAG, "DBG zoneData changed - updating");
                        // A missing extra yields 0, which fails the 1 to 10 check below, so no row
                        // is redrawn for it.
                        Integer zoneNumber = intent.getIntExtra("zoneNumber", 0);

                        // Only update content of zones in range 1-10
                        if (zoneNumber > 0 && zoneNumber <= 10) {
                            fragment.updateZone(zoneNumber);
                        }
                        // In Basic UI the row visibility is recomputed as well, because
                        // updateZoneVisibility() hides the first two zones there.
                        if (AppUtils.isBasicUi()) {
                            fragment.updateZoneVisibility();
                        }
                        break;
                    case "com.renrilin.advantage.numberOfAirconsUpdate":
                        // A change in the number of aircons decides whether the aircon name row is
                        // shown, which initZoneButtons() sets.
                        fragment.initZoneButtons();
                        break;
                    default:
                        break;
                }
            } else {
                Log.d(TAG, "Warning null intent.getAction");
            }

        }
    }

    /**
     * Called by the ZoneUpdateReceiver and on resume to refresh the zone buttons.
     * This only updates images and text in the UI; the buttons themselves are not re-created.
     */
    private void initZoneButtons() {
        Log.d(TAG, "DBG initZoneButtons");
        // Reads the aircon list under the AppState class lock, the same lock every other AppState
        // access in this class takes.
        synchronized (AppState.class) {
            // The name row gets a full button height and the aircon name only when there is more
            // than one aircon and the name is not hidden. Otherwise it shrinks to the shadow
            // padding height with empty text, keeping a small gap above the zones.
            if ((AppState.getInstance().data.aircons.size() > 1) && (!AppUtils.isAirconNameHidden())) {
                airconNameText.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.button_height);
                airconNameText.setText(AirconUtils.getAirconName());
            } else {
                airconNameText.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.button_shadow_padding);
                airconNameText.setText("");
            }
        }

        // Shows or hides all ten rows for the current zone count and redraws each visible row.
        updateZoneVisibility();

        // Stored before the fresh air handling so that the receiver's next comparison sees the
        // count drawn here.
        lastZoneCount = AirconUtils.getNumberOfZones();
        applyFreshAirMode(AirconUtils.getFreshAirMode());
        // The fresh air toggle's mode colour is overridden while the aircon is off and left alone
        // while it is on.
        if (AirconUtils.isAirconOn()) {
            freshAirToggle.setOverrideBackgroundModeColourEnabled(false);
        } else {
            freshAirToggle.setOverrideBackgroundModeColourEnabled(true);
        }
        //Fresh Air is always vent mode
        freshAirToggle.setModeNoAnimation(AirconMode.vent);
        // isMyZoneSupported() returns a Boolean that is unboxed into the flag the receiver
        // compares against later.
        lastMyZoneFlag = AirconUtils.isMyZoneSupported();
    }

    /**
     * Builds a message dialog from the shared clash layout saying climate control is active. It is
     * shown when a MyZone change is refused because climate control is running, and it
     * auto-dismisses after a delay.
     */
    private void showProgramClashDialog() {
        programClashDialog = new Dialog(getContext());
        programClashDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        programClashDialog.setContentView(R.layout.program_clash_dialog_layout);

        Button okButton = programClashDialog.findViewById(R.id.buttonOK);
        okButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        programClashDialog.dismiss();
                    }
                }
        );
        programClashDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // The attributes object is fetched before show(), and its gravity is set below so the
        // dialog is centred horizontally.
        WindowManager.LayoutParams lp = programClashDialog.getWindow().getAttributes();

        TextView textView = programClashDialog.findViewById(R.id.Message);
        String messageText = getResources().getString(R.string.climateControlModeString) + " is active";
        textView.setText(messageText);

        TextView clashDescription = programClashDialog.findViewById(R.id.renameDescription);
        clashDescription.setText(getResources().getString(R.string.fragment_zone_change_value_validation_error_message));

        lp.gravity = Gravity.CENTER_HORIZONTAL;

        // show without focus so the activity's system UI visibility can be copied
        programClashDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        programClashDialog.show();

        // Copies the activity's system UI visibility flags onto the dialog, so hidden system bars
        // stay as they are. Focus is then restored at once so the OK button can be used.
        programClashDialog.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
        programClashDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // Touching outside does not close it; only OK, the timer, onPause() or onResume() do.
        programClashDialog.setCanceledOnTouchOutside(false);
        // onPause(), onResume() and the timer read this flag to decide whether a dismiss is still needed.
        programClashDialogShown = true;

        //autodismiss after 2 minutes
        final Timer timer = new Timer();
        // Runs on the Timer's own background thread. The flag check skips the dismiss if onPause()
        // or onResume() already closed the dialog, and timer.cancel() ends that thread after the
        // single run.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (programClashDialogShown) {
                    programClashDialogShown = false;
                    programClashDialog.dismiss();
                }
                timer.cancel();
            }
        };
        // 2 * 60 * 1000 is 120000 ms.
        dismissTimer = timer;
        dismissTimer.schedule(task, 2 * 60 * 1000);
    }

    /**
     * Same construction as showProgramClashDialog, with the MyAuto message. It is shown when a
     * zone change is refused because MyAuto mode controls type 2 zones.
     */
    private void showMyAutoDialog() {
        //close previous dialogs
        if (myAutoDialog != null) {
            // Dismisses any earlier MyAuto dialog before the field is overwritten, so a repeated
            // tap does not leave an unreachable dialog on screen.
            myAutoDialog.dismiss();
        }

        myAutoDialog = new Dialog(getContext());
        myAutoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        myAutoDialog.setContentView(R.layout.program_clash_dialog_layout);

        Button okButton = myAutoDialog.findViewById(R.id.buttonOK);
        okButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        myAutoDialog.dismiss();
                    }
                }
        );
        myAutoDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        WindowManager.LayoutParams lp = myAutoDialog.getWindow().getAttributes();

        TextView textView = myAutoDialog.findViewById(R.id.Message);
        String messageText = getResources().getString(R.string.myAutoModeString) + " is active";
        textView.setText(messageText);

        TextView clashDescription = myAutoDialog.findViewById(R.id.renameDescription);
        clashDescription.setText(getContext().getResources().getString(R.string.myauto_change_warning_message));

        lp.gravity = Gravity.CENTER_HORIZONTAL;

        // show without focus so the activity's system UI visibility can be copied
        myAutoDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        myAutoDialog.show();

        myAutoDialog.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
        myAutoDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        myAutoDialog.setCanceledOnTouchOutside(false);
        // onPause(), onResume() and the timer below test this flag before dismissing.
        myAutoDialogShown = true;

        //autodismiss after 2 minutes
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (myAutoDialogShown) {
                    myAutoDialogShown = false;
                    myAutoDialog.dismiss();
                }
                timer.cancel();
            }
        };
        dismissTimer = timer;
        dismissTimer.schedule(task, 2 * 60 * 1000);
    }

    /**
     * Display a dialog message informing the user that the selected aircon is in Quiet Night Mode,
     * with an option to exit from this mode. No auto-dismiss timer is applied.
     */
    private void showQuietNightDialog() {
        //close previous dialogs
        if (quietNightDialog != null) {
            quietNightDialog.dismiss();
        }

        // The "is active. Exit from this mode?" suffix is a fixed English string appended to the
        // localised mode name.
        String mainText = getResources().getString(R.string.quietNightModeString) + " is active. Exit from this mode?";

        // AppUtils.showConfirmDialog supplies a dialog whose layout holds the deleteYes and
        // deleteCancel buttons found below.
        quietNightDialog = AppUtils.showConfirmDialog(getContext(), mainText);

        Button okButton = quietNightDialog.findViewById(R.id.deleteYes);
        okButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The null check makes a second tap after the dialog was closed do
                        // nothing, because the field is set to null on the first tap.
                        if (quietNightDialog != null) {
                            synchronized (AppState.class) {
                                AppState appState = AppState.getInstance();
                                // Turns quiet night mode off for the current aircon under the
                                // AppState lock before the dialog closes.
                                appState.setQuietNightMode(getContext(), appState.getCurrentAirconId(), false);
                            }
                            quietNightDialog.dismiss();
                            quietNightDialog = null;
                        }
                    }
                }
        );

        Button cancelButton = quietNightDialog.findViewById(R.id.deleteCancel);
        cancelButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (quietNightDialog != null) {
                            quietNightDialog.dismiss();
                            quietNightDialog = null;
                        }
                    }
                }
        );

        // Clears the shown flag however the dialog closes, whether by a button or by
        // onPause()/onResume().
        quietNightDialog.setOnDismissListener(
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        quietNightDialogShown = false;
                    }
                }
        );
        quietNightDialogShown = true;
    }


    /**
     * Shows the power and timer row only when the current aircon has power control. In that case
     * it also makes this fragment the power toggle's listener and syncs the blinking
     * active-warning icon.
     */
    private void updatePowerControl() {
        synchronized (AppState.class) {
            if (AirconUtils.hasPowerControl(AppState.getInstance().getCurrentAircon())) {
                powerControlLayout.setVisibility(View.VISIBLE);
                airconPowerToggle.setOnChangeListener(this);

                //Set visibility of active warning element
                if (AirconUtils.hasActiveWarnings()) {
                    activeWarningText.setVisibility(View.VISIBLE);
                    warningIcon.setVisibility(View.VISIBLE);
                    // hasStarted() stays true while the blink runs, so repeated refreshes do not
                    // restart it.
                    if (!warningAnimation.hasStarted()) {
                        warningAnimation.setDuration(1000); //one second
                        warningAnimation.setRepeatMode(Animation.REVERSE);
                        warningAnimation.setRepeatCount(Animation.INFINITE);
                        warningIcon.startAnimation(warningAnimation);
                    }
                } else {
                    activeWarningText.setVisibility(View.INVISIBLE);
                    warningIcon.setVisibility(View.INVISIBLE);
                    warningIcon.clearAnimation();
                    // Reset, so a returning warning starts the blink again.
                    warningAnimation.reset();
                }
            } else {
                // Without power control the whole row is removed from layout, and the warning text
                // and icon inside it are left as they were.
                powerControlLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Walks zones 1 to 10: zones beyond the current count are hidden, and each shown zone is
     * redrawn. Example with 4 zones in Basic UI: zones 1 and 2 are hidden, 3 and 4 are shown and
     * redrawn, and 5 to 10 are hidden.
     */
    private void updateZoneVisibility() {
        Integer zoneCount = AirconUtils.getNumberOfZones();
        for (int i = 1; i <= 10; i++) {
            if (i <= zoneCount) {
                // In Basic UI the first two zones are hidden
                if (AppUtils.isBasicUi() && (i <= 2)) {
                    zoneLayouts.get(i).setVisibility(View.GONE);
                } else {
                    zoneLayouts.get(i).setVisibility(View.VISIBLE);
                    updateZone(i);
                }
            } else {
                zoneLayouts.get(i).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (warningDialogShown) { // we are about to lose focus, so dismiss popup
            warningDialogShown = false;
            warningDialog.dismiss();
        }

        // Dialogs are dismissed only when their flag says they are showing. Each flag is cleared
        // first so the pending auto-dismiss timers skip their own dismiss.
        if (myAutoDialogShown) {
            myAutoDialogShown = false;
            myAutoDialog.dismiss();
        }

        if (myAutoDialogShown) {
            myAutoDialogShown = false;
            myAutoDialog.dismiss();
        }

        if (programClashDialogShown) {
            programClashDialogShown = false;
            programClashDialog.dismiss();
        }

        if (quietNightDialogShown) {
            quietNightDialogShown = false;
            quietNightDialog.dismiss();
        }

        // The receiver was registered in onResume(). Any IllegalArgumentException from
        // unregistering is logged and onPause() carries on.
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(systemReceiver);
        } catch (IllegalArgumentException e) {
            AppUtils.logException(e);
        }

        // The blink is stopped here; onResume() restarts it if the icon is still visible.
        warningIcon.clearAnimation();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Any dialog still flagged as showing is closed on resume, so the screen always comes back
        // without a popup.
        if (warningDialogShown) {
            warningDialogShown = false;
            warningDialog.dismiss();
        }

        if (myAutoDialogShown) {
            myAutoDialogShown = false;
            myAutoDialog.dismiss();
        }

        if (programClashDialogShown) {
            programClashDialogShown = false;
            programClashDialog.dismiss();
        }

        if (quietNightDialogShown) {
            quietNightDialogShown = false;
            quietNightDialog.dismiss();
        }

        // The receiver is registered before the refresh below, so updates broadcast during the
        // refresh are received.
        IntentFilter filter = new IntentFilter("com.renrilin.advantage.systemDataUpdate");
        filter.addAction("com.renrilin.advantage.zoneDataUpdate");
        filter.addAction("com.renrilin.advantage.numberOfAirconsUpdate");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(systemReceiver, filter);

        //refresh GUI after resume
        AirconUtils.refreshSystemInfo();

        // Runs before the blink check below, because this call sets the warning icon's visibility.
        updatePowerControl();

        initZoneButtons();

        // Initialise Power Toggle control states
        setToggleState(AirconUtils.isAirconOn(), airconPowerToggle);
        AirconUtils.updateTimerButtons(null, toggleTimerButton, startTimerButton);

        // Start the animation again on resume
        if (warningIcon.getVisibility() == View.VISIBLE) {
            warningAnimation.setDuration(1000); //one second
            warningAnimation.setRepeatMode(Animation.REVERSE);
            warningAnimation.setRepeatCount(Animation.INFINITE);
            warningIcon.startAnimation(warningAnimation);
        }

        // ActivityMain.fragmentArgument holds a request from another screen. The value
        // "scrollToFA" scrolls this screen to the fresh air row.
        if (ActivityMain.fragmentArgument.get().equals("scrollToFA")) {
            zonesScrollView.scrollToFreshAir();
        }
    }

    @Override
    public void onClick(View v) {
        // The first switch handles controls that are not zones: a tap on the warning text or icon
        // opens the aircons setup screen only while warnings are active, and the timer buttons
        // toggle or cancel the timer.
        switch (v.getId()) {
            case R.id.txtActiveWarning:
            case R.id.warningExclamation:
                if (AirconUtils.hasActiveWarnings()) {
                    AppUtils.showFragment(getActivity(), "FragmentAirconsSetup", R.anim.slide_out_left);
                }
                break;
            case R.id.btnMyStartTimerZone10ePlus:
            case R.id.btnMyToggleTimerZone10ePlus:
                AirconUtils.toggleTimer(getActivity(), AirconUtils.isAirconOn(), null, toggleTimerButton, startTimerButton);
                break;
            case R.id.btnMyTimerOffZone10ePlus:
                AirconUtils.cancelTimer(getActivity(), null, toggleTimerButton, startTimerButton);
                break;
            default:
                break;
        }
        // Zone views carry their zone number as a tag, set in bindZoneViews. Views without a tag
        // give null here, and ZoneUtils.isInvalidZone decides whether handling continues. The
        // fresh air button id is let through regardless of its tag.
        Integer zoneNumber = (Integer) v.getTag();
        if ((v.getId() == R.id.btnFreshAir) || (!ZoneUtils.isInvalidZone(zoneNumber))) {
            handleZoneTouch(v, zoneNumber);
        }
    }

    /**
     * Update information displayed on a zone
     *
     * @param i - updating the icon for zone ID i
     */
    private void updateZone(int i) {
        Log.d(TAG, "DBG updateZone " + i);

        // These stay at their defaults unless ZoneUtils accepts i as a zone, in which case nothing
        // is drawn for an invalid number.
        Integer zoneCount = 0;
        Integer currentZone = 0;
        Boolean isZoneToProcess = false;

        // Check if it is a zone we're interested in
        if (!ZoneUtils.isInvalidZone(i)) {
            zoneCount = AirconUtils.getNumberOfZones();
            currentZone = i;
            isZoneToProcess = true;
        }

        //Update data to display for given zone
        if (isZoneToProcess) {
            zoneNameTexts.get(currentZone).setText(ZoneUtils.getZoneName(i));

            // Show/hide separator line
            if (currentZone < zoneCount) {
                zoneSeparators.get(currentZone).setVisibility(View.VISIBLE);
            } else {
                updateZoneSeparator(i);
            }

            boolean isMyZone = false;
            // Determine "MyZone" state

            if (AirconUtils.isMyZoneEnabled()) {
                // Only reached while MyZone is enabled. A zone is drawn as MyZone when AirconUtils
                // reports it as the current MyZone.
                if (AirconUtils.getMyZone().equals(currentZone)) {
                    isMyZone = true;

                    // When the MyZone has moved, selectedZone is updated before the recursive
                    // call, so redrawing the old zone does not recurse again. Example:
                    // selectedZone 2, MyZone 5, updateZone(5) sets selectedZone to 5 and calls
                    // updateZone(2), which draws zone 2 unselected.
                    if (!AirconUtils.getMyZone().equals(this.selectedZone)) {
                        int oldSelectedZone = this.selectedZone;
                        this.selectedZone = AirconUtils.getMyZone();
                        // Update the previously selected zone UI to show as unselected (if there was a previously selected zone)
                        if (oldSelectedZone != 0) {
                            updateZone(oldSelectedZone);
                        }
                    }
                }
            }

            boolean hasWarning = false;
            // Priority order: the aircon-wide timeout warning beats a sensor clash on this zone,
            // which beats a low battery. The first match is stored in zoneWarningStates for the
            // tap handler, and a low battery also hides the MyZone image.
            if (AirconUtils.hasTimeoutWarning()) {
                warningLayouts.get(currentZone).setVisibility(View.VISIBLE);
                zoneWarningStates[currentZone - 1] = TIMEOUT;
                hasWarning = true;
            } else if (ZoneUtils.hasSensorClash(currentZone)) {
                warningLayouts.get(currentZone).setVisibility(View.VISIBLE);
                zoneWarningStates[currentZone - 1] = CLASH;
                hasWarning = true;
            } else if (!ZoneUtils.hasLowBattery(i)) {
                zoneWarningStates[currentZone - 1] = NO_WARNING;
                warningLayouts.get(currentZone).setVisibility(View.INVISIBLE);
            } else {
                warningLayouts.get(currentZone).setVisibility(View.VISIBLE);
                myZoneImages.get(currentZone).setVisibility(View.GONE);
                zoneWarningStates[currentZone - 1] = LOW_BATTERY;
                hasWarning = true;
            }

            // In Basic UI with the warnings feature flag set, the warning icon is shown on every
            // zone even without a warning, and tapping it then opens the setup screen. Without the
            // flag, the icon is hidden when there is no warning.
            if (AppUtils.isBasicUi()) {
                if (FeatureFlags.hasWarnings()) {
                    warningLayouts.get(currentZone).setVisibility(View.VISIBLE);
                } else {
                    if (!hasWarning) {
                        warningLayouts.get(currentZone).setVisibility(View.INVISIBLE);
                    }
                }
            }

            // The measured temperature is shown only for type 2 zones, which display a set
            // temperature in degrees rather than a percentage, and only while MyZone is supported.
            if (AirconUtils.isMyZoneSupported() && ZoneUtils.getZoneType(currentZone).equals(2)) {
                measuredTemps.get(currentZone).setVisibility(View.VISIBLE);
            } else {
                measuredTemps.get(currentZone).setVisibility(View.INVISIBLE);
            }

            // A constant zone's mark is white only while the aircon is on and the zone is open,
            // and grey in every other case.
            if (AirconUtils.isConstantZone(currentZone)) {
                if (AirconUtils.isAirconOn()) {
                    if (ZoneUtils.isZoneOpen(currentZone)) {
                        this.constantMarks.get(currentZone).setImageResource(R.drawable.constant_zone_icon_white);
                    } else {
                        this.constantMarks.get(currentZone).setImageResource(R.drawable.constant_zone_icon_grey);
                    }
                } else {
                    this.constantMarks.get(currentZone).setImageResource(R.drawable.constant_zone_icon_grey);
                }
                this.constantMarks.get(currentZone).setVisibility(View.VISIBLE);
            } else {
                this.constantMarks.get(currentZone).setVisibility(View.INVISIBLE);
            }

            // MyZone icon for type 2 zones. With MyZone enabled, the current MyZone gets the
            // enabled icon, its image and dark text, and its constant mark is hidden. With MyZone
            // supported but not enabled, every type 2 zone gets the disabled icon. Otherwise the
            // icon is hidden.
            if (ZoneUtils.getZoneType(currentZone).equals(2)) {
                if (AirconUtils.isMyZoneEnabled()) {
                    if (isMyZone) {
                        myZoneIcons.get(currentZone).setImageResource(R.drawable.myzoneenabled);
                        this.measuredTemps.get(currentZone).setTextColor(getResources().getColor(R.color.darkgrey));
                        this.myZoneImages.get(currentZone).setVisibility(View.VISIBLE);
                        this.constantMarks.get(currentZone).setVisibility(View.GONE);
                    } else {
                        myZoneIcons.get(currentZone).setImageResource(R.drawable.myzonedisabled);
                        this.measuredTemps.get(currentZone).setTextColor(getResources().getColor(R.color.lightgrey));
                        this.myZoneImages.get(currentZone).setVisibility(View.GONE);
                    }
                    myZoneIcons.get(currentZone).setVisibility(View.VISIBLE);
                } else if (AirconUtils.isMyZoneSupported()) {
                    myZoneIcons.get(currentZone).setImageResource(R.drawable.myzonedisabled);
                    myZoneIcons.get(currentZone).setVisibility(View.VISIBLE);
                    this.measuredTemps.get(currentZone).setTextColor(getResources().getColor(R.color.lightgrey));
                    this.myZoneImages.get(currentZone).setVisibility(View.GONE);
                } else {
                    this.myZoneImages.get(currentZone).setVisibility(View.GONE);
                    myZoneIcons.get(currentZone).setVisibility(View.INVISIBLE);
                }
                // round the measured temperature to the nearest degree
                int measuredTemp = Float.valueOf(ZoneUtils.getMeasuredTemp(currentZone).floatValue() + 0.5f).intValue();
                setMeasuredTemp(currentZone, measuredTemp);

            } else {
                this.myZoneImages.get(currentZone).setVisibility(View.GONE);
                myZoneIcons.get(currentZone).setVisibility(View.INVISIBLE);
            }

            // Get Zone Temp Text
            boolean zoneNotEnabled = !ZoneUtils.isZoneOpen(currentZone) && !isMyZone;

            if (zoneNotEnabled) {
                // Set Zone Name and temp to shown "Off" and set button
                // unselected
                this.zoneNameLayouts.get(currentZone).setBackgroundResource(R.drawable.round_button);
                zoneNameTexts.get(currentZone).setTextColor(
                        getResources().getColor(R.color.zones_main_text_off_state)
                );
                // Half alpha on the plus and minus buttons marks them as inactive. The active
                // branch below restores full alpha.
                this.zoneMinusButtons.get(currentZone).setAlpha(0.5f);
                this.zonePlusButtons.get(currentZone).setAlpha(0.5f);

                this.zoneTempTexts.get(currentZone).setText(getResources().getString(R.string.offString));
                this.zoneTempTexts.get(currentZone).setTextColor(
                        getResources().getColor(R.color.zones_off_text)
                );

            } else {
                // In myauto mode the colour follows the sub-mode MyAuto is currently running,
                // taken from getMyAutoMode().
                AirconMode zoneMode = AirconUtils.getMode();
                if (zoneMode.equals(AirconMode.myauto)) {
                    zoneMode = AirconUtils.getMyAutoMode();
                }

                // Set Zone Name background and text visibility
                if (isMyZone) {    // Sensor Zone
                    // is set AND enabled
                    // If aircon is on set zone to Aircon mode colour otherwise set it to grey
                    if (AirconUtils.isAirconOn()) {
                        switch (zoneMode) {
                            case heat:
                                zoneNameLayouts.get(currentZone).setBackgroundResource(R.drawable.round_dark_orange_button);
                                break;
                            case cool:
                                zoneNameLayouts.get(currentZone).setBackgroundResource(R.drawable.round_dark_blue_button);
                                break;
                            case vent:
                                zoneNameLayouts.get(currentZone).setBackgroundResource(R.drawable.round_dark_green_button);
                                break;
                            case dry:
                                zoneNameLayouts.get(currentZone).setBackgroundResource(R.drawable.round_dark_purple_button);
                                break;
                            default:
                                zoneNameLayouts.get(currentZone).setBackgroundResource(R.drawable.round_dark_blue_button);
                                break;
                        }
                    } else {
                        zoneNameLayouts.get(currentZone).setBackgroundResource(R.drawable.round_dark_grey_button);
                    }
                } else {    // Set Zone Name and temp to shown "SELECTED"
                    // and set button pressed
                    if (AirconUtils.isAirconOn()) {
                        //If aircon is on set zone to relevant solid colour, otherwise set it to grey
                        switch (zoneMode) {
                            case heat:
                                zoneNameLayouts.get(currentZone).setBackgroundResource(R.drawable.round_orange_button_pressed);
                                break;
                            case cool:
                                zoneNameLayouts.get(currentZone).setBackgroundResource(R.drawable.round_blue_button_pressed);
                                break;
                            case vent:
                                zoneNameLayouts.get(currentZone).setBackgroundResource(R.drawable.round_green_button_pressed);
                                break;
                            case dry:
                                zoneNameLayouts.get(currentZone).setBackgroundResource(R.drawable.round_purple_button_pressed);
                                break;
                            default:
                                zoneNameLayouts.get(currentZone).setBackgroundResource(R.drawable.round_blue_button_pressed);
                                break;
                        }
                    } else {
                        zoneNameLayouts.get(currentZone).setBackgroundResource(R.drawable.round_button_pressed);
                    }
                }

                // While the aircon is off, only the MyZone keeps the normal text colour, and other
                // open zones use the off-state colour.
                if (AirconUtils.isAirconOn()) {
                    zoneNameTexts.get(currentZone).setTextColor(
                            getResources().getColor(R.color.zones_main_text)
                    );
                } else {
                    if (isMyZone) {
                        zoneNameTexts.get(currentZone).setTextColor(
                                getResources().getColor(R.color.zones_main_text));
                    } else {
                        zoneNameTexts.get(currentZone).setTextColor(
                                getResources().getColor(R.color.zones_main_text_off_state));
                    }
                }

                Integer zoneTemperature;
                Integer zonePercentOpen;
                String strZoneTemp;

                // Type 2 zones show their set temperature with the degree unit. Others show
                // percent open, where a stored 0 is displayed as 5 percent. Example: percent 0
                // gives "5" followed by the percent string, and percent 40 gives "40" followed by
                // the percent string.
                if (ZoneUtils.getZoneType(i).equals(2)) {
                    zoneTemperature = ZoneUtils.getSetTemp(i);
                    strZoneTemp = Integer.toString(zoneTemperature);
                    strZoneTemp += getResources().getString(R.string.setToTempUnitDegree);
                } else {
                    zonePercentOpen = ZoneUtils.getPercentOpen(i);
                    if (ZoneUtils.getPercentOpen(i).equals(0)) {
                        strZoneTemp = Integer.toString(5);
                        strZoneTemp += getResources().getString(R.string.percentString);
                    } else {
                        strZoneTemp = Integer.toString(zonePercentOpen);
                        strZoneTemp += getResources().getString(R.string.percentString);
                    }
                }
                this.zoneTempTexts.get(currentZone).setText(strZoneTemp);
                this.zoneTempTexts.get(currentZone).setTextColor(
                        getResources().getColor(R.color.darkgrey)
                );
                // Restores the full alpha and visibility that the off-state branch lowers.
                this.zoneMinusButtons.get(currentZone).setVisibility(View.VISIBLE);
                this.zoneMinusButtons.get(currentZone).setAlpha(1.0f);
                this.zonePlusButtons.get(currentZone).setVisibility(View.VISIBLE);
                this.zonePlusButtons.get(currentZone).setAlpha(1.0f);

                this.zonePlusIcons.get(currentZone).setVisibility(View.VISIBLE);
                this.zoneMinusButtons.get(currentZone).setBackgroundResource(R.drawable.round_button);
                this.zonePlusButtons.get(currentZone).setBackgroundResource(R.drawable.round_button);
            }

            // Enable the motion sensor icons for the
            // brands that have it available
            ImageView motionIcon = motionSensorIcons.get(currentZone);
            // Motion sensor icons exist only when the app package name contains "myair5" or
            // "myair4". In any other package the icon is removed from layout.
            if (ActivityMain.getAppPackage().contains("myair5") || ActivityMain.getAppPackage().contains("myair4")) {

                // The icon is hidden unless the zone is type 2 and its motion sensor state is
                // non-zero. State 1 shows the motiondisabled image and any other non-zero state
                // shows motionenabled. Visibility is compared before setting to skip redundant
                // changes.
                if (!(ZoneUtils.getZoneType(currentZone).equals(2)) || ZoneUtils.getMotionSensorState(currentZone).equals(0)) {
                    if (motionIcon.getVisibility() != View.INVISIBLE) {
                        motionIcon.setVisibility(View.INVISIBLE);
                    }
                } else {
                    if (motionIcon.getVisibility() != View.VISIBLE) {
                        motionIcon.setVisibility(View.VISIBLE);
                    }

                    if (!ZoneUtils.getMotionSensorState(currentZone).equals(1)) {
                        motionIcon.setImageResource(R.drawable.motionenabled);
                    } else {
                        motionIcon.setImageResource(R.drawable.motiondisabled);
                    }
                }

            } else {
                motionIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Set the temperature or percentage string for a given zone.
     *
     * @param zoneNumber -
     * @param newTemp    - the new setting to display
     */
    private void setZoneTempText(int zoneNumber, int newTemp) {
        // Get Zone temp or Airflow
        String strZoneTemp = null;
        // Uses the same formatting as updateZone but with the value just returned by a plus or
        // minus step, so the row updates without a full redraw. The 0 percent check reads the
        // stored percent from ZoneUtils, not newTemp.
        if (ZoneUtils.getZoneType(zoneNumber).equals(2)) {
            strZoneTemp = Integer.toString(newTemp);
            strZoneTemp += getResources().getString(R.string.setToTempUnitDegree);
        } else if (ZoneUtils.getPercentOpen(zoneNumber).equals(0)) {
            strZoneTemp = Integer.toString(5);
            strZoneTemp += getResources().getString(R.string.percentString);
        } else {
            strZoneTemp = Integer.toString(newTemp);
            strZoneTemp += getResources().getString(R.string.percentString);
        }

        // Set Zone temp or Airflow display
        this.zoneTempTexts.get(zoneNumber).setText(strZoneTemp);
    }

    @Override
    public void onToggleChanged(ViewPowerToggleButton source) {
        switch (source.getId()) {
            // Flips the aircon power, cancels any running timer, and redraws the rows, because
            // zone colours depend on whether the aircon is on.
            case R.id.btnZone10ePlusAirconOn:
                AirconUtils.setAirconOn(getActivity(), !AirconUtils.isAirconOn());
                AirconUtils.cancelTimer(getActivity(), null, toggleTimerButton, startTimerButton);
                updateZoneVisibility();

                break;
            case R.id.btnFreshAir:
                // Off becomes on, and any other mode becomes off. The row is then redrawn from the
                // mode AirconUtils reports after the change.
                if (AirconUtils.getFreshAirMode().equals(FreshAirMode.off)) {
                    AirconUtils.setFreshAirMode(getActivity(), FreshAirMode.on);
                } else {
                    AirconUtils.setFreshAirMode(getActivity(), FreshAirMode.off);
                }
                applyFreshAirMode(AirconUtils.getFreshAirMode());
                break;
            default:
                break;
        }
    }

    /**
     * Show the separator of the given zone only when a fresh air mode is available.
     *
     * @param zoneCount - the number of zones
     */
    private void updateZoneSeparator(Integer zoneCount) {
        // The argument is used as a zone index, so callers pass the zone count to target the last
        // zone. Its separator is visible when a fresh air mode exists (on or off) and invisible
        // when the mode is none.
        if (!AirconUtils.getFreshAirMode().equals(FreshAirMode.none)) {
            zoneSeparators.get(zoneCount).setVisibility(View.VISIBLE);
        } else {
            zoneSeparators.get(zoneCount).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Dispatches a tagged view by its id. zoneNumber comes from the view's tag and is assumed to
     * be a valid zone for every id handled here.
     */
    private void handleZoneTouch(View v, Integer zoneNumber) {
        switch (v.getId()) {
            case R.id.touchAreaZoneMinusButton:
                Log.d(TAG, "zoneminus:" + zoneNumber);

                // Blocking states are checked first: active quiet night mode blocks every zone
                // change, and MyAuto blocks changes to type 2 zones while the mode is myauto.
                if ((AirconUtils.isQuietNightModeEnabled() && AirconUtils.isQuietNightModeActive())) {
                    showQuietNightDialog();
                } else if (AirconUtils.isMyAutoEnabled() && AirconUtils.getMode().equals(AirconMode.myauto) && ZoneUtils.getZoneType(zoneNumber).equals(2)) {
                    showMyAutoDialog();
                } else {
                    if (ZoneUtils.isZoneOpen(zoneNumber)) {
                        // The current displayed text is passed to ZoneUtils, which computes and
                        // applies the step and returns the new value. The text is then updated
                        // directly.
                        int newZonePos = ZoneUtils.decreaseZoneValue(getActivity(), zoneNumber, zoneTempTexts.get(zoneNumber).getText().toString());
                        setZoneTempText(zoneNumber, newZonePos);
                    } else {
                        // A closed zone is opened by a plus or minus tap instead of being stepped.
                        adjustZoneAirflow(zoneNumber);
                        updateZone(zoneNumber);
                    }
                }
                break;
            case R.id.touchAreaZonePlusButton:
                Log.d(TAG, "zoneplus:" + zoneNumber);

                if ((AirconUtils.isQuietNightModeEnabled() && AirconUtils.isQuietNightModeActive())) {
                    showQuietNightDialog();
                } else if (AirconUtils.isMyAutoEnabled() && AirconUtils.getMode().equals(AirconMode.myauto) && ZoneUtils.getZoneType(zoneNumber).equals(2)) {
                    showMyAutoDialog();
                } else {
                    if (ZoneUtils.isZoneOpen(zoneNumber)) {
                        int newZonePos = ZoneUtils.increaseZoneValue(getActivity(), zoneNumber, zoneTempTexts.get(zoneNumber).getText().toString());
                        setZoneTempText(zoneNumber, newZonePos);
                    } else {
                        adjustZoneAirflow(zoneNumber);
                        updateZone(zoneNumber);
                    }
                }
                break;
            case R.id.warninglayout:
                // In Basic UI with the warnings flag set, every warning icon leads to the setup
                // screen. Otherwise a timeout goes to setup, a clash or low battery opens a
                // dialog, and a zone with no warning does nothing.
                if (AppUtils.isBasicUi() && FeatureFlags.hasWarnings()) {
                    AppUtils.showFragment(getActivity(), "FragmentAirconsSetup", R.anim.slide_out_left);
                } else {
                    if (zoneWarningStates[zoneNumber - 1] == TIMEOUT) {
                        AppUtils.showFragment(getActivity(), "FragmentAirconsSetup", R.anim.slide_out_left);
                    } else {
                        String zoneWarningTitle;
                        String zoneWarningText;
                        if (zoneWarningStates[zoneNumber - 1] == CLASH) {
                            // The error prefix depends on whether this device is the primary
                            // device. DrawerUtils.getString supplies the text for the prefix.
                            String preString = DeviceUtils.isPrimaryDevice(getContext())
                                    ? DrawerUtils.getString("Error AA89 - ")
                                    : DrawerUtils.getString("Error AA88 - ");
                            zoneWarningTitle = getResources().getString(R.string.tsTempSensorClash);
                            zoneWarningText = preString + getResources().getString(R.string.tsSensorErrorLong);
                        } else if (zoneWarningStates[zoneNumber - 1] == LOW_BATTERY) {
                            zoneWarningTitle = getResources().getString(R.string.tsLowBatteryWarning);
                            String preString = DeviceUtils.isPrimaryDevice(getContext())
                                    ? DrawerUtils.getString("Error AA86 - ")
                                    : DrawerUtils.getString("Error AA85 - ");
                            zoneWarningText = preString + getResources().getString(R.string.tsCheckBatteryWarning);
                        } else {
                            // No dialog for a zone without a clash or low battery warning. This
                            // break leaves the switch.
                            break;
                        }

                        if (!warningDialogPending) { //only create a dialogue if one isn't being created already
                            warningDialogPending = true;
                            warningDialog = new Dialog(v.getContext());
                            warningDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                            warningDialog.setContentView(R.layout.program_clash_dialog_layout);

                            Button okButton = warningDialog.findViewById(R.id.buttonOK);
                            okButton.setOnClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            warningDialog.dismiss();
                                        }
                                    }
                            );


                            warningDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                            WindowManager.LayoutParams lp = warningDialog.getWindow().getAttributes();

                            TextView textView = warningDialog.findViewById(R.id.Message);
                            textView.setText(zoneWarningTitle);

                            TextView clashDescription = warningDialog.findViewById(R.id.renameDescription);
                            clashDescription.setText(zoneWarningText);

                            lp.gravity = Gravity.CENTER_HORIZONTAL;

                            // show without focus so the activity's system UI visibility can be copied
                            warningDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

                            warningDialog.show();

                            warningDialog.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
                            warningDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                            warningDialog.setCanceledOnTouchOutside(false);
                            warningDialogShown = true;

                            //autodismiss after 2 minutes
                            final Timer timer = new Timer();
                            TimerTask task = new TimerTask() {
                                @Override
                                public void run() {
                                    if (warningDialogShown) {
                                        warningDialogShown = false;
                                        warningDialog.dismiss();
                                    }
                                    timer.cancel();
                                }
                            };
                            dismissTimer = timer;
                            dismissTimer.schedule(task, 2 * 60 * 1000);

                            // Posted on the current thread's Looper, which is the UI thread for a
                            // click. It clears the pending flag 100 ms later, after which another
                            // warning dialog may be built.
                            new Handler().postDelayed(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            warningDialogPending = false;
                                        }
                                    }
                                    , 100
                            );

                        }
                    }
                }
                break;
            case R.id.zoneButtonTouchArea:
                // Tapping a zone name toggles the zone open or closed, except for the current
                // MyZone, which cannot be toggled from here.
                if (!zoneNumber.equals(AirconUtils.getMyZone())) {
                    adjustZoneAirflow(zoneNumber);
                }
                break;
            // The checks run in order: quiet night, then climate control, then MyAuto for type 2
            // zones. Only if none applies is the zone made MyZone. A closed zone is opened by the
            // toggle, which redraws it, and an open one is just redrawn.
            case R.id.myzone:
                if (zoneNumber != 0 && AirconUtils.isMyZoneEnabled()) {
                    if ((AirconUtils.isQuietNightModeEnabled() && AirconUtils.isQuietNightModeActive())) {
                        showQuietNightDialog();
                    } else if (AirconUtils.isClimateControlActive()) {
                        showProgramClashDialog();
                    } else if (AirconUtils.isMyAutoEnabled() && AirconUtils.getMode().equals(AirconMode.myauto) && ZoneUtils.getZoneType(zoneNumber).equals(2)) {
                        showMyAutoDialog();
                    } else {
                        AirconUtils.setMyZone(getActivity(), zoneNumber);
                        if (!ZoneUtils.isZoneOpen(zoneNumber)) {
                            adjustZoneAirflow(zoneNumber);
                        } else {
                            updateZone(zoneNumber);
                        }
                    }
                }
                break;
            case R.id.motionsensor:
                // Toggles this zone's motion sensor state through ZoneUtils, then redraws the row
                // to update the icon.
                ZoneUtils.toggleMotionSensor(getActivity(), zoneNumber);
                updateZone(zoneNumber);
                break;
            case R.id.zoneTemp:
                // Tapping the temperature or percent text only opens a closed zone. Open zones are
                // changed with the plus and minus controls.
                if (!ZoneUtils.isZoneOpen(zoneNumber)) {
                    adjustZoneAirflow(zoneNumber);
                }
                break;
            case R.id.measuredTemp:
                // Tapping the measured temperature follows the same path as tapping the MyZone
                // icon, but only while MyZone is enabled.
                if (zoneNumber != 0) {
                    if (AirconUtils.isMyZoneEnabled()) {
                        if ((AirconUtils.isQuietNightModeEnabled() && AirconUtils.isQuietNightModeActive())) {
                            showQuietNightDialog();
                        } else if (AirconUtils.isClimateControlActive()) {
                            showProgramClashDialog();
                        } else if (AirconUtils.isMyAutoEnabled() && AirconUtils.getMode().equals(AirconMode.myauto) && ZoneUtils.getZoneType(zoneNumber).equals(2)) {
                            showMyAutoDialog();
                        } else {
                            AirconUtils.setMyZone(getActivity(), zoneNumber);
                            if (!ZoneUtils.isZoneOpen(zoneNumber)) {
                                adjustZoneAirflow(zoneNumber);
                            } else {
                                updateZone(zoneNumber);
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    private void applyFreshAirMode(FreshAirMode mode) {
        // Stored first so the receiver can detect the next change. Mode none hides the row, and
        // off and on set the toggle state to 0 or 1 with the matching description.
        freshAirMode = mode;
        switch (mode) {
            case none:
                freshAirLayout.setVisibility(View.GONE);
                break;
            case off:
                freshAirLayout.setVisibility(View.VISIBLE);
                freshAirToggle.setState(0);
                freshAirDescText.setText(R.string.FreshAirOffdescString);
                break;
            case on:
                freshAirLayout.setVisibility(View.VISIBLE);
                freshAirToggle.setState(1);
                freshAirDescText.setText(R.string.FreshAirOndescString);
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Clearing first drops view references from any earlier onCreateView, so every array holds
        // only views from the layout inflated below.
        zoneLayouts.clear();
        zoneSeparators.clear();
        zoneNameLayouts.clear();
        zoneNameTexts.clear();
        zoneTempTexts.clear();
        zonePlusIcons.clear();
        zonePlusButtons.clear();
        zoneMinusButtons.clear();
        zonePlusTouchAreas.clear();
        zoneMinusTouchAreas.clear();
        constantMarks.clear();
        myZoneIcons.clear();
        myZoneImages.clear();
        motionSensorIcons.clear();
        warningLayouts.clear();
        measuredTemps.clear();

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(
                R.layout.fragment_zones, container, false);

        airconNameText = rootView.findViewById(R.id.txtAirconName);

        // Exactly ten rows are bound. This matches the 1 to 10 loop in updateZoneVisibility and
        // the range check in the receiver.
        bindZoneViews(rootView, 1, R.id.zone_1);
        bindZoneViews(rootView, 2, R.id.zone_2);
        bindZoneViews(rootView, 3, R.id.zone_3);
        bindZoneViews(rootView, 4, R.id.zone_4);
        bindZoneViews(rootView, 5, R.id.zone_5);
        bindZoneViews(rootView, 6, R.id.zone_6);
        bindZoneViews(rootView, 7, R.id.zone_7);
        bindZoneViews(rootView, 8, R.id.zone_8);
        bindZoneViews(rootView, 9, R.id.zone_9);
        bindZoneViews(rootView, 10, R.id.zone_10);

        freshAirLayout = rootView.findViewById(R.id.layoutFreshAir);
        freshAirToggle = freshAirLayout.findViewById(R.id.btnFreshAir);
        // The fresh air toggle is drawn in vent mode with its own colour scheme, and
        // initZoneButtons sets vent again on each refresh.
        freshAirToggle.setMode(AirconMode.vent);
        freshAirToggle.setOverrideBackgroundModeColourScheme(ViewPowerToggleButton.ToggleColourScheme.freshAir);
        freshAirToggle.setOnChangeListener(this);

        freshAirDescText = freshAirLayout.findViewById(R.id.txtFreshAirDesc);

        // Power Toggle + Timer
        airconPowerToggle = rootView.findViewById(R.id.btnZone10ePlusAirconOn);
        powerControlLayout = rootView.findViewById(R.id.layoutPowerControlZone10ePlus);
        startTimerButton = rootView.findViewById(R.id.btnMyStartTimerZone10ePlus);
        startTimerButton.setOnClickListener(this);
        toggleTimerButton = rootView.findViewById(R.id.btnMyToggleTimerZone10ePlus);
        toggleTimerButton.setOnClickListener(this);
        Button timerOffButton = rootView.findViewById(R.id.btnMyTimerOffZone10ePlus);
        timerOffButton.setOnClickListener(this);
        activeWarningText = rootView.findViewById(R.id.txtActiveWarning);
        activeWarningText.setOnClickListener(this);
        warningIcon = rootView.findViewById(R.id.warningExclamation);
        // The icon is an ImageView, so it is made clickable explicitly to route taps to onClick.
        warningIcon.setClickable(true);
        warningIcon.setOnClickListener(this);

        this.zonesScrollView = rootView.findViewById(R.id.zonesScrollView);

        return rootView;
    }

    /**
     * Binds one zone row. The child ids repeat in every row, so each lookup is scoped to this
     * row's layout. Every view that onClick handles is tagged with zoneIndex, which is how
     * handleZoneTouch learns the zone number.
     */
    private void bindZoneViews(View rootView, int zoneIndex, int viewID) {
        LinearLayout zoneLayout = rootView.findViewById(viewID);
        zoneLayouts.append(zoneIndex, zoneLayout);

        RelativeLayout zoneNameLayout = zoneLayout.findViewById(R.id.zonename);
        zoneNameLayout.setTag(zoneIndex);
        zoneNameLayouts.append(zoneIndex, zoneNameLayout);

        Button zoneNameTouchArea = zoneLayout.findViewById(R.id.zoneButtonTouchArea);
        zoneNameTouchArea.setTag(zoneIndex);
        zoneNameTouchArea.setOnClickListener(this);

        TextView zoneNameText = zoneLayout.findViewById(R.id.zonenametxt);
        zoneNameTexts.append(zoneIndex, zoneNameText);

        TextView zoneTempText = zoneLayout.findViewById(R.id.zoneTemp);
        zoneTempText.setOnClickListener(this);
        zoneTempText.setTag(zoneIndex);
        this.zoneTempTexts.append(zoneIndex, zoneTempText);

        TextView measuredTemp = zoneLayout.findViewById(R.id.measuredTemp);
        measuredTemp.setOnClickListener(this);
        measuredTemp.setTag(zoneIndex);
        this.measuredTemps.append(zoneIndex, measuredTemp);

        LinearLayout tempMinusLayout = zoneLayout.findViewById(R.id.zoneminus);
        tempMinusLayout.setTag(zoneIndex);
        tempMinusLayout.setOnClickListener(this);
        this.zoneMinusButtons.append(zoneIndex, tempMinusLayout);

        ImageView minusIcon = zoneLayout.findViewById(R.id.zoneminustxt);
        this.zoneMinusIcons.append(zoneIndex, minusIcon);

        LinearLayout tempPlusLayout = zoneLayout.findViewById(R.id.zoneplus);
        tempPlusLayout.setTag(zoneIndex);
        tempPlusLayout.setOnClickListener(this);
        this.zonePlusButtons.append(zoneIndex, tempPlusLayout);

        ImageView plusIcon = zoneLayout.findViewById(R.id.zoneplustxt);
        this.zonePlusIcons.append(zoneIndex, plusIcon);

        View zoneSeparator = zoneLayout.findViewById(R.id.zoneseparator);
        zoneSeparator.setTag(zoneIndex);
        this.zoneSeparators.append(zoneIndex, zoneSeparator);

        ImageView constantMark = zoneLayout.findViewById(R.id.imgConstantMark);
        constantMark.setTag(zoneIndex);
        // The constant mark, the motion sensor icon and the myzone icon start hidden until
        // updateZone decides their visibility.
        constantMark.setVisibility(View.INVISIBLE);
        this.constantMarks.append(zoneIndex, constantMark);

        ImageView warninglayout = zoneLayout.findViewById(R.id.warninglayout);
        warninglayout.setTag(zoneIndex);
        warninglayout.setOnClickListener(this);
        this.warningLayouts.append(zoneIndex, warninglayout);

        ImageView motionSensor = zoneLayout.findViewById(R.id.motionsensor);
        motionSensor.setTag(zoneIndex);
        motionSensor.setOnClickListener(this);
        motionSensor.setVisibility(View.GONE);
        this.motionSensorIcons.append(zoneIndex, motionSensor);

        ImageView myZoneIcon = zoneLayout.findViewById(R.id.myzone);
        myZoneIcon.setTag(zoneIndex);
        myZoneIcon.setOnClickListener(this);
        this.myZoneIcons.append(zoneIndex, myZoneIcon);

        ImageView myZoneImage = zoneLayout.findViewById(R.id.imgMyZoneIcon);
        myZoneImage.setTag(zoneIndex);
        myZoneIcon.setVisibility(View.GONE);
        this.myZoneImages.append(zoneIndex, myZoneImage);

        //touch area buttons
        ViewUserTouchArea minusTouchArea = zoneLayout.findViewById(R.id.touchAreaZoneMinusButton);
        minusTouchArea.setTag(zoneIndex);
        minusTouchArea.setOnClickListener(this);
        minusTouchArea.setButtonLookLayout(tempMinusLayout);
        this.zoneMinusTouchAreas.append(zoneIndex, minusTouchArea);

        ViewUserTouchArea plusTouchArea = zoneLayout.findViewById(R.id.touchAreaZonePlusButton);
        plusTouchArea.setTag(zoneIndex);
        plusTouchArea.setOnClickListener(this);
        plusTouchArea.setButtonLookLayout(tempPlusLayout);
        this.zonePlusTouchAreas.append(zoneIndex, plusTouchArea);
    }

    /**
     * Helper method to set the mode of a toggle button
     *
     * @param state  - The new state to apply
     * @param button - The button to apply the state to
     */
    private void setToggleState(boolean state, ViewPowerToggleButton button) {
        // Maps the boolean to the toggle's numeric state: true gives 1 and false gives 0, the same
        // values applyFreshAirMode uses for on and off.
        if (state) {
            button.setState(1);
        } else {
            button.setState(0);
        }
    }

    /**
     * Set the measured text for a given tempurature sensor zone.
     *
     * @param zoneNumber - the zone number to run this command for.
     * @param newTemp    - update measured temp to this value
     */
    private void setMeasuredTemp(int zoneNumber, int newTemp) {

        // Shows the measured temperature as whole degrees with the same unit string used for set
        // temperatures. Example: 22 gives "22" followed by that unit.
        String strMeasuredTemp = Integer.toString(newTemp);
        strMeasuredTemp += getResources().getString(R.string.setToTempUnitDegree);

        // Set measured temp display
        this.measuredTemps.get(zoneNumber).setText(strMeasuredTemp);
    }


    /**
     * Sends the zone command for the touched zone and refreshes its display
     *
     * @param selectedZone - the zone which was touched
     */
    private void adjustZoneAirflow(Integer selectedZone) {
        // Asks ZoneUtils to toggle the zone, then redraws the row from the state ZoneUtils then
        // reports.
        ZoneUtils.toggleZone(getContext(), selectedZone);
        updateZone(selectedZone);
    }
}
