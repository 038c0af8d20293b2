/*
 * Runs the phone screen that sets a scene's schedule: start time, aircon stop time, timer on or
 * off and MyTime, with a styled read-only summary and an optional help page. onResume copies the
 * shared AppState.stores.sceneStore.editSceneData into the controls. The time dialog and the
 * enable toggles write back into that same object, and Run now or Continue send it through
 * SceneSaver. Every read or write of AppState happens inside a block locked on AppState.class.
 * While the screen is resumed, a LightScenes listener and a local broadcast receiver refresh the
 * controls, but only for the scene whose id onResume cached; onPause removes both.
 */
package com.renrilin.advantage.lights;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.AppUtils.Feature;
import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.DeviceUtils;
import com.renrilin.advantage.ActiveFragmentHelper;
import com.renrilin.advantage.aircon.AirconUtils;
import com.renrilin.advantage.aircon.ViewUserTouchArea;
import com.renrilin.advantage.model.DataStore;
import com.renrilin.advantage.model.LightScenes;
import com.renrilin.advantage.model.Scene;
import com.renrilin.advantage.model.SceneStore;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

import java.lang.ref.WeakReference;

public class SceneTimesFragment extends BaseFragment implements OnClickListener, LightScenes.OnSceneChangeListener, TimePicker.OnTimeChangedListener {
    private static final String TAG = SceneTimesFragment.class.getName();
    private TextView programNameText;
    private ToggleButton helpToggle;
    private LinearLayout helpWebViewLayout;
    private WebView helpWebView;
    private TextView summaryText;
    private ScrollView summaryScrollView;
    private TextView scrollForMoreText;
    /**
     * One fade from transparent to opaque, reused each time the layout shows the scroll hint; its
     * timing is set in the global layout listener in onCreateView.
     */
    private final Animation blinkAnimation = new AlphaAnimation(0.0f, 1.0f);
    private ConstraintLayout startStopTimeLayout;
    private TextView startTimeText;
    private TextView airconStopLabel;
    private TextView airconStopTimeText;
    private ViewUserTouchArea startStopTouchArea;
    private LinearLayout myTimeLayout;
    private CheckBox myTimeCheckBox;
    private ToggleButton enableToggle;
    private ToggleButton disableToggle;
    /**
     * Holds the open time dialog, or null once dismissTimePicker has run; a dialog closed by the
     * back key stays here but reports isShowing as false.
     */
    private Dialog timePickerDialog;
    /**
     * Id and name of the scene being edited, cached in onResume; the id filters scene callbacks
     * and broadcasts, and the name feeds the Run now message.
     */
    private String sceneId;
    private String sceneName;

    /**
     * Dims the time row and the MyTime row to 30% opacity when the timer is off, and blocks the
     * time edit touch area. Only the MyTime layout is disabled child by child through
     * setEnabledRecursive; the time row relies on its touch area being disabled. Every caller
     * passes the enable toggle's state, so the rows and the toggles stay in step.
     */
    private void setControlsEnabled(boolean state) {
        if (state) {
            startStopTimeLayout.setAlpha(1f);
            myTimeLayout.setAlpha(1f);
            startStopTouchArea.setEnabled(true);
        } else {
            startStopTimeLayout.setAlpha(0.3f);
            myTimeLayout.setAlpha(0.3f);
            startStopTouchArea.setEnabled(false);
        }

        setEnabledRecursive(state, myTimeLayout);
    }

