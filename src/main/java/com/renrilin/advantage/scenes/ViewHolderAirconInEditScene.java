/*
 * Shows one aircon scene item in the scene-edit list as a card of power, set-temperature, mode,
 * fan-speed, zone and fresh-air controls, and writes each edit straight back into that scene item.
 * bind turns a list position into an item id; refresh and every click, toggle or fan-speed
 * callback then looks the item up again by that id while holding the AppState class lock, so
 * nothing acts until bind has found an item. updateFromScene does the redraw: it picks which fan
 * and dry buttons are shown, then calls updateSetTemp, updateModeButtons, updateFanSpeed and
 * updateZones, and ends with applyOnOffState, which can override what those steps drew. The
 * per-zone views for zones 1 to 10 sit in parallel SparseArrays keyed by zone number, filled once
 * in the constructor. Live aircon data from AppState (myZone, zone type, motion sensors, auto fan
 * flags, the myauto mapped mode) decides how the scene's own copy is drawn.
 */
package com.renrilin.advantage.scenes;

import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AirconGroupNameView;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.DeviceUtils;
import com.renrilin.advantage.aircon.AirconUtils;
import com.renrilin.advantage.aircon.ViewPowerToggleButton;
import com.renrilin.advantage.aircon.ViewUserTouchArea;
import com.renrilin.advantage.enums.AcState;
import com.renrilin.advantage.enums.AirconMode;
import com.renrilin.advantage.enums.FanSpeed;
import com.renrilin.advantage.enums.ZoneState;
import com.renrilin.advantage.lights.BaseViewHolder;
import com.renrilin.advantage.model.Aircon;
import com.renrilin.advantage.model.AirconZone;
import com.renrilin.advantage.model.SceneItem;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

/**
 * View holder for an aircon group in the scene edit list
 */
public class ViewHolderAirconInEditScene extends BaseViewHolder implements ViewPowerToggleButton.OnChangeListener, ViewFanSpeedInEditScene.OnFanSpeedChangeListener {

    /**
     * Tag used for the debug log written at the start of each updateFromScene.
     */
    private static final String LOG_TAG = ViewHolderAirconInEditScene.class.getSimpleName();
    /**
     * Lower bound for set-temperature steps. A minus step is applied only while the value is above
     * it, so stepping down from 17 gives 16 and further presses leave 16.
     */
    private static final Float MIN_TEMP = 16.0f;
    /**
     * Upper bound for set-temperature steps. A plus step is applied only while the value is below
     * it, so stepping up from 31 gives 32 and further presses leave 32.
     */
    private static final Float MAX_TEMP = 32.0f;

    /**
     * Id of the scene item this card shows, set by bind. While it is null the click, toggle and
     * fan-speed handlers only log an exception and change nothing.
     */
    private String sceneItemId;

    /**
     * Fresh-air toggle. Its mode is fixed to vent in the constructor, and only its on/off state
     * follows the scene item.
     */
    private ViewPowerToggleButton freshAirButton;
    private ConstraintLayout freshAirLayout;
    private AirconGroupNameView groupNameView;
    private CheckBox groupCheckBox;
    private LinearLayout titleCheckboxLayout;
    private View groupDivider;
    private TextView setTempText;
    private ToggleButton coolingButton;
    private ToggleButton myAutoButton;
    private ToggleButton heatingButton;
    private ToggleButton fanThreeModeButton;
    private ToggleButton fanFourModeButton;
    private ToggleButton dryFiveModeButton;
    private ToggleButton dryButton;
    private ViewPowerToggleButton powerButton;
    private Button tempMinusButton;
    private Button tempPlusButton;
    private LinearLayout modeButtonsLayout;
    private ConstraintLayout modeLayout;
    private ViewFanSpeedInEditScene fanSpeedView;
    private ConstraintLayout zonesLayout;
    private ConstraintLayout setTempLayout;
    /**
     * Parallel per-zone view tables keyed by zone number 1 to 10 (the 10 is only the initial
     * capacity). bindZoneViews fills every table for every zone, and the loops in
     * setControlsEnabled and applyOnOffState call get(i) for all ten numbers without a null check.
     */
    private final SparseArray<LinearLayout> zoneLayouts = new SparseArray<>(10);
    private final SparseArray<View> zoneSeparators = new SparseArray<>(10);
    private final SparseArray<RelativeLayout> zoneNameLayouts = new SparseArray<>(10);
    private final SparseArray<TextView> zoneNameTexts = new SparseArray<>(10);
    private final SparseArray<TextView> zoneTempTexts = new SparseArray<>(10);
    private final SparseArray<ImageView> zonePlusIcons = new SparseArray<>(10);
    private final SparseArray<ImageView> zoneMinusIcons = new SparseArray<>(10);
    private final SparseArray<LinearLayout> zonePlusLayouts = new SparseArray<>(10);
    private final SparseArray<LinearLayout> zoneMinusLayouts = new SparseArray<>(10);
    private final SparseArray<ViewUserTouchArea> zonePlusTouchAreas = new SparseArray<>(10);
    private final SparseArray<ViewUserTouchArea> zoneMinusTouchAreas = new SparseArray<>(10);
    private final SparseArray<ImageView> constantZoneMarks = new SparseArray<>(10);
    private final SparseArray<ImageView> myZoneMarks = new SparseArray<>(10);
    private final SparseArray<ImageView> motionSensorIcons = new SparseArray<>(10);
    private final SparseArray<Button> zoneTouchAreas = new SparseArray<>(10);
    private TextView modeTitleText;
    private TextView zonesTitleText;
    /**
     * The fan mode button in use, either the four-mode or the three-mode button. updateFromScene
     * swaps it, and updateModeButtons and applyOnOffState check and uncheck only this one.
     */
    private ToggleButton currentFanButton;
    /**
     * The dry mode button in use, either the plain or the five-mode button. Even when dry is not
     * supported this still points at the last one chosen, but that button is hidden.
     */
    private ToggleButton currentDryButton;

    /**
     * Zone number that updateZone last drew as myZone. The myzone click redraws this zone so its
     * old highlight clears; 0 means no myZone has been drawn yet.
     */
    private int previousMyZone = 0; // remember previous myZone setting

