/*
 * Edits one monitor, a rule that links events to actions, held as MonitorData in the shared
 * monitor edit store: its events, actions, active days, start and end times, name and on/off
 * state. onResume copies the stored data into the widgets through the load methods. Each tap then
 * goes through onClick or a small anonymous listener, which writes the change into the same
 * MonitorData while holding the AppState class lock and refreshes the matching views. Picking a
 * motion or garage door event clears all other events, while the suburb, zones, hue temperature
 * and PV events can be combined with each other. Save checks the choices, posts the data as JSON
 * with the setMonitor command, updates or adds the monitor in the local store and returns to the
 * monitors page chosen from the active fragment name; delete works the same way, and the time
 * picker, save error and delete dialogs are built on demand and dismissed in onPause.
 */
package com.renrilin.advantage.monitor;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.renrilin.advantage.ActiveFragmentHelper;
import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.DeviceUtils;
import com.renrilin.advantage.aircon.ViewUserTouchArea;
import com.renrilin.advantage.drawer.data.model.AppInfo;
import com.renrilin.advantage.drawer.viewmodel.MonitorViewModel;
import com.renrilin.advantage.model.Aircon;
import com.renrilin.advantage.model.AirconZone;
import com.renrilin.advantage.model.MonitorActions;
import com.renrilin.advantage.model.MonitorData;
import com.renrilin.advantage.model.MonitorEditStore;
import com.renrilin.advantage.model.MonitorEvents;
import com.renrilin.advantage.model.MonitorStore;
import com.renrilin.advantage.model.MotionSensor;
import com.renrilin.advantage.model.SceneStore;
import com.renrilin.advantage.model.SystemData;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * A single onClick handles most widgets on this screen by switching on the view id, so a new
 * clickable view must register this fragment and get its own case there. The time picker callback
 * keeps the next-day hint in the dialog in step with the two pickers.
 */
public class MonitorEditFragment extends BaseFragment implements OnClickListener, TimePicker.OnTimeChangedListener {
    /**
     * Listed Monday first. onCreateView tags button n with n + 1, so Monday is 1 and Sunday is 7,
     * and the click handler turns that tag into a bit of activeDays with day % 7.
     */
    private static final int[] DAY_BUTTON_IDS = {R.id.btnMonday, R.id.btnTuesday, R.id.btnWednesday, R.id.btnThursday, R.id.btnFriday, R.id.btnSaturday, R.id.btnSunday};
    /**
     * Used whenever a suburb, zones or hue threshold is still null, both when a section is loaded
     * and on the first plus or minus press, which sets 28 instead of stepping.
     */
    private static final Integer DEFAULT_THRESHOLD = 28;
    /**
     * The plus buttons only increment while the value is below this, so 50 is the highest value
     * they can produce.
     */
    private static final Integer MAX_THRESHOLD = 50;
    /**
     * The minus buttons only decrement while the value is above this, so 0 is the lowest value
     * they can produce; values loaded from the store are shown as they are.
     */
    private static final Integer MIN_THRESHOLD = 0;
    private TextView multipleOccurrenceText;
    /**
     * Position in LIGHT_LEVEL_NAMES of the light level shown on the light level button. 0 ("any
     * level") means the light condition is turned off.
     */
    private int lightLevelIndex = 0;
    /**
     * Screen copy of motionSensorLightLevelEqualOrBelowSelected; true shows "below" on the range
     * button and false shows "above".
     */
    private boolean lightLevelBelow = true;
    private MonitorViewModel viewModel;
    /**
     * Position in myAppsList of the app shown on the MyApp button. It is reset to 0 whenever the
     * app list changes and set again by updateLaunchMyAppSection.
     */
    private int myAppIndex = 0;
    private Button addPhoneNumberButton, selectMyAppButton, noMotionDelayButton, lightLevelButton,
            lightLevelRangeButton, garageDoorTriggerButton, suburbTempTriggerButton, zonesTempTriggerButton, hueTempTriggerButton;
    private CheckBox motionSensorsCheckBox, sendNotificationCheckBox, autoActionCheckBox, onMotionCheckBox,
            onNoMotionCheckBox, garageDoorCheckBox, suburbTempCheckBox, zonesTempCheckBox, goodPvCheckBox, hueTempCheckBox,
            launchMyAppCheckBox;
    /**
     * Keyed 1 to 10 by bindMotionSensorCheckBox. Key i pairs with motionSensorIds.get(i - 1),
     * which is how a tap on a checkbox finds its sensor id.
     */
    private final SparseArray<CheckBox> motionSensorCheckBoxes = new SparseArray<>(10);
    /**
     * Keyed 1 to 4 by bindZonesAirconCheckBox, and labelled in loadZonesTempSettings in the order
     * the aircons map yields its non-null entries.
     */
    private final SparseArray<CheckBox> airconCheckBoxes = new SparseArray<>(4);
    private ConstraintLayout garageDoorSection, suburbTempSection, zonesTempSection, goodPvSection, 
            motionSensorsSection, autoActionSection, launchMyAppSection, hueTempSection, 
            garageDoorSettingLayout, suburbTempSettingLayout, hueTempSettingLayout;
    private EditText monitorNameEdit, phoneNumberEdit;
    private ToggleButton[] dayToggleButtons;
    private Group zonesAirconSelectionGroup, motionSettingsGroup, lightLevelRangeGroup,
            zonesTempSettingGroup, phoneNumberGroup;
    private ConstraintLayout startStopTimeLayout, autoActionPencil;
    private TextView endTimeText,
            startTimeText, zonesTempText, zonesTempDescriptionText, suburbTempText, hueTempText;
    private ToggleButton enableToggle, disableToggle, helpToggle;
    private LinearLayout autoActionButton, removePhoneNumberButton, daysLayout, helpWebviewLayout;
    private ViewUserTouchArea startStopTimeTouchArea;
    private WebView helpWebView;
    /**
     * Key of the first aircon found with a zone whose type is set and non-zero, or "ac1" when none
     * is found. It becomes zoneTempAirconId when there is one aircon, or when no aircon has been
     * chosen yet.
     */
    private String defaultAirconId;
    /**
     * Screen copies of the stored trigger directions. Each is loaded from the edit data in its
     * load method, flipped by its trigger button and written back straight away.
     */
    private boolean garageDoorOpened = false, suburbTempAbove = true, zoneTempAbove = true, hueTempAbove = true;
    /**
     * Set by the add-phone-number button and used up by the global layout listener on
     * phoneNumberEdit on its next layout pass, which then focuses the field and shows the
     * keyboard.
     */
    private boolean phoneNumberFocusPending = false;
    /**
     * Set when the phone group is shown with focus requested. On the next layout pass the listener
     * focuses the field and puts the caret at the end of the text, without asking for the
     * keyboard.
     */
    private boolean phoneNumberSelectionPending = false;
    private ViewUserTouchArea autoActionTouchArea, removePhoneNumberTouchArea;
    /**
     * Screen copy of motionSensorTriggerDelayMinutes. cycleMotionDelay steps it and writes it back
     * to the edit data.
     */
    private int motionDelayMinutes;
    
    /**
     * Sensor ids in the order their checkboxes were filled, so index i - 1 belongs to checkbox
     * slot i. loadEventSettings rebuilds it on each load.
     */
    private ArrayList<String> motionSensorIds = new ArrayList<String>();

    /**
     * Each dialog field is null while no dialog is up, because its dismiss method sets it back to
     * null, and the show methods only build a new dialog when the field is null or not showing.
     */
    private Dialog timePickerDialog;
    private Dialog saveErrorDialog;
    private Dialog deleteDialog;

    /**
     * Shows the garage door direction from garageDoorOpened; the stored value is written
     * separately by the trigger button case.
     */
    private void updateGarageDoorTriggerText() {
        if (garageDoorOpened) {
            garageDoorTriggerButton.setText("opened");
        } else {
            garageDoorTriggerButton.setText("closed");
        }
    }

    /**
     * The chosen name itself is stored as motionSensorLightLevel, and loadMotionSettings finds the
     * index again by string equality, so changing or reordering these entries changes which stored
     * values can be matched.
     */
    private static final String[] LIGHT_LEVEL_NAMES = {
            "any level",
            "dark",
            "dim",
            "cosy",
            "normal",
            "bright"
    };