    /**
     * Shows or hides the help panel. The asset page is chosen in this order: Fujitsu build, a
     * package name containing ezone, then one containing zone10 (split on whether the system is
     * Zone10e Plus), and otherwise the MyLights and MyPlace page. A WebViewClient is set before
     * each load so links open inside the WebView rather than in an outside browser.
     */
    private void setHelpVisible(boolean helpVisible) {
        if (helpVisible) {
            if (AppUtils.isFujitsu()) {
                Log.d(TAG, "file:///android_asset/aircon_help_set_scenes_phone_fujitsu.html");
                helpWebView.setWebViewClient(new WebViewClient());
                helpWebView.loadUrl("file:///android_asset/aircon_help_set_scenes_phone_fujitsu.html");
            } else {
                if (ActivityMain.getAppPackage().contains("ezone")) {
                    Log.d(TAG, "file:///android_asset/aircon_help_set_scenes_phone_ezone.html");
                    helpWebView.setWebViewClient(new WebViewClient());
                    helpWebView.loadUrl("file:///android_asset/aircon_help_set_scenes_phone_ezone.html");
                } else if (ActivityMain.getAppPackage().contains("zone10")) {
                    // System info is refreshed and then read under the AppState lock, so the
                    // Zone10e Plus test sees current data.
                    synchronized (AppState.class) {
                        AirconUtils.refreshSystemInfo();
                        boolean isZone10e = AirconUtils.isZone10ePlus(AppState.getInstance().getSystemData());
                        if (isZone10e) {
                            Log.d(TAG, "file:///android_asset/aircon_help_set_scenes_phone_zone10e+.html");
                            helpWebView.setWebViewClient(new WebViewClient());
                            helpWebView.loadUrl("file:///android_asset/aircon_help_set_scenes_phone_zone10e+.html");
                        } else {
                            Log.d(TAG, "file:///android_asset/aircon_help_set_scenes_phone_zone10e.html");
                            helpWebView.setWebViewClient(new WebViewClient());
                            helpWebView.loadUrl("file:///android_asset/aircon_help_set_scenes_phone_zone10e.html");
                        }
                    }
                } else {
                    Log.d(TAG, "file:///android_asset/mylights_myplace_help_set_scenes_phone.html");
                    helpWebView.setWebViewClient(new WebViewClient());
                    helpWebView.loadUrl("file:///android_asset/mylights_myplace_help_set_scenes_phone.html");
                }
            }
            helpWebViewLayout.setVisibility(View.VISIBLE);
            // The name field can't take focus while the help panel covers the screen.
            programNameText.setFocusable(false);
        } else {
            programNameText.setFocusableInTouchMode(true);  // allow edit again
            helpWebViewLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing when no dialog exists. Clearing the field lets showTimePicker build a fresh
     * dialog next time.
     */
    private void dismissTimePicker() {
        if (timePickerDialog != null) {
            timePickerDialog.dismiss();
            timePickerDialog = null;
        }
    }

    /**
     * Builds and shows the start and stop time dialog, preloaded from the edited scene. A second
     * call while the dialog is showing does nothing. A dialog that still exists but was closed
     * another way, such as by the back key, is replaced by a new one.
     */
    private void showTimePicker() {
        if (timePickerDialog != null && timePickerDialog.isShowing()) {
            return;
        }
        timePickerDialog = new Dialog(getContext());
        timePickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Tablets and phones get different dialog layouts; both must hold every id looked up
        // below.
        if (DeviceUtils.isTablet(getContext())) {
            timePickerDialog.setContentView(R.layout.dialog_scene_time_picker);
        } else {
            timePickerDialog.setContentView(R.layout.dialog_scene_time_picker_phone);
        }

        timePickerDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        TimePicker startTimePicker = timePickerDialog.findViewById(R.id.tpSceneStart);
        AppUtils.setupTimePicker(startTimePicker);
        // Both pickers report to onTimeChanged, which keeps the next-day note current while the
        // user scrolls the wheels.
        startTimePicker.setOnTimeChangedListener(this);

        TimePicker airconStopTimePicker = timePickerDialog.findViewById(R.id.tpAirconStop);
        AppUtils.setupTimePicker(airconStopTimePicker);
        airconStopTimePicker.setOnTimeChangedListener(this);

        timePickerDialog.findViewById(R.id.buttonOkSceneTimePicker).setOnClickListener(this);
        // Cancel closes the dialog without touching editSceneData.
        timePickerDialog.findViewById(R.id.buttonCancelSceneTimePicker).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissTimePicker();
            }
        });

        TextView nextDayText = timePickerDialog.findViewById(R.id.airconStopNextDayInfoText);
        TextView airStopByTimeTitle = timePickerDialog.findViewById(R.id.airconStopTitleText);
        // With events, MyPlace or MyLights present, the stop time title is marked as applying to
        // aircon only.
        if (AppUtils.hasFeature(Feature.EVENTS) ||
                AppUtils.hasFeature(Feature.MY_PLACE) ||
                AppUtils.hasFeature(Feature.MY_LIGHTS)) {
            airStopByTimeTitle.setText("Stop time:\n(aircon only)");
        } else {
            airStopByTimeTitle.setText("Stop time:");
        }
        Group airconStopGroup = timePickerDialog.findViewById(R.id.airconStopGroup);