    /**
     * Finds every control in the card, registers this holder as the click, power-toggle and
     * fan-speed listener, and hides parts of the card according to the app package name. Listeners
     * must be set here, because onClick and onToggleChanged dispatch purely on view ids.
     */
    ViewHolderAirconInEditScene(View v, int position) {
        super(v);
        groupNameView = v.findViewById(R.id.aircon_group_name);
        groupDivider = v.findViewById(R.id.group_divider);
        groupCheckBox = v.findViewById(R.id.aircon_checkbox_image);
        groupCheckBox.setOnClickListener(this);
        // The extended touch area around the title checkbox is wired only on myair5 package
        // builds. onClick treats a tap on it as flipping the checkbox by hand.
        if (ActivityMain.getAppPackage().contains("myair5")) {
            View extendedTouchAreaView = v.findViewById(R.id.title_checkbox_extended_touch_area);
            extendedTouchAreaView.setOnClickListener(this);
        }
        titleCheckboxLayout = v.findViewById(R.id.title_checkbox);

        //hide the aircon group check box on EZONE builds and also on tablets
        if (ActivityMain.getAppPackage().contains("ezone") || DeviceUtils.isLargeScreen(itemView.getContext())) {
            titleCheckboxLayout.setVisibility(View.GONE);
        }
        //hide the aircon group check box on ZONE10
        if (ActivityMain.getAppPackage().contains("zone10")) {
            titleCheckboxLayout.setVisibility(View.GONE);
        }

        modeLayout = v.findViewById(R.id.airconModeLayout);
        zonesLayout = v.findViewById(R.id.airconZonesLayout);
        modeTitleText = v.findViewById(R.id.modeTitleText);
        zonesTitleText = v.findViewById(R.id.zonesTitleText);

        powerButton = v.findViewById(R.id.airconOn);
        powerButton.setOnChangeListener(this);

        setTempLayout = v.findViewById(R.id.setTempLayout);
        setTempText = v.findViewById(R.id.setTempText);
        tempMinusButton = v.findViewById(R.id.buttonTempMinus);
        tempMinusButton.setOnClickListener(this);
        tempPlusButton = v.findViewById(R.id.buttonTempPlus);
        tempPlusButton.setOnClickListener(this);

        modeButtonsLayout = v.findViewById(R.id.modeButtons);
        coolingButton = v.findViewById(R.id.mode_cooling);
        coolingButton.setOnClickListener(this);
        heatingButton = v.findViewById(R.id.mode_heating);
        heatingButton.setOnClickListener(this);
        fanFourModeButton = v.findViewById(R.id.mode_fan_four_mode);
        // Starts on the four-mode fan button and the plain dry button. updateFromScene may swap
        // both before the first draw, hiding the one it replaces.
        currentFanButton = fanFourModeButton;
        fanFourModeButton.setOnClickListener(this);
        fanThreeModeButton = v.findViewById(R.id.mode_fan_three_mode);
        fanThreeModeButton.setOnClickListener(this);
        dryButton = v.findViewById(R.id.mode_dry);
        currentDryButton = dryButton;
        dryButton.setOnClickListener(this);
        dryFiveModeButton = v.findViewById(R.id.mode_dry_five_mode);
        dryFiveModeButton.setOnClickListener(this);
        myAutoButton = v.findViewById(R.id.mode_my_auto);
        myAutoButton.setOnClickListener(this);

        fanSpeedView = v.findViewById(R.id.fanSpeed);
        fanSpeedView.setOnChangeListener(this);

        //if zone10 app then hide some controls
        if (ActivityMain.getAppPackage().contains("zone10")) {
            setTempLayout.setVisibility(View.GONE);
            modeButtonsLayout.setVisibility(View.GONE);

            fanSpeedView.setVisibility(View.INVISIBLE);
            modeTitleText.setVisibility(View.GONE);
            modeLayout.setVisibility(View.GONE);
        }

        // Zones are bound for numbers 1 to 10 in one pass. Every later per-zone loop relies on
        // each number having all of its views registered here.
        bindZoneViews(v, 1, R.id.zone_1);
        bindZoneViews(v, 2, R.id.zone_2);
        bindZoneViews(v, 3, R.id.zone_3);
        bindZoneViews(v, 4, R.id.zone_4);
        bindZoneViews(v, 5, R.id.zone_5);
        bindZoneViews(v, 6, R.id.zone_6);
        bindZoneViews(v, 7, R.id.zone_7);
        bindZoneViews(v, 8, R.id.zone_8);
        bindZoneViews(v, 9, R.id.zone_9);
        bindZoneViews(v, 10, R.id.zone_10);

        freshAirLayout = v.findViewById(R.id.fresh_air_layout);
        freshAirButton = v.findViewById(R.id.btnFreshAir);
        // Fixed to vent mode once. After that only setState(0 or 1) is applied in updateFromScene,
        // and onToggleChanged reads that state back.
        freshAirButton.setMode(AirconMode.vent);
        freshAirButton.setOnChangeListener(this);
    }

    /**
     * Reads the auto fan flag from the live aircon in AppState, not from the scene copy. It is
     * false when the aircon is missing or the flag is null. onFanSpeedChanged and updateFanSpeed
     * use it to choose between auto and autoAA.
     */
    private boolean isAutoFanModeEnabled() {
        synchronized (AppState.class) {
            Aircon aircon = AppState.getInstance().getAircon(sceneItemId);
            if (aircon!=null && aircon.info.aaAutoFanModeEnabled!=null) {
                return aircon.info.aaAutoFanModeEnabled;
            }
            return false;
        }
    }

    /**
     * Whether the live aircon offers auto fan. It is false when the aircon is not in AppState, and
     * it decides whether updateFanSpeed maps autoAA to auto or down to high.
     */
    private boolean isAutoFanSupported() {
        synchronized (AppState.class) {
            Aircon aircon = AppState.getInstance().getAircon(sceneItemId);
            if (aircon!=null) {
                return aircon.isAutoFanAvailable();
            }
            return false;
        }
    }

    /**
     * Prefers the mode that myauto is currently mapped to; when that is unset, the aircon's own
     * mode is returned. A missing aircon or mode counts as cool, the mode colours' fallback.
     */
    private AirconMode getCurrentMode() {
        // Reads the live aircon rather than the scene item, so while the scene is in myauto the
        // colours follow the mode that myauto is mapped to on the system right now.
        synchronized (AppState.class) {
            Aircon aircon = AppState.getInstance().getAircon(sceneItemId);
            if (aircon!=null && aircon.info.myAutoModeCurrentSetMode!=null) {
                return aircon.info.myAutoModeCurrentSetMode;
            } else if (aircon!=null && aircon.info.mode!=null) {
                return aircon.info.mode;
            }
            return AirconMode.cool;
        }
    }

    /**
     * Returns a boxed Boolean, but it is never null here: a missing aircon or flag gives false.
     * updateFromScene uses it to decide whether the myAuto button and the five-mode dry button are
     * shown.
     */
    private Boolean isMyAutoEnabled() {
        synchronized (AppState.class) {
            Aircon aircon = AppState.getInstance().getAircon(sceneItemId);
            if (aircon!=null && aircon.info.myAutoModeEnabled!=null) {
                return  aircon.info.myAutoModeEnabled;
            }
            return false;
        }
    }

    /**
     * Live-aircon check used only by updateFromScene to decide whether a dry button is shown. A
     * missing aircon counts as no dry mode.
     */
    private boolean isDryModeSupported() {
        synchronized (AppState.class) {
            Aircon aircon = AppState.getInstance().getAircon(sceneItemId);
            if (aircon!=null) {
                return aircon.isDryModeAvailable();
            }
            return false;
        }
    }

    /**
     * Enables and disables the mode, temperature and zone controls together. Buttons and touch
     * areas get both setEnabled and setClickable, while the fan speed view and the fresh-air
     * button get only setEnabled. The power button and the group checkbox are not touched here;
     * applyPowerState handles the power button.
     */
    private void setControlsEnabled(boolean state) {
        tempMinusButton.setEnabled(state);
        tempMinusButton.setClickable(state);
        tempPlusButton.setEnabled(state);
        tempPlusButton.setClickable(state);
        coolingButton.setEnabled(state);
        coolingButton.setClickable(state);
        heatingButton.setEnabled(state);
        heatingButton.setClickable(state);
        fanThreeModeButton.setEnabled(state);
        fanThreeModeButton.setClickable(state);
        fanFourModeButton.setEnabled(state);
        fanFourModeButton.setClickable(state);
        dryButton.setEnabled(state);
        dryButton.setClickable(state);
        dryFiveModeButton.setEnabled(state);
        dryFiveModeButton.setClickable(state);
        myAutoButton.setEnabled(state);
        myAutoButton.setClickable(state);
        fanSpeedView.setEnabled(state);
        // Touches zones 1 to 10 regardless of how many zones the aircon has, which works only
        // because the constructor bound all ten.
        for(int zoneNum=1; zoneNum<=10; zoneNum++) {
            zoneTouchAreas.get(zoneNum).setEnabled(state);
            zoneTouchAreas.get(zoneNum).setClickable(state);
            zoneMinusTouchAreas.get(zoneNum).setEnabled(state);
            zoneMinusTouchAreas.get(zoneNum).setClickable(state);
            zonePlusTouchAreas.get(zoneNum).setEnabled(state);
            zonePlusTouchAreas.get(zoneNum).setClickable(state);
            motionSensorIcons.get(zoneNum).setEnabled(state);
            motionSensorIcons.get(zoneNum).setClickable(state);
            myZoneMarks.get(zoneNum).setEnabled(state);
            myZoneMarks.get(zoneNum).setClickable(state);
        }
        freshAirButton.setEnabled(state);
    }