    /**
     * Looks up every widget once and wires its listener; no monitor data is shown here, because
     * onResume fills the widgets from the edit store each time the screen returns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_monitor_edit, container, false);

        multipleOccurrenceText = v.findViewById(R.id.textViewMultipleOccurence);

        // Initialise event views
        // Motion sensor event
        motionSensorsSection = v.findViewById(R.id.events_section_motion_sensors);
        // The checkbox itself gets no listener. The larger touch-area button next to it takes the
        // tap, and onClick flips the checkbox in code so that it can first clear other events.
        motionSensorsCheckBox = motionSensorsSection.findViewById(R.id.event_motion_sensors_checkbox);

        Button motionSensorsExtendedTouchArea =
                motionSensorsSection.findViewById(R.id.checkbox_motion_sensors_extended_touch_area);
        motionSensorsExtendedTouchArea.setOnClickListener(this);

        motionSettingsGroup = motionSensorsSection.findViewById(R.id.groupMotionSettings);
        onMotionCheckBox = motionSensorsSection.findViewById(R.id.checkbox_on_motion);
        onMotionCheckBox.setOnClickListener(this);
        onNoMotionCheckBox = motionSensorsSection.findViewById(R.id.checkbox_on_no_motion);
        onNoMotionCheckBox.setOnClickListener(this);
        noMotionDelayButton = motionSensorsSection.findViewById(R.id.button_no_motion_delay_time);
        noMotionDelayButton.setOnClickListener(this);
        // Ten fixed sensor slots; loadEventSettings decides which ones are labelled and shown from
        // the system's sensor list.
        bindMotionSensorCheckBox(motionSensorsSection, 1, R.id.checkbox_sensor_1);
        bindMotionSensorCheckBox(motionSensorsSection, 2, R.id.checkbox_sensor_2);
        bindMotionSensorCheckBox(motionSensorsSection, 3, R.id.checkbox_sensor_3);
        bindMotionSensorCheckBox(motionSensorsSection, 4, R.id.checkbox_sensor_4);
        bindMotionSensorCheckBox(motionSensorsSection, 5, R.id.checkbox_sensor_5);
        bindMotionSensorCheckBox(motionSensorsSection, 6, R.id.checkbox_sensor_6);
        bindMotionSensorCheckBox(motionSensorsSection, 7, R.id.checkbox_sensor_7);
        bindMotionSensorCheckBox(motionSensorsSection, 8, R.id.checkbox_sensor_8);
        bindMotionSensorCheckBox(motionSensorsSection, 9, R.id.checkbox_sensor_9);
        bindMotionSensorCheckBox(motionSensorsSection, 10, R.id.checkbox_sensor_10);
        // Each tap moves to the next entry of LIGHT_LEVEL_NAMES and wraps back to "any level"
        // after the last one.
        lightLevelButton = motionSensorsSection.findViewById(R.id.button_light_level);
        lightLevelButton.setOnClickListener(this);
        lightLevelRangeButton = motionSensorsSection.findViewById(R.id.button_light_level_range);
        lightLevelRangeButton.setOnClickListener(this);
        lightLevelRangeGroup = motionSensorsSection.findViewById(R.id.groupLightLevelRange);

        // Garage door event
        garageDoorSection = v.findViewById(R.id.events_section_garage_door);
        garageDoorCheckBox = garageDoorSection.findViewById(R.id.event_garage_door_checkbox);
        Button garageDoorExtendedTouchArea =
                garageDoorSection.findViewById(R.id.checkbox_garage_door_extended_touch_area);
        garageDoorExtendedTouchArea.setOnClickListener(this);
        garageDoorSettingLayout = garageDoorSection.findViewById(R.id.eventGarageDoorSettingLayout);
        garageDoorTriggerButton = garageDoorSection.findViewById(R.id.button_garage_door_trigger);
        garageDoorTriggerButton.setOnClickListener(this);

        // Suburb temperature event
        suburbTempSection = v.findViewById(R.id.events_section_suburb_temp);
        suburbTempCheckBox = suburbTempSection.findViewById(R.id.event_suburb_temp_checkbox);

        Button suburbTempExtendedTouchArea =
                suburbTempSection.findViewById(R.id.checkbox_suburb_temp_extended_touch_area);
        suburbTempExtendedTouchArea.setOnClickListener(this);

        suburbTempSettingLayout = suburbTempSection.findViewById(R.id.eventSuburbTempSettingLayout);
        // The search is scoped to this section, so the same id setTempText gives the suburb label
        // here and separate labels in the zones and hue sections.
        suburbTempText = suburbTempSection.findViewById(R.id.setTempText);

        Button minusButton = suburbTempSection.findViewById(R.id.buttonSuburbTempMinus);
        minusButton.setOnClickListener(this);
        Button plusButton = suburbTempSection.findViewById(R.id.buttonSuburbTempPlus);
        plusButton.setOnClickListener(this);
        suburbTempTriggerButton = suburbTempSection.findViewById(R.id.buttonSuburbTempTrigger);
        suburbTempTriggerButton.setOnClickListener(this);

        // Zones temperature event
        zonesTempSection = v.findViewById(R.id.events_section_zones_temp);
        zonesTempCheckBox = zonesTempSection.findViewById(R.id.event_zones_temp_checkbox);
        Button zonesTempExtendedTouchArea =
                zonesTempSection.findViewById(R.id.checkbox_zones_temp_extended_touch_area);
        zonesTempExtendedTouchArea.setOnClickListener(this);
        zonesTempSettingGroup = zonesTempSection.findViewById(R.id.groupZonesSettingsTempSetting);
        zonesAirconSelectionGroup = zonesTempSection.findViewById(R.id.groupZonesSettingsAirconSelection);
        zonesTempTriggerButton = zonesTempSection.findViewById(R.id.buttonZonesTempTrigger);
        zonesTempTriggerButton.setOnClickListener(this);
        // Scoped to the zones section, so this is a different view from the suburb and hue labels
        // that share the same id.
        zonesTempText = zonesTempSection.findViewById(R.id.setTempText);
        zonesTempDescriptionText = zonesTempSection.findViewById(R.id.textTemperatureDescription);
        Button zonesMinusButton = zonesTempSection.findViewById(R.id.buttonZonesTempMinus);
        zonesMinusButton.setOnClickListener(this);
        Button zonesPlusButton = zonesTempSection.findViewById(R.id.buttonZonesTempPlus);
        zonesPlusButton.setOnClickListener(this);
        // Four aircon slots; loadZonesTempSettings labels them and hides those whose aircon has no
        // typed zone.
        bindZonesAirconCheckBox(zonesTempSection, 1, R.id.checkbox_aircon_selection_1);
        bindZonesAirconCheckBox(zonesTempSection, 2, R.id.checkbox_aircon_selection_2);
        bindZonesAirconCheckBox(zonesTempSection, 3, R.id.checkbox_aircon_selection_3);
        bindZonesAirconCheckBox(zonesTempSection, 4, R.id.checkbox_aircon_selection_4);

        // Hue temperature event
        hueTempSection = v.findViewById(R.id.events_section_hue_temp);
        hueTempCheckBox = hueTempSection.findViewById(R.id.event_hue_temp_checkbox);
        Button hueTempExtendedTouchArea =
                hueTempSection.findViewById(R.id.checkbox_hue_temp_extended_touch_area);
        hueTempExtendedTouchArea.setOnClickListener(this);
        hueTempSettingLayout = hueTempSection.findViewById(R.id.eventHueTempSettingLayout);
        Button hueMinusButton = hueTempSection.findViewById(R.id.buttonHueTempMinus);
        hueMinusButton.setOnClickListener(this);
        Button huePlusButton = hueTempSection.findViewById(R.id.buttonHueTempPlus);
        huePlusButton.setOnClickListener(this);
        hueTempTriggerButton = hueTempSection.findViewById(R.id.buttonHueTempTrigger);
        hueTempTriggerButton.setOnClickListener(this);
        // Scoped to the hue section, which has its own copy of the shared setTempText id.
        hueTempText = hueTempSection.findViewById(R.id.setTempText);

        // Good PV event
        goodPvSection = v.findViewById(R.id.events_section_good_pv);
        goodPvCheckBox = goodPvSection.findViewById(R.id.event_good_pv_checkbox);
        Button goodPvExtendedTouchArea =
                goodPvSection.findViewById(R.id.checkbox_good_pv_extended_touch_area);

        goodPvExtendedTouchArea.setOnClickListener(this);

        // Initialise action views
        // Send notification action
        ConstraintLayout sendNotificationSection =
                v.findViewById(R.id.actions_section_send_notification);
        sendNotificationCheckBox =
                sendNotificationSection.findViewById(R.id.action_send_notification_checkbox);
        Button sendNotificationExtendedTouchArea =
                sendNotificationSection.findViewById(
                        R.id.checkbox_send_notification_extended_touch_area);
        sendNotificationExtendedTouchArea.setOnClickListener(this);

        addPhoneNumberButton = sendNotificationSection.findViewById(R.id.buttonAddPhoneNumber);
        addPhoneNumberButton.setOnClickListener(this);
        phoneNumberGroup = sendNotificationSection.findViewById(R.id.groupNotificationPhoneSetting);
        phoneNumberEdit = sendNotificationSection.findViewById(R.id.editPhoneNumber);
        // Focus is requested on this field in code by the layout listener, so it must accept focus
        // both with and without touch mode.
        phoneNumberEdit.setFocusable(true);
        phoneNumberEdit.setFocusableInTouchMode(true);

        // Focus and the caret are set after layout, because the phone number group has only just
        // been made visible when a pending flag is raised, and focusing it before it is laid out
        // would not take effect.
        phoneNumberEdit.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Focus-pending is checked first, so when both flags are set only that branch runs
                // on this pass and the selection flag waits for a later layout.
                if (phoneNumberFocusPending) {
                    phoneNumberFocusPending = false;
                    // A flag is cleared even when the field is no longer visible, so a request
                    // made just before the group was hidden is dropped rather than replayed later.
                    if (phoneNumberEdit.getVisibility() == View.VISIBLE) {
                        phoneNumberEdit.requestFocus();
                        // SHOW_IMPLICIT asks for the keyboard only as a hint; the selection branch
                        // below never asks for it.
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(phoneNumberEdit, InputMethodManager.SHOW_IMPLICIT);
                    }
                } else if (phoneNumberSelectionPending) {
                    phoneNumberSelectionPending = false;
                    if (phoneNumberEdit.getVisibility() == View.VISIBLE) {
                        phoneNumberEdit.requestFocus();
                        // Puts the caret after the last character, so a number loaded from the
                        // edit data can be extended straight away.
                        phoneNumberEdit.setSelection(phoneNumberEdit.getText().length());
                    }
                }
            }
        });

        removePhoneNumberButton = sendNotificationSection.findViewById(R.id.buttonRemovePhoneNumber);

        // Clicks on this touch area reach onClick under the buttonRemovePhoneNumberTouchArea case,
        // not through removePhoneNumberButton itself.
        removePhoneNumberTouchArea = sendNotificationSection.findViewById(R.id.buttonRemovePhoneNumberTouchArea);
        removePhoneNumberTouchArea.setButtonDrawables(
                R.drawable.round_button_in_scene_edit, R.drawable.round_button_pressed_in_scene_edit);
        removePhoneNumberTouchArea.setButtonLookLayout(removePhoneNumberButton);
        removePhoneNumberTouchArea.setOnClickListener(this);

        // Auto action action
        autoActionSection = v.findViewById(R.id.actions_section_auto_action);
        autoActionCheckBox = autoActionSection.findViewById(R.id.action_auto_action_checkbox);

        Button autoActionExtendedTouchArea =
                autoActionSection.findViewById(R.id.checkbox_auto_action_extended_touch_area);
        autoActionExtendedTouchArea.setOnClickListener(this);

        autoActionButton = autoActionSection.findViewById(R.id.autoActionEditButton);
        // Taps on this touch area open the auto action editor through onClick; loadActions and the
        // auto action checkbox case enable or disable it together with the dimmed button and
        // pencil.
        autoActionTouchArea = autoActionSection.findViewById(R.id.autoActionEditButtonTouchArea);
        autoActionTouchArea.setButtonDrawables(
                R.drawable.round_button_in_scene_edit, R.drawable.round_button_pressed_in_scene_edit);
        autoActionTouchArea.setButtonLookLayout(autoActionButton);
        autoActionTouchArea.setOnClickListener(this);
        autoActionPencil = autoActionSection.findViewById(R.id.autoActionEditButtonPencil);

        // Launch MyApp action
        launchMyAppSection = v.findViewById(R.id.actions_section_launch_myapp);
        launchMyAppCheckBox = launchMyAppSection.findViewById(R.id.action_launch_myapp_checkbox);

        Button launchMyAppExtendedTouchArea =
                launchMyAppSection.findViewById(R.id.checkbox_launch_myapp_extended_touch_area);
        launchMyAppExtendedTouchArea.setOnClickListener(this);

        selectMyAppButton = launchMyAppSection.findViewById(R.id.buttonSelectMyApp);
        selectMyAppButton.setOnClickListener(this);

        // Scoped to this fragment; onResume observes its app list to fill the MyApp choices.
        viewModel = ViewModelProviders.of(this).get(MonitorViewModel.class);

        // Help
        helpWebviewLayout = v.findViewById(R.id.layout_help_webview);
        helpWebView =  v.findViewById(R.id.help_webview);
        // Its checked state is copied into ActivityMain.monitorEditShown on each tap and restored
        // in onResume, so the help panel stays open or closed across visits to this screen.
        helpToggle = v.findViewById(R.id.Help);
        helpToggle.setOnClickListener(this);

        // Initialise common views

        daysLayout = v.findViewById(R.id.layout_days);
        // Button n is tagged with n + 1 (Monday 1 to Sunday 7); the tag, not the view id, decides
        // which activeDays bit a tap flips.
        dayToggleButtons = new ToggleButton[DAY_BUTTON_IDS.length];
        for (int n = 0; n < DAY_BUTTON_IDS.length; ++n) {
            dayToggleButtons[n] = v.findViewById(DAY_BUTTON_IDS[n]);
            dayToggleButtons[n].setTag((n + 1));
            dayToggleButtons[n].setOnClickListener(this);
        }

        startStopTimeLayout = v.findViewById(R.id.layout_start_stop_time);
        LinearLayout startStopTimeEditButton = v.findViewById(R.id.startStopTimeEditButton);
        startStopTimeTouchArea = v.findViewById(R.id.startStopTimeEditButtonTouchArea);
        startStopTimeTouchArea.setButtonDrawables(
                R.drawable.round_button_in_scene_edit, R.drawable.round_button_pressed_in_scene_edit);
        startStopTimeTouchArea.setButtonLookLayout(startStopTimeEditButton);
        startStopTimeTouchArea.setOnClickListener(this);
        startTimeText = v.findViewById(R.id.monitor_start_time_value_text);
        endTimeText = v.findViewById(R.id.monitor_end_time_value_text);

        // Back navigation.
        v.findViewById(R.id.btnBack).setOnClickListener(this);

        // On/Off button
        enableToggle = v.findViewById(R.id.btnEnable);
        // Only a starting state; onResume sets both toggles from monitorEnabled through
        // loadMonitorSettings.
        enableToggle.setChecked(true);
        // Enable and Disable act as a pair: each sets monitorEnabled, forces itself checked and
        // the other unchecked, and dims or restores the days and time controls.
        enableToggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                synchronized (AppState.class) {
                    // Set what was selected; either Enable or Disable
                    AppState appState = AppState.getInstance();
                    MonitorEditStore editStore = appState.stores.monitorEditStore;
                    MonitorData monitorData = editStore.editMonitorData;
                    monitorData.monitorEnabled = true;
                    enableToggle.setChecked(true);
                    // Recomputed from enableToggle, which was just forced on, so Disable always
                    // ends up unchecked here even if the user tapped an already-checked Enable.
                    disableToggle.setChecked(!enableToggle.isChecked());
                    setMonitorSettingsEnabled(true);
                }
            }
        });
        disableToggle = v.findViewById(R.id.btnDisable);
        disableToggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                synchronized (AppState.class) {
                    // Set what was selected; either Enable or Disable
                    AppState appState = AppState.getInstance();
                    MonitorEditStore editStore = appState.stores.monitorEditStore;
                    MonitorData monitorData = editStore.editMonitorData;
                    monitorData.monitorEnabled = false;
                    disableToggle.setChecked(true);
                    // The mirror of the Enable handler: Enable always ends up unchecked here.
                    enableToggle.setChecked(!disableToggle.isChecked());
                    setMonitorSettingsEnabled(false);
                }
            }
        });

        // Save button.
        v.findViewById(R.id.btnContinue).setOnClickListener(this);

        // Delete button.
        v.findViewById(R.id.btnDelete).setOnClickListener(this);

        // Monitor name
        monitorNameEdit = v.findViewById(R.id.MonitorNameEditView);
        monitorNameEdit.setOnClickListener(this);
        // Done on the keyboard copies the typed name into the edit data at once; a blank name is
        // refused by saveMonitorName, which puts the old name back in the field.
        monitorNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    synchronized (AppState.class) {
                        AppState appState = AppState.getInstance();
                        MonitorEditStore editStore = appState.stores.monitorEditStore;
                        MonitorData monitorData = editStore.editMonitorData;

                        saveMonitorName(monitorData);
                    }
                }
                // Returning false leaves the editor action unconsumed, so the normal handling of
                // the action still follows.
                return false;
            }
        });

        // Any touch on the root view hides the keyboard while the name field is visible; returning
        // false lets the touch go on to normal handling.
        v.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (monitorNameEdit.getVisibility() == View.VISIBLE) {
                    InputMethodManager imm =
                            (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                    imm.hideSoftInputFromWindow(monitorNameEdit.getWindowToken(), 0);
                }
                return false;
            }
        });

        // While this screen is shown, the window does not resize for the keyboard. onPause
        // switches it back to ADJUST_RESIZE, and onResume off again.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        return v;
    }

    /**
     * Tags the checkbox with its 1-based slot number, which onClick reads back to call
     * selectAirconZone.
     */
    private void bindZonesAirconCheckBox(View view, int number, int resId) {
        CheckBox checkBox = view.findViewById(resId);
        checkBox.setTag(number);
        checkBox.setOnClickListener(this);
        airconCheckBoxes.append(number, checkBox);
    }

    /**
     * Tags the checkbox with its 1-based slot number, which onClick reads back to call
     * toggleMotionSensor, and stores it under that key for loadEventSettings.
     */
    private void bindMotionSensorCheckBox(View parent, int number, int resId) {
        CheckBox checkBox = parent.findViewById(resId);
        checkBox.setTag(number);
        checkBox.setOnClickListener(this);
        motionSensorCheckBoxes.append(number, checkBox);
    }