        synchronized (AppState.class) {
            AppState appState = AppState.getInstance();
            SceneStore store = appState.stores.sceneStore;

            // convert minutes (nearest quarter hour) to hours and mins
            int startHour = store.editSceneData.startTime / 60;
            // The minute picker is given a quarter index from 0 to 3, not minutes. Example:
            // startTime 570 gives hour 9 and index 2 (30 / 15). A value of 577 also gives index 2,
            // so it reads back as 570 after OK. Both times are unboxed here, so the edited scene
            // must already hold them.
            int startMin = (store.editSceneData.startTime % 60) / 15;
            startTimePicker.setCurrentHour(startHour);
            startTimePicker.setCurrentMinute(startMin);
            int stopHour = store.editSceneData.airconStopTime / 60;
            int stopMin = (store.editSceneData.airconStopTime % 60) / 15;
            airconStopTimePicker.setCurrentHour(stopHour);
            airconStopTimePicker.setCurrentMinute(stopMin);

            // A stop time at or before the start is taken as the next day. Example: start 1320
            // (22:00) and stop 360 (06:00) show the note; start 360 and stop 1320 hide it.
            if (store.editSceneData.airconStopTime <= store.editSceneData.startTime) {
                nextDayText.setVisibility(View.VISIBLE);
            } else {
                nextDayText.setVisibility(View.INVISIBLE);
            }

            // With no aircons in the scene, or on a system that hides the stop time, the stop
            // picker and the note are removed. GONE here also tells onTimeChanged never to show
            // the note again for this dialog.
            if (store.editSceneData.aircons == null) {
                airconStopGroup.setVisibility(View.GONE);
                nextDayText.setVisibility(View.GONE);
            } else if (store.editSceneData.aircons.size() == 0) {
                airconStopGroup.setVisibility(View.GONE);
                nextDayText.setVisibility(View.GONE);
            } else if (AirconUtils.hidesAirconStopTime(appState.getSystemData())) {
                airconStopGroup.setVisibility(View.GONE);
                nextDayText.setVisibility(View.GONE);
            }
        }
        // Touches outside the dialog do nothing, so only OK, Cancel or the back key close it.
        timePickerDialog.setCanceledOnTouchOutside(false);
        timePickerDialog.show();
    }

    /**
     * Undoes onResume: it clears the new-scene flag, drops the scene listener and the broadcast
     * receiver, and resets the view so the next resume starts from a known state.
     */
    @Override
    public void onPause() {
        super.onPause();
        synchronized (AppState.class) {
            AppState.getInstance().stores.sceneStore.newScene = false;     // clear new scene flag
        }
        // The scene listener is dropped here and set again in onResume.
        unregisterSceneListener();
        // setChecked does not fire the click listener, so ActivityMain.sceneTimeShown keeps its
        // value and onResume restores the help panel from it.
        helpToggle.setChecked(false);
        dismissTimePicker();
        // The summary is shown from its top the next time the screen appears.
        summaryScrollView.scrollTo(0, 0);

        // An IllegalArgumentException from unregistering is logged instead of thrown, so the rest
        // of the pause is not cut short.
        try {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(sceneReceiver);
        } catch (IllegalArgumentException e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Loads the edited scene into every control, styles the summary text, and then starts
     * listening for scene broadcasts.
     */
    @Override
    public void onResume() {
        super.onResume();

        registerSceneListener();

        // The help page is loaded here as well as in setHelpVisible, using the same choice of
        // asset, so it is ready before the panel is shown.
        if (AppUtils.isFujitsu()) {
            helpWebView.loadUrl("file:///android_asset/aircon_help_set_scenes_phone_fujitsu.html");
        } else {
            if (ActivityMain.getAppPackage().contains("ezone")) {
                helpWebView.loadUrl("file:///android_asset/aircon_help_set_scenes_phone_ezone.html");
            } else if (ActivityMain.getAppPackage().contains("zone10")) {
                synchronized (AppState.class) {
                    AirconUtils.refreshSystemInfo();
                    boolean isZone10e = AirconUtils.isZone10ePlus(AppState.getInstance().getSystemData());
                    if (isZone10e) {
                        helpWebView.loadUrl("file:///android_asset/aircon_help_set_scenes_phone_zone10e+.html");
                    } else {
                        helpWebView.loadUrl("file:///android_asset/aircon_help_set_scenes_phone_zone10e.html");
                    }
                }
            } else {
                helpWebView.loadUrl("file:///android_asset/mylights_myplace_help_set_scenes_phone.html");
            }
        }

        // The help state is shared through ActivityMain.sceneTimeShown, so it carries over between
        // screens.
        helpToggle.setChecked(ActivityMain.sceneTimeShown.get());
        setHelpVisible(helpToggle.isChecked());

        synchronized (AppState.class) {
            AppState appState = AppState.getInstance();
            SceneStore store = appState.stores.sceneStore;
            // INVISIBLE rather than GONE keeps the row's space in the layout when MyLights is not
            // selected.
            if (store.myLightsSelected) {
                myTimeLayout.setVisibility(View.VISIBLE);
            } else {
                myTimeLayout.setVisibility(View.INVISIBLE);
            }
            // The stop time row appears only for MyAir scenes on systems that don't hide the stop
            // time.
            if (store.myAirSelected && !AirconUtils.hidesAirconStopTime(appState.getSystemData())) {
                airconStopTimeText.setVisibility(View.VISIBLE);
                airconStopLabel.setVisibility(View.VISIBLE);
            } else {
                airconStopTimeText.setVisibility(View.INVISIBLE);
                airconStopLabel.setVisibility(View.INVISIBLE);
            }

            updateTimeText(store.editSceneData);

            // A null timerEnabled counts as disabled, so exactly one of the two toggles ends up
            // checked.
            if (store.editSceneData.timerEnabled != null && store.editSceneData.timerEnabled) {
                enableToggle.setChecked(true);
                disableToggle.setChecked(false);
            } else {
                enableToggle.setChecked(false);
                disableToggle.setChecked(true);
            }
            // A null MyTime value leaves the checkbox as it was, which is unchecked on first show.
            if (store.editSceneData.myTimeEnabled != null) {
                myTimeCheckBox.setChecked(store.editSceneData.myTimeEnabled);
            }

            // Both toggles are always enabled at full opacity; only the rows below them follow the
            // timer state.
            enableToggle.setEnabled(true);
            disableToggle.setEnabled(true);
            enableToggle.setAlpha(1f);
            disableToggle.setAlpha(1f);
            setControlsEnabled(enableToggle.isChecked());

            programNameText.setText(store.editSceneData.name);
            sceneId = store.editSceneData.id;
            sceneName = store.editSceneData.name;        // save scene name

            // The summary is styled only when present; a null summary leaves summaryText
            // unchanged.
            String sum = store.editSceneData.summary;
            if (sum != null) {
                int myairStart = sum.indexOf("MyAir:");                // highlight the MyAir summary
                int mylightsStart = sum.indexOf("MyLights:");          // highlight the MyLights summary
                int myplaceStart = sum.indexOf("MyPlace:");    // highlight the MyPlace summary
                int eventsStart = sum.indexOf("Events:");
                SpannableStringBuilder summaryBuilder = new SpannableStringBuilder();
                summaryBuilder.append(sum);
                // A check of >= 0 skips a missing label (-1). The span lengths are the label
                // lengths: "MyAir:" is 6, "MyLights:" 9, "MyPlace:" 8 and "Events:" 7. Only the
                // first occurrence of each is styled.
                if (myairStart >= 0) {
                    ForegroundColorSpan neonGreenColour = new ForegroundColorSpan(getResources().getColor(R.color.myair_background));
                    summaryBuilder.setSpan(neonGreenColour, myairStart, myairStart + 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    summaryBuilder.setSpan(new StyleSpan(Typeface.BOLD), myairStart, myairStart + 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (mylightsStart >= 0) {
                    ForegroundColorSpan blueColor = new ForegroundColorSpan(getResources().getColor(R.color.mylights_foreground_summary));
                    summaryBuilder.setSpan(blueColor, mylightsStart, mylightsStart + 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    summaryBuilder.setSpan(new StyleSpan(Typeface.BOLD), mylightsStart, mylightsStart + 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (myplaceStart >= 0) {
                    ForegroundColorSpan orangeColour = new ForegroundColorSpan(getResources().getColor(R.color.mythings_background));
                    summaryBuilder.setSpan(orangeColour, myplaceStart, myplaceStart + 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    summaryBuilder.setSpan(new StyleSpan(Typeface.BOLD), myplaceStart, myplaceStart + 8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (eventsStart >= 0) {
                    summaryBuilder.setSpan(new StyleSpan(Typeface.BOLD), eventsStart, eventsStart + 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // highlight open zones in italic underline
                int nextInd = 0;
                int find;
                do {
                    find = sum.indexOf("open zones:", nextInd);
                    nextInd = find + "open zones:".length();
                    if (find > 0) {
                        StyleSpan italicSpan = new StyleSpan(Typeface.ITALIC);
                        UnderlineSpan underlineSpan = new UnderlineSpan();
                        summaryBuilder.setSpan(italicSpan, find, nextInd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        summaryBuilder.setSpan(underlineSpan, find, nextInd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                } while (find > 0);

                // The same scan runs for the turn on and turn off labels, each one searching again
                // from the start of the text.
                nextInd = 0;
                do {
                    find = sum.indexOf("will turn on:", nextInd);
                    nextInd = find + "will turn on:".length();
                    if (find > 0) {
                        StyleSpan italicSpan = new StyleSpan(Typeface.ITALIC);
                        UnderlineSpan underlineSpan = new UnderlineSpan();
                        summaryBuilder.setSpan(italicSpan, find, nextInd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        summaryBuilder.setSpan(underlineSpan, find, nextInd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                } while (find > 0);

                nextInd = 0;
                do {
                    find = sum.indexOf("will turn off:", nextInd);
                    nextInd = find + "will turn off:".length();
                    if (find > 0) {
                        StyleSpan italicSpan = new StyleSpan(Typeface.ITALIC);
                        UnderlineSpan underlineSpan = new UnderlineSpan();
                        summaryBuilder.setSpan(italicSpan, find, nextInd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        summaryBuilder.setSpan(underlineSpan, find, nextInd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                } while (find > 0);

                // underline blinds
                int upFind = sum.indexOf("will move up:");
                int downFind = sum.indexOf("will move down:");
                int openFind = sum.indexOf("will open:");
                int closeFind = sum.indexOf("will close:");

                // Blind and event labels are looked up only once, so just their first occurrence
                // is styled, and again only at an index above 0.
                if (upFind > 0) {
                    StyleSpan italicSpan = new StyleSpan(Typeface.ITALIC);
                    UnderlineSpan underlineSpan = new UnderlineSpan();
                    summaryBuilder.setSpan(italicSpan, upFind, upFind + "will move up:".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    summaryBuilder.setSpan(underlineSpan, upFind, upFind + "will move up:".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (downFind > 0) {
                    StyleSpan italicSpan = new StyleSpan(Typeface.ITALIC);
                    UnderlineSpan underlineSpan = new UnderlineSpan();
                    summaryBuilder.setSpan(italicSpan, downFind, downFind + "will move down:".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    summaryBuilder.setSpan(underlineSpan, downFind, downFind + "will move down:".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (openFind > 0) {
                    StyleSpan italicSpan = new StyleSpan(Typeface.ITALIC);
                    UnderlineSpan underlineSpan = new UnderlineSpan();
                    summaryBuilder.setSpan(italicSpan, openFind, openFind + "will open:".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    summaryBuilder.setSpan(underlineSpan, openFind, openFind + "will open:".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (closeFind > 0) {
                    StyleSpan italicSpan = new StyleSpan(Typeface.ITALIC);
                    UnderlineSpan underlineSpan = new UnderlineSpan();
                    summaryBuilder.setSpan(italicSpan, closeFind, closeFind + "will close:".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    summaryBuilder.setSpan(underlineSpan, closeFind, closeFind + "will close:".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // underline events
                int willBeEnabledFind = sum.indexOf("will be enabled:");
                int willBeDisabledFind = sum.indexOf("will be disabled:");

                if (willBeEnabledFind > 0) {
                    StyleSpan italicSpan = new StyleSpan(Typeface.ITALIC);
                    UnderlineSpan underlineSpan = new UnderlineSpan();
                    summaryBuilder.setSpan(italicSpan, willBeEnabledFind, willBeEnabledFind + "will be enabled:".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    summaryBuilder.setSpan(underlineSpan, willBeEnabledFind, willBeEnabledFind + "will be enabled:".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (willBeDisabledFind > 0) {
                    StyleSpan italicSpan = new StyleSpan(Typeface.ITALIC);
                    UnderlineSpan underlineSpan = new UnderlineSpan();
                    summaryBuilder.setSpan(italicSpan, willBeDisabledFind, willBeDisabledFind + "will be disabled:".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    summaryBuilder.setSpan(underlineSpan, willBeDisabledFind, willBeDisabledFind + "will be disabled:".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }


                // BufferType.SPANNABLE keeps the spans attached when the text is set.
                summaryText.setText(summaryBuilder, TextView.BufferType.SPANNABLE);

            }
        }

        // The receiver is registered here and unregistered in onPause, so broadcasts reach this screen
        // only between those calls.
        IntentFilter intentFilter = new IntentFilter("com.renrilin.advantage.lightSceneUpdate");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(sceneReceiver, intentFilter);
    }

    /**
     * Handles the screen buttons and the dialog's OK button. Continue runs on into the back case
     * once its save is done.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // ok and cancel are buttons on time picker dialog
            case R.id.buttonOkSceneTimePicker:
                if (timePickerDialog != null) {
                    TimePicker startTimePicker = timePickerDialog.findViewById(R.id.tpSceneStart);
                    TimePicker stopTimePicker = timePickerDialog.findViewById(R.id.tpAirconStop);

                    synchronized (AppState.class) {
                        AppState appState = AppState.getInstance();
                        Scene scene = appState.stores.sceneStore.editSceneData;

                        // Reverses the conversion in showTimePicker: the hour times 60, plus the
                        // quarter index times 15. Example: hour 22 and index 3 give 1365. The
                        // result goes only into editSceneData and the labels; nothing is sent
                        // until Run now or Continue.
                        scene.startTime = startTimePicker.getCurrentHour() * 60 + (startTimePicker.getCurrentMinute() % 4) * 15;
                        scene.airconStopTime = stopTimePicker.getCurrentHour() * 60 + (stopTimePicker.getCurrentMinute() % 4) * 15;

                        updateTimeText(scene);
                    }
                }
                // Runs even when the dialog field is already null.
                dismissTimePicker();
                break;

            case R.id.startStopTimeEditButtonTouchArea:
                showTimePicker();
                break;

            case R.id.btnRunNow:
                synchronized (AppState.class) {
                    AppState appState = AppState.getInstance();
                    DataStore store = appState.stores;

                    // this forces a scene edit to be sent if user selected run now or continue, even without changing any parameter. This is required
                    // because the scene store will ignore a scene edit update IF the data is the same as in the store.
                    store.sceneStore.editSceneData.activeDays = null;
                    // Run now differs from Continue in three ways: it sets runNow to true, shows a
                    // message, and stays on this screen. Continue sets runNow to null, also
                    // updates the local LightScenes copy, and then leaves.
                    store.sceneStore.editSceneData.timerEnabled = enableToggle.isChecked();
                    store.sceneStore.editSceneData.runNow = true;
                    store.sceneStore.editSceneData.lights = null;
                    store.sceneStore.editSceneData.things = null;
                    store.sceneStore.editSceneData.myTimeEnabled = myTimeCheckBox.isChecked();
                    store.sceneStore.editSceneData.name = null;      // no name change

                    saveSceneData(store.sceneStore.editSceneData);
                }

                // Devices other than a wall panel get an extra line pointing to the wall screen
                // for edits.
                if (!DeviceUtils.isWallPanel(getContext())) {
                    AppUtils.showMessage(getActivity(),
                            "Running scene - " + sceneName + "\n" +
                                    "To edit scene use your wall mounted touch screen");
                } else {
                    AppUtils.showMessage(getActivity(),
                            "Running scene - " + sceneName);
                }
                break;
            case R.id.btnContinue:
                synchronized (AppState.class) {
                    AppState appState = AppState.getInstance();
                    DataStore store = appState.stores;
                    LightScenes scenes = store.lightScenes;

                    // this forces a scene edit to be sent if user selected run now or continue, even without changing any parameter. This is required
                    // because the scene store will ignore a scene edit update IF the data is the same as in the store.
                    store.sceneStore.editSceneData.activeDays = null;
                    store.sceneStore.editSceneData.timerEnabled = enableToggle.isChecked();
                    store.sceneStore.editSceneData.runNow = null;
                    store.sceneStore.editSceneData.lights = null;
                    store.sceneStore.editSceneData.things = null;
                    store.sceneStore.editSceneData.myTimeEnabled = myTimeCheckBox.isChecked();
                    store.sceneStore.editSceneData.name = null;      // no name change

                    saveSceneData(store.sceneStore.editSceneData);

                    // The scene held in LightScenes is updated from the edit right away, if that
                    // id is present.
                    Scene tempScene = scenes.getScene(store.sceneStore.editSceneData.id);
                    if (tempScene != null) {
                        tempScene.update(getContext(), appState.stores.sceneStore.editSceneData, null);
                    }
                }
                // fall through to back navigation

            // back
            case R.id.btnBack:
                // Back is ignored while the help panel is open. Otherwise the target list is
                // chosen from the active fragment's name, and the first match wins. A name
                // matching none of the three leaves the screen as it is.
                if (helpWebViewLayout.getVisibility() != View.VISIBLE) {
                    String currentFrag = ActiveFragmentHelper.getActiveFragmentName(getContext());

                    if (currentFrag.contains("FragmentLights")) {
                        AppUtils.showFragment(getActivity(), "FragmentLightsScenes", 0);
                    } else if (currentFrag.contains("FragmentThings")) {
                        AppUtils.showFragment(getActivity(), "FragmentThingsScenes", 0);
                    } else if (currentFrag.contains("FragmentPrograms")) {
                        AppUtils.showFragment(getActivity(), "FragmentPrograms", 0);
                    }
                }
                break;

            case R.id.Help:
                // The help state is stored before the panel is shown, so onResume restores the
                // same state later.
                ActivityMain.sceneTimeShown.set(helpToggle.isChecked());
                setHelpVisible(helpToggle.isChecked());
                break;
        }
    }

    @Override
    public void onSceneUpdated(String sceneId, int index) {
        // Updates of other scenes are ignored, as in the broadcast receiver.
        if (sceneId != null && sceneId.equals(this.sceneId)) {
            synchronized (AppState.class) {
                AppState appState = AppState.getInstance();
                LightScenes scenes = appState.stores.lightScenes;
                Scene tempScene = scenes.getScene(sceneId);
                if (tempScene != null) {
                    // Only the name is refreshed here; the broadcast receiver also refreshes the
                    // timer, MyTime and the times.
                    if (tempScene.name != null) {
                        programNameText.setText(tempScene.name);
                    }
                }
            }
        }
    }

    @Override
    public void onSceneAdded(String sceneId, int index, int pageIndex) {
    }

    @Override
    public void onSceneRemoved(String sceneId, int index, int pageIndex) {
    }

    /**
     * Reads both pickers rather than the arguments, because the note depends on the pair. The
     * formula matches the OK handler, so the note agrees with the labels set after OK.
     */
    @Override
    public void onTimeChanged(TimePicker timePicker, int hour, int min) {
        if (timePickerDialog != null) {
            TimePicker startTimePicker = timePickerDialog.findViewById(R.id.tpSceneStart);
            TimePicker stopTimePicker = timePickerDialog.findViewById(R.id.tpAirconStop);

            int tempStart = startTimePicker.getCurrentHour() * 60 + (startTimePicker.getCurrentMinute() % 4) * 15;
            int tempStop = stopTimePicker.getCurrentHour() * 60 + (stopTimePicker.getCurrentMinute() % 4) * 15;

            TextView stopByNextDayMsg = timePickerDialog.findViewById(R.id.airconStopNextDayInfoText);

            // A note made GONE in showTimePicker, for scenes without an aircon stop time, stays
            // hidden.
            if (stopByNextDayMsg.getVisibility() != View.GONE) {
                if (tempStop <= tempStart) {
                    stopByNextDayMsg.setVisibility(View.VISIBLE);
                } else {
                    stopByNextDayMsg.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Static nested receiver that only holds a WeakReference to the fragment, so it does not keep the fragment alive.
     */
    private static class SceneUpdateReceiver extends BroadcastReceiver {
        private WeakReference<SceneTimesFragment> fragmentRef;

        public SceneUpdateReceiver(SceneTimesFragment frag) {
            this.fragmentRef = new WeakReference<>(frag);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // If the fragment has already been collected, the broadcast is dropped.
            SceneTimesFragment frag = fragmentRef.get();
            if (frag == null) return;

            String action = intent.getAction();
            if (action != null) {
                String sceneID;
                switch (action) {
                    case "com.renrilin.advantage.lightSceneUpdate":
                        // Broadcasts without a sceneID extra are ignored.
                        sceneID = intent.getStringExtra("sceneID");
                        if (sceneID != null) {
                            synchronized (AppState.class) {
                                AppState appState = AppState.getInstance();
                                LightScenes scenes = appState.stores.lightScenes;
                                // Broadcasts for other scenes are ignored. Only a match with the
                                // scene loaded in onResume updates the controls.
                                if (frag.sceneId != null && frag.sceneId.equals(sceneID)) {
                                    Scene tempScene = scenes.getScene(sceneID);
                                    if (tempScene != null) {
                                        if (tempScene.name != null) {
                                            // The name goes into both the edit copy and the label,
                                            // so the two agree.
                                            appState.stores.sceneStore.editSceneData.name = tempScene.name;
                                            frag.programNameText.setText(tempScene.name);
                                        }
                                        // The toggles are set as a pair and the rows dimmed to
                                        // match, the same steps as tapping a toggle.
                                        if (tempScene.timerEnabled != null) {
                                            frag.enableToggle.setChecked(tempScene.timerEnabled);
                                            frag.disableToggle.setChecked(!frag.enableToggle.isChecked());

                                            frag.setControlsEnabled(frag.enableToggle.isChecked());
                                        }
                                        if (tempScene.myTimeEnabled != null) {
                                            frag.myTimeCheckBox.setChecked(tempScene.myTimeEnabled);
                                        }
                                        // Times are copied only when both are present, which keeps
                                        // start and stop a consistent pair in the edit copy.
                                        if (tempScene.startTime != null && tempScene.airconStopTime != null) {
                                            appState.stores.sceneStore.editSceneData.startTime = tempScene.startTime;
                                            appState.stores.sceneStore.editSceneData.airconStopTime = tempScene.airconStopTime;
                                            frag.updateTimeText(tempScene);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                }
            } else {
                Log.d(TAG, "Warning null intent.getAction");
            }
        }
    }

    /**
     * One receiver instance is kept, so the object unregistered in onPause is the same one registered in
     * onResume.
     */
    private final SceneUpdateReceiver sceneReceiver = new SceneUpdateReceiver(this);

    /**
     * Called from onResume; it runs under the AppState lock like every other store access here.
     */
    void registerSceneListener() {
        synchronized (AppState.class) {
            AppState appState = AppState.getInstance();
            // This is set in onResume and cleared to null in onPause, so scene callbacks reach this screen only
            // while it is shown.
            appState.stores.lightScenes.setOnSceneChangeListener(this);
        }
    }

    /**
     * Called from onPause to undo registerSceneListener.
     */
    void unregisterSceneListener() {
        synchronized (AppState.class) {
            AppState appState = AppState.getInstance();
            appState.stores.lightScenes.setOnSceneChangeListener(null);
        }
    }

    /**
     * Writes both time labels from a scene. The stop label gets a trailing " *" when stop is at or
     * before start, the same next-day rule as the dialog note. Example: start 1320 and stop 360
     * get the star; start 360 and stop 1320 do not.
     */
    private void updateTimeText(Scene tempScene) {
        String startTime = AppUtils.formatTime(tempScene.startTime);
        startTimeText.setText(startTime);
        String stopTime = AppUtils.formatTime(tempScene.airconStopTime);
        if ((tempScene != null) && (tempScene.airconStopTime != null) && (tempScene.startTime != null) && (tempScene.airconStopTime <= tempScene.startTime)) {
            stopTime += " *";
        }
        airconStopTimeText.setText(stopTime);
    }

    /**
     * Inflates the phone layout, looks up and wires every control, and sets the defaults that
     * onResume relies on before any scene is loaded.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scene_times_phone, container, false);

        programNameText = view.findViewById(R.id.ProgramNameTxt);

        helpToggle = view.findViewById(R.id.Help);
        helpToggle.setOnClickListener(this);

        helpWebViewLayout = view.findViewById(R.id.layout_help_webview);
        helpWebView = view.findViewById(R.id.help_webview);

        startStopTimeLayout = view.findViewById(R.id.layout_start_stop_time);

        LinearLayout startStopTimeButton = view.findViewById(R.id.startStopTimeEditButton);
        startStopTouchArea = view.findViewById(R.id.startStopTimeEditButtonTouchArea);
        startStopTouchArea.setButtonDrawables(R.drawable.round_button_in_scene_edit, R.drawable.round_button_pressed_in_scene_edit);
        startStopTouchArea.setButtonLookLayout(startStopTimeButton);
        startStopTouchArea.setOnClickListener(this);

        startTimeText = view.findViewById(R.id.scene_start_time_value_text);
        airconStopTimeText = view.findViewById(R.id.aircon_stop_time_value_text);
        airconStopLabel = view.findViewById(R.id.aircon_stop_time_text);
        // Uses the same feature test as the dialog title, so the label reads AC stop time when
        // non-aircon features exist.
        if (AppUtils.hasFeature(Feature.EVENTS) ||
                AppUtils.hasFeature(Feature.MY_PLACE) ||
                AppUtils.hasFeature(Feature.MY_LIGHTS)) {
            airconStopLabel.setText("AC stop time:");
        } else {
            airconStopLabel.setText("Stop time:");
        }

        View backText = view.findViewById(R.id.btnBack);
        backText.setOnClickListener(this);

        View continueText = view.findViewById(R.id.btnContinue);
        continueText.setOnClickListener(this);

        View runNowText = view.findViewById(R.id.btnRunNow);
        runNowText.setOnClickListener(this);

        enableToggle = view.findViewById(R.id.btnEnable);
        // The timer starts enabled until onResume applies the scene's value.
        enableToggle.setChecked(true);
        enableToggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // A ToggleButton flips itself before its click listener runs. Forcing it back on
                // means a repeat tap keeps it checked, so the two toggles act as a radio pair.
                enableToggle.setChecked(true);
                disableToggle.setChecked(!enableToggle.isChecked());

                setControlsEnabled(enableToggle.isChecked());

            }
        });
        disableToggle = view.findViewById(R.id.btnDisable);
        disableToggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same radio behaviour for the disable toggle: it stays checked and the enable
                // toggle is cleared.
                disableToggle.setChecked(true);
                enableToggle.setChecked(!disableToggle.isChecked());

                setControlsEnabled(enableToggle.isChecked());
            }
        });

        summaryScrollView = view.findViewById(R.id.sceneSummaryTextScrollView);
        summaryText = view.findViewById(R.id.sceneSummaryText);
        scrollForMoreText = view.findViewById(R.id.scrollForMoreText);

        ViewTreeObserver vto = summaryScrollView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Compares the viewport height with the content height on each layout pass.
                // Example: a viewport of 300 with content of 450 gives -150, so the blinking hint
                // appears; content of 250 gives 50 and hides it. The animation restarts on every
                // pass while the content overflows.
                int diff = (summaryScrollView.getMeasuredHeight() - summaryScrollView.getChildAt(0).getHeight());
                // if the.getMeasuredHeight of the veiw is taller than need then diff will be > 0. If shorter diff will be < 0, diff = 0 means they are exactly same size.
                if (diff < 0) {
                    scrollForMoreText.setVisibility(View.VISIBLE);
                    blinkAnimation.setDuration(1500);
                    blinkAnimation.setStartOffset(300);
                    blinkAnimation.setRepeatMode(Animation.REVERSE);
                    blinkAnimation.setRepeatCount(Animation.INFINITE);
                    scrollForMoreText.startAnimation(blinkAnimation);
                } else {
                    scrollForMoreText.setVisibility(View.GONE);
                }
            }
        });

        // Any scroll in the view tree stops the hint and hides it, until a later layout pass with
        // overflowing content shows it again.
        vto.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                scrollForMoreText.clearAnimation();
                scrollForMoreText.setVisibility(View.INVISIBLE);
            }
        });

        myTimeLayout = view.findViewById(R.id.layout_my_time);
        myTimeCheckBox = view.findViewById(R.id.checkBoxMytime);
        // The checkbox starts unchecked. onResume changes it only when the scene has a MyTime value.
        myTimeCheckBox.setChecked(false);

        return view;
    }

    /**
     * Enables or disables a view group and all its descendants, recursing through nested
     * ViewGroups to any depth. Clickable is switched too, so disabled children ignore taps.
     * Enabling makes every descendant clickable, including ones that were not clickable before.
     */
    private void setEnabledRecursive(boolean state, ViewGroup layout) {
        layout.setEnabled(state);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            child.setEnabled(state);
            child.setClickable(state);
            if (child instanceof ViewGroup) {
                setEnabledRecursive(state, (ViewGroup) child);
            }
        }
    }

    /**
     * Hands the edited scene to SceneSaver with the host activity. Both callers hold the AppState
     * lock while calling.
     */
    private void saveSceneData(Scene scene) {
        SceneSaver.getInstance().saveScene(getActivity(), scene);
    }
}