    /**
     * Redraws the whole card from the scene item. Order matters: visibility and button choice come
     * first, then the set temperature, mode, fan, zones and fresh air, and applyOnOffState comes
     * last so that the off state can replace the text and colours drawn before it.
     */
    private void updateFromScene(SceneItem sceneItem) {
        Log.d(LOG_TAG, "Updating "+ sceneItemId);
        groupNameView.setText(sceneItem.aircon.info.name);
        //if the pref has been set for this scene item
        if (sceneItem.enableInScene !=null) {
            //ensure that ezone is always enable
            if (ActivityMain.getAppPackage().contains("ezone")) {
                sceneItem.enableInScene = true;
                groupCheckBox.setChecked(true);
                applyPowerState(true, sceneItem.aircon.info.state);
            } else {
                groupCheckBox.setChecked(sceneItem.enableInScene);
                applyPowerState(sceneItem.enableInScene, sceneItem.aircon.info.state);
            }
        } else {
            //for ezone, ensure checkbox is on
            if (ActivityMain.getAppPackage().contains("ezone")) {
                sceneItem.enableInScene = true;
                groupCheckBox.setChecked(true);
                applyPowerState(true, sceneItem.aircon.info.state);
            }
        }

        // Everything below needs the aircon's power state; when the aircon or its state is null,
        // only the name and checkbox above are updated.
        if (sceneItem.aircon != null && sceneItem.aircon.info.state != null) {
            if (sceneItem.aircon.info.state.equals(AcState.on)) {
                // The power toggle uses 1 for on and 0 for off, the same encoding that
                // onToggleChanged reads back.
                powerButton.setState(1);
            } else {
                powerButton.setState(0);
            }

            //set up UI components specific to myAuto or regular aircon
            if (isMyAutoEnabled()) {
                //ensure myAuto is visible
                myAutoButton.setVisibility(View.VISIBLE);
                //remove current fan at the moment
                currentFanButton.setVisibility(View.GONE);
                //use fanFourMode
                currentFanButton = fanFourModeButton;
                currentFanButton.setVisibility(View.VISIBLE);
                currentFanButton.setOnClickListener(this);

                if (isDryModeSupported()) {
                    currentDryButton.setVisibility(View.GONE);
                    currentDryButton = dryFiveModeButton;
                    currentDryButton.setVisibility(View.VISIBLE);
                    currentDryButton.setOnClickListener(this);
                } else {
                    currentDryButton.setVisibility(View.GONE);
                }
            } else {
                myAutoButton.setVisibility(View.GONE);
                if (isDryModeSupported()) {
                    currentDryButton.setVisibility(View.GONE);
                    currentDryButton = dryButton;
                    currentDryButton.setVisibility(View.VISIBLE);
                    currentDryButton.setOnClickListener(this);

                    currentFanButton.setVisibility(View.GONE);
                    currentFanButton = fanFourModeButton;
                    currentFanButton.setVisibility(View.VISIBLE);
                    currentFanButton.setOnClickListener(this);
                } else {
                    currentDryButton.setVisibility(View.GONE);
                    currentFanButton.setVisibility(View.GONE);
                    currentFanButton = fanThreeModeButton;
                    currentFanButton.setVisibility(View.VISIBLE);
                    currentFanButton.setOnClickListener(this);
                }
            }

            //set temperature
            updateSetTemp(sceneItem);

            //update power button state
            if (sceneItem.aircon.info.mode!=null) {
                powerButton.setMode(sceneItem.aircon.info.mode);
                updateModeButtons(sceneItem.aircon.info.mode);
            }

            //update current fan state
            if (sceneItem.aircon.info.fan!=null) {
                updateFanSpeed(sceneItem);
            }

            //update the zones buttons
            if (sceneItem.aircon.zones!=null) {
                updateZones(sceneItem);
            }

            //update the fresh air control
            if (sceneItem.aircon.info.freshAirStatus!=null) {
                //show fresh air if available
                if (sceneItem.aircon.info.freshAirStatus!= Aircon.FreshAirMode.none) {
                    // Whenever fresh air is present, zones 9 and 10 are made invisible, overriding
                    // the visibility updateZones set just above. This is why this block must come
                    // after updateZones.
                    zoneLayouts.get(9).setVisibility(View.INVISIBLE);
                    zoneLayouts.get(10).setVisibility(View.INVISIBLE);
                    freshAirLayout.setVisibility(View.VISIBLE);
                    //set mode
                    if (sceneItem.aircon.info.freshAirStatus== Aircon.FreshAirMode.on) {
                        freshAirButton.setState(1);
                    } else {
                        freshAirButton.setState(0);
                    }
                } else {
                    freshAirLayout.setVisibility(View.INVISIBLE);
                }
            }

            //apply off state if its off
            if (sceneItem.aircon.info.state.equals(AcState.on)) {
                applyOnOffState(false, sceneItem.enableInScene);
            } else {
                applyOnOffState(true, sceneItem.enableInScene);
            }
        }
    }