    /**
     * Joins the number with the degree unit string, for example 28 and the unit give "28" followed
     * by that unit.
     */
    private void setSuburbTempText(Integer degree) {
        String line = degree + getResources().getString(R.string.setToTempUnitDegree);
        suburbTempText.setText(line);
    }

    private void setZonesTempText(Integer degree) {
        String line = degree + getResources().getString(R.string.setToTempUnitDegree);
        zonesTempText.setText(line);
    }

    private void setHueTempText(Integer degree) {
        String line = degree + getResources().getString(R.string.setToTempUnitDegree);
        hueTempText.setText(line);
    }

    /**
     * "above" when suburbTempAbove is true, which is stored as suburbTempBelowThresholdSelected =
     * false.
     */
    private void updateSuburbTempTriggerText() {
        if (suburbTempAbove) {
            suburbTempTriggerButton.setText("above");
        } else {
            suburbTempTriggerButton.setText("below");
        }
    }

    /**
     * Same mapping as the suburb text, driven by zoneTempAbove.
     */
    private void updateZonesTempTriggerText() {
        if (zoneTempAbove) {
            zonesTempTriggerButton.setText("above");
        } else {
            zonesTempTriggerButton.setText("below");
        }
    }

    /**
     * Same mapping as the suburb text, driven by hueTempAbove.
     */
    private void updateHueTempTriggerText() {
        if (hueTempAbove) {
            hueTempTriggerButton.setText("above");
        } else {
            hueTempTriggerButton.setText("below");
        }
    }

    /**
     * Below 60 the value is shown in minutes, from 60 to 119 as "1 hour", and from 120 up as whole
     * hours with integer division, so 120 shows "2 hours", 240 "4 hours" and 1440 "24 hours".
     */
    private void updateMotionDelayText() {
        String delayText;
        if (motionDelayMinutes < 60) {
            delayText = motionDelayMinutes + " mins";
        } else if (motionDelayMinutes < 120) {
            delayText = "1 hour";
        } else {
            int numHours = motionDelayMinutes / 60;
            delayText = numHours + " hours";
        }
        noMotionDelayButton.setText(delayText);
    }

    /**
     * The range row ("below"/"above") is hidden for "any level", "dark" and "bright", since for
     * those the direction is fixed or not used, and shown for "dim", "cosy" and "normal".
     */
    private void updateLightLevelText() {
        lightLevelButton.setText(LIGHT_LEVEL_NAMES[lightLevelIndex]);
        if (LIGHT_LEVEL_NAMES[lightLevelIndex].equals("any level") ||
                LIGHT_LEVEL_NAMES[lightLevelIndex].equals("dark") ||
                LIGHT_LEVEL_NAMES[lightLevelIndex].equals("bright")) {
            lightLevelRangeGroup.setVisibility(View.GONE);
        } else {
            lightLevelRangeGroup.setVisibility(View.VISIBLE);
        }
    }

    /**
     * true shows "below" and false "above"; this only updates the text, the stored flag is written
     * by the callers.
     */
    private void updateLightLevelRangeText() {
        if (lightLevelBelow) {
            lightLevelRangeButton.setText("below");
        } else {
            lightLevelRangeButton.setText("above");
        }
    }