    /**
     * Zone numbers 1 to zones.size() are treated as present, so the zones map is expected to hold
     * keys for the first n zone numbers. For example, 6 zones shows and redraws zones 1 to 6 and
     * hides 7 to 10; only the first 10 zones can be shown.
     */
    private void updateZones(SceneItem sceneItem) {
        // show zones present on aircon system
        for (int i = 1; i <= 10; i++) {
            // INVISIBLE rather than GONE keeps the grid positions of the zones that are shown.
            if (i<=sceneItem.aircon.zones.size()) {
                // show zones present on aircon system
                zoneLayouts.get(i).setVisibility(View.VISIBLE);
                //update zone state
                updateZone(sceneItem, i);
            } else {
                // hide items not required
                zoneLayouts.get(i).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Update the UI from updated state
     */
    public void refresh() {
        // The whole redraw runs under the AppState class lock, so the store is not changed while
        // the card reads it.
        synchronized(AppState.class) {
            AppState appState = AppState.getInstance();
            // The item is looked up by the id set in bind; if nothing matches, the
            // view is not redrawn.
            SceneItem sceneItem = appState.stores.sceneStore.getItemForSceneEdit(sceneItemId);

            // The mode section is only ever shown here, never hidden, and never on zone10 builds,
            // matching the constructor's zone10 hiding.
            if (AirconUtils.isSystemActive(appState.getSystemData()) && !ActivityMain.getAppPackage().contains("zone10")) {
                modeTitleText.setVisibility(View.VISIBLE);
                modeLayout.setVisibility(View.VISIBLE);
            }

            // Nothing is redrawn when the id is null or the store no longer has the item.
            if (sceneItem != null) {
                updateFromScene(sceneItem);
            }
        }
    }

    /**
     * Update item positions when the recycler view positions change
     * @param position The position of the view in the recyclerview
     */
    @Override
    public void bind(int position) {
        //hide the divider we we are at top row
        if (groupDivider!=null) {
            // The divider above the group is hidden only for the first row of the list.
            if (position == 0) {
                groupDivider.setVisibility(View.INVISIBLE);
            } else {
                groupDivider.setVisibility(View.VISIBLE);
            }
        }
        // item was moved in display list
        synchronized(AppState.class) {
            AppState appState = AppState.getInstance();
            // When no item exists at this position, sceneItemId is not changed, so the holder
            // keeps pointing at the item it showed before.
            SceneItem item = appState.stores.sceneStore.getItemAtPositionForSceneEdit(position);
            if (item!=null) {
                sceneItemId = item.id;
            }
        }
    }

    /**
     * Handle view clicks
     * @param v The clicked view
     */
    @Override
    public void onClick(View v) {
        // Each click fetches the scene item again by id under the lock and edits it in place. The
        // fixed-id switch runs first, then any Integer tag sends zone views to onZoneClick.
        synchronized(AppState.class) {
            AppState appState = AppState.getInstance();
            if (sceneItemId!=null) {
                SceneItem sceneItem = appState.stores.sceneStore.getItemForSceneEdit(sceneItemId);
                if (sceneItem != null) {
                    //handle the clicks here
                    switch (v.getId()) {
                        case R.id.aircon_checkbox_image:
                        case R.id.title_checkbox_extended_touch_area:
                            //if we clicked on the extended touch area then need to invert the state of the checkbox
                            if (v.getId()==R.id.title_checkbox_extended_touch_area) {
                                groupCheckBox.setChecked(!groupCheckBox.isChecked());
                                // if auto selected then update colour of temperature
                                refreshAutoMode(sceneItem);
                            }
                            //ensure the scene reflects the power state for the group
                            applyPowerState(groupCheckBox.isChecked(), sceneItem.aircon.info.state);
                            // The new inclusion flag is stored only after the styling is applied.
                            // refreshAutoMode then re-runs the myAuto path so that the colours
                            // follow the new state.
                            sceneItem.enableInScene = groupCheckBox.isChecked();
                            // if auto selected then update colour of temperature
                            refreshAutoMode(sceneItem);
                            break;
                        case R.id.buttonTempPlus:
                            // With myZone above 0 the step goes to that zone's set temperature and
                            // its tile is redrawn; with myZone 0 it goes to the aircon's own set
                            // temperature. A null myZone changes nothing, and in that case
                            // refreshAutoMode is not called either.
                            if (sceneItem.aircon.info.myZone != null) {
                                if (sceneItem.aircon.info.myZone > 0) {
                                    // getZoneKey turns the zone number into the key of the zones
                                    // map. A missing zone or set temperature leaves everything
                                    // unchanged.
                                    AirconZone zone = sceneItem.aircon.zones.get(AirconZone.getZoneKey(sceneItem.aircon.info.myZone));
                                    if (zone != null && zone.setTemp != null) {
                                        //ensure sane limit on MAX temp
                                        if (zone.setTemp < MAX_TEMP) {
                                            // For example, 24 becomes 25 and the header shows 25
                                            // with the degree unit.
                                            zone.setTemp += 1;
                                        }
                                        setTempText(zone.setTemp);
                                        //update zone in the myzone
                                        updateZone(sceneItem, sceneItem.aircon.info.myZone);
                                    }
                                } else {
                                    if (sceneItem.aircon.info.setTemp != null) {
                                        //ensure sane limit on MAX temp
                                        if (sceneItem.aircon.info.setTemp < MAX_TEMP) {
                                            sceneItem.aircon.info.setTemp += 1;
                                        }
                                        setTempText(sceneItem.aircon.info.setTemp);
                                    }
                                }
                                // if auto selected then update colour of temperature
                                refreshAutoMode(sceneItem);
                            }
                            break;
                        case R.id.buttonTempMinus:
                            if (sceneItem.aircon.info.myZone != null) {
                                if (sceneItem.aircon.info.myZone > 0) {
                                    // Same path as the plus button, stepping down instead: for
                                    // example, a myZone set temperature of 18 becomes 17 and its
                                    // zone tile is redrawn.
                                    AirconZone zone = sceneItem.aircon.zones.get(AirconZone.getZoneKey(sceneItem.aircon.info.myZone));
                                    if (zone != null && zone.setTemp != null) {
                                        //ensure sane limit of MIN temp
                                        if (zone.setTemp > MIN_TEMP) {
                                            zone.setTemp -= 1;
                                        }
                                        setTempText(zone.setTemp);
                                        //update zone controlling aircon
                                        updateZone(sceneItem, sceneItem.aircon.info.myZone);
                                    }
                                } else {
                                    // Used when no zone is the myZone (myZone is 0): the
                                    // aircon-wide set temperature is stepped and shown.
                                    if (sceneItem.aircon.info.setTemp != null) {
                                        //ensure sane limit of MIN temp
                                        if (sceneItem.aircon.info.setTemp > MIN_TEMP) {
                                            sceneItem.aircon.info.setTemp -= 1;
                                        }
                                        setTempText(sceneItem.aircon.info.setTemp);
                                    }
                                }
                                // if auto selected then update colour of temperature
                                refreshAutoMode(sceneItem);
                            }
                            break;
                        case R.id.mode_my_auto:
                            // The button styling is applied first, then the scene's mode is
                            // stored, then every zone is redrawn so zone backgrounds take the new
                            // mode colour.
                            updateModeButtons(AirconMode.myauto);
                            sceneItem.aircon.info.mode = AirconMode.myauto;
                            updateZones(sceneItem);
                            break;
                        case R.id.mode_cooling:
                            updateModeButtons(AirconMode.cool);
                            sceneItem.aircon.info.mode = AirconMode.cool;
                            updateZones(sceneItem);
                            break;
                        case R.id.mode_heating:
                            updateModeButtons(AirconMode.heat);
                            sceneItem.aircon.info.mode = AirconMode.heat;
                            updateZones(sceneItem);
                            break;
                        // Both fan button ids store vent, so whichever fan button updateFromScene
                        // showed gives the same mode.
                        case R.id.mode_fan_three_mode:
                        case R.id.mode_fan_four_mode:
                            updateModeButtons(AirconMode.vent);
                            sceneItem.aircon.info.mode = AirconMode.vent;
                            updateZones(sceneItem);
                            break;
                        // Both dry button ids store dry, whichever of the two is visible.
                        case R.id.mode_dry_five_mode:
                        case R.id.mode_dry:
                            updateModeButtons(AirconMode.dry);
                            sceneItem.aircon.info.mode = AirconMode.dry;
                            updateZones(sceneItem);
                            break;
                        default:
                            break;
                    }

                    //handle zone buttons clicks
                    if (v.getTag() instanceof Integer) {
                        Integer zoneNumber = (Integer) v.getTag();
                        if (zoneNumber != null) {
                            onZoneClick(v, sceneItem, zoneNumber);
                        }
                    }
                }
            } else {
                // A click before bind has set an id is logged as an exception instead of throwing.
                AppUtils.logException(new NullPointerException("ViewHolderAirconInEditScene - onClick - id is null"));
            }
        }
    }

    @Override
    public void onToggleChanged(ViewPowerToggleButton view) {
        // Handles both the fresh-air and the main power toggle. State 1 means on; any other state
        // means off.
        synchronized(AppState.class) {
            AppState appState = AppState.getInstance();
            if (sceneItemId!=null) {
                SceneItem item = appState.stores.sceneStore.getItemForSceneEdit(sceneItemId);
                if (item != null) {
                    switch (view.getId()) {
                        case R.id.btnFreshAir:
                            if (item.aircon!=null) {
                                if (view.getState() == 1) {
                                    // A fresh-air change is only stored; the card is not redrawn
                                    // because the toggle already shows its own state.
                                    item.aircon.info.freshAirStatus = Aircon.FreshAirMode.on;
                                } else {
                                    item.aircon.info.freshAirStatus = Aircon.FreshAirMode.off;
                                }
                            }
                            break;
                        case R.id.airconOn:
                            if (item.aircon!=null) {
                                if (view.getState() == 1) {
                                    item.aircon.info.state = AcState.on;
                                } else {
                                    item.aircon.info.state = AcState.off;
                                }
                                // A power change redraws the whole card, because the on/off state
                                // decides the placeholders, alphas and the zone colours.
                                updateFromScene(item);
                            }
                            break;
                    }
                }
            } else {
                AppUtils.logException(new NullPointerException("ViewHolderAirconInEditScene - onToggleChanged - id is null"));
            }
        }
    }

    /**
     * Resolves a colour resource id for the current theme-less resources and applies it to the
     * header set-temperature text.
     */
    private void setSetTempColor(int setTempResId) {
        int color = ResourcesCompat.getColor(itemView.getResources(), setTempResId, null);
        setTempText.setTextColor(color);
    }

    /**
     * Chooses the header temperature source in the same way as the plus and minus buttons: the
     * myZone zone's set temperature when myZone is above 0, and the aircon's own set temperature
     * when it is 0. A null myZone or a missing value leaves the header text unchanged.
     */
    private void updateSetTemp(SceneItem sceneItem) {
        //if zone selected as my zone then get temp from myzone instead
        if (sceneItem.aircon.info.myZone!= null) {
            if (sceneItem.aircon.info.myZone > 0) {
                AirconZone zone = sceneItem.aircon.zones.get(AirconZone.getZoneKey(sceneItem.aircon.info.myZone));
                if (zone!=null && zone.setTemp!=null) {
                    setTempText(zone.setTemp);
                }
            } else {
                if (sceneItem.aircon.info.setTemp != null) {
                    setTempText(sceneItem.aircon.info.setTemp);
                }
            }
        }
    }

    @Override
    public void onFanSpeedChanged(int state) {
        // Turns the slider index into a stored fan speed: 0 is low, 1 medium, 2 high and 3 auto.
        // Index 3 becomes autoAA when the live auto fan flag is on, and plain auto otherwise. Any
        // other index leaves the fan as it was.
        synchronized(AppState.class) {
            AppState appState = AppState.getInstance();
            if (sceneItemId!=null) {
                SceneItem sceneItem = appState.stores.sceneStore.getItemForSceneEdit(sceneItemId);
                if (sceneItem != null && sceneItem.aircon!=null) {
                    switch (state) {
                        case 0:
                            sceneItem.aircon.info.fan = FanSpeed.low;
                            break;
                        case 1:
                            sceneItem.aircon.info.fan = FanSpeed.medium;
                            break;
                        case 2:
                            sceneItem.aircon.info.fan = FanSpeed.high;
                            break;
                        case 3:
                            if (isAutoFanModeEnabled()) {
                                sceneItem.aircon.info.fan = FanSpeed.autoAA;
                            } else {
                                sceneItem.aircon.info.fan = FanSpeed.auto;
                            }
                            break;
                    }
                }
            } else {
                AppUtils.logException(new NullPointerException("ViewHolderAirconInEditScene - onFanSpeedChanged - id is null"));
            }
        }
    }

    /**
     * Sets the slider labels and position from the scene's fan speed. It is called only when the
     * fan is non-null, so the switch below always has a value.
     */
    private void updateFanSpeed(SceneItem sceneItem) {
        FanSpeed fs = sceneItem.aircon.info.fan;

        // Aircons that support myAuto always get four labels, with the fourth taken from a string
        // resource. The other branches compare labelCount so that the labels are set again only
        // when the count changes.
        if (AirconUtils.isMyAutoSupported(sceneItem.id)) {
            String[] myAutoFanTitles = {"low", "medium", "high", fanSpeedView.getResources()
                    .getString(R.string.myAutoFanSpeedString)};
            fanSpeedView.setLabels(myAutoFanTitles);
        } else {
            //case for aircons with auto fan mode
            if (isAutoFanSupported() || isAutoFanModeEnabled()) {
                if (fanSpeedView.labelCount!=4)
                    fanSpeedView.setLabels(new String[]{"low", "medium", "high", "auto"});
            } else {
                if (fanSpeedView.labelCount!=3)
                    fanSpeedView.setLabels(new String[]{"low", "medium", "high"});
            }
        }

        // Besides moving the slider, this normalises the stored fan. For auto with the flag on, it
        // is stored as autoAA. For autoAA with the flag off, it becomes auto at index 3 when auto
        // fan is supported, and otherwise high at index 2. For example, autoAA on an aircon with
        // no auto fan support is shown and saved as high.
        switch (fs) {
            case low:
                fanSpeedView.setState(0);
                break;
            case medium:
                fanSpeedView.setState(1);
                break;
            case high:
                fanSpeedView.setState(2);
                break;
            case auto:
                //switch to autoAA if AA auto fan mode is enabled
                if (isAutoFanModeEnabled()){
                    sceneItem.aircon.info.fan = FanSpeed.autoAA;
                }
                fanSpeedView.setState(3);
                break;
            case autoAA:
                //switch to auto instead of autoAA if AA mode not available
                if (!isAutoFanModeEnabled()) {
                    //if this is an AA and autoAA is selected
                    if (isAutoFanSupported()) {
                        fanSpeedView.setState(3);
                        sceneItem.aircon.info.fan = FanSpeed.auto;
                    } else {
                        //if this is not an AA then jus set high fan
                        fanSpeedView.setState(2);
                        sceneItem.aircon.info.fan = FanSpeed.high;
                    }
                } else {
                    fanSpeedView.setState(3);
                }
                break;
        }
    }

    /**
     * Handles zone button clicks
     * @param view The clicked button
     * @param sceneItem Scene item with aircon data
     * @param zoneNumber the zone number of the clicked view
     */
    void onZoneClick(View view, SceneItem sceneItem, Integer zoneNumber) {
        // A zone counts as a temperature zone when the live aircon has a non-zero type for it.
        // Otherwise the plus and minus buttons step a percentage value instead of a temperature.
        // Nothing happens when the scene has no entry for this zone number.
        boolean zoneTypeSet = false;
        AirconZone zone = sceneItem.aircon.zones.get(AirconZone.getZoneKey(zoneNumber));
        if (zone != null) {
            // determine if zone has data or its left blank on airconsystem
            synchronized(AppState.class) {
                AppState appState = AppState.getInstance();
                Aircon aircon = appState.getAircon(sceneItemId);
                if (aircon != null) {
                    AirconZone airconZone = aircon.zones.get(AirconZone.getZoneKey(zoneNumber));
                    //if airconZone is not null and zone type is non zero then zone has data and is set
                    if (airconZone != null && airconZone.type != null && !airconZone.type.equals(0)) {
                        zoneTypeSet = true;
                    }
                }
            }

            switch (view.getId()) {
                case R.id.zoneButtonTouchArea:
                    // Tapping a zone body toggles it between open and close, with a null state
                    // treated as open so it closes. The myZone zone cannot be toggled, and nothing
                    // happens while myZone is null.
                    if (sceneItem.aircon.info.myZone != null && !zoneNumber.equals(sceneItem.aircon.info.myZone)) {
                        if (zone.state != null) {
                            if (zone.state.equals(ZoneState.open)) {
                                zone.state = ZoneState.close;
                            } else {
                                zone.state = ZoneState.open;
                            }
                        } else {
                            zone.state = ZoneState.close;
                        }
                        updateZone(sceneItem, zoneNumber);
                    }
                    break;
                // Makes this zone the myZone and opens it if it was closed. The old myZone is
                // redrawn first so its highlight clears, then the new one, whose redraw updates
                // previousMyZone. For example, moving from zone 2 to zone 5 redraws 2, then 5, and
                // previousMyZone becomes 5.
                case R.id.myzone:
                    sceneItem.aircon.info.myZone = zoneNumber;
                    //open the new myzone if its closed
                    if (zone.state!=null && zone.state.equals(ZoneState.close)) {
                        zone.state = ZoneState.open;
                    }

                    if (previousMyZone != 0) {
                        updateZone(sceneItem, previousMyZone);
                    }
                    updateZone(sceneItem, zoneNumber);
                    updateSetTemp(sceneItem);
                    break;
                case R.id.touchAreaZoneMinusButton:
                    // Both the state and the set temperature must be non-null, even for percentage
                    // zones. On a closed zone the first press only opens it.
                    if (zone.state!=null && zone.setTemp!=null) {
                        if (zone.state.equals(ZoneState.close)) {
                            zone.state = ZoneState.open;
                        } else {
                            //if its a zone with temperature sensor then do temperature controls
                            if (zoneTypeSet) {
                                if (zone.setTemp > MIN_TEMP) {
                                    zone.setTemp = zone.setTemp - 1;
                                }
                            } else {
                                //if its a zone with air pressure sensor then do pressure setting
                                if (zone.value > 5) {
                                    zone.value = zone.value - 5;
                                }
                            }
                        }
                        updateZone(sceneItem, zoneNumber);
                        updateSetTemp(sceneItem);
                    }
                    break;
                // Same rules as the minus control: a closed zone first opens, a temperature zone
                // steps up by 1 to at most 32, and a percentage zone steps by 5 while it is below
                // 100, so 95 becomes 100.
                case R.id.touchAreaZonePlusButton:
                    if (zone.state!=null && zone.setTemp!=null) {
                        if (zone.state.equals(ZoneState.close)) {
                            zone.state = ZoneState.open;
                        } else {
                            //if its a zone with temperature sensor then do temperature controls
                            if (zoneTypeSet) {
                                if (zone.setTemp < MAX_TEMP) {
                                    zone.setTemp = zone.setTemp + 1;
                                }
                            } else {
                                //if its a zone with air pressure sensor then do pressure setting
                                if (zone.value < 100) {
                                    zone.value = zone.value + 5;
                                }
                            }
                        }
                        updateZone(sceneItem, zoneNumber);
                        updateSetTemp(sceneItem);
                    }
                    break;
                case R.id.motionsensor:
                    // motionConfig 1 becomes 2, and any other value becomes 1. updateZone shows
                    // the enabled motion icon for every value except 1. A null config is left
                    // unchanged.
                    if (zone.motionConfig!=null) {
                        if (!zone.motionConfig.equals(1)) {
                            zone.motionConfig = 1;
                        } else {
                            zone.motionConfig = 2;
                        }
                        updateZone(sceneItem, zoneNumber);
                    }
                    break;
            }

            // if auto selected then update colour of temperature
            refreshAutoMode(sceneItem);
        }
    }

    /**
     * if auto selected then update colour of temperature
     * @param sceneItem Scene item with aircon data
     */
    private void refreshAutoMode(SceneItem sceneItem) {
        if (AirconMode.myauto.equals(sceneItem.aircon.info.mode)) {
            //if auto mode active update temperature to match mode
            myAutoButton.callOnClick();
        }
    }

    /**
     * Update the state of non power buttons and drawables to show enabled and disabled state
     * @param isOn True if the aircon group is enabled in the scene
     * @param status Power state of the aircon
     */
    private void applyPowerState(boolean isOn, AcState status) {
        // Dims or restores the whole control area for the group's inclusion in the scene. On
        // inclusion, the zones are brought back to full alpha only when the aircon is on;
        // otherwise they keep their previous alpha. The power button and all controls are then
        // enabled or disabled to match.
        if (isOn) {
            //show the non power buttons and drawables
            modeLayout.setAlpha(1.0f);
            modeTitleText.setAlpha(1.0f);
            //show zones layout if aircon is active
            if (status!=null && status==AcState.on) {
                zonesLayout.setAlpha(1.0f);
                zonesTitleText.setAlpha(1.0f);
            }
        } else {
            //hide the non power buttons and drawables
            modeLayout.setAlpha(0.3f);
            modeTitleText.setAlpha(0.3f);
            zonesLayout.setAlpha(0.3f);
            zonesTitleText.setAlpha(0.3f);
        }
        powerButton.setEnabled(isOn);
        setControlsEnabled(isOn);
    }

    /**
     * Set buttons and drawables to reflect if the aircon is on or off
     * @param isOff True if is off
     * @param enabledInScene True if enabled in scene edit
     */
    private void applyOnOffState(boolean isOff, Boolean enabledInScene) {
        // An off aircon shows "--" for the header and every zone temperature, unchecks the mode
        // buttons, hides the fan thumb and zone icons, and disables the controls. An aircon that
        // is on restores alphas and the thumb, leaving colours and texts to the zone and mode
        // updates that already ran.
        if (isOff) {
            //hide everything except the power button and checkbox
            //label
            setTempText.setText("--");
            setSetTempColor(R.color.mode_off_gradient_start);
            //set points
            setTempLayout.setAlpha(0.3f);
            //mode and fan
            coolingButton.setChecked(false);
            heatingButton.setChecked(false);
            currentFanButton.setChecked(false);
            currentDryButton.setChecked(false);
            modeButtonsLayout.setAlpha(0.3f);
            //fan
            fanSpeedView.setThumbVisible(false);
            fanSpeedView.setAlpha(0.3f);
            //zones
            zonesLayout.setAlpha(0.3f);
            zonesTitleText.setAlpha(0.3f);
            // Resets all ten zones, including ones hidden by updateZones, so that a later change
            // in zone count shows no stale colours.
            for (int i=1; i<=10; i++) {
                //background
                zoneNameLayouts.get(i).setBackgroundResource(R.drawable.round_button);
                zoneNameTexts.get(i).setTextColor(itemView.getResources().getColor(R.color.zones_main_text_off_state));
                //minus
                zoneMinusLayouts.get(i).setAlpha(0.5f);
                //plus
                zonePlusLayouts.get(i).setAlpha(0.5f);
                //temp
                zoneTempTexts.get(i).setText("--");
                zoneTempTexts.get(i).setTextColor(itemView.getResources().getColor(R.color.zones_off_text));
                //all zone icons state
                constantZoneMarks.get(i).setVisibility(View.INVISIBLE);
                myZoneMarks.get(i).setVisibility(View.INVISIBLE);
                motionSensorIcons.get(i).setVisibility(View.GONE);
            }

            //fresh air
            freshAirButton.setVisibility(View.INVISIBLE);

            //disable controls when scene off
            setControlsEnabled(false);
        } else {
            //show everything
            //temperature
            setTempLayout.setAlpha(1.0f);
            //modes
            modeButtonsLayout.setAlpha(1.0f);
            // fan
            fanSpeedView.setThumbVisible(true);
            fanSpeedView.setAlpha(1.0f);

            //zone content only if selected for inclusion in scene
            if (enabledInScene!=null && enabledInScene) {
                //only ensure zone background is shown, other state changes happen when zones are updated
                zonesLayout.setAlpha(1.0f);
                zonesTitleText.setAlpha(1.0f);
            }
            //fresh air
            freshAirButton.setVisibility(View.VISIBLE);
            //enable controls when scene on, unless the group is left out of the scene
            setControlsEnabled(enabledInScene == null || enabledInScene);
        }
    }

    /**
     * Drops the fraction with intValue before adding the degree unit string, so 24.7 shows as 24.
     */
    private void setTempText(Float setTemp) {
        String s = Integer.toString(setTemp.intValue()) +
                itemView.getResources().getString(R.string.setToTempUnitDegree);
        setTempText.setText(s);
    }

    /**
     * Redraws one zone tile. Open/close, set temperature, value and motion config come from the
     * scene copy; type, motion sensor presence, name, myZone validity and constant status come
     * from the live aircon. The tile is left untouched when the scene has no entry for this zone.
     */
    private void updateZone(SceneItem sceneItem, int zoneId) {
        boolean zoneTypeSet = false;
        boolean isMyZoneID = false;
        boolean acActive = false;
        boolean zoneConstant = false;
        boolean hasMyZone = false;
        boolean motionSensorPresent = false;
        AirconZone zone = sceneItem.aircon.zones.get(AirconZone.getZoneKey(zoneId));

        if (zone!=null) {
            Integer myZone = sceneItem.aircon.info.myZone;
            if (myZone!=null && myZone.equals(zoneId)) {
                isMyZoneID = true;
                // Records the zone being drawn as myZone, so the next myzone change can clear it.
                previousMyZone = zoneId; //remember this as previous myzone
            }

            AcState acState = sceneItem.aircon.info.state;
            if (acState != null && acState.equals(AcState.on)) {
                acActive = true;
            }

            //get zone type to decide if we wanna show set temp or not
            synchronized(AppState.class) {
                AppState appState = AppState.getInstance();
                Aircon aircon = appState.getAircon(sceneItemId);
                if (aircon != null) {
                    // determine if a valid myzone is set on this aircon system
                    if (aircon.info.myZone != null && aircon.info.myZone >= 1 && aircon.info.myZone <= 10) {
                        hasMyZone = true;
                    }

                    AirconZone airconZone = aircon.zones.get(AirconZone.getZoneKey(zoneId));
                    if (airconZone!=null) {
                        if (airconZone.type != null && !airconZone.type.equals(0)) {
                            zoneTypeSet = true;
                        }

                        if (airconZone.motion != null && !airconZone.motion.equals(0)) {
                            motionSensorPresent = true;
                        }

                        if (airconZone.name!=null) {
                            zoneNameTexts.get(zoneId).setText(airconZone.name);
                        }
                    }
                    zoneConstant = aircon.isZoneConstant(zoneId);
                }
            }

            // update icon in the top right for following states
            if (zoneTypeSet && hasMyZone && isMyZoneID) {
                //myzone configured so indicate item as myzone
                constantZoneMarks.get(zoneId).setImageResource(R.drawable.myzone_icon_white);
                constantZoneMarks.get(zoneId).setVisibility(View.VISIBLE);
            } else {
                if (zoneConstant) {
                    // indicate item as constant zone
                    if (zone.state!=null) {
                        if (acActive) {
                            //aircon is on so check if zone is open or closed
                            if (zone.state.equals(ZoneState.open)) {
                                constantZoneMarks.get(zoneId).setImageResource(R.drawable.constant_zone_icon_white);
                            } else {
                                constantZoneMarks.get(zoneId).setImageResource(R.drawable.constant_zone_icon_grey);
                            }
                        } else {
                            //must be off so close zone but set constant
                            constantZoneMarks.get(zoneId).setImageResource(R.drawable.constant_zone_icon_grey);
                        }
                    }
                    constantZoneMarks.get(zoneId).setVisibility(View.VISIBLE);
                } else {
                    // remove constant zone icon
                    constantZoneMarks.get(zoneId).setVisibility(View.INVISIBLE);
                }
            }

            //myzone marks
            if (zoneTypeSet) {
                // then the def needs to exist for my zone icon to be relevant
                if (hasMyZone) {
                    // my zone has been found on this aircon system
                    if (isMyZoneID) {
                        //show enabled myzone icon
                        myZoneMarks.get(zoneId).setImageResource(R.drawable.myzoneenabled);
                    } else {
                        //show plain myzone icon
                        myZoneMarks.get(zoneId).setImageResource(R.drawable.myzonedisabled);
                    }
                    myZoneMarks.get(zoneId).setVisibility(View.VISIBLE);
                } else {
                    // remove zone as there is no such myzone on this aircon system
                    myZoneMarks.get(zoneId).setVisibility(View.INVISIBLE);
                }
            } else {
                //the zone exists in the data model, but is empty so remove myzone icon
                myZoneMarks.get(zoneId).setVisibility(View.INVISIBLE);
            }

            //update the zone state
            if (zone.state!=null) {
                // test if zone is open or myzone
                if (zone.state.equals(ZoneState.open) || isMyZoneID) {
                    // The colour mode defaults to cool. In myauto it becomes the mode myauto is
                    // mapped to on the live aircon; otherwise it is the scene's own mode when set.
                    AirconMode currentMode = AirconMode.cool;
                    //lets check if its a myauto mode, if so lets pull out the mode currently mapped
                    if (AirconMode.myauto.equals(sceneItem.aircon.info.mode)) {
                        currentMode = getCurrentMode();
                    } else {
                        if (sceneItem.aircon.info.mode!=null) {
                            currentMode = sceneItem.aircon.info.mode;
                        }
                    }

                    // test if zone is myzone
                    if (isMyZoneID) {
                        if (acActive) {
                            // fill the zone icon with color of the corresponding mode
                            switch (currentMode) {
                                case cool:
                                    zoneNameLayouts.get(zoneId).setBackgroundResource(R.drawable.round_dark_blue_button);
                                    break;
                                case heat:
                                    zoneNameLayouts.get(zoneId).setBackgroundResource(R.drawable.round_dark_orange_button);
                                    break;
                                case dry:
                                    zoneNameLayouts.get(zoneId).setBackgroundResource(R.drawable.round_dark_purple_button);
                                    break;
                                case vent:
                                    zoneNameLayouts.get(zoneId).setBackgroundResource(R.drawable.round_dark_green_button);
                                    break;
                                default:
                                    zoneNameLayouts.get(zoneId).setBackgroundResource(R.drawable.round_dark_blue_button);
                                    break;
                            }
                        } else {
                            // if aircon is off for some reason? , fill zone with a dark grey color
                            zoneNameLayouts.get(zoneId).setBackgroundResource(R.drawable.round_dark_grey_button);
                        }
                    } else {
                        // fill the background with color of corresponding mode
                        if (acActive) {
                            switch (currentMode) {
                                case cool:
                                    zoneNameLayouts.get(zoneId).setBackgroundResource(R.drawable.round_blue_button_pressed);
                                    break;
                                case heat:
                                    zoneNameLayouts.get(zoneId).setBackgroundResource(R.drawable.round_orange_button_pressed);
                                    break;
                                case vent:
                                    zoneNameLayouts.get(zoneId).setBackgroundResource(R.drawable.round_green_button_pressed);
                                    break;
                                case dry:
                                    zoneNameLayouts.get(zoneId).setBackgroundResource(R.drawable.round_purple_button_pressed);
                                    break;
                                default:
                                    zoneNameLayouts.get(zoneId).setBackgroundResource(R.drawable.round_blue_button_pressed);
                                    break;
                            }
                        } else {
                            //if its not an active aircon then just render as a white background
                            zoneNameLayouts.get(zoneId).setBackgroundResource(R.drawable.round_button_pressed);
                        }
                    }

                    //if aircon active display all zones in white else if disabled zone show it in a dark
                    //grey color
                    if (acActive) {
                        zoneNameTexts.get(zoneId).setTextColor(itemView.getResources().getColor(R.color.zones_main_text));
                    } else if (isMyZoneID) {
                        zoneNameTexts.get(zoneId).setTextColor(itemView.getResources().getColor(R.color.zones_main_text));
                    } else {
                        zoneNameTexts.get(zoneId).setTextColor(itemView.getResources().getColor(R.color.zones_main_text_off_state));
                    }

                    String tempLabel;
                    //if this zone type is set then get from settemp instead of value
                    if (zoneTypeSet) {
                        if (zone.setTemp!=null) {
                            tempLabel = Integer.toString(zone.setTemp.intValue()) + itemView.getResources().getString(R.string.setToTempUnitDegree);
                        } else {
                            tempLabel = Integer.toString(AirconZone.DEFAULT_SETTEMP.intValue()) + itemView.getResources().getString(R.string.setToTempUnitDegree);
                        }
                    } else {
                        if (zone.value!=null) {
                            tempLabel = Integer.toString(zone.value) + itemView.getResources().getString(R.string.percentString);
                        } else {
                            tempLabel = Integer.toString(5) + itemView.getResources().getString(R.string.percentString);
                        }
                    }
                    zoneTempTexts.get(zoneId).setText(tempLabel);
                    zoneTempTexts.get(zoneId).setTextColor(itemView.getResources().getColor(R.color.darkgrey));

                    //show all zone minus buttons in enabled state
                    zoneMinusLayouts.get(zoneId).setVisibility(View.VISIBLE);
                    zoneMinusLayouts.get(zoneId).setAlpha(1.0f);

                    zonePlusLayouts.get(zoneId).setVisibility(View.VISIBLE);
                    zonePlusLayouts.get(zoneId).setAlpha(1.0f);

                    zonePlusIcons.get(zoneId).setVisibility(View.VISIBLE);
                    zoneMinusLayouts.get(zoneId).setBackgroundResource(R.drawable.round_button);
                    zonePlusLayouts.get(zoneId).setBackgroundResource(R.drawable.round_button);
                } else {
                    // set take out color from the zone icon
                    zoneNameLayouts.get(zoneId).setBackgroundResource(R.drawable.round_button);
                    zoneNameTexts.get(zoneId).setTextColor(itemView.getResources().getColor(R.color.zones_main_text_off_state));

                    //show all zone minus buttons in disabled state
                    zoneMinusLayouts.get(zoneId).setAlpha(0.5f);
                    //show all zone plus buttons in disabled state
                    zonePlusLayouts.get(zoneId).setAlpha(0.5f);

                    zoneTempTexts.get(zoneId).setText(itemView.getResources().getString(R.string.offString));
                    zoneTempTexts.get(zoneId).setTextColor(itemView.getResources().getColor(R.color.zones_off_text));
                }
            }

            // motion sensor icon for this zone
            ImageView motionSensorView = motionSensorIcons.get(zoneId);

            // The motion icon is used only on myair5 and myair4 package builds, and only for
            // temperature zones whose live data reports a motion sensor. Other cases hide it,
            // keeping its space on those builds and removing it elsewhere.
            if (ActivityMain.getAppPackage().contains("myair5") || ActivityMain.getAppPackage().contains("myair4")) {
                //only display motion sensor info if zone type is configured and zone has a motion sensor
                if (zoneTypeSet && motionSensorPresent) {
                    //ensure that motion sensor for this zone is visible
                    if (motionSensorView.getVisibility() != View.VISIBLE)
                        motionSensorView.setVisibility(View.VISIBLE);

                    if (zone.motionConfig != null) {
                        if (!zone.motionConfig.equals(1)) {
                            motionSensorView.setImageResource(R.drawable.motionenabled);
                        } else {
                            motionSensorView.setImageResource(R.drawable.motiondisabled);
                        }
                    }
                } else {
                    // hide the motion sensor icon but keep its space
                    if (motionSensorView.getVisibility() != View.INVISIBLE) {
                        motionSensorView.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                //not a myair4 or myair5 build, so hide the motion sensor buttons
                motionSensorView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets button color and logos for selected mode
     * @param currentMode The selected aircon mode
     */
    private void updateModeButtons(AirconMode currentMode) {
        // Checks the button matching the mode and picks the header colour. Because the mode is a
        // single value only one block matches, and that block's colour wins; any mode other than
        // cool first sets the off colour in the cool block. For example, heat checks only the
        // heating button and uses the heat colour.
        powerButton.setModeNoAnimation(currentMode);
        int setTempColor;
        if (currentMode == AirconMode.cool) {
            coolingButton.setChecked(true);
            setTempColor = R.color.cool;
        } else {
            coolingButton.setChecked(false);
            setTempColor = R.color.mode_off_gradient_start;
        }
        if (currentMode == AirconMode.heat){
            heatingButton.setChecked(true);
            setTempColor = R.color.heat;
        } else {
            heatingButton.setChecked(false);
        }

        if (currentMode == AirconMode.vent){
            currentFanButton.setChecked(true);
            setTempColor = R.color.fan;
        } else {
            currentFanButton.setChecked(false);
        }

        if (currentMode == AirconMode.dry) {
            currentDryButton.setChecked(true);
            setTempColor = R.color.dry;
        } else {
            currentDryButton.setChecked(false);
        }

        // In myauto the power button and header colour follow the mode myauto is mapped to, with
        // cool as the fallback.
        if (currentMode == AirconMode.myauto) {
            powerButton.setMode(getCurrentMode());
            myAutoButton.setChecked(true);
            switch(getCurrentMode()) {
                case heat:
                    setTempColor = R.color.heat;
                    break;
                case vent:
                    setTempColor = R.color.fan;
                    break;
                case dry:
                    setTempColor = R.color.dry;
                    break;
                default:
                    setTempColor = R.color.cool;
            }

            //if myauto is not available, wait and then select cooling mode
            if (myAutoButton.getVisibility()==View.GONE) {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        coolingButton.callOnClick();
                    }
                }, 100);
            }

        } else {
            myAutoButton.setChecked(false);
        }
        // Only an aircon that is on gets the coloured mode styles and the mode-coloured header,
        // and the myAuto background shows the mapped mode. Otherwise every mode button gets the
        // grey styling and the header gets the off colour.
        if (powerButton.getState()==1)
        {
            setSetTempColor(setTempColor);
            coolingButton.setBackgroundResource(R.drawable.left_blue_button);
            coolingButton.setTextColor(ResourcesCompat.getColorStateList(itemView.getResources(), R.color.mode_text_colors, null));
            heatingButton.setBackgroundResource(R.drawable.mode_heating_button);
            heatingButton.setTextColor(ResourcesCompat.getColorStateList(itemView.getResources(), R.color.mode_text_colors, null));
            fanFourModeButton.setBackgroundResource(R.drawable.mode_fan_button);
            fanFourModeButton.setTextColor(ResourcesCompat.getColorStateList(itemView.getResources(), R.color.mode_text_colors, null));
            fanThreeModeButton.setBackgroundResource(R.drawable.right_green_button);
            fanThreeModeButton.setTextColor(ResourcesCompat.getColorStateList(itemView.getResources(), R.color.mode_text_colors, null));
            dryFiveModeButton.setBackgroundResource(R.drawable.mode_dry_middle_button);
            dryFiveModeButton.setTextColor(ResourcesCompat.getColorStateList(itemView.getResources(), R.color.mode_text_colors, null));
            dryButton.setBackgroundResource(R.drawable.mode_dry_button);
            dryButton.setTextColor(ResourcesCompat.getColorStateList(itemView.getResources(), R.color.mode_text_colors, null));
            switch(getCurrentMode()) {
                case cool:
                    myAutoButton.setBackgroundResource(R.drawable.mode_my_auto_cooling_button);
                    break;
                case heat:
                    myAutoButton.setBackgroundResource(R.drawable.mode_my_auto_heating_button);
                    break;
                case vent:
                    myAutoButton.setBackgroundResource(R.drawable.mode_my_auto_fan_button);
                    break;
                case dry:
                    myAutoButton.setBackgroundResource(R.drawable.mode_my_auto_dry_button);
                    break;
                default:
                    myAutoButton.setBackgroundResource(R.drawable.mode_my_auto_cooling_button);
            }
            myAutoButton.setTextColor(ResourcesCompat.getColorStateList(itemView.getResources(), R.color.mode_text_colors, null));
        } else {
            setSetTempColor(R.color.mode_off_gradient_start);
            coolingButton.setBackgroundResource(R.drawable.left_button);
            coolingButton.setTextColor(ResourcesCompat.getColor(itemView.getResources(), R.color.darkgrey, null));
            heatingButton.setBackgroundResource(R.drawable.middle_button);
            heatingButton.setTextColor(ResourcesCompat.getColor(itemView.getResources(), R.color.darkgrey, null));
            fanFourModeButton.setBackgroundResource(R.drawable.middle_button);
            fanFourModeButton.setTextColor(ResourcesCompat.getColor(itemView.getResources(), R.color.darkgrey, null));
            fanThreeModeButton.setBackgroundResource(R.drawable.right_button);
            fanThreeModeButton.setTextColor(ResourcesCompat.getColor(itemView.getResources(), R.color.darkgrey, null));
            dryFiveModeButton.setBackgroundResource(R.drawable.mode_dry_middle_button);
            dryFiveModeButton.setTextColor(ResourcesCompat.getColorStateList(itemView.getResources(), R.color.darkgrey, null));
            dryButton.setBackgroundResource(R.drawable.mode_dry_button);
            dryButton.setTextColor(ResourcesCompat.getColorStateList(itemView.getResources(), R.color.darkgrey, null));
            myAutoButton.setBackgroundResource(R.drawable.right_button);
            myAutoButton.setTextColor(ResourcesCompat.getColorStateList(itemView.getResources(), R.color.darkgrey, null));
        }
    }

    /**
     * Finds one zone's sub-views in its layout and stores each in the matching table under zoneId.
     * It tags the tappable views with zoneId so onClick can route them to onZoneClick, and links
     * each plus/minus touch area to the layout that shows its button look.
     */
    private void bindZoneViews(View view, int zoneId, int linearLayoutId) {
        LinearLayout linearLayout = view.findViewById(linearLayoutId);
        zoneLayouts.append(zoneId, linearLayout);

        //zone main icon layout
        RelativeLayout mainIconLayout = linearLayout.findViewById(R.id.zonename);
        mainIconLayout.setTag(zoneId);
        zoneNameLayouts.append(zoneId, mainIconLayout);

        //large touch area
        Button zoneTouchButton = linearLayout.findViewById(R.id.zoneButtonTouchArea);
        zoneTouchButton.setTag(zoneId);
        zoneTouchButton.setOnClickListener(this);
        zoneTouchAreas.append(zoneId, zoneTouchButton);

        // zone name text
        TextView zoneName = linearLayout.findViewById(R.id.zonenametxt);
        zoneNameTexts.append(zoneId, zoneName);

        //set temperature
        TextView zoneTemp = linearLayout.findViewById(R.id.zoneTemp);
        zoneTemp.setTag(zoneId);
        zoneTempTexts.append(zoneId, zoneTemp);

        //minus button
        LinearLayout zoneMinusLayout = linearLayout.findViewById(R.id.zoneminus);
        zoneMinusLayout.setTag(zoneId);
        zoneMinusLayouts.append(zoneId, zoneMinusLayout);
        //minus icon
        ImageView zoneMinusIcon = linearLayout.findViewById(R.id.zoneminustxt);
        zoneMinusIcons.append(zoneId, zoneMinusIcon);
        //plus button
        LinearLayout zonePlusLayout = linearLayout.findViewById(R.id.zoneplus);
        zonePlusLayout.setTag(zoneId);
        zonePlusLayouts.append(zoneId, zonePlusLayout);
        //plus icon
        ImageView zonePlusIcon = linearLayout.findViewById(R.id.zoneplustxt);
        zonePlusIcons.append(zoneId, zonePlusIcon);
        //separator
        View zoneSeparator = linearLayout.findViewById(R.id.zoneseparator);
        zoneSeparator.setTag(zoneId);
        zoneSeparators.append(zoneId, zoneSeparator);
        ImageView zoneMark = linearLayout.findViewById(R.id.imgConstantMyZoneMark);
        zoneMark.setTag(zoneId);
        // The constant mark starts invisible and the motion icon starts GONE, so a zone that
        // updateZone never draws shows neither.
        zoneMark.setVisibility(View.INVISIBLE);
        constantZoneMarks.append(zoneId, zoneMark);
        ImageView motionSensorIcon = linearLayout.findViewById(R.id.motionsensor);
        motionSensorIcon.setTag(zoneId);
        motionSensorIcon.setOnClickListener(this);
        motionSensorIcon.setVisibility(View.GONE);
        motionSensorIcons.append(zoneId, motionSensorIcon);
        ImageView myZoneMark = linearLayout.findViewById(R.id.myzone);
        myZoneMark.setTag(zoneId);
        myZoneMark.setOnClickListener(this);
        myZoneMarks.append(zoneId, myZoneMark);
        ViewUserTouchArea touchAreaMinusControl = linearLayout.findViewById(R.id.touchAreaZoneMinusButton);
        touchAreaMinusControl.setTag(zoneId);
        touchAreaMinusControl.setOnClickListener(this);
        touchAreaMinusControl.setButtonLookLayout(zoneMinusLayout);
        zoneMinusTouchAreas.append(zoneId, touchAreaMinusControl);
        ViewUserTouchArea touchAreaPlusControl = linearLayout.findViewById(R.id.touchAreaZonePlusButton);
        touchAreaPlusControl.setTag(zoneId);
        touchAreaPlusControl.setOnClickListener(this);
        touchAreaPlusControl.setButtonLookLayout(zonePlusLayout);
        zonePlusTouchAreas.append(zoneId, touchAreaPlusControl);
    }

    /**
     * Called when the holder is recycled; it releases nothing, so the listeners and sceneItemId
     * stay in place until the next bind replaces the id.
     */
    public void onRecycle() {

    }

}