    /**
     * Returns true only when at least one event and at least one action are ticked, the auto
     * action has something in its aircon, light or thing lists, and motion events have at least
     * one sensor chosen. Each failure shows a save error dialog with its own message and returns
     * false.
     */
    private boolean validateInputs() {
        if ((suburbTempCheckBox.isChecked() ||
             zonesTempCheckBox.isChecked() ||
             goodPvCheckBox.isChecked() ||
             garageDoorCheckBox.isChecked() ||
             motionSensorsCheckBox.isChecked() ||
             hueTempCheckBox.isChecked()) &&
                ((sendNotificationCheckBox.isChecked() ||
                 autoActionCheckBox.isChecked() ||
                 launchMyAppCheckBox.isChecked()))) {

            boolean inputsValid = true;
            synchronized (AppState.class) {
                AppState appState = AppState.getInstance();
                MonitorEditStore editStore = appState.stores.monitorEditStore;
                MonitorData monitorData = editStore.editMonitorData;

                // A null list and an empty list count the same; one non-empty list among aircons,
                // lights and things is enough.
                if (autoActionCheckBox.isChecked() &&
                    (monitorData.actions.aircons == null || monitorData.actions.aircons.size() == 0) &&
                        (monitorData.actions.lights == null || monitorData.actions.lights.size() == 0) &&
                        (monitorData.actions.things == null || monitorData.actions.things.size() == 0)) {

                    showSaveErrorDialog(getString(R.string.monitor_save_error_dialog_auto_action_not_configured_message_string));
                    inputsValid = false;

                } else if (motionSensorsCheckBox.isChecked() &&
                        (monitorData.events.motionSensorsIdList == null ||
                                monitorData.events.motionSensorsIdList.size() == 0)) {

                    // This check runs only when the auto action check passed, so at most one error
                    // message is shown per save attempt.
                    showSaveErrorDialog(getString(R.string.monitor_save_error_dialog_no_sensors_selected_message_string));
                    inputsValid = false;
                }
            }
            return inputsValid;

        } else {

            // Error - have to at least have one event selected, and one Action

            showSaveErrorDialog(
                    getString(R.string.monitor_save_error_dialog_no_event_or_task_selected_message_string));

            return false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Puts the window back to resizing for the keyboard while other screens are shown.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Dismissing here also sets each dialog field to null, so the next show builds a fresh
        // dialog.
        dismissTimePickerDialog();
        dismissDeleteDialog();
        dismissSaveErrorDialog();
    }

    /**
     * Ticks exactly one of the two trigger checkboxes. The no-motion delay only matters for the
     * "no motion" trigger, so it is disabled and faded to 0.3 alpha for "on motion".
     */
    private void setOnMotionTrigger(Boolean onMotion) {
        if (onMotion) {
            onMotionCheckBox.setChecked(true);
            onNoMotionCheckBox.setChecked(false);
            noMotionDelayButton.setEnabled(false);
            noMotionDelayButton.setAlpha(0.3f);
        } else {
            onMotionCheckBox.setChecked(false);
            onNoMotionCheckBox.setChecked(true);
            noMotionDelayButton.setEnabled(true);
            noMotionDelayButton.setAlpha(1f);
        }
    }

    /**
     * Each case either returns or, for the seven day buttons only, breaks out of the switch to the
     * day-toggling code after it.
     */
    @Override
    public void onClick(View v) {
        // Fetched once for the cases that hide the keyboard (remove phone number and help).
        InputMethodManager imm =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        switch (v.getId()) {
            case R.id.btnBack: {
                // While the help panel is open, Back does nothing and the screen stays.
                if (helpWebviewLayout.getVisibility() != View.VISIBLE)
                {
                    String active_fragment_name = ActiveFragmentHelper.getActiveFragmentName(getContext());
                    // The checks run in this order; if the active fragment name contains none of
                    // the three strings, no page is shown and the editor stays open.
                    if (active_fragment_name.contains("FragmentLights")) {
                        AppUtils.showFragment(getActivity(), "FragmentLightsMonitors", 0);
                        
                    } else if (active_fragment_name.contains("FragmentThings")) {
                        
                        AppUtils.showFragment(getActivity(), "FragmentThingsMonitors", 0);
                        
                    } else if (active_fragment_name.contains("FragmentAirconMonitors")) {
                        
                        AppUtils.showFragment(getActivity(), "FragmentAirconMonitors", 0);
                    }
                }
                return;
            }

            case R.id.btnContinue: {
                // validateInputs has already shown the reason, so the edit data is left unsaved
                // and unchanged here.
                if (!validateInputs()) {

                    // Can't save - warn user

                    return;
                }

                synchronized (AppState.class) {
                    AppState appState = AppState.getInstance();

                    MonitorStore monitorStore = appState.stores.monitorStore;
                    MonitorEditStore editStore = appState.stores.monitorEditStore;
                    MonitorData monitorData = editStore.editMonitorData;

                    // Save the name just in case
                    saveMonitorName(monitorData);

                    // Make sure the phone number in the edit field is saved
                    if (monitorData.actions.notificationPhoneNumberEnabled != null &&
                            monitorData.actions.notificationPhoneNumberEnabled) {
                        // An enabled but empty phone field turns the phone number off instead of
                        // saving an empty number.
                        if (!phoneNumberEdit.getText().toString().isEmpty()) {
                            monitorData.actions.notificationPhoneNumber = phoneNumberEdit.getText().toString();
                        } else {
                            monitorData.actions.notificationPhoneNumberEnabled = false;
                        }
                    }

                    // Post (save) the monitor data
                    String json = "json=" + new Gson().toJson(monitorData);
                    // The command body is "json=" followed by the whole MonitorData as JSON, sent
                    // with the setMonitor command.
                    AppUtils.sendCommand(getContext(),"setMonitor", json);

                    // The summary is built only on tablets, and before the local store is updated,
                    // so the updated or added monitor carries it.
                    if (DeviceUtils.isTablet(getContext()))
                        monitorData.generateSummary(appState.data);
                    
                    // An existing monitor is updated in place through its update method; if its id
                    // is no longer in the store nothing local changes, although the command has
                    // already been sent. A new monitor is added with the store's
                    // numberOfRealMonitor() result as the third argument.
                    if (!editStore.newMonitor) {
                        MonitorData oldMonitor = monitorStore.getMonitor(monitorData.id);
                        if (oldMonitor != null) {
                            oldMonitor.update(getContext(),monitorData, null);
                        }
                    } else {
                        monitorStore.addMonitor(getContext(), monitorData, monitorStore.numberOfRealMonitor());
                    }

                    // Return to the parent monitors page
                    
                    String active_fragment_name = ActiveFragmentHelper.getActiveFragmentName(getContext());
                    // Same parent-page choice as Back, so a save from an unknown parent leaves
                    // this screen open.
                    if (active_fragment_name.contains("FragmentLights")) {
                        AppUtils.showFragment(getActivity(), "FragmentLightsMonitors", 0);
                        
                    } else if (active_fragment_name.contains("FragmentThings")) {
                        
                        AppUtils.showFragment(getActivity(), "FragmentThingsMonitors", 0);
                        
                    } else if (active_fragment_name.contains("FragmentAirconMonitors")) {
                        
                        AppUtils.showFragment(getActivity(), "FragmentAirconMonitors", 0);
                    }

                    return;
                }
            }

            case R.id.btnDelete: {
                showDeleteDialog();
                return;
            }

            // All seven day buttons fall through to the same break, which leads to the
            // day-toggling code after the switch.
            case R.id.btnMonday:
            case R.id.btnTuesday:
            case R.id.btnWednesday:
            case R.id.btnThursday:
            case R.id.btnFriday:
            case R.id.btnSaturday:
            case R.id.btnSunday: {
                break;
            }

            case R.id.startStopTimeEditButtonTouchArea:
                // Opens the start/end time dialog; its OK button is wired to this same onClick.
                showTimePickerDialog();
                return;
            // OK from the time dialog: both pickers' values are turned into minutes after midnight
            // and stored, then the dialog is closed. Cancel has its own listener and stores
            // nothing.
            case R.id.buttonOkMonitorTimePicker:
                // Save start/stop times
                if (timePickerDialog != null) {
                    TimePicker start_time_picker = timePickerDialog.findViewById(R.id.tpMonitorStart);
                    TimePicker end_time_picker = timePickerDialog.findViewById(R.id.tpMonitorEnd);
                    synchronized (AppState.class) {
                        AppState appState = AppState.getInstance();
                        MonitorEditStore monitorEditStore = appState.stores.monitorEditStore;
                        MonitorData monitorData = monitorEditStore.editMonitorData;

                        // The minute value is treated as a quarter-hour index, so an hour of 7
                        // with a minute value of 2 gives 7 * 60 + 15 * 2 = 450, which formatTime
                        // shows as "7:30 AM".
                        monitorData.startTime = (start_time_picker.getCurrentHour() * 60)
                                + 15 * (start_time_picker.getCurrentMinute() % 4);
                        monitorData.endTime = (end_time_picker.getCurrentHour() * 60)
                                + 15 * (end_time_picker.getCurrentMinute() % 4);

                        updateStartEndTimeText(monitorData);
                    }
                }
                dismissTimePickerDialog();
                return;
                
            // Turns the phone number on in the edit data, then shows the phone group; the focus
            // flag makes the layout listener focus the field and show the keyboard once the group
            // is laid out.
            case R.id.buttonAddPhoneNumber: {
                synchronized (AppState.class) {
                    AppState appState = AppState.getInstance();
                    MonitorEditStore editStore = appState.stores.monitorEditStore;
                    MonitorData monitorData = editStore.editMonitorData;
                    
                    // Add and update the phone number fields
                    monitorData.actions.notificationPhoneNumberEnabled = true;
                }
                phoneNumberFocusPending = true;
                // false here because keyboard focus comes from phoneNumberFocusPending, not from
                // the selection flag.
                updatePhoneNumberVisibility(false);
                return;
            }
            
            // Turns the phone number off and empties it, then moves focus and the caret to the end
            // of the name field so the hidden phone field no longer holds focus.
            case R.id.buttonRemovePhoneNumberTouchArea: {
                // Remove and update the phone number fields
                synchronized (AppState.class) {
                    AppState appState = AppState.getInstance();
                    MonitorEditStore editStore = appState.stores.monitorEditStore;
                    MonitorData monitorData = editStore.editMonitorData;
                    
                    monitorData.actions.notificationPhoneNumberEnabled = false;
                    monitorData.actions.notificationPhoneNumber = "";
                }
                imm.hideSoftInputFromWindow(phoneNumberEdit.getWindowToken(), 0);
                monitorNameEdit.requestFocus();
                monitorNameEdit.setSelection(monitorNameEdit.getText().length());
                updatePhoneNumberVisibility(false);
                return;
            }
            
            // Copies the monitor's action lists and enabled flags into the scene store's edit data
            // and opens the shared auto action editor; nothing happens when
            // ActivityMain.getInstance() returns null.
            case R.id.autoActionEditButtonTouchArea: {
                // Allocate the controllers to the data set used by Scene data
                ActivityMain main_activity = ActivityMain.getInstance();
                if (main_activity != null) {
                    synchronized (AppState.class) {
                        AppState appState = AppState.getInstance();
                        SceneStore sceneStore = appState.stores.sceneStore;
                        MonitorEditStore monitorEditStore = appState.stores.monitorEditStore;
                        MonitorData monitorData = monitorEditStore.editMonitorData;

                        // The name and a non-empty phone field are stored in the edit data first,
                        // so what was typed on this screen is kept while the auto action editor is
                        // open.
                        saveMonitorName(monitorData);
                        // Make sure the phone number in the edit field is saved
                        if (!phoneNumberEdit.getText().toString().isEmpty())
                            monitorData.actions.notificationPhoneNumber = phoneNumberEdit.getText().toString();

                        // Run before the lists below are assigned, so it works on the scene data
                        // as it was, not on the monitor's lists.
                        sceneStore.editSceneData.sanitiseData();


                        // Tells the scene editor whether this auto action is new, taken from the
                        // monitor edit store.
                        sceneStore.newScene = monitorEditStore.newAutoAction;
    
                        // Lights
                        sceneStore.myLightsSelected =
                                (monitorData.actions.lightsEnabled != null &&
                                        monitorData.actions.lightsEnabled);
                        // A reference assignment: the scene edit data and the monitor's actions
                        // now point at the same list objects.
                        sceneStore.editSceneData.lights = monitorData.actions.lights;
    
                        // Aircons
                        sceneStore.myAirSelected =
                                (monitorData.actions.airconsEnabled != null &&
                                        monitorData.actions.airconsEnabled);
                        sceneStore.editSceneData.aircons = monitorData.actions.aircons;
    
                        // Things
                        sceneStore.myPlaceSelected =
                                (monitorData.actions.thingsEnabled != null &&
                                        monitorData.actions.thingsEnabled);
                        sceneStore.editSceneData.things = monitorData.actions.things;
                        
                        // Monitors
                        sceneStore.monitorsSelected = false;
                        
                        // When no controller type is enabled yet, one is picked only if it is the
                        // only kind the system has; for example a system with both aircons and
                        // lights gets none selected.
                        if (!sceneStore.myAirSelected && 
                                !sceneStore.myLightsSelected && 
                                !sceneStore.myPlaceSelected) {

                            boolean hasAircons = (appState.data.system.hasAircons != null && appState.data.system.hasAircons);
                            boolean hasLights = (appState.data.system.hasLights != null && appState.data.system.hasLights);
                            boolean hasThingsLight = (appState.data.system.hasThingsLight != null && appState.data.system.hasThingsLight);
                            boolean hasThingsBOG = (appState.data.system.hasThingsBOG != null && appState.data.system.hasThingsBOG);

                            // Lights from Things count as lights, so a system with only Things
                            // lights and no aircons or BOG selects the lights controller.
                            hasLights = hasLights || hasThingsLight;

                            sceneStore.myLightsSelected = false;
                            sceneStore.myAirSelected = false;
                            sceneStore.myPlaceSelected = false;

                            // Select a controller available if non selected
                            if (hasAircons && !hasLights && !hasThingsBOG) {
                                sceneStore.myAirSelected = true;
                            } else
                            if (!hasAircons && hasLights && !hasThingsBOG) {
                                sceneStore.myLightsSelected = true;
                            } else
                            if (!hasAircons && !hasLights && hasThingsBOG) {
                                sceneStore.myPlaceSelected = true;
                            } 
                        }
                    }

                    // Shown outside the lock, after all the scene store fields above are set.
                    AppUtils.showFragment(main_activity,"FragmentAutoActionEdit", 0);
                    
                }
                return;
            }

            case R.id.button_no_motion_delay_time:
                // Steps the delay to the next value in its fixed sequence and stores it.
                cycleMotionDelay();
                return;
            case R.id.button_light_level:
                // Six names give indexes 0 to 5; a tap on "bright" (5) goes back to "any level"
                // (0).
                lightLevelIndex++;
                if (lightLevelIndex >= LIGHT_LEVEL_NAMES.length) {
                    lightLevelIndex = 0;
                }
                synchronized (AppState.class) {
                    AppState appState = AppState.getInstance();
                    MonitorEditStore editStore = appState.stores.monitorEditStore;
                    MonitorData monitorData = editStore.editMonitorData;

                    // "any level" turns the light condition off and clears the stored level and
                    // direction to null.
                    if (lightLevelIndex == 0) {
                        monitorData.events.motionSensorLightLevelEnabled = false;
                        monitorData.events.motionSensorLightLevel = null;
                        monitorData.events.motionSensorLightLevelEqualOrBelowSelected = null;
                    } else {
                        monitorData.events.motionSensorLightLevelEnabled = true;
                        monitorData.events.motionSensorLightLevel = LIGHT_LEVEL_NAMES[lightLevelIndex];

                        // "dark" forces the direction to below and "bright" to above; "dim",
                        // "cosy" and "normal" keep whatever direction was stored before.
                        if (LIGHT_LEVEL_NAMES[lightLevelIndex].equals("dark")) {
                            monitorData.events.motionSensorLightLevelEqualOrBelowSelected = true;
                            lightLevelBelow = true;
                        } else if (LIGHT_LEVEL_NAMES[lightLevelIndex].equals("bright")) {
                            monitorData.events.motionSensorLightLevelEqualOrBelowSelected = false;
                            lightLevelBelow = false;
                        }
                    }
                }
                // Both texts are refreshed because the step may have forced the direction and
                // shown or hidden the range row.
                updateLightLevelText();
                updateLightLevelRangeText();
                return;

            case R.id.button_light_level_range:
                // Flips the direction, which only matters for the middle light levels, since the
                // range button is hidden for the others.
                lightLevelBelow = !lightLevelBelow;
                synchronized (AppState.class) {
                    AppState appState = AppState.getInstance();
                    MonitorEditStore editStore = appState.stores.monitorEditStore;
                    MonitorData monitorData = editStore.editMonitorData;

                    monitorData.events.motionSensorLightLevelEqualOrBelowSelected = lightLevelBelow;
                }
                updateLightLevelRangeText();
                return;

            case R.id.button_garage_door_trigger: {
                // Flips between opened and closed; stored as "onGarageOpened" or "onGarageClosed".
                garageDoorOpened = !garageDoorOpened;
                updateGarageDoorTriggerText();
                synchronized (AppState.class) {
                    AppState appState = AppState.getInstance();
                    MonitorEditStore editStore = appState.stores.monitorEditStore;
                    MonitorData monitorData = editStore.editMonitorData;
                    
                    if (garageDoorOpened) {
                        monitorData.events.garageDoorTrigger = "onGarageOpened";
                    } else {
                        monitorData.events.garageDoorTrigger = "onGarageClosed";
                    }
                }
                return;
            }

            // Steps the suburb threshold up by one, holding at MAX_THRESHOLD; a null value becomes
            // DEFAULT_THRESHOLD without a step, so the first press shows 28.
            case R.id.buttonSuburbTempPlus: {
                synchronized (AppState.class) {
                    AppState appState = AppState.getInstance();
                    MonitorEditStore editStore = appState.stores.monitorEditStore;
                    MonitorData monitorData = editStore.editMonitorData;
                    
                    if (monitorData.events.suburbTempThresholdValue != null) {
                        if (monitorData.events.suburbTempThresholdValue < MAX_THRESHOLD) {
                            monitorData.events.suburbTempThresholdValue++;
                        }
                    } else {
                        monitorData.events.suburbTempThresholdValue = DEFAULT_THRESHOLD;
                    }

                    setSuburbTempText(monitorData.events.suburbTempThresholdValue);
                }
                return;
            }

            // Steps the suburb threshold down by one, holding at MIN_THRESHOLD; a null value
            // becomes DEFAULT_THRESHOLD, so a first press on minus also shows 28.
            case R.id.buttonSuburbTempMinus: {
                synchronized (AppState.class) {
                    AppState appState = AppState.getInstance();
                    MonitorEditStore editStore = appState.stores.monitorEditStore;
                    MonitorData monitorData = editStore.editMonitorData;
                    
                    if (monitorData.events.suburbTempThresholdValue != null) {
                        if (monitorData.events.suburbTempThresholdValue > MIN_THRESHOLD) {
                            monitorData.events.suburbTempThresholdValue--;
                        }
                    } else {
                        monitorData.events.suburbTempThresholdValue = DEFAULT_THRESHOLD;
                    }

                    setSuburbTempText(monitorData.events.suburbTempThresholdValue);
                }
                return;
            }

            case R.id.buttonSuburbTempTrigger: {
                // Stored as the opposite flag: "above" means suburbTempBelowThresholdSelected is
                // false.
                suburbTempAbove = !suburbTempAbove;
                synchronized (AppState.class) {
                    AppState appState = AppState.getInstance();
                    MonitorEditStore editStore = appState.stores.monitorEditStore;
                    MonitorData monitorData = editStore.editMonitorData;
                    
                    monitorData.events.suburbTempBelowThresholdSelected = !suburbTempAbove;
                }
                updateSuburbTempTriggerText();
                return;
            }

            // Same stepping as the suburb plus button, applied to zoneTempThresholdValue.
            case R.id.buttonZonesTempPlus: {
                synchronized (AppState.class) {
                    AppState appState = AppState.getInstance();
                    MonitorEditStore editStore = appState.stores.monitorEditStore;
                    MonitorData monitorData = editStore.editMonitorData;
                    
                    if (monitorData.events.zoneTempThresholdValue != null) {
                        if (monitorData.events.zoneTempThresholdValue < MAX_THRESHOLD) {
                            monitorData.events.zoneTempThresholdValue++;
                        }
                    } else {
                        monitorData.events.zoneTempThresholdValue = DEFAULT_THRESHOLD;
                    }

                    setZonesTempText(monitorData.events.zoneTempThresholdValue);
                }
                return;
            }

            // Same stepping as the suburb minus button, applied to zoneTempThresholdValue.
            case R.id.buttonZonesTempMinus: {
                synchronized (AppState.class) {
                    AppState appState = AppState.getInstance();
                    MonitorEditStore editStore = appState.stores.monitorEditStore;
                    MonitorData monitorData = editStore.editMonitorData;
                    
                    if (monitorData.events.zoneTempThresholdValue != null) {
                        if (monitorData.events.zoneTempThresholdValue > MIN_THRESHOLD) {
                            monitorData.events.zoneTempThresholdValue--;
                        }
                    } else {
                        monitorData.events.zoneTempThresholdValue = DEFAULT_THRESHOLD;
                    }

                    setZonesTempText(monitorData.events.zoneTempThresholdValue);
                }
                return;
            }

            case R.id.buttonZonesTempTrigger: {
                // Stored as zoneTempBelowThresholdSelected = !zoneTempAbove.
                zoneTempAbove = !zoneTempAbove;
                synchronized (AppState.class) {
                    AppState appState = AppState.getInstance();
                    MonitorEditStore editStore = appState.stores.monitorEditStore;
                    MonitorData monitorData = editStore.editMonitorData;

                    monitorData.events.zoneTempBelowThresholdSelected = !zoneTempAbove;
                }
                updateZonesTempTriggerText();
                return;
            }

            // Same stepping as the suburb plus button, applied to hueTempThresholdValue.
            case R.id.buttonHueTempPlus: {
                synchronized (AppState.class) {
                    AppState appState = AppState.getInstance();
                    MonitorEditStore editStore = appState.stores.monitorEditStore;
                    MonitorData monitorData = editStore.editMonitorData;
                    
                    if (monitorData.events.hueTempThresholdValue != null) {
                        if (monitorData.events.hueTempThresholdValue < MAX_THRESHOLD) {
                            monitorData.events.hueTempThresholdValue++;
                        }
                    } else {
                        monitorData.events.hueTempThresholdValue = DEFAULT_THRESHOLD;
                    }

                    setHueTempText(monitorData.events.hueTempThresholdValue);
                }
                return;
            }

            // Same stepping as the suburb minus button, applied to hueTempThresholdValue.
            case R.id.buttonHueTempMinus: {
                synchronized (AppState.class) {
                    AppState appState = AppState.getInstance();
                    MonitorEditStore editStore = appState.stores.monitorEditStore;
                    MonitorData monitorData = editStore.editMonitorData;
                    
                    if (monitorData.events.hueTempThresholdValue != null) {
                        if (monitorData.events.hueTempThresholdValue > MIN_THRESHOLD) {
                            monitorData.events.hueTempThresholdValue--;
                        }
                    } else {
                        monitorData.events.hueTempThresholdValue = DEFAULT_THRESHOLD;
                    }

                    setHueTempText(monitorData.events.hueTempThresholdValue);
                }
                return;
            }

            case R.id.buttonHueTempTrigger: {
                // Stored as hueTempBelowThresholdSelected = !hueTempAbove.
                hueTempAbove = !hueTempAbove;
                synchronized (AppState.class) {
                    AppState appState = AppState.getInstance();
                    MonitorEditStore editStore = appState.stores.monitorEditStore;
                    MonitorData monitorData = editStore.editMonitorData;

                    monitorData.events.hueTempBelowThresholdSelected = !hueTempAbove;
                }
                updateHueTempTriggerText();
                return;
            }

            case R.id.checkbox_aircon_selection_1:
            case R.id.checkbox_aircon_selection_2:
            case R.id.checkbox_aircon_selection_3:
            case R.id.checkbox_aircon_selection_4: {
                // The tag holds the slot number 1 to 4 set in bindZonesAirconCheckBox.
                Integer airconNumber = (Integer) v.getTag();
                if (airconNumber != null) {
                    selectAirconZone(airconNumber);
                }
                return;
            }
            case R.id.checkbox_sensor_1:
            case R.id.checkbox_sensor_2:
            case R.id.checkbox_sensor_3:
            case R.id.checkbox_sensor_4:
            case R.id.checkbox_sensor_5:
            case R.id.checkbox_sensor_6:
            case R.id.checkbox_sensor_7:
            case R.id.checkbox_sensor_8:
            case R.id.checkbox_sensor_9:
            case R.id.checkbox_sensor_10: {
                // The tag holds the slot number 1 to 10. The checkbox has already toggled itself
                // when this runs, so toggleMotionSensor reads the new checked state.
                Integer sensorNumber = (Integer) v.getTag();
                if (sensorNumber != null) {
                    toggleMotionSensor(sensorNumber);
                }
                return;
            }

            // Motion events cannot be combined: ticking it first clears the motion, garage door,
            // temperature and PV events, then ticks motion alone. Unticking only clears motion.
            case R.id.checkbox_motion_sensors_extended_touch_area:

                if (!motionSensorsCheckBox.isChecked()) {
                    clearMotionAndGarageDoorEvents();
                    clearTempAndPvEvents();
                }
                motionSensorsCheckBox.setChecked(!motionSensorsCheckBox.isChecked());
                setMotionSensorEnabled(motionSensorsCheckBox.isChecked());
                return;

            // Garage door events cannot be combined either: ticking it clears all other events
            // before ticking the garage door event.
            case R.id.checkbox_garage_door_extended_touch_area:

                if (!garageDoorCheckBox.isChecked()) {
                    clearMotionAndGarageDoorEvents();
                    clearTempAndPvEvents();
                }
                garageDoorCheckBox.setChecked(!garageDoorCheckBox.isChecked());
                setGarageDoorEnabled(garageDoorCheckBox.isChecked());
                return;

            // Temperature and PV events clear only motion and garage door when ticked, so suburb,
            // zones, hue and PV can be combined with each other.
            case R.id.checkbox_suburb_temp_extended_touch_area:
                if (!suburbTempCheckBox.isChecked()) {
                    clearMotionAndGarageDoorEvents();
                }
                suburbTempCheckBox.setChecked(!suburbTempCheckBox.isChecked());
                setSuburbTempEnabled(suburbTempCheckBox.isChecked());
                return;

            // Same rule as the suburb event: ticking hue temperature clears only the motion and
            // garage door events.
            case R.id.checkbox_hue_temp_extended_touch_area:
                if (!hueTempCheckBox.isChecked()) {
                    clearMotionAndGarageDoorEvents();
                }
                hueTempCheckBox.setChecked(!hueTempCheckBox.isChecked());
                setHueTempEnabled(hueTempCheckBox.isChecked());
                return;

            // Same rule as the suburb event: ticking zones temperature clears only the motion and
            // garage door events.
            case R.id.checkbox_zones_temp_extended_touch_area:
                if (!zonesTempCheckBox.isChecked()) {
                    clearMotionAndGarageDoorEvents();
                }
                zonesTempCheckBox.setChecked(!zonesTempCheckBox.isChecked());
                setZoneTempEnabled(zonesTempCheckBox.isChecked());
                return;

            // Same rule as the suburb event: ticking good PV clears only the motion and garage
            // door events.
            case R.id.checkbox_good_pv_extended_touch_area:
                if (!goodPvCheckBox.isChecked()) {
                    clearMotionAndGarageDoorEvents();
                }
                goodPvCheckBox.setChecked(!goodPvCheckBox.isChecked());
                setGoodPvEnabled(goodPvCheckBox.isChecked());
                return;

            case R.id.checkbox_on_motion:
                // The checkboxes are set in code by setOnMotionTrigger, so tapping an
                // already-ticked trigger keeps it ticked rather than clearing it.
                setOnMotionTrigger(true);

                synchronized (AppState.class) {
                    AppState appState = AppState.getInstance();
                    MonitorEditStore editStore = appState.stores.monitorEditStore;
                    MonitorData monitorData = editStore.editMonitorData;
                    
                    monitorData.events.motionSensorTrigger = "onMotion";
                }
                return;

            case R.id.checkbox_on_no_motion:
                // Selects the "no motion" trigger, which also enables the delay button.
                setOnMotionTrigger(false);

                synchronized (AppState.class) {
                    AppState appState = AppState.getInstance();
                    MonitorEditStore editStore = appState.stores.monitorEditStore;
                    MonitorData monitorData = editStore.editMonitorData;
                    
                    monitorData.events.motionSensorTrigger = "onNoMotion";
                }
                return;

            case R.id.Help: {
                // The keyboard is hidden before the panel changes so that it does not stay over
                // the help page.
                imm.hideSoftInputFromWindow(monitorNameEdit.getWindowToken(),0);
                // Remembered outside this fragment, so onResume reopens the panel if it was open
                // last time.
                ActivityMain.monitorEditShown.set(helpToggle.isChecked());
                if (helpToggle.isChecked()) {
                    // The name field cannot take focus while help is shown; closing help restores
                    // focus in both normal and touch mode.
                    monitorNameEdit.setFocusable(false);
                    helpWebviewLayout.setVisibility(View.VISIBLE);
                } else {
                    monitorNameEdit.setFocusable(true);
                    monitorNameEdit.setFocusableInTouchMode(true);
                    helpWebviewLayout.setVisibility(View.GONE);
                }
                return;
            }
            
            // Action Controls
            case R.id.checkbox_auto_action_extended_touch_area: {
                // The checkbox is flipped in code, and the auto action edit button is enabled with
                // full alpha or disabled at 0.3 to match.
                autoActionCheckBox.setChecked(!autoActionCheckBox.isChecked());
                
                if (autoActionCheckBox.isChecked()) {
                    autoActionTouchArea.setEnabled(true);
                    autoActionButton.setAlpha(1.0f);
                    autoActionPencil.setAlpha(1.0f);
                } else {
                    autoActionTouchArea.setEnabled(false);
                    autoActionButton.setAlpha(0.3f);
                    autoActionPencil.setAlpha(0.3f);
                }
                
                synchronized (AppState.class) {
                    AppState appState = AppState.getInstance();
                    MonitorEditStore editStore = appState.stores.monitorEditStore;
                    MonitorData monitorData = editStore.editMonitorData;
                    
                    monitorData.actions.autoActionEnabled = autoActionCheckBox.isChecked();
                }
                return;
            }

            case R.id.checkbox_send_notification_extended_touch_area: {
                // Flips the notification action, stores it, then shows or hides the phone number
                // controls to match.
                sendNotificationCheckBox.setChecked(!sendNotificationCheckBox.isChecked());

                synchronized (AppState.class) {
                    AppState appState = AppState.getInstance();
                    MonitorEditStore editStore = appState.stores.monitorEditStore;
                    MonitorData monitorData = editStore.editMonitorData;

                    monitorData.actions.notificationEnabled = sendNotificationCheckBox.isChecked();
                }
                updateSendNotificationViews();
                return;
            }

            case R.id.checkbox_launch_myapp_extended_touch_area: {
                // Flips the MyApp action; setLaunchMyAppEnabled stores it and shows or hides the
                // app picker.
                launchMyAppCheckBox.setChecked(!launchMyAppCheckBox.isChecked());

                setLaunchMyAppEnabled(launchMyAppCheckBox.isChecked());
                return;
            }

            case R.id.buttonSelectMyApp: {
                // Steps through myAppsList and wraps to 0 after the last app, for example with
                // three apps index 2 goes to 0.
                myAppIndex++;
                if (myAppIndex >= myAppsList.size()) {
                    myAppIndex = 0;
                }
                synchronized (AppState.class) {
                    AppState appState = AppState.getInstance();
                    MonitorEditStore editStore = appState.stores.monitorEditStore;
                    MonitorData monitorData = editStore.editMonitorData;
                    
                    // The package name and display name are stored together, so the saved pair
                    // always refers to the same app in the list.
                    monitorData.actions.launchMyAppPackageName =
                            myAppsList.get(myAppIndex).getPackageName();
                    monitorData.actions.launchMyAppName =
                            myAppsList.get(myAppIndex).getName();

                    setLaunchMyAppButtonText(monitorData);
                }
                return;
            }

            default:
                return;
        }

        // A day button has been clicked; toggle that day
        Integer day = (Integer) v.getTag();
        // Only tags 1 to 7 are used; a missing or out-of-range tag changes nothing.
        if ((day != null) && (day > 0) && (day < 8)) {
            synchronized (AppState.class) {
                AppState appState = AppState.getInstance();
                MonitorEditStore editStore = appState.stores.monitorEditStore;
                MonitorData monitorData = editStore.editMonitorData;
                
                // day % 7 maps Monday 1 to bit 1 through Saturday 6 to bit 6, and Sunday 7 to bit
                // 0; for example Wednesday (3) tests and flips the bit worth 8.
                if ((monitorData.activeDays & (0x1 << (day % 7))) != 0) {

                    // Turn this day off
                    monitorData.activeDays = monitorData.activeDays & (~(0x1 << (day % 7)));

                } else {

                    // Turn this day on
                    monitorData.activeDays = monitorData.activeDays | (0x1 << (day % 7));
                }
            }
        }
    }

    /**
     * Only the apps marked as shown from the view model's list, rebuilt on each change; its
     * positions are what myAppIndex refers to.
     */
    private ArrayList<AppInfo> myAppsList = new ArrayList<>();

    /**
     * Reloads every widget from the edit store each time the screen returns, so changes made in
     * the auto action editor or elsewhere appear here.
     */
    @Override
    public void onResume() {
        super.onResume();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        // Without the MY_APP feature the MyApp section stays hidden and its stored fields are left
        // as they are.
        if (AppUtils.hasFeature(AppUtils.Feature.MY_APP)) {
            // Monitor changes to the MyApps list take a copy and pick one in the list to display in the MyApp controller.
            // The observer of an earlier resume is removed first, so only one runs.
            viewModel.getAppList().removeObservers(this);
            viewModel.getAppList().observe(this, new Observer<List<AppInfo>>() {
                @Override
                public void onChanged(List<AppInfo> apps) {
                    // The list and the index start over on each change, and
                    // updateLaunchMyAppSection then finds the stored app again.
                    myAppsList.clear();
                    myAppIndex = 0;
                    if (apps != null) {
                        for (AppInfo item : apps) {
                            if (item.isShown())
                                myAppsList.add(item);
                        }
                    }

                    if (myAppsList.size() > 0) {

                        launchMyAppSection.setVisibility(View.VISIBLE);

                        synchronized (AppState.class) {

                            AppState appState = AppState.getInstance();
                            MonitorEditStore editStore = appState.stores.monitorEditStore;

                            // Checks whether the stored app is still in the shown list; a null
                            // package name counts as not shown.
                            boolean selectedAppShown = false;
                            if (editStore.editMonitorData.actions.launchMyAppPackageName != null) {
                                for (AppInfo item : myAppsList) {
                                    if (editStore.editMonitorData.actions.launchMyAppPackageName.equals(item.getPackageName())) {
                                        selectedAppShown = true;
                                        break;
                                    }
                                }
                            }
                            // Three outcomes: off stays off; on with the app still shown stays on;
                            // on with the app gone is turned off and the stored app cleared.
                            if (editStore.editMonitorData.actions.launchMyAppEnabled == null || !editStore.editMonitorData.actions.launchMyAppEnabled) {
                                launchMyAppCheckBox.setChecked(false);
                            } else if (selectedAppShown) {
                                launchMyAppCheckBox.setChecked(true);
                            } else {
                                launchMyAppCheckBox.setChecked(false);
                                editStore.editMonitorData.actions.launchMyAppEnabled = false;
                                editStore.editMonitorData.actions.launchMyAppPackageName = null;
                                editStore.editMonitorData.actions.launchMyAppName = null;
                            }

                            // Shows or hides the picker to match the checkbox and fills the app
                            // name on the button.
                            updateLaunchMyAppSection(appState);
                        }
                    } else {

                        // With no shown apps the section is hidden and an enabled MyApp action is
                        // turned off; a null flag stays null.
                        launchMyAppSection.setVisibility(View.GONE);

                        synchronized (AppState.class) {
                            AppState appState = AppState.getInstance();
                            MonitorEditStore editStore = appState.stores.monitorEditStore;

                            if (editStore.editMonitorData.actions.launchMyAppEnabled != null) {
                                editStore.editMonitorData.actions.launchMyAppEnabled = false;
                            }
                        }
                    }
                }
            });
        } else {
            launchMyAppSection.setVisibility(View.GONE);
        }
        
        synchronized (AppState.class) {
            AppState appState = AppState.getInstance();
            MonitorEditStore editStore = appState.stores.monitorEditStore;
            MonitorData monitorData = editStore.editMonitorData;
            
            // Initialise the event and action sections
            loadEventSettings(appState, monitorData.events);
            loadActions(monitorData.actions);

            // Sets the on/off toggles, the day buttons and the time texts; times that are still
            // null become 0 there.
            loadMonitorSettings(monitorData);
            monitorNameEdit.setText(monitorData.name);
            // With select-all-on-focus, the next focus on the name field selects the whole name.
            monitorNameEdit.requestFocus();
            monitorNameEdit.setSelectAllOnFocus(true);

            // The help page file is chosen by whether the app package name contains "ezone".
            if (ActivityMain.getAppPackage().contains("ezone")) {
                helpWebView.loadUrl("file:///android_asset/aircon_help_edit_monitors_ezone.html");
            } else {
                helpWebView.loadUrl("file:///android_asset/myplace_help_edit_monitors.html");
            }
            helpToggle.setChecked(ActivityMain.monitorEditShown.get());
            if (helpToggle.isChecked()) {
                monitorNameEdit.setFocusable(false);
                helpWebviewLayout.setVisibility(View.VISIBLE);
            } else {
                monitorNameEdit.setFocusable(true);
                monitorNameEdit.setFocusableInTouchMode(true);
                helpWebviewLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows each event section only when the system has what it needs, ticks it from the stored
     * flag and loads its settings. For a section that is not shown, a stored enabled flag that is
     * not null is set to false, so a hidden event cannot stay on.
     */
    private void loadEventSettings(AppState appState, MonitorEvents events) {

        boolean showMultipleOccurrence = false;

        /*
            Suburb temperature
         */


        if ((events.suburbTempEnabled != null) && (events.suburbTempEnabled))
        {
            suburbTempCheckBox.setChecked(true);

            // Fall back on the older suburbTempAboveValue
            if ((events.suburbTempThresholdValue == null) && (events.suburbTempAboveValue != null)) {
                // A stored suburbTempAboveValue is moved into suburbTempThresholdValue when the
                // newer field is null, and the old field is cleared so this happens only once.
                events.suburbTempThresholdValue = events.suburbTempAboveValue;
                events.suburbTempAboveValue = null;
            }
        } else {
            suburbTempCheckBox.setChecked(false);
        }

        // Runs in both branches, so the settings layout follows the checkbox that was just set.
        loadSuburbTempSettings(appState);

        /*
            Zones Temperature
         */

        boolean airconFound = false;

        // The search stops at the first aircon, in the map's order, that has a zone with a type
        // set and not 0.
        for (String key : appState.data.aircons.keySet()) {

            Aircon aircon = appState.data.aircons.get(key);

            if (aircon != null) {
                for (AirconZone zone : aircon.zones.values()) {

                    if ((zone.type != null) && (!zone.type.equals(0))) {

                        airconFound = true;

                        defaultAirconId = key;
                        break;
                    }
                }
                if (airconFound) break;
            }
        }
        // Only set when still null, so a key found on an earlier load is kept when no aircon
        // matches now.
        if (defaultAirconId == null) defaultAirconId = "ac1";

        // The zones section needs at least one aircon with a typed zone and
        // AppUtils.isSupported().
        if (airconFound && AppUtils.isSupported()) {
            zonesTempSection.setVisibility(View.VISIBLE);

            if ((events.zoneTempEnabled != null) && (events.zoneTempEnabled)) {
                zonesTempCheckBox.setChecked(true);
            } else {
                zonesTempCheckBox.setChecked(false);
            }

            loadZonesTempSettings(appState);

        } else {
            zonesTempSection.setVisibility(View.GONE);

            // Only turns an existing flag off; a null flag stays null.
            if (events.zoneTempEnabled != null) {
                events.zoneTempEnabled = false;
            }
        }

        /*
            Weather/Condition for PV
         */

        if ((events.weatherConditionForPvEnabled != null) && (events.weatherConditionForPvEnabled)) {
            goodPvCheckBox.setChecked(true);
        } else {
            goodPvCheckBox.setChecked(false);
        }

        /*
            Motion Sensor
         */

        SystemData systemData = appState.data;

        // Motion and hue temperature are shown only when the system has at least one sensor and
        // AppUtils.isSupported(); both events sit in this branch.
        if (systemData.mySensors.sensors.size() > 0 && AppUtils.isSupported()) {

            motionSensorsSection.setVisibility(View.VISIBLE);

            if ((events.motionSensorEnabled != null) && (events.motionSensorEnabled)) {
                motionSensorsCheckBox.setChecked(true);
            } else {
                motionSensorsCheckBox.setChecked(false);
            }

            // Must run after the checkbox above is set, because loadMotionSettings reads the
            // checkbox to decide whether to show the motion settings.
            loadMotionSettings(appState);

            // Initialise motion sensor checkboxes
            motionSensorIds.clear();

            // Slots are filled in sensorsOrder order, skipping ids with no sensor, so slot i and
            // motionSensorIds index i - 1 name the same sensor.
            int i = 1;
            for (String sensorId : systemData.mySensors.sensorsOrder) {
                MotionSensor sensor = systemData.mySensors.sensors.get(sensorId);
                if (sensor != null) {
                    motionSensorIds.add(sensorId);
                    CheckBox checkBox = motionSensorCheckBoxes.get(i++);
                    checkBox.setVisibility(View.VISIBLE);
                    checkBox.setText(sensor.name);
                    // A null id list leaves every sensor unticked.
                    if (events.motionSensorsIdList != null){
                        if (events.motionSensorsIdList.contains(sensorId)) {
                            checkBox.setChecked(true);
                        } else {
                            checkBox.setChecked(false);
                        }
                    } else {
                        checkBox.setChecked(false);
                    }
                }
            }

            /*
                HUE
             */

            hueTempSection.setVisibility(View.VISIBLE);

            if ((events.hueTempEnabled != null) && (events.hueTempEnabled)) {
                hueTempCheckBox.setChecked(true);
            } else {
                hueTempCheckBox.setChecked(false);
            }

            loadHueTempSettings(appState);

            // The multiple-occurrence text is shown when the motion or the garage door section is
            // shown.
            showMultipleOccurrence = true;

        } else {

            // No display of motionSensor information in this case
            if (events.motionSensorEnabled != null) {
                // Only turns existing flags off; null flags stay null.
                events.motionSensorEnabled = false;
            }

            if (events.hueTempEnabled != null) {
                events.hueTempEnabled = false;
            }
        }

        /*
            Garage Door Open
         */

        if ((appState.stores.thingStore.getNumberOfGarageDoor() > 0 ) && AppUtils.isSupported())
        {
            // Shown only when the thing store reports at least one garage door and
            // AppUtils.isSupported().
            garageDoorSection.setVisibility(View.VISIBLE);

            if ((events.garageDoorEnabled != null) && (events.garageDoorEnabled)) {
                garageDoorCheckBox.setChecked(true);
            } else {
                garageDoorCheckBox.setChecked(false);
            }

            loadGarageDoorSettings(appState);

            showMultipleOccurrence = true;
        }
        else {
            if (events.garageDoorEnabled != null) {
                events.garageDoorEnabled = false;
            }
        }

        if (showMultipleOccurrence)
            multipleOccurrenceText.setVisibility(View.VISIBLE);
        else
            multipleOccurrenceText.setVisibility(View.GONE);
    }

    /**
     * Fills the notification and auto action controls from the stored actions; the MyApp controls
     * are set later by the app list observer in onResume.
     */
    private void loadActions(MonitorActions actions) {
        // Cleared first so that a number from an earlier load is not left behind;
        // updateSendNotificationViews fills it again only when a stored number is enabled.
        phoneNumberEdit.setText("");

        if ((actions.notificationEnabled != null) && (actions.notificationEnabled)) {
            sendNotificationCheckBox.setChecked(true);
        } else {
            sendNotificationCheckBox.setChecked(false);
        }

        updateSendNotificationViews();

        // Checkbox, touch area, button alpha and pencil alpha are set together, the same way as in
        // the auto action checkbox click case.
        if ((actions.autoActionEnabled != null) && (actions.autoActionEnabled)) {
            autoActionCheckBox.setChecked(true);
            autoActionTouchArea.setEnabled(true);
            autoActionButton.setAlpha(1f);
            autoActionPencil.setAlpha(1f);
        } else {
            autoActionCheckBox.setChecked(false);
            autoActionTouchArea.setEnabled(false);
            autoActionButton.setAlpha(0.3f);
            autoActionPencil.setAlpha(0.3f);
        }
        
        // Launch MyApp
        // Done later when the appInfo list is loaded and processed 
    }

    /**
     * A null or false monitorEnabled shows the monitor as disabled and dims the days and time
     * controls.
     */
    private void loadMonitorSettings(MonitorData monitorData) {
        if ((monitorData.monitorEnabled != null) && (monitorData.monitorEnabled)) {
            enableToggle.setChecked(true);
            disableToggle.setChecked(false);
            setMonitorSettingsEnabled(true);
        } else {
            enableToggle.setChecked(false);
            disableToggle.setChecked(true);
            setMonitorSettingsEnabled(false);
        }

        // With a null activeDays the day buttons keep their current checked state.
        if (monitorData.activeDays != null) {
            for (int n = 0; n < 7; ++n) {
                // Button n (0 is Monday) reads bit (n + 1) % 7, the same mapping the click handler
                // writes; Sunday (n = 6) reads bit 0.
                if ((monitorData.activeDays & (0x1 << ((n + 1) % 7))) != 0) {
                    dayToggleButtons[n].setChecked(true);
                } else {
                    dayToggleButtons[n].setChecked(false);
                }
            }
        }

        // A missing start or end time becomes 0, that is 12:00 AM; with both at 0, the end time
        // shows the " *" marker.
        if (monitorData.startTime == null) {
            monitorData.startTime = 0;
        }
        if (monitorData.endTime == null) {
            monitorData.endTime = 0;
        }

        updateStartEndTimeText(monitorData);
    }

    /**
     * Reads motionSensorsCheckBox, not the stored flag, so callers set the checkbox first. While
     * it is ticked, missing trigger, delay and light level fields get defaults written into the
     * edit data.
     */
    private void loadMotionSettings(AppState appState) {

        MonitorData monitorData = appState.stores.monitorEditStore.editMonitorData;

        if (motionSensorsCheckBox.isChecked()) {

            motionSettingsGroup.setVisibility(View.VISIBLE);

            if (monitorData.events.motionSensorTrigger == null) {
                // A missing trigger defaults to "onMotion", which disables the delay button.
                monitorData.events.motionSensorTrigger = "onMotion";
            }

            setOnMotionTrigger(monitorData.events.motionSensorTrigger.equals("onMotion"));

            if (monitorData.events.motionSensorTriggerDelayMinutes == null) {
                // A missing delay defaults to 2 minutes, the first value of the cycleMotionDelay
                // sequence.
                monitorData.events.motionSensorTriggerDelayMinutes = 2;
            }

            motionDelayMinutes = monitorData.events.motionSensorTriggerDelayMinutes;

            updateMotionDelayText();

            // A null light-level flag is set to false and the level, direction and index are
            // reset, so the block below is skipped.
            if (monitorData.events.motionSensorLightLevelEnabled == null) {
                monitorData.events.motionSensorLightLevelEnabled = false;
                monitorData.events.motionSensorLightLevel = null;
                monitorData.events.motionSensorLightLevelEqualOrBelowSelected = null;
                lightLevelIndex = 0;
            }

            if (monitorData.events.motionSensorLightLevelEnabled) {
                if (monitorData.events.motionSensorLightLevel != null) {
                    // Starts at 1 ("dark") so that a stored name not in LIGHT_LEVEL_NAMES shows as
                    // "dark".
                    lightLevelIndex = 1;
                    for (int n = 0; n < LIGHT_LEVEL_NAMES.length; ++n) {
                        if (monitorData.events.motionSensorLightLevel.equals(LIGHT_LEVEL_NAMES[n])) {
                            lightLevelIndex = n;
                            break;
                        }
                    }
                } else {
                    // Light level enabled but no level stored: "dark" is written and shown.
                    monitorData.events.motionSensorLightLevel = "dark";
                    lightLevelIndex = 1;
                }

                if (monitorData.events.motionSensorLightLevelEqualOrBelowSelected == null) {
                    // A missing direction defaults to "below".
                    monitorData.events.motionSensorLightLevelEqualOrBelowSelected = true;
                }
                lightLevelBelow = monitorData.events.motionSensorLightLevelEqualOrBelowSelected;

                updateLightLevelText();
                updateLightLevelRangeText();
            }
        } else {
            motionSettingsGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the suburb threshold row only when the checkbox is ticked, writing the defaults of 28
     * and "above" into missing fields.
     */
    private void loadSuburbTempSettings(AppState appState) {

        MonitorData monitorData = appState.stores.monitorEditStore.editMonitorData;

        if (suburbTempCheckBox.isChecked()) {

            suburbTempSettingLayout.setVisibility(View.VISIBLE);

            if (monitorData.events.suburbTempThresholdValue == null) {
                monitorData.events.suburbTempThresholdValue = DEFAULT_THRESHOLD;
            }

            setSuburbTempText(monitorData.events.suburbTempThresholdValue);

            if (monitorData.events.suburbTempBelowThresholdSelected == null) {
                monitorData.events.suburbTempBelowThresholdSelected = false;
            }

            suburbTempAbove = !monitorData.events.suburbTempBelowThresholdSelected;

            updateSuburbTempTriggerText();
        } else {
            suburbTempSettingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Besides the threshold and direction defaults, picks which aircon the event watches. The
     * aircon checkbox labels are refreshed even when the event is unticked.
     */
    private void loadZonesTempSettings(AppState appState) {

        MonitorEvents events = appState.stores.monitorEditStore.editMonitorData.events;

        if (zonesTempCheckBox.isChecked()) {

            zonesTempSettingGroup.setVisibility(View.VISIBLE);

            if (events.zoneTempThresholdValue == null) {
                events.zoneTempThresholdValue = DEFAULT_THRESHOLD;
            }

            setZonesTempText(events.zoneTempThresholdValue);

            if (events.zoneTempBelowThresholdSelected == null) {
                events.zoneTempBelowThresholdSelected = false;
            }

            zoneTempAbove = !events.zoneTempBelowThresholdSelected;

            updateZonesTempTriggerText();

            // With a single aircon the choice is hidden and zoneTempAirconId is always overwritten
            // with defaultAirconId; with more it is only filled when missing.
            if (appState.data.system.noOfAircons == 1) {
                zonesTempDescriptionText.setText(R.string.zones_temp_event_single_aircon_description_string);
                zonesAirconSelectionGroup.setVisibility(View.GONE);
                events.zoneTempAirconId = defaultAirconId;
            } else {
                zonesTempDescriptionText.setText(R.string.zones_temp_event_multiple_aircon_description_string);
                zonesAirconSelectionGroup.setVisibility(View.VISIBLE);
                if (events.zoneTempAirconId == null) {
                    events.zoneTempAirconId = defaultAirconId;
                }
            }
        } else {
            zonesTempSettingGroup.setVisibility(View.GONE);
            zonesAirconSelectionGroup.setVisibility(View.GONE);
        }

        // airconIndex goes up only for non-null aircons, so slot numbers follow the map's order of
        // non-null entries.
        int airconIndex = 1;
        Aircon aircon;
        CheckBox checkBox;
        Integer type;
        for (String airconId : appState.data.aircons.keySet()) {
            aircon = appState.data.aircons.get(airconId);
            if (aircon != null) {
                checkBox = airconCheckBoxes.get(airconIndex);

                boolean found = false;
                for (AirconZone airconZone : aircon.zones.values()) {
                    type = airconZone.type;
                    // Same test as in loadEventSettings: an aircon qualifies when a zone has a
                    // type set and not 0.
                    if ((type != null) && (!type.equals(0))) {
                        found = true;
                        break;
                    }
                }

                if ((found)) {
                    checkBox.setVisibility(View.VISIBLE);
                    checkBox.setText(aircon.info.name);
                    // Ticks the slot whose map key equals the stored aircon id and unticks the
                    // others; with a null id the ticks are left as they are.
                    if (events.zoneTempAirconId != null) {
                        if (events.zoneTempAirconId.equals(airconId)) {
                            checkBox.setChecked(true);
                        } else {
                            checkBox.setChecked(false);
                        }
                    }
                }
                else {
                    checkBox.setVisibility(View.GONE);
                }
                airconIndex++;
            }
        }
    }

    /**
     * Shows the hue threshold row only when ticked, writing the defaults of 28 and "above" into
     * missing fields.
     */
    private void loadHueTempSettings(AppState appState) {

        MonitorData monitorData = appState.stores.monitorEditStore.editMonitorData;

        if (hueTempCheckBox.isChecked()) {

            hueTempSettingLayout.setVisibility(View.VISIBLE);

            if (monitorData.events.hueTempThresholdValue == null) {
                monitorData.events.hueTempThresholdValue = DEFAULT_THRESHOLD;
            }

            setHueTempText(monitorData.events.hueTempThresholdValue);

            if (monitorData.events.hueTempBelowThresholdSelected == null) {
                monitorData.events.hueTempBelowThresholdSelected = false;
            }

            hueTempAbove = !monitorData.events.hueTempBelowThresholdSelected;

            updateHueTempTriggerText();

        } else {
            hueTempSettingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Starting from the default 2 the values run 5, 10, 15, 30, 60, 120, 180, 240, 360, 480, 720,
     * 960, 1200, 1440 and then back to 2.
     */
    private void cycleMotionDelay() {
        if (motionDelayMinutes < 5) {
            motionDelayMinutes += 3;
        } else if (motionDelayMinutes < 15) {
            motionDelayMinutes += 5;
        } else if (motionDelayMinutes < 30) {
            motionDelayMinutes += 15;
        } else if (motionDelayMinutes < 60) {
            motionDelayMinutes += 30;
        } else if (motionDelayMinutes < 240) {
            motionDelayMinutes += 60;
        } else if (motionDelayMinutes < 480) {
            motionDelayMinutes += 120;
        } else if (motionDelayMinutes < 1440) {
            motionDelayMinutes += 240;
        } else {
            // Any value of 1440 or more wraps to the 2-minute start.
            motionDelayMinutes = 2;
        }

        updateMotionDelayText();

        synchronized (AppState.class) {
            AppState appState = AppState.getInstance();
            MonitorEditStore editStore = appState.stores.monitorEditStore;
            MonitorData monitorData = editStore.editMonitorData;
            
            monitorData.events.motionSensorTriggerDelayMinutes = motionDelayMinutes;
        }
    }

    /**
     * Adds or removes the slot's sensor id to match the checkbox's new state, creating the id list
     * when it is null.
     */
    private void toggleMotionSensor(Integer sensorNumber) {
        String sensorId = motionSensorIds.get(sensorNumber - 1);
        if (sensorId != null) {
            CheckBox checkBox = motionSensorCheckBoxes.get(sensorNumber);
            synchronized (AppState.class) {
                AppState appState = AppState.getInstance();
                MonitorEditStore editStore = appState.stores.monitorEditStore;
                MonitorData monitorData = editStore.editMonitorData;
                
                if (monitorData.events.motionSensorsIdList == null) {
                    monitorData.events.motionSensorsIdList = new ArrayList<>();
                }

                // Manage multiple sensors
                if (checkBox.isChecked()) {
                    // The contains checks keep the list free of duplicates and make removing an
                    // absent id do nothing.
                    if (!monitorData.events.motionSensorsIdList.contains(sensorId)) {
                        monitorData.events.motionSensorsIdList.add(sensorId);
                    }
                } else {
                    if (monitorData.events.motionSensorsIdList.contains(sensorId)) {
                        monitorData.events.motionSensorsIdList.remove(sensorId);
                    }
                }
            }
        }
    }

    /**
     * Acts like a radio group: only the tapped slot stays ticked, and the stored id is built from
     * the slot number.
     */
    private void selectAirconZone(Integer airconNumber) {
        CheckBox checkBox;
        for (int i = 1; i <= airconCheckBoxes.size(); i++) {
            checkBox = airconCheckBoxes.get(i);
            if (i == airconNumber) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
        }
        synchronized (AppState.class) {
            AppState appState = AppState.getInstance();
            MonitorEditStore editStore = appState.stores.monitorEditStore;
            MonitorData monitorData = editStore.editMonitorData;
            
            // Slot 3, for example, stores "ac3".
            monitorData.events.zoneTempAirconId = "ac" + airconNumber;
        }
    }

    /**
     * Shows the garage door direction only when ticked; a missing trigger defaults to
     * "onGarageOpened".
     */
    private void loadGarageDoorSettings(AppState appState) {
        MonitorData monitorData = appState.stores.monitorEditStore.editMonitorData;

        if (garageDoorCheckBox.isChecked()) {
            garageDoorSettingLayout.setVisibility(View.VISIBLE);

            if (monitorData.events.garageDoorTrigger == null) {
                monitorData.events.garageDoorTrigger = "onGarageOpened";
            }

            garageDoorOpened = monitorData.events.garageDoorTrigger.equals("onGarageOpened");

            updateGarageDoorTriggerText();

        } else {
            garageDoorSettingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Unticks both events and stores them as false; each set call reloads its section, which hides
     * its settings.
     */
    private void clearMotionAndGarageDoorEvents() {
        motionSensorsCheckBox.setChecked(false);
        setMotionSensorEnabled(false);
        garageDoorCheckBox.setChecked(false);
        setGarageDoorEnabled(false);
    }

    /**
     * Unticks the suburb, zones, hue and PV events and stores each as false, reloading the
     * sections that have settings.
     */
    private void clearTempAndPvEvents() {
        suburbTempCheckBox.setChecked(false);
        setSuburbTempEnabled(false);
        zonesTempCheckBox.setChecked(false);
        setZoneTempEnabled(false);
        hueTempCheckBox.setChecked(false);
        setHueTempEnabled(false);
        goodPvCheckBox.setChecked(false);
        setGoodPvEnabled(false);
    }

    /**
     * Stores the flag and then reloads the section, which reads the checkbox, so callers tick or
     * untick the checkbox first.
     */
    private void setSuburbTempEnabled(boolean enabled) {
        synchronized (AppState.class) {
            AppState appState = AppState.getInstance();
            MonitorEditStore editStore = appState.stores.monitorEditStore;
            MonitorData monitorData = editStore.editMonitorData;
            
            monitorData.events.suburbTempEnabled = enabled;
            loadSuburbTempSettings(appState);
        }
    }

    /**
     * Same pattern as setSuburbTempEnabled, for the zones event.
     */
    private void setZoneTempEnabled(boolean enabled) {
        synchronized (AppState.class) {
            AppState appState = AppState.getInstance();
            MonitorEditStore editStore = appState.stores.monitorEditStore;
            MonitorData monitorData = editStore.editMonitorData;
            
            monitorData.events.zoneTempEnabled = enabled;
            loadZonesTempSettings(appState);
        }
    }

    /**
     * Same pattern as setSuburbTempEnabled, for the hue event.
     */
    private void setHueTempEnabled(boolean enabled) {
        synchronized (AppState.class) {
            AppState appState = AppState.getInstance();
            MonitorEditStore editStore = appState.stores.monitorEditStore;
            MonitorData monitorData = editStore.editMonitorData;
            
            monitorData.events.hueTempEnabled = enabled;
            loadHueTempSettings(appState);
        }
    }

    /**
     * Only stores the flag, since the PV event has no settings to show.
     */
    private void setGoodPvEnabled(boolean enabled) {
        synchronized (AppState.class) {
            AppState appState = AppState.getInstance();
            MonitorEditStore editStore = appState.stores.monitorEditStore;
            MonitorData monitorData = editStore.editMonitorData;
            
            monitorData.events.weatherConditionForPvEnabled = enabled;
        }
    }

    /**
     * Same pattern as setSuburbTempEnabled, for the garage door event.
     */
    private void setGarageDoorEnabled(boolean enabled) {
        synchronized (AppState.class) {
            AppState appState = AppState.getInstance();
            MonitorEditStore editStore = appState.stores.monitorEditStore;
            MonitorData monitorData = editStore.editMonitorData;
            
            monitorData.events.garageDoorEnabled = enabled;
            loadGarageDoorSettings(appState);
        }
    }

    /**
     * Same pattern as setSuburbTempEnabled, for the motion event; loadMotionSettings fills in the
     * motion defaults when it is ticked.
     */
    private void setMotionSensorEnabled(boolean enabled) {
        synchronized (AppState.class) {
            AppState appState = AppState.getInstance();
            MonitorEditStore editStore = appState.stores.monitorEditStore;
            MonitorData monitorData = editStore.editMonitorData;
            
            monitorData.events.motionSensorEnabled = enabled;
            loadMotionSettings(appState);
        }
    }

    /**
     * With notifications on, the phone controls follow the stored phone flag. With them off, both
     * the add button and the phone group are hidden, and focus moves from the phone field to the
     * end of the name field if the group was showing.
     */
    private void updateSendNotificationViews() {
        if (sendNotificationCheckBox.isChecked()) {
            updatePhoneNumberVisibility(true);
        } else {
            if (phoneNumberGroup.getVisibility() == View.VISIBLE) {
                InputMethodManager imm =
                        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(phoneNumberEdit.getWindowToken(), 0);
                monitorNameEdit.requestFocus();
                monitorNameEdit.setSelection(monitorNameEdit.getText().length());
            }
            addPhoneNumberButton.setVisibility(View.GONE);
            phoneNumberGroup.setVisibility(View.GONE);
        }
    }
    
    /**
     * An enabled phone number shows the group with the stored number (a null number leaves the
     * field's text as it is); otherwise only the add button shows. A true focus argument asks the
     * layout listener to focus the field later.
     */
    private void updatePhoneNumberVisibility(boolean focus) {
        synchronized (AppState.class) {
            AppState appState = AppState.getInstance();
            MonitorEditStore editStore = appState.stores.monitorEditStore;
            MonitorData monitorData = editStore.editMonitorData;
            
            if (monitorData.actions.notificationPhoneNumberEnabled != null &&
                    monitorData.actions.notificationPhoneNumberEnabled) {
                addPhoneNumberButton.setVisibility(View.GONE);
                phoneNumberGroup.setVisibility(View.VISIBLE);
    
                if (monitorData.actions.notificationPhoneNumber != null) {
                    phoneNumberEdit.setText(monitorData.actions.notificationPhoneNumber);
                }
                
                if (focus) {
                    phoneNumberSelectionPending = true;
                }
            } else {
                addPhoneNumberButton.setVisibility(View.VISIBLE);
                phoneNumberGroup.setVisibility(View.GONE);
            }
        }
    }

    private void setLaunchMyAppButtonText(MonitorData monitorData) {
        selectMyAppButton.setText(monitorData.actions.launchMyAppName);
    }

    /**
     * With the checkbox ticked and no complete stored app, the first app in myAppsList is stored,
     * so the list must not be empty here. With a stored package, myAppIndex points to it, or stays
     * 0 when it is not found.
     */
    private void updateLaunchMyAppSection(AppState appState) {
        MonitorData monitorData = appState.stores.monitorEditStore.editMonitorData;

        if (launchMyAppCheckBox.isChecked()) {

            selectMyAppButton.setVisibility(View.VISIBLE);

            if (monitorData.actions.launchMyAppName == null || monitorData.actions.launchMyAppPackageName == null) {
                myAppIndex = 0;
                monitorData.actions.launchMyAppName = myAppsList.get(myAppIndex).getName();
                monitorData.actions.launchMyAppPackageName = myAppsList.get(myAppIndex).getPackageName();
            } else {

                myAppIndex = 0;
                for (int i = 0; i < myAppsList.size(); i++) {
                    AppInfo appInfo = myAppsList.get(i);
                    if (monitorData.actions.launchMyAppPackageName.equals(appInfo.getPackageName())) {
                        myAppIndex = i;
                        break;
                    }
                }
            }

            setLaunchMyAppButtonText(monitorData);
        } else {
            selectMyAppButton.setVisibility(View.GONE);
        }
    }

    private void setLaunchMyAppEnabled(boolean enabled) {
        synchronized (AppState.class) {
            AppState appState = AppState.getInstance();
            MonitorEditStore editStore = appState.stores.monitorEditStore;
            MonitorData monitorData = editStore.editMonitorData;
            
            monitorData.actions.launchMyAppEnabled = enabled;
            updateLaunchMyAppSection(appState);
        }
    }

    /**
     * Fades the days and time controls to 0.3 alpha and disables them, or restores them; the time
     * touch area is switched separately because it is not inside daysLayout.
     */
    private void setMonitorSettingsEnabled(boolean enabled) {
        if (enabled) {
            daysLayout.setAlpha(1.0f);
            startStopTimeLayout.setAlpha(1.0f);
            setChildrenEnabled(true, daysLayout);
            startStopTimeTouchArea.setEnabled(true);
        } else {
            daysLayout.setAlpha(0.3f);
            startStopTimeLayout.setAlpha(0.3f);
            setChildrenEnabled(false, daysLayout);
            startStopTimeTouchArea.setEnabled(false);
        }
    }

    /**
     * Walks nested view groups recursively, setting enabled and clickable on every child, so the
     * day toggles cannot be tapped while the monitor is disabled.
     */
    private void setChildrenEnabled(boolean enabled, ViewGroup viewGroup) {
        viewGroup.setEnabled(enabled);
        View child;
        for (int x = 0; x < viewGroup.getChildCount(); x++) {
            child = viewGroup.getChildAt(x);
            child.setEnabled(enabled);
            child.setClickable(enabled);
            if (child instanceof ViewGroup)
                setChildrenEnabled(enabled, (ViewGroup)child);
        }
    }

    /**
     * A blank or whitespace-only entry keeps the stored name. The field is then rewritten from the
     * stored name with the caret at its end, which also undoes a blank entry.
     */
    private void saveMonitorName(MonitorData monitorData) {
        if (monitorNameEdit.getText() != null) {
            String newName = monitorNameEdit.getText().toString();
            if ((newName.trim().length() != 0) && !newName.equals("")) {
                monitorData.name = newName;
            }
        }
        monitorNameEdit.setText(monitorData.name);
        monitorNameEdit.setSelection(monitorData.name.length());
    }

    /**
     * The end time gets " *" when it is not after the start, the same test that shows the next-day
     * hint in the time dialog; for example start 1320 and end 360 show "6:00 AM *".
     */
    private void updateStartEndTimeText(MonitorData monitorData) {
        startTimeText.setText(formatTime(monitorData.startTime));
        String endTime = formatTime(monitorData.endTime);
        if (monitorData.endTime <= monitorData.startTime) {
            endTime = endTime + " *";
        }
        endTimeText.setText(endTime);
    }

    /**
     * Turns minutes after midnight into 12-hour text: 0 gives "12:00 AM", 720 gives "12:00 PM" and
     * 810 (hour 13, 30 minutes) gives "1:30 PM". Non-zero minutes are added without padding, and
     * null gives an empty string.
     */
    private String formatTime(Integer time) {
        if (time != null) {
            int hours = time / 60;
            int minutes = time % 60;
            StringBuilder outputTime = new StringBuilder();
            // Hour 0 is shown as 12, hours 13 to 23 have 12 subtracted, and hours 1 to 12 are
            // shown as they are.
            if (hours == 0) {
                outputTime.append("12");
            } else if (hours > 12) {
                outputTime.append(hours - 12);
            } else {
                outputTime.append(hours);
            }
            outputTime.append(":");
            if (minutes == 0) {
                outputTime.append("00");
            } else {
                outputTime.append(minutes);
            }
            // Hours 12 and up are PM, so noon is "12:00 PM".
            if (hours > 11) {
                outputTime.append(" PM");
            } else {
                outputTime.append(" AM");
            }
            return outputTime.toString();
        } else {
            return "";
        }
    }

    /**
     * Setting the field to null lets the next showTimePickerDialog build a fresh dialog.
     */
    private void dismissTimePickerDialog() {
        if (timePickerDialog != null) {
            timePickerDialog.dismiss();
            timePickerDialog = null;
        }
    }

    /**
     * Builds the dialog only when none is showing, so a second tap does not stack another dialog.
     * The OK button goes through this fragment's onClick, and Cancel closes without storing.
     */
    private void showTimePickerDialog() {
        if ((timePickerDialog == null) || !timePickerDialog.isShowing()) {
            timePickerDialog = new Dialog(getContext());

            // Remove the title bar
            timePickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            timePickerDialog.setContentView(R.layout.dialog_monitor_time_picker);
            timePickerDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            // Start time picker
            TimePicker startTimePicker = timePickerDialog.findViewById(R.id.tpMonitorStart);
            AppUtils.setupTimePicker(startTimePicker);
            startTimePicker.setOnTimeChangedListener(this);

            // End time picker
            TimePicker endTimePicker = timePickerDialog.findViewById(R.id.tpMonitorEnd);
            AppUtils.setupTimePicker(endTimePicker);
            endTimePicker.setOnTimeChangedListener(this);

            // Ok button
            View okButton = timePickerDialog.findViewById(R.id.buttonOkMonitorTimePicker);
            okButton.setOnClickListener(this);

            // Cancel button
            View cancelButton = timePickerDialog.findViewById(R.id.buttonCancelMonitorTimePicker);
            cancelButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissTimePickerDialog();
                }
            });

            // End time Next Day message
            final TextView endNextDay = timePickerDialog.findViewById(R.id.monitorEndNextDayInfoText);
            synchronized (AppState.class) {
                AppState appState = AppState.getInstance();
                MonitorEditStore editStore = appState.stores.monitorEditStore;

                // The minute picker is given a quarter-hour index: a start of 570 gives hour 9 and
                // (570 % 60) / 15 = 2, and OK turns that back into 9 * 60 + 15 * 2 = 570.
                startTimePicker.setCurrentHour(editStore.editMonitorData.startTime / 60);
                startTimePicker.setCurrentMinute(((editStore.editMonitorData.startTime % 60) / 15));
                endTimePicker.setCurrentHour(editStore.editMonitorData.endTime / 60);
                endTimePicker.setCurrentMinute(((editStore.editMonitorData.endTime % 60) / 15));

                // The next-day hint is made invisible rather than gone, so onTimeChanged keeps
                // switching it as the pickers move.
                if (editStore.editMonitorData.endTime <= editStore.editMonitorData.startTime) {
                    endNextDay.setVisibility(View.VISIBLE);
                } else {
                    endNextDay.setVisibility(View.INVISIBLE);
                }
            }

            // Ensure when clicking outside the dialog box the dialog box is not dismissed
            timePickerDialog.setCanceledOnTouchOutside(false);

            timePickerDialog.show();
        }
    }

    /**
     * Recomputes both times the same way as the OK button and switches the next-day hint; nothing
     * is stored until OK.
     */
    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        if (timePickerDialog != null) {
            int startTimeMinutes, endTimeMinutes;
            TimePicker startTimePicker = timePickerDialog.findViewById(R.id.tpMonitorStart);
            TimePicker endTimePicker = timePickerDialog.findViewById(R.id.tpMonitorEnd);
            startTimeMinutes = (startTimePicker.getCurrentHour() * 60) + (15 * (startTimePicker.getCurrentMinute() % 4));
            endTimeMinutes = (endTimePicker.getCurrentHour() * 60) + (15 * (endTimePicker.getCurrentMinute() % 4));
            TextView nextDayMessage = timePickerDialog.findViewById(R.id.monitorEndNextDayInfoText);
            // The hint is updated only while it is not GONE; showTimePickerDialog always leaves it
            // visible or invisible.
            if (nextDayMessage.getVisibility() != View.GONE) {
                if (endTimeMinutes <= startTimeMinutes) {
                    nextDayMessage.setVisibility(View.VISIBLE);
                } else {
                    nextDayMessage.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /* Show save error dialog */

    private void showSaveErrorDialog(String message) {
        // If an error dialog is already showing, a new message is not shown and the open dialog
        // keeps its text.
        if ((saveErrorDialog == null) || !saveErrorDialog.isShowing()) {
            saveErrorDialog = new Dialog(getContext());

            // Remove the title bar
            saveErrorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            saveErrorDialog.setContentView(R.layout.dialog_monitor_save_error);
            saveErrorDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            // Customise message
            if (message != null) {
                // A null message leaves the layout's own text in the dialog.
                TextView tv = saveErrorDialog.findViewById(R.id.dialog_message);
                tv.setText(message);
            }

            // Ok button
            View okButton = saveErrorDialog.findViewById(R.id.buttonOk);
            okButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissSaveErrorDialog();
                }
            });

            // Ensure when clicking outside the dialog box the dialog box is not dismissed
            saveErrorDialog.setCanceledOnTouchOutside(false);

            saveErrorDialog.show();
        }
    }

    /**
     * Sets the field to null so the next error builds a new dialog with its own message.
     */
    private void dismissSaveErrorDialog() {
        if (saveErrorDialog != null) {
            saveErrorDialog.dismiss();
            saveErrorDialog = null;
        }
    }

    /* Delete dialog */

    private void showDeleteDialog() {
        // Builds the confirmation only when none is showing; Delete sends and removes the monitor
        // and leaves the screen, Back only closes the dialog.
        if ((deleteDialog == null) || !deleteDialog.isShowing()) {
            deleteDialog = new Dialog(getContext());

            // Remove the title bar
            deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            deleteDialog.setContentView(R.layout.dialog_delete_confirmation);
            deleteDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            TextView tv = deleteDialog.findViewById(R.id.dialog_title);
            // The title is set in code here, overriding the layout's text.
            tv.setText("delete event");

            // Delete button
            Button okButton = deleteDialog.findViewById(R.id.btnDelete);
            okButton.setVisibility(View.VISIBLE);

            okButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is closed first; navigation below happens whether or not anything
                    // was deleted.
                    dismissDeleteDialog();

                    synchronized (AppState.class) {
                        AppState appState = AppState.getInstance();
                        
                        // Delete the monitor if it is already known
                        if (appState.data.myMonitors.monitors.containsKey(
                                appState.stores.monitorEditStore.editMonitorData.id)) {

                            // Reached only when the edited id is already in
                            // appState.data.myMonitors.monitors; otherwise nothing is sent or
                            // removed and the screen just goes back.
                            MonitorData monitorData = appState.stores.monitorEditStore.editMonitorData;

                            Gson gson = new Gson();

                            // The name is cleared in the edit data before it is turned into JSON,
                            // so the command is sent with an empty name.
                            monitorData.name = "";

                            String json = "json=" + gson.toJson(monitorData);
                            AppUtils.sendCommand(getContext(), "setMonitor",json);

                            // The monitor is removed from the local store right after the command
                            // is sent.
                            appState.stores.monitorStore.deleteMonitor(getContext(),monitorData.id);
                        }
                    }

                    // Goto parent
                    String active_fragment_name = ActiveFragmentHelper.getActiveFragmentName(getContext());
                    // Same parent-page choice as Back and Save; with none matching, the editor
                    // stays open although the dialog has closed.
                    if (active_fragment_name.contains("FragmentLights")) {
                        AppUtils.showFragment(getActivity(), "FragmentLightsMonitors", 0);
                    } else if (active_fragment_name.contains("FragmentThings")) {
                        AppUtils.showFragment(getActivity(), "FragmentThingsMonitors", 0);
                    } else if (active_fragment_name.contains("FragmentAirconMonitors")) {
                        AppUtils.showFragment(getActivity(), "FragmentAirconMonitors", 0);
                    }
                }
            });

            // Back button
            View backButton = deleteDialog.findViewById(R.id.btnBack);
            backButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDeleteDialog();
                }
            });

            // Ensure when clicking outside the dialog box the dialog box is not dismissed
            deleteDialog.setCanceledOnTouchOutside(false);

            deleteDialog.show();
        }
    }

    /**
     * Setting the field to null lets the next showDeleteDialog build a new dialog.
     */
    private void dismissDeleteDialog() {
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
    }

}
