/*
 * Provides the screen for editing the scene held in AppState's SceneStore.editSceneData: its name,
 * active days, start and aircon stop times, timer on/off, my time flag, and which lights, things,
 * aircons and monitors it controls. onCreateView inflates the views, points sceneItems at the
 * store's own itemsAndGroupsForScene list and posts InitTask to fill it, then onResume copies the
 * edit scene into the widgets and may open the tabs selection dialog. Run now and Continue copy
 * the enabled items into the scene with buildSceneFromItems, refuse an empty scene, then save. The
 * store is read and written inside synchronized (AppState.class) blocks, and a shared static
 * Handler delays the fill, repopulate and scroll hint tasks.
 */
package com.renrilin.advantage.lights;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrilin.advantage.ActiveFragmentHelper;
import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.aircon.AirconUtils;
import com.renrilin.advantage.aircon.ViewUserTouchArea;
import com.renrilin.advantage.enums.AcState;
import com.renrilin.advantage.model.DataAircon;
import com.renrilin.advantage.model.DataAirconInfo;
import com.renrilin.advantage.model.DataLight;
import com.renrilin.advantage.model.DataMonitor;
import com.renrilin.advantage.model.DataThing;
import com.renrilin.advantage.model.LightScenes;
import com.renrilin.advantage.model.MasterSceneId;
import com.renrilin.advantage.model.Scene;
import com.renrilin.advantage.model.SceneItem;
import com.renrilin.advantage.model.SceneStore;
import com.renrilin.advantage.scenes.SceneItemsAdapter;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;
import com.google.android.material.snackbar.Snackbar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Serves as the click listener for its own buttons and for the buttons of its dialogs, all
 * dispatched by view id in onClick, and as the time changed listener for both pickers in the time
 * dialog.
 */
public class SceneEditFragment extends BaseFragment  implements View.OnClickListener, TimePicker.OnTimeChangedListener {
    private static final String logTag = SceneEditFragment.class.getName();

    private TextView setTimeText;
    private LinearLayout setTimeLayout;
    /**
     * Created with the fragment so the same instance is passed to registerReceiver in onResume and
     * unregisterReceiver in onPause.
     */
    private final SunsetReceiver sunsetReceiver = new SunsetReceiver(this);

    private Dialog dialog;
    private ToggleButton[] dayButtons;
    private ToggleButton enableButton;
    private ToggleButton disableButton;
    private CheckBox myTimeCheckBox;
    private View paddingView;
    private TextView sunsetTimeText;
    private LightsInSceneEditRecyclerView lightsRecyclerView;
    private SceneItemsAdapter adapter;
    /**
     * The three runnables are created once per fragment so the handler can cancel a specific one
     * by identity, as removeCallbacks(scrollHintRunnable) does in onClick.
     */
    private final InitTask initRunnable = new InitTask();
    private final RepopulateTask repopulateRunnable = new RepopulateTask();
    private final ScrollHintTask scrollHintRunnable = new ScrollHintTask(this);
    /**
     * Replaced in onCreateView by the store's itemsAndGroupsForScene list itself, so clearing it
     * here also clears the store's list and the adapter reads the same object.
     */
    private ArrayList<SceneItem> sceneItems = new ArrayList<>();
    /**
     * Static, so every instance of this fragment shares it; removeCallbacksAndMessages(null)
     * cancels pending posts from any instance. The no-argument constructor binds it to the looper
     * of the thread that initialises the class.
     */
    private static final Handler handler = new Handler();
    private static Snackbar snackbar;
    private TextView scrollForMoreText;
    /**
     * Fades the scroll hint from fully transparent to fully opaque; ScrollHintTask sets its
     * duration and repeat mode before starting it.
     */
    final private Animation blinkAnimation = new AlphaAnimation(0.0f, 1.0f);

    /**
     * Monday comes first, so button index i gets tag i+1 (Monday 1 to Sunday 7); the activeDays
     * bit for a tag is tag % 7, which puts Sunday at bit 0 and Saturday at bit 6.
     */
    static final private int[] dayButtonIds = {R.id.btnMonday, R.id.btnTuesday, R.id.btnWednesday, R.id.btnThursday, R.id.btnFriday, R.id.btnSaturday , R.id.btnSunday};
    private LinearLayout noLocationLayout;
    private LinearLayout planDaysLayout;
    private LinearLayout sunsetTimeLayout;
    private LinearLayout myTimeLayout;
    private LinearLayout myTimePaddingLayout;
    private ConstraintLayout startStopTimeLayout;
    private EditText nameEditText;
    private ToggleButton helpToggle;
    private LinearLayout helpWebViewLayout;
    private WebView helpWebView;
    private View deleteButtonLayout;
    private ConstraintLayout tabsSelectionLayout;
    private View deleteButtonSpace;
    private Dialog tabsSelectionDialog;
    private Dialog timePickerDialog;
    private ViewUserTouchArea startStopTimeTouchArea;
    private TextView startTimeText;
    private TextView airconStopTimeText;
    private TextView airconStopLabel;

    /**
     * Nulls the field after dismissing so later checks and callers see that no popup is open.
     */
    private void dismissPopupDialog(){
        if(dialog != null) {
            dialog.dismiss();
            dialog= null;
        }
    }

    private void hidePopupDialog() {
        dismissPopupDialog();
    }

    private void dismissTabsSelectionDialog(){
        if(tabsSelectionDialog != null) {
            tabsSelectionDialog.dismiss();
            tabsSelectionDialog= null;
        }
    }

    private void dismissTimePickerDialog(){
        if(timePickerDialog != null) {
            timePickerDialog.dismiss();
            timePickerDialog= null;
        }
    }


    /**
     * Reuses the snapshot edit layout as a delete confirmation: the delete button is shown, the
     * edit program button hidden, and the delete action is wired only while editSceneData is
     * non-null, so otherwise only cancel works.
     */
    private void showDeleteSceneDialog(){
        // Closes any earlier popup first, since the dialog field holds only one dialog at a time.
        dismissPopupDialog();

        dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_snapshot_edit);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        TextView title = dialog.findViewById(R.id.dialog_title);
        title.setText("delete scene");

        synchronized (AppState.class) {
            if (AppState.getInstance().stores.sceneStore.editSceneData != null) {

                Button deleteButton = dialog.findViewById(R.id.btnDelete);
                deleteButton.setVisibility(View.VISIBLE);

                Button editButton = dialog.findViewById(R.id.btnEditProgram);
                editButton.setVisibility(View.GONE);

                TextView confirmationText = dialog.findViewById(R.id.renameDescription);
                confirmationText.setText("are you sure?");

                deleteButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // The dialog is closed before deleting, so it is gone even if the scene is
                        // not found.
                        hidePopupDialog();

                        synchronized (AppState.class) {
                            AppState appState = AppState.getInstance();

                            // Deletes only when the edited scene's id is still a key in myScenes;
                            // otherwise the click just closes the dialog and navigates.
                            if (appState.data.myScenes.scenes.containsKey(appState.stores.sceneStore.editSceneData.id)) {
                                deleteScene(appState.stores.sceneStore.editSceneData);
                            }

                        }
                        // navigate to program listing
                        String activeFragmentName = ActiveFragmentHelper.getActiveFragmentName(getContext());
                        // Returns to the list that matches the active fragment name; if none of
                        // the three names match, the screen stays where it is.
                        if (activeFragmentName.contains("FragmentLights")) {
                            AppUtils.showFragment(getActivity(), "FragmentLightsScenes", 0);
                        }else if (activeFragmentName.contains("FragmentThings")) {
                            AppUtils.showFragment(getActivity(), "FragmentThingsScenes", 0);
                        }else if (activeFragmentName.contains("FragmentPrograms")) {
                            AppUtils.showFragment(getActivity(), "FragmentPrograms", 0);
                        }
                    }
                });
            }
        }

        View btn = dialog.findViewById(R.id.btnCancel);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                hidePopupDialog();
            }
        });

        // The user must leave through delete or cancel; a tap outside does not close it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }


    /**
     * Lets the user pick which of the four item groups the scene controls; the choice is applied
     * only when the ok button reaches onClick.
     */
    private void showTabsSelectionDialog(){

        // only show if not showing already
        if(tabsSelectionDialog != null && tabsSelectionDialog.isShowing()) return;

        tabsSelectionDialog = new Dialog(getContext());
        tabsSelectionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        tabsSelectionDialog.setContentView(R.layout.dialog_scene_tabs_selection);
        tabsSelectionDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        TextView title = tabsSelectionDialog.findViewById(R.id.dialog_title);
        title.setText("edit scene");

        Button okButton = tabsSelectionDialog.findViewById(R.id.buttonAddSceneTabsSelection);
        okButton.setText("ok");
        okButton.setOnClickListener(this);

        View btn = tabsSelectionDialog.findViewById(R.id.buttonBackSceneTabsSelection);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dismissTabsSelectionDialog();
            }
        });

        View helpBtn = tabsSelectionDialog.findViewById(R.id.buttonHelpSceneTabsSelection);
        helpBtn.setVisibility(View.GONE);

        CheckBox myPlaceCheckBox = tabsSelectionDialog.findViewById(R.id.myplaceCheckboxSceneTabsSelection);
        CheckBox myAirCheckBox = tabsSelectionDialog.findViewById(R.id.myairCheckboxSceneTabsSelection);
        CheckBox myLightsCheckBox = tabsSelectionDialog.findViewById(R.id.mylightsCheckboxSceneTabsSelection);
        CheckBox monitorsCheckBox = tabsSelectionDialog.findViewById(R.id.monitorsCheckboxSceneTabsSelection);

        synchronized (AppState.class) {
            AppState appState = AppState.getInstance();
            SceneStore store = appState.stores.sceneStore;
            // The checkboxes start from the selection already stored, so reopening the dialog
            // shows the current choice.
            myPlaceCheckBox.setChecked(store.myPlaceSelected);

            myAirCheckBox.setChecked(store.myAirSelected);

            myLightsCheckBox.setChecked(store.myLightsSelected);

            monitorsCheckBox.setChecked(store.monitorsSelected);

            // switch to be opposite current state as we wish to either enable/disable all the items in main list
            // i.e. if myplace is currently unchecked then we wish to short term add uncheck it which means the
            // main SceneStore.repopulate function needs to set all the items to GONE/invisible
            store.disableAllMyPlaceItemsOnRepopulate = !store.myPlaceSelected;
            // These flags are written as soon as the dialog opens, before the user picks anything,
            // and stay set if the dialog is closed with back.
            store.enableAllMyAirItemsOnRepopulate = !store.myAirSelected;
            store.enableAllMyLightsItemsOnRepopulate = !store.myLightsSelected;
            store.disableAllMonitorsItemsOnRepopulate = !store.monitorsSelected;

            // system might not have either of these types so hide the checkbox if this is so
            boolean hasAircon = appState.data.system.hasAircons != null && appState.data.system.hasAircons;
            boolean hasLights = appState.data.system.hasLights != null && appState.data.system.hasLights;
            // A system with things lights counts as having lights even when hasLights is false.
            if(appState.data.system.hasThingsLight!=null && appState.data.system.hasThingsLight) hasLights = true;
            boolean hasThings = appState.data.system.hasThingsBOG != null && appState.data.system.hasThingsBOG;
            boolean hasMonitors = appState.data.myMonitors.monitors.size() > 0;
            if(!hasAircon) tabsSelectionDialog.findViewById(R.id.myairCheckboxLayoutSceneTabsSelection).setVisibility(View.GONE);
            // A row is also hidden when the app lacks the matching feature; the hidden checkbox
            // keeps the stored checked state and is still read when ok is pressed.
            if(!hasLights || !AppUtils.hasFeature(AppUtils.Feature.MY_LIGHTS)) tabsSelectionDialog.findViewById(R.id.mylightsCheckboxLayoutSceneTabsSelection).setVisibility(View.GONE);
            if(!hasThings || !AppUtils.hasFeature(AppUtils.Feature.MY_PLACE)) tabsSelectionDialog.findViewById(R.id.myplaceCheckboxLayoutSceneTabsSelection).setVisibility(View.GONE);
            // Monitors are offered only when at least one monitor exists in myMonitors.
            if(!hasMonitors) tabsSelectionDialog.findViewById(R.id.monitorsCheckboxLayoutSceneTabsSelection).setVisibility(View.GONE);


            // setup listeners so the complete label gets e valid click for the checkbox
            tabsSelectionDialog.findViewById(R.id.myplaceCheckboxTouchAreaSceneTabsSelection).setOnClickListener(this);

            tabsSelectionDialog.findViewById(R.id.myairCheckboxTouchAreaSceneTabsSelection).setOnClickListener(this);

            tabsSelectionDialog.findViewById(R.id.mylightsCheckboxTouchAreaSceneTabsSelection).setOnClickListener(this);

            tabsSelectionDialog.findViewById(R.id.monitorsCheckboxTouchAreaSceneTabsSelection).setOnClickListener(this);


        }

        tabsSelectionDialog.setCanceledOnTouchOutside(false);
        tabsSelectionDialog.show();

    }


    /**
     * Shows start and aircon stop pickers in quarter hour steps: the minute picker holds an index
     * 0 to 3 that is multiplied by 15 when read back in onClick.
     */
    private void showTimePickerDialog(){

        // only show if not showing already
        if(timePickerDialog != null && timePickerDialog.isShowing()) return;

        timePickerDialog = new Dialog(getContext());
        timePickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        timePickerDialog.setContentView(R.layout.dialog_scene_time_picker);
        timePickerDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);


        TimePicker startTimePicker = timePickerDialog.findViewById(R.id.tpSceneStart);
        AppUtils.setupTimePicker(startTimePicker);
        // Both pickers report to onTimeChanged, which keeps the next day note in step while the
        // user scrolls.
        startTimePicker.setOnTimeChangedListener(this);

        TimePicker airconStopTimePicker = timePickerDialog.findViewById(R.id.tpAirconStop);
        AppUtils.setupTimePicker(airconStopTimePicker);
        airconStopTimePicker.setOnTimeChangedListener(this);


        // buttons
        View btn = timePickerDialog.findViewById(R.id.buttonOkSceneTimePicker);
        btn.setOnClickListener(this);

        btn = timePickerDialog.findViewById(R.id.buttonCancelSceneTimePicker);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dismissTimePickerDialog();
            }
        });



        TextView nextDayText = timePickerDialog.findViewById(R.id.airconStopNextDayInfoText);
        TextView label = timePickerDialog.findViewById(R.id.airconStopTitleText); // change label depending on appType
        // With any of these features present the stop time applies to aircons only, so the label
        // says so.
        if(AppUtils.hasFeature(AppUtils.Feature.EVENTS) || AppUtils.hasFeature(AppUtils.Feature.MY_PLACE) || AppUtils.hasFeature(AppUtils.Feature.MY_LIGHTS)){
            label.setText("Stop time:\n(aircon only)");
        }else{
            label.setText("Stop time:");
        }
        Group airconGroup = timePickerDialog.findViewById(R.id.airconStopGroup);

        synchronized (AppState.class) {
            AppState appState = AppState.getInstance();
            SceneStore store = appState.stores.sceneStore;
            startTimePicker.setCurrentHour(store.editSceneData.startTime / 60);
            // Minutes become a quarter index: startTime 570 (9:30) gives hour 570 / 60 = 9 and
            // index 570 % 60 / 15 = 2; reading back gives 9 * 60 + 2 * 15 = 570.
            startTimePicker.setCurrentMinute(store.editSceneData.startTime % 60/15);
            airconStopTimePicker.setCurrentHour(store.editSceneData.airconStopTime / 60);
            airconStopTimePicker.setCurrentMinute(store.editSceneData.airconStopTime % 60/15);

            // A stop time at or before the start is taken as next day; start 1320 (22:00) with
            // stop 360 (06:00) shows the note, and equal times show it too.
            if(store.editSceneData.airconStopTime <= store.editSceneData.startTime){
                nextDayText.setVisibility(View.VISIBLE);
            }else{
                nextDayText.setVisibility(View.INVISIBLE);
            }

            // only show the aircon stop time if my air is selected
            if(!store.myAirSelected || AirconUtils.hidesAirconStopTime(appState.getCurrentAircon())){
                airconGroup.setVisibility(View.GONE);
                nextDayText.setVisibility(View.GONE);
            }
        }

        timePickerDialog.setCanceledOnTouchOutside(false);
        timePickerDialog.show();
    }

    @Override
    public void onPause() {
        super.onPause();

        // onPause() undoes state set up for this screen: it pauses the adapter, restores ADJUST_RESIZE,
        // closes dialogs and unregisters the sunset receiver. onResume() re-pauses and re-registers, so
        // the two must stay paired.
        adapter.pause();

        // Undoes the SOFT_INPUT_ADJUST_NOTHING set in onCreateView, so other screens resize for
        // the keyboard again.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        if(dialog != null) {
            dialog.dismiss();
        }

        // Both helpers also null their fields, so a show call after resume builds new dialogs
        // instead of returning early.
        dismissTimePickerDialog();
        dismissTabsSelectionDialog();

        if(snackbar!=null) {
            snackbar.dismiss();
            snackbar = null;
        }
        // Only the toggle is reset here. ActivityMain.sceneTimeShown keeps the user's choice, and
        // onResume() restores the toggle from it.
        helpToggle.setChecked(false);

        try {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(sunsetReceiver);
        } catch (IllegalArgumentException e){
            AppUtils.logException(e);
        }// will throw error if not registered
    }

    /**
     * Copies the edit scene into the widgets each time the screen becomes active, picks the help
     * page and may ask which item groups to include, all under the AppState lock.
     */
    @Override
    public void onResume() {
        super.onResume();

        adapter.resume();

        // Registered here and unregistered in onPause(). The receiver only keeps a weak reference, so it
        // does not keep this fragment alive.
        IntentFilter filter = new IntentFilter("com.renrilin.advantage.lightSunsetTimeUpdate");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(sunsetReceiver, filter); // setup broadcaster

        // update in case sunset time has changed since loading this fragment
        synchronized (AppState.class) {
            AppState appState = AppState.getInstance();
            SceneStore store = appState.stores.sceneStore;

            // INVISIBLE keeps the space of the tabs button, so the layout does not shift on
            // single-tab systems.
            if(store.oneTabSystemOnly){
                tabsSelectionLayout.setVisibility(View.INVISIBLE);
            }

            // My time is shown when lights are selected; in the myair5 package it is hidden but
            // keeps its space, and elsewhere it is removed from the layout.
            if(store.myLightsSelected) {
                myTimeLayout.setVisibility(View.VISIBLE);
            }else if(ActivityMain.getAppPackage().contains("myair5")) {
                myTimeLayout.setVisibility(View.INVISIBLE);
            }else{
                myTimeLayout.setVisibility(View.GONE);
            }

            // Ids longer than three characters take the user scene branch; shorter ids are treated
            // as master scenes, which get a read-only name and no delete button.
            if(store.editSceneData.id.length()>3) {  // this is a user scene (not sunset or all off)

                if (store.myAirSelected && !AirconUtils.hidesAirconStopTime(appState.getCurrentAircon())) {
                    airconStopTimeText.setVisibility(View.VISIBLE);
                    airconStopLabel.setVisibility(View.VISIBLE);
                } else {
                    airconStopTimeText.setVisibility(View.INVISIBLE);
                    airconStopLabel.setVisibility(View.INVISIBLE);
                }

                updateTimeTexts(store.editSceneData);

                // Button i reads bit (i + 1) % 7; activeDays 62 sets bits 1 to 5, so Monday to
                // Friday are checked while Saturday (bit 6) and Sunday (bit 0) are not.
                for (int i = 0; i < 7; i++) {
                    if ((store.editSceneData.activeDays & (1 << ((i + 1) % 7))) != 0) {
                        dayButtons[i].setChecked(true);
                    } else {
                        dayButtons[i].setChecked(false);
                    }
                }
                // A null timerEnabled is shown as disabled, and exactly one of the two toggles
                // ends up checked.
                if (store.editSceneData.timerEnabled != null && store.editSceneData.timerEnabled) {
                    enableButton.setChecked(true);
                    disableButton.setChecked(false);
                } else {
                    enableButton.setChecked(false);
                    disableButton.setChecked(true);
                }

                if (store.editSceneData.myTimeEnabled != null && store.editSceneData.myTimeEnabled) {
                    myTimeCheckBox.setChecked(true);
                } else {
                    myTimeCheckBox.setChecked(false);
                }
                // Brings enable, disable, name and my time back to enabled and full alpha before
                // setSceneEditEnabled applies the timer state, since updateSunsetInfo can dim the
                // enable and disable buttons.
                enableButton.setEnabled(true);
                disableButton.setEnabled(true);
                nameEditText.setEnabled(true);
                myTimeCheckBox.setEnabled(true);
                enableButton.setAlpha(1.0f);
                disableButton.setAlpha(1.0f);
                nameEditText.setAlpha(1.0f);
                myTimeCheckBox.setAlpha(1.0f);
                // Reads the enable toggle just set above, so the day and time controls follow the
                // scene's timer flag.
                setSceneEditEnabled(appState.stores.sceneStore.editSceneData, enableButton.isChecked());

                deleteButtonLayout.setVisibility(View.VISIBLE);
                if(deleteButtonSpace!=null) deleteButtonSpace.setVisibility(View.VISIBLE);
            }else{
                // this is a master scene (e.g. SCENE_MY_SUNSET), name cannot be edited

                if (store.editSceneData.timerEnabled != null && store.editSceneData.timerEnabled) {
                    enableButton.setChecked(true);
                    disableButton.setChecked(false);
                } else {
                    enableButton.setChecked(false);
                    disableButton.setChecked(true);
                }
                if (store.editSceneData.myTimeEnabled != null && store.editSceneData.myTimeEnabled) {
                    myTimeCheckBox.setChecked(true);
                } else {
                    myTimeCheckBox.setChecked(false);
                }

                nameEditText.setEnabled(false);
                nameEditText.setAlpha(1.0f);
                // A grey background marks the name box as not editable for master scenes.
                nameEditText.setBackgroundResource(R.drawable.greybuttonnoshadow);
                setSceneEditEnabled(appState.stores.sceneStore.editSceneData, enableButton.isChecked());

                // Master scenes other than the sunset scene have no set time row.
                if(!appState.stores.sceneStore.editSceneData.id.equals(MasterSceneId.SCENE_MY_SUNSET.id)){
                    setTimeText.setVisibility(View.INVISIBLE);
                    setTimeLayout.setVisibility(View.INVISIBLE);
                }

                deleteButtonLayout.setVisibility(View.GONE);
                if(deleteButtonSpace!=null) deleteButtonSpace.setVisibility(View.GONE);

                if(store.editSceneData.id.equals(MasterSceneId.SCENE_MY_SUNSET.id)){

                    if (store.editSceneData.timerEnabled != null && store.editSceneData.timerEnabled) {
                        enableButton.setChecked(true);
                        disableButton.setChecked(false);
                    } else {
                        enableButton.setChecked(false);
                        disableButton.setChecked(true);
                    }

                    // The sunset scene runs on the sunset time, so days and start/stop times are
                    // replaced by the sunset time row.
                    planDaysLayout.setVisibility(View.GONE);
                    sunsetTimeLayout.setVisibility(View.VISIBLE);
                    startStopTimeLayout.setVisibility(View.GONE);

                    if (ActivityMain.getAppPackage().contains("myair5"))
                        myTimePaddingLayout.setVisibility(View.INVISIBLE);
                    paddingView.setVisibility(View.INVISIBLE);

                    // Shows the current sunset time, or the no-location layout with enable and
                    // disable dimmed when no sunset time is known.
                    updateSunsetInfo(appState);
                }
            }


            Scene currentScene = appState.stores.sceneStore.editSceneData;
            // Null and empty maps both count as no items; only a scene with none of the four kinds
            // takes this branch.
            if((currentScene.aircons == null || currentScene.aircons.size() == 0) &&
                    (currentScene.lights == null || currentScene.lights.size() == 0) &&
                    (currentScene.things == null || currentScene.things.size() == 0) &&
                    (currentScene.monitors == null || currentScene.monitors.size() == 0)) {

                // On single-tab systems an existing empty scene is given the groups the hardware
                // reports, with no dialog, and the item list is rebuilt from that choice.
                if(store.oneTabSystemOnly && !store.newScene){
                    store.myPlaceSelected = appState.data.system.hasThingsBOG != null && appState.data.system.hasThingsBOG;

                    store.myAirSelected = appState.data.system.hasAircons != null && appState.data.system.hasAircons;

                    store.myLightsSelected = (appState.data.system.hasLights != null && appState.data.system.hasLights) || (appState.data.system.hasThingsLight != null && appState.data.system.hasThingsLight);

                    store.initStoreItemsAndGroupsForScene(false);
                    // The list is cleared and the adapter refreshed at once, so stale items
                    // disappear before RepopulateTask runs 10 ms later.
                    sceneItems.clear();

                    adapter.refresh();
                    // Passing null cancels every pending post on the shared handler, including a
                    // waiting InitTask or scroll hint.
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(repopulateRunnable, 10); // repopulate data via the handler
                }else{
                    // The dialog opens for master scenes and for scenes that are not new; a new
                    // user scene with no items skips it here.
                    if(currentScene.id.length()<4 || !store.newScene) {
                        // ask user which tabs they wish to control in the scene
                        showTabsSelectionDialog();
                    }

                }

            }

            // choose the correct help page to display regarding the scene's status and aircon type if appropriate
            if(appState.stores.sceneStore.editSceneData.id.equals(MasterSceneId.SCENE_MY_SUNSET.id)){
                helpWebView.loadUrl( "file:///android_asset/mylights_myplace_help_set_scenes.html" );

            }else if(AppUtils.isFujitsu()){
                helpWebView.loadUrl( "file:///android_asset/aircon_help_set_scenes_fujitsu.html" );

            }else if(ActivityMain.getAppPackage().contains("ezone")) {
                helpWebView.loadUrl( "file:///android_asset/aircon_help_set_scenes_ezone.html" );

            }else if(ActivityMain.getAppPackage().contains("zone10")) {
                AirconUtils.getInstance();
                if(AirconUtils.isZone10ePlus(appState.getCurrentAircon())){
                    helpWebView.loadUrl( "file:///android_asset/aircon_help_set_scenes_zone10e+.html" );
                }else {
                    helpWebView.loadUrl("file:///android_asset/aircon_help_set_scenes_zone10e.html");
                }
            }else{
                helpWebView.loadUrl( "file:///android_asset/mylights_myplace_help_set_scenes.html" );

            }

            // Restores the toggle from the value the Help button stored, and setHelpWebVisible
            // then shows or hides the help and locks or unlocks the name box.
            helpToggle.setChecked(ActivityMain.sceneTimeShown.get());
            setHelpWebVisible(helpToggle.isChecked(), appState.stores.sceneStore.editSceneData.id.equals(MasterSceneId.SCENE_MY_SUNSET.id));

            // Select-all is set after requestFocus, so it applies the next time the box gains
            // focus, as the name box click handler arranges.
            nameEditText.setText(store.editSceneData.name);
            nameEditText.requestFocus();
            nameEditText.setSelectAllOnFocus(true);
        }

    }

    /**
     * Called from inside a block already holding the AppState lock; Java monitors are reentrant,
     * so the nested synchronized does not block.
     */
    private void deleteScene(Scene scene) {
        synchronized (AppState.class) {
            AppState appState = AppState.getInstance();
            // The blank name is saved first, so the saved copy marks the scene as deleted before
            // it is dropped from favourites and from lightScenes.
            scene.name = ""; // clear scene name and mark as not in use /deleted

            saveScene(scene); // save as deleted

            LightScenes lightScenes = appState.stores.lightScenes;
            if(ActiveFragmentHelper.isFavouriteScene(getContext(), scene.id)) ActiveFragmentHelper.removeSceneId(getContext(), scene.id);

            lightScenes.deleteScene(getContext(), scene.id);
        }
    }

    // copy the items enabled in the scene list into the edited scene
    private void buildSceneFromItems(SceneStore store) {
        // All four maps are replaced on every call, so items disabled since the last call drop out
        // and repeated calls do not add duplicates.
        store.editSceneData.lights = new HashMap<>();
        store.editSceneData.things = new HashMap<>();
        store.editSceneData.aircons = new HashMap<>();
        store.editSceneData.monitors = new HashMap<>();

        for (SceneItem sceneItem : sceneItems) {
            // Lights whose type equals 1 are skipped even when enabled; the others are copied into
            // a new DataLight keyed by that light's id.
            if (sceneItem.enableInScene && sceneItem.itemType.equals(SceneItem.ITEM_LIGHT) && !sceneItem.type.equals(1)) {
                DataLight light = new DataLight();
                light.updateLightDataForScene(sceneItem.getItemAsDataLight());
                store.editSceneData.lights.put(light.id, light);
            }
            // Thing groups are skipped, so only individual things are stored in the scene.
            if (sceneItem.enableInScene && sceneItem.itemType.equals(SceneItem.ITEM_THING) && !sceneItem.type.equals(DataThing.TYPE_GROUP)) {
                DataThing thing = new DataThing();
                thing.updateThingDataForScene(sceneItem.getItemAsDataThing());
                store.editSceneData.things.put(thing.id, thing);
            }
            // An enabled aircon always gets an entry keyed by the item id, even when the item has
            // no aircon or no state, in which case the entry is a fresh DataAircon.
            if (sceneItem.enableInScene && sceneItem.itemType.equals(SceneItem.ITEM_AIRCON)) {
                DataAircon sceneAircon = new DataAircon();
                DataAircon itemAircon = sceneItem.aircon;
                if (itemAircon != null) {
                    DataAirconInfo itemInfo = itemAircon.info;
                    AcState state = itemInfo.state;
                    if (state != null) {
                        // An aircon switched off keeps only state, uid and name; any other state
                        // copies the full snapshot data via updateForSnapshot.
                        if (state == AcState.off) {
                            // an aircon turned off only needs its identity and state
                            DataAirconInfo sceneInfo = sceneAircon.info;
                            sceneInfo.state = AcState.off;
                            sceneInfo.uid = itemInfo.uid;
                            sceneInfo.name = itemInfo.name;
                        } else {
                            sceneAircon.updateForSnapshot(itemAircon);
                        }
                    }
                }
                store.editSceneData.aircons.put(sceneItem.id, sceneAircon);
            }
            // Monitors whose type equals 23 are skipped even when enabled.
            if (sceneItem.enableInScene && sceneItem.itemType.equals(SceneItem.ITEM_MONITOR) && !sceneItem.type.equals(23)) {
                DataMonitor monitor = new DataMonitor();
                monitor.updateMonitorDataForScene(sceneItem.monitor);
                store.editSceneData.monitors.put(monitor.id, monitor);
            }
        }

        // The aircon stop time is used only when the scene controls at least one aircon.
        store.editSceneData.airconStopTimeEnabled = store.editSceneData.aircons.size() > 0;

        Log.d(logTag, "DBG total lights to be sent:" + store.editSceneData.lights.size()
                + ", total things to be sent:" + store.editSceneData.things.size()
                + ", total aircon to be sent:" + store.editSceneData.aircons.size());
    }

    // shows an error and returns false if the scene controls no items
    private boolean checkSceneNotEmpty(View view, Scene scene) {
        if (scene.lights.size() == 0 && scene.things.size() == 0 && scene.aircons.size() == 0 && scene.monitors.size() == 0) {
            dialog = new Dialog(view.getContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.program_clash_dialog_layout);

            TextView title = dialog.findViewById(R.id.Message);
            title.setText("Scene error");

            TextView description = dialog.findViewById(R.id.renameDescription);
            description.setText(R.string.noItemsControlledInSceneString);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            Button okButton = dialog.findViewById(R.id.buttonOK);
            okButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    dialog.dismiss();
                    dialog = null;
                }
            });
            dialog.getWindow().getAttributes().gravity = Gravity.CENTER_HORIZONTAL;

            // The window is not focusable while shown, so the activity's system UI flags can be
            // copied onto it without the dialog taking focus; the flag is cleared right after so
            // the dialog can take focus again.
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.show();
            // keep immersive mode while the dialog is not focusable
            dialog.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.setCanceledOnTouchOutside(false);
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View view) {

        // navigate to program listing
        String activeFragmentName = ActiveFragmentHelper.getActiveFragmentName(getContext());

        switch (view.getId()) {
            case R.id.tabsSelectionEditButtonTouchArea:
                showTabsSelectionDialog();
                break;
            case R.id.ProgramNameEditView:
                nameEditText.clearFocus();

                // Whole-string match, so "Scene 3" and "Scene 12" get select-all and typing
                // replaces the default name, while "Scene 123" or any custom name gets the cursor
                // at the end.
                if(nameEditText.getText().toString().matches("Scene \\d{1,2}\\b")){
                    nameEditText.setSelectAllOnFocus(true);
                }else{
                    nameEditText.setSelectAllOnFocus(false);
                    nameEditText.setSelection(nameEditText.getText().length());
                }
                // Focus is cleared and requested again so the new select-all setting takes effect
                // on this tap.
                nameEditText.requestFocus();
                break;
            case R.id.buttonAddSceneTabsSelection:
                if(tabsSelectionDialog != null) {

                    CheckBox myPlaceCheckBox = tabsSelectionDialog.findViewById(R.id.myplaceCheckboxSceneTabsSelection);
                    CheckBox myAirCheckBox = tabsSelectionDialog.findViewById(R.id.myairCheckboxSceneTabsSelection);
                    CheckBox myLightsCheckBox = tabsSelectionDialog.findViewById(R.id.mylightsCheckboxSceneTabsSelection);
                    CheckBox monitorsCheckBox = tabsSelectionDialog.findViewById(R.id.monitorsCheckboxSceneTabsSelection);

                    // scene must have some items for user to continue/save
                    if(!myPlaceCheckBox.isChecked() && !myAirCheckBox.isChecked() && !myLightsCheckBox.isChecked() && !monitorsCheckBox.isChecked()){
                        TextView warning = tabsSelectionDialog.findViewById(R.id.warningMessageTextSceneTabsSelection);
                        warning.setVisibility(View.VISIBLE);

                    // user has chosen which items/tabs they wish to control in scene so copy into the scene store
                    }else {
                        synchronized (AppState.class) {
                            AppState appState = AppState.getInstance();
                            SceneStore store = appState.stores.sceneStore;
                            store.myPlaceSelected = myPlaceCheckBox.isChecked();
                            store.myAirSelected = myAirCheckBox.isChecked();
                            store.myLightsSelected = myLightsCheckBox.isChecked();
                            store.monitorsSelected = monitorsCheckBox.isChecked();

                            // Same visibility rule as onResume, applied at once so the stop time
                            // row matches the new choice.
                            if(store.myAirSelected && !AirconUtils.hidesAirconStopTime(appState.getCurrentAircon())){
                                airconStopTimeText.setVisibility(View.VISIBLE);
                                airconStopLabel.setVisibility(View.VISIBLE);
                            }else {
                                airconStopTimeText.setVisibility(View.INVISIBLE);
                                airconStopLabel.setVisibility(View.INVISIBLE);
                            }

                            if(store.myLightsSelected) {
                                myTimeLayout.setVisibility(View.VISIBLE);
                            }else if(ActivityMain.getAppPackage().contains("myair5")) {
                                myTimeLayout.setVisibility(View.INVISIBLE);
                            }else{
                                myTimeLayout.setVisibility(View.GONE);
                            }

                            // Clearing and refreshing immediately empties the grid; RepopulateTask
                            // then refills the store list 10 ms later.
                            sceneItems.clear(); // clear data immediately
                            adapter.refresh();
                            // repopulate data via the handler
                            handler.removeCallbacksAndMessages(null);
                            handler.postDelayed(repopulateRunnable, 10);

                        }

                        dismissTabsSelectionDialog();
                    }
                }

                // on data change, update the scroll hint
                if(scrollHintRunnable!=null) {
                    // The hint is re-evaluated one second after the data changes, once the grid
                    // has new content.
                    handler.removeCallbacks(scrollHintRunnable);
                    handler.postDelayed(scrollHintRunnable, 1000);

                    // hide the scroll for more as soon as user scrolls down first time
                    lightsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);

                            if (dy > 0) {
                                scrollForMoreText.clearAnimation();
                                scrollForMoreText.setVisibility(View.INVISIBLE);
                                recyclerView.removeOnScrollListener(this);
                            }
                        }
                    });
                }

                break;
            case R.id.myplaceCheckboxTouchAreaSceneTabsSelection:{
                // The dialog may already be gone, so the guard stops a null lookup; toggling here
                // lets a tap anywhere on the row act on the checkbox.
                if (tabsSelectionDialog == null) break;
                CheckBox checkBox = tabsSelectionDialog.findViewById(R.id.myplaceCheckboxSceneTabsSelection);
                checkBox.setChecked(!checkBox.isChecked());
                TextView warning = tabsSelectionDialog.findViewById(R.id.warningMessageTextSceneTabsSelection);
                warning.setVisibility(View.INVISIBLE);
            }
                break;
            case R.id.myairCheckboxTouchAreaSceneTabsSelection:{
                if (tabsSelectionDialog == null) break;
                CheckBox checkBox = tabsSelectionDialog.findViewById(R.id.myairCheckboxSceneTabsSelection);
                checkBox.setChecked(!checkBox.isChecked());
                TextView warning = tabsSelectionDialog.findViewById(R.id.warningMessageTextSceneTabsSelection);
                warning.setVisibility(View.INVISIBLE);
            }
                break;
            case R.id.mylightsCheckboxTouchAreaSceneTabsSelection:{
                if (tabsSelectionDialog == null) break;
                CheckBox checkBox = tabsSelectionDialog.findViewById(R.id.mylightsCheckboxSceneTabsSelection);
                checkBox.setChecked(!checkBox.isChecked());
                TextView warning = tabsSelectionDialog.findViewById(R.id.warningMessageTextSceneTabsSelection);
                warning.setVisibility(View.INVISIBLE);
            }
                break;
            case R.id.monitorsCheckboxTouchAreaSceneTabsSelection:{
                if (tabsSelectionDialog == null) break;
                CheckBox checkBox = tabsSelectionDialog.findViewById(R.id.monitorsCheckboxSceneTabsSelection);
                checkBox.setChecked(!checkBox.isChecked());
                TextView warning = tabsSelectionDialog.findViewById(R.id.warningMessageTextSceneTabsSelection);
                warning.setVisibility(View.INVISIBLE);
            }
                break;
            case R.id.startStopTimeEditButtonTouchArea:
                showTimePickerDialog();
                break;
            case R.id.buttonOkSceneTimePicker:{
                // Skips the save when the dialog is gone, but dismissTimePickerDialog still runs
                // after the block.
                if (timePickerDialog == null) break;

                TimePicker startTimePicker = timePickerDialog.findViewById(R.id.tpSceneStart);
                TimePicker airconStopTimePicker = timePickerDialog.findViewById(R.id.tpAirconStop);

                synchronized (AppState.class) {
                    Scene editScene = AppState.getInstance().stores.sceneStore.editSceneData;
                    // The quarter index goes back to minutes: hour 18 with index 3 gives 18 * 60 +
                    // 3 * 15 = 1125; % 4 keeps the added minutes within 0 to 45.
                    editScene.startTime = startTimePicker.getCurrentHour() * 60 + (startTimePicker.getCurrentMinute()%4 * 15);
                    editScene.airconStopTime = airconStopTimePicker.getCurrentHour() * 60 + (airconStopTimePicker.getCurrentMinute() % 4 * 15);
                    // The summary texts are refreshed only on ok; cancel leaves both the scene and
                    // the texts unchanged.
                    updateTimeTexts(editScene);
                }
            }
                dismissTimePickerDialog();
                break;

            case R.id.btnBack:

                // only act if help text not visible
                if(helpWebViewLayout.getVisibility() != View.VISIBLE) {

                    if (activeFragmentName.contains("FragmentLights")) {
                        AppUtils.showFragment(getActivity(), "FragmentLightsScenes", 0);
                    }else if (activeFragmentName.contains("FragmentThings")) {
                        AppUtils.showFragment(getActivity(), "FragmentThingsScenes", 0);
                    }else if (activeFragmentName.contains("FragmentPrograms")) {
                        AppUtils.showFragment(getActivity(), "FragmentPrograms", 0);
                    }
                }

                break;
            case R.id.btnSetLocation:
                synchronized (AppState.class) {
                    AppState appState = AppState.getInstance();
                    // The timer flag and enabled items are copied into editSceneData before
                    // leaving, so the scene holds the current choices when the location screen is
                    // shown.
                    appState.stores.sceneStore.editSceneData.timerEnabled = enableButton.isChecked();
                    buildSceneFromItems(appState.stores.sceneStore);
                }
                AppUtils.showFragment(getActivity(), "FragmentSceneSetLocation", 0);
                break;
            case R.id.Help:{ // toggle show / hide the help info

                // Hides the keyboard, then stores the toggle in ActivityMain.sceneTimeShown so
                // onResume can restore it.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
                ActivityMain.sceneTimeShown.set(helpToggle.isChecked());
                synchronized (AppState.class) {
                    AppState appState = AppState.getInstance();
                    setHelpWebVisible(helpToggle.isChecked(), appState.stores.sceneStore.editSceneData.id.equals(MasterSceneId.SCENE_MY_SUNSET.id));
                }
                }
                break;
            case R.id.btnDelete:
                showDeleteSceneDialog();

                break;
            case R.id.btnRunNow: {

                Log.d(logTag, "run now pressed");

                synchronized (AppState.class) {

                    AppState appState = AppState.getInstance();
                    // Run now saves the current timer and my time flags with runNow set to true; a
                    // blank typed name keeps the scene's existing name.
                    appState.stores.sceneStore.editSceneData.timerEnabled = enableButton.isChecked();
                        appState.stores.sceneStore.editSceneData.myTimeEnabled = myTimeCheckBox.isChecked();
                        appState.stores.sceneStore.editSceneData.runNow = true;

                    String sceneName = nameEditText.getText().toString().trim();
                    if (!sceneName.isEmpty())
                        appState.stores.sceneStore.editSceneData.name = sceneName;

                    // build scene from the items list and their selection states
                    buildSceneFromItems(appState.stores.sceneStore);

                    // An empty scene shows the error and returns from onClick, so nothing is saved
                    // and no running message is shown.
                    if(!checkSceneNotEmpty(view, appState.stores.sceneStore.editSceneData)) return;

                    saveScene(appState.stores.sceneStore.editSceneData);
                        // After a run the scene counts as saved, so a later Continue updates it
                        // instead of adding it again.
                        appState.stores.sceneStore.newScene = false;
                }

                AppUtils.showMessage(getActivity(), "Running scene");
                break;
            }

            case R.id.btnContinue:
                if(nameEditText.getText()!=null) {
                    synchronized (AppState.class) {

                        AppState appState = AppState.getInstance();
                        LightScenes lightScenes = appState.stores.lightScenes;

                        String name = nameEditText.getText().toString().trim();
                        if (!name.isEmpty()) appState.stores.sceneStore.editSceneData.name = name;
                        appState.stores.sceneStore.editSceneData.timerEnabled = enableButton.isChecked();
                        appState.stores.sceneStore.editSceneData.myTimeEnabled = myTimeCheckBox.isChecked();
                        // runNow is cleared so saving through Continue does not also request a
                        // run.
                        appState.stores.sceneStore.editSceneData.runNow = null;
                        name = nameEditText.getText().toString().trim();
                        if (!name.isEmpty()) appState.stores.sceneStore.editSceneData.name = name;

                        // build scene from the items list and their selection states
                        buildSceneFromItems(appState.stores.sceneStore);

                        if(!checkSceneNotEmpty(view, appState.stores.sceneStore.editSceneData)) return;

                        // save the edited scene
                        saveScene(appState.stores.sceneStore.editSceneData);

                        // Existing scenes are updated in place; ids of three characters or fewer
                        // are looked up among the master scenes, since some have no entry in the
                        // main list.
                        if (!appState.stores.sceneStore.newScene) {
                            Scene scene;
                            // some master scenes do not have entry in list so search for it differently
                            if (appState.stores.sceneStore.editSceneData.id.length() > 3)
                                scene = lightScenes.getScene(appState.stores.sceneStore.editSceneData.id);
                            else
                                scene = lightScenes.getMasterScene(appState.stores.sceneStore.editSceneData.id);

                            // if scene is not null then update it with editScene info
                            if (scene != null)
                                scene.update(getContext(), appState.stores.sceneStore.editSceneData, null);
                            else
                                Log.d(logTag, "Trying to edit null scene");

                        } else {
                            // new scene so just add it to the list
                            lightScenes.addScene(getContext(), appState.stores.sceneStore.editSceneData, lightScenes.numberOfRealScenes());
                        }
                    }
                }

                // navigate to program listing
                if(activeFragmentName.contains("FragmentLights")) {
                    AppUtils.showFragment(getActivity(), "FragmentLightsScenes", 0);
                }else if(activeFragmentName.contains("FragmentThings")) {
                    AppUtils.showFragment(getActivity(), "FragmentThingsScenes", 0);
                }else if(activeFragmentName.contains("FragmentPrograms")) {
                    AppUtils.showFragment(getActivity(), "FragmentPrograms", 0);
                }


                break;
            case R.id.btnSunday:
            case R.id.btnMonday:
            case R.id.btnTuesday:
            case R.id.btnWednesday:
            case R.id.btnThursday:
            case R.id.btnFriday:
            case R.id.btnSaturday:

                // Tags run 1 to 7 from onCreateView; anything else is ignored.
                Integer tag = (Integer) view.getTag();
                if (tag != null && tag > 0 && tag < 8) {
                    synchronized (AppState.class) {
                        AppState appState = AppState.getInstance();
                        // The button follows the stored bit, not its own toggle: Monday (tag 1)
                        // flips bit 1 (value 2), and Sunday (tag 7) flips bit 7 % 7 = 0 (value 1).
                        if ((appState.stores.sceneStore.editSceneData.activeDays & (1 << (tag % 7))) != 0) {
                            dayButtons[tag - 1].setChecked(false);
                            appState.stores.sceneStore.editSceneData.activeDays &= ~(1 << (tag % 7));
                        } else {
                            dayButtons[tag - 1].setChecked(true);
                            appState.stores.sceneStore.editSceneData.activeDays |= 1 << (tag % 7);
                        }
                    }
                }

                break;
            case R.id.checkBoxMytime:
                synchronized (AppState.class) {

                    AppState appState = AppState.getInstance();
                    SceneStore store = appState.stores.sceneStore;
                    if (appState != null) {
                        // Stores the checkbox state as soon as it is tapped, so Run now and
                        // Continue later read the same value.
                        store.editSceneData.myTimeEnabled = myTimeCheckBox.isChecked();
                    }
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // get name prior to resize
        if(nameEditText.getText()!=null) {
            String name = nameEditText.getText().toString();
            if (name.trim().length() != 0) // has user bothered to enter a name
            {
                synchronized (AppState.class) {

                    AppState appState = AppState.getInstance();
                    // update the scene name with this 'new' customName
                    appState.stores.sceneStore.editSceneData.name = name;
                    buildSceneFromItems(appState.stores.sceneStore);

                    appState.stores.sceneStore.newScene = false;
                }
            }
        }


    }

    @Override
    public void onTimeChanged(TimePicker timePicker, int hour, int minute) {
        // Changes can arrive after the dialog closes; the guard stops a null lookup then.
        if (timePickerDialog == null) return;

        TimePicker startTimePicker = timePickerDialog.findViewById(R.id.tpSceneStart);
        TimePicker airconStopTimePicker = timePickerDialog.findViewById(R.id.tpAirconStop);

        int startTime = startTimePicker.getCurrentHour() * 60 + (startTimePicker.getCurrentMinute() % 4 * 15);
        int airconStopTime = airconStopTimePicker.getCurrentHour() * 60 + (airconStopTimePicker.getCurrentMinute() % 4 * 15);

        TextView nextDayText = timePickerDialog.findViewById(R.id.airconStopNextDayInfoText);
        // GONE means the stop picker is hidden, so the note is left alone.
        if(nextDayText.getVisibility() == View.GONE) return; // no text

        // Same rule as the dialog setup: a stop time at or before the start is next day.
        if(airconStopTime <= startTime){
            nextDayText.setVisibility(View.VISIBLE);
        }else{
            nextDayText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * All saves go through the SceneSaver singleton with the current activity.
     */
    private void saveScene(Scene scene) {
        SceneSaver.getInstance().saveScene(getActivity(), scene);
    }

    /**
     * Formats both times; the stop time gets a trailing " *" when it is at or before the start, so
     * start 1320 and stop 360 show the stop text with a star.
     */
    private void updateTimeTexts(Scene scene) {

        startTimeText.setText(AppUtils.formatTime(scene.startTime));

        String airconStopTimeString = AppUtils.formatTime(scene.airconStopTime);
        if(scene.airconStopTime <= scene.startTime){
            airconStopTimeString += " *";
        }

        airconStopTimeText.setText(airconStopTimeString);
    }

    /**
     * Takes the typed name only when it is not blank, then writes the scene's name back into the
     * box with the cursor at its end, so a blank entry reverts to the stored name.
     */
    private void updateSceneName(Scene scene){
        if(nameEditText.getText()!=null) {
            String name = nameEditText.getText().toString();
            if (name.trim().length() != 0 && !name.equals("")) // has user bothered to enter a name
            {
                scene.name = name;
            }
        }
        // update text view with current name
        nameEditText.setText(scene.name);
        nameEditText.setSelection(scene.name.length());
    }

        /**
         * Builds the views, wires every listener and starts filling the item list; onResume then
         * loads the scene values into these views.
         */
        @Override
        public View onCreateView (LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState){

            View v = inflater.inflate(R.layout.fragment_scene_times, container, false);


            // recycler view for group/item listing
            lightsRecyclerView = v.findViewById(R.id.recycler_view_in_scence_edit_lights_group);
            lightsRecyclerView.setHasFixedSize(true); // possible performance enhancement

            final GridLayoutManager layoutManager;
            // The grid's column count comes from an integer resource chosen by the current
            // orientation.
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                layoutManager = new GridLayoutManager(container.getContext(), getResources().getInteger(R.integer.number_lights_horizontal_edit_scene));
            }else{
                layoutManager = new GridLayoutManager(container.getContext(), getResources().getInteger(R.integer.number_lights_portrait));
            }
            lightsRecyclerView.setLayoutManager(layoutManager);

            synchronized (AppState.class) {
                AppState appState = AppState.getInstance();
                // The adapter gets the store's list itself, so changes the store makes to it are
                // what the grid shows.
                sceneItems = appState.stores.sceneStore.itemsAndGroupsForScene;
                sceneItems.clear();
            }
            // specify adapter class to use with recycler view/data
            adapter = new SceneItemsAdapter(layoutManager, sceneItems);

            // setup data via the handler (run outside synchronized block)
            handler.removeCallbacksAndMessages(null); // cancel waiting messages
            handler.postDelayed(initRunnable, 10);

            lightsRecyclerView.setAdapter(adapter);

            scrollForMoreText = v.findViewById(R.id.scrollForMoreText);

            // The hint check runs a second later, when the grid has had time to lay out its items.
            handler.postDelayed(scrollHintRunnable, 1000);

            // hide the scroll for more as soon as user scrolls down first time
            lightsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    if (dy > 0) {
                        scrollForMoreText.clearAnimation();
                        scrollForMoreText.setVisibility(View.INVISIBLE);
                        recyclerView.removeOnScrollListener(this);
                    }
                }
            });

            deleteButtonLayout = v.findViewById(R.id.delete_button_layout);
        deleteButtonSpace = v.findViewById(R.id.delete_button_space);

            setTimeText = v.findViewById(R.id.set_the_time_text);
            setTimeLayout = v.findViewById(R.id.set_time_layout);

            Button setLocationButton = v.findViewById(R.id.btnSetLocation);
            setLocationButton.setOnClickListener(this);

        ImageView noLocationFoundImage = v.findViewById(R.id.no_location_found_image);

            // help toggle button
            helpToggle = v.findViewById(R.id.Help);
            helpToggle.setOnClickListener(this);

            helpWebViewLayout = v.findViewById(R.id.layout_help_webview);
            helpWebView = v.findViewById(R.id.help_webview);

            nameEditText = v.findViewById(R.id.ProgramNameEditView);
            nameEditText.setOnClickListener(this);

            // update the scene name when user finishes editing
            nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener(){
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    // Only the done action saves the name, and false leaves the event unconsumed
                    // so default handling continues.
                    if(actionId == EditorInfo.IME_ACTION_DONE) {

                        synchronized (AppState.class) {

                            AppState appState = AppState.getInstance();
                            updateSceneName(appState.stores.sceneStore.editSceneData);
                        }
                    }

                    return false;
                }
            });

            // close the keyboard when user taps anywhere outside of keyboard/edittext
            v.setOnTouchListener(new View.OnTouchListener(){
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    // Returning false lets the touch pass on to the views below.
                    if (nameEditText.getVisibility() == View.VISIBLE) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
                    }
                    return false;
                }
            });

            planDaysLayout = v.findViewById(R.id.layout_plan_days);
            sunsetTimeLayout = v.findViewById(R.id.layout_sunset_time);
            sunsetTimeText = v.findViewById(R.id.sunset_time_text);

            // setup my days toggle buttons
            dayButtons = new ToggleButton[dayButtonIds.length];
            for (int i=0;i<dayButtonIds.length;i++) {
                dayButtons[i] = v.findViewById(dayButtonIds[i]);
                // Tags start at 1, so onClick can map a tag back to its button with tag - 1.
                dayButtons[i].setTag(i+1);
                dayButtons[i].setOnClickListener(this);
            }

            final TextView planSummaryText = v.findViewById(R.id.plan_summary_text);

            noLocationLayout = v.findViewById(R.id.no_location_layout);

        // setup the tabs selection button + features
        final LinearLayout tabsSelectionLinearLayout = v.findViewById(R.id.tabsSelectionEditButton);
        ViewUserTouchArea tabsSelectionTouchArea = v.findViewById(R.id.tabsSelectionEditButtonTouchArea);
        // The touch area gets the normal and pressed backgrounds and the layout to show them on;
        // this fragment receives its clicks.
        tabsSelectionTouchArea.setButtonDrawables(R.drawable.round_button_in_scene_edit, R.drawable.round_button_pressed_in_scene_edit);
        tabsSelectionTouchArea.setButtonLookLayout(tabsSelectionLinearLayout);
        tabsSelectionTouchArea.setOnClickListener(this);

        tabsSelectionLayout = v.findViewById(R.id.tabsSelectionEditButtonLayout);

        // setup the start/stop time button + features
        startStopTimeLayout = v.findViewById(R.id.layout_start_stop_time);
        final LinearLayout startStopTimeLinearLayout = v.findViewById(R.id.startStopTimeEditButton);
        startStopTimeTouchArea = v.findViewById(R.id.startStopTimeEditButtonTouchArea);
        startStopTimeTouchArea.setButtonDrawables(R.drawable.round_button_in_scene_edit, R.drawable.round_button_pressed_in_scene_edit);
        startStopTimeTouchArea.setButtonLookLayout(startStopTimeLinearLayout);
        startStopTimeTouchArea.setOnClickListener(this);

        startTimeText = v.findViewById(R.id.scene_start_time_value_text);
        airconStopTimeText = v.findViewById(R.id.aircon_stop_time_value_text);
        airconStopLabel = v.findViewById(R.id.aircon_stop_time_text);
        // Labels the stop time as aircon-only on apps with these features, matching the time
        // dialog's label.
        if(AppUtils.hasFeature(AppUtils.Feature.EVENTS) || AppUtils.hasFeature(AppUtils.Feature.MY_PLACE) || AppUtils.hasFeature(AppUtils.Feature.MY_LIGHTS)){
            airconStopLabel.setText("AC stop time:");
        }else{
            airconStopLabel.setText("Stop time:");
        }

            // setup buttons
            View btn = v.findViewById(R.id.btnBack);
            btn.setOnClickListener(this);

            btn = v.findViewById(R.id.btnRunNow);
            btn.setOnClickListener(this);

            btn = v.findViewById(R.id.btnDelete);
            btn.setOnClickListener(this);

            btn = v.findViewById(R.id.btnContinue);
            btn.setOnClickListener(this);

            enableButton = v.findViewById(R.id.btnEnable);
            // Buttons start as enabled with my time unticked. onResume() then sets them from the scene.
            enableButton.setChecked(true);
            enableButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    synchronized (AppState.class) {
                        AppState appState = AppState.getInstance();
                        appState.stores.sceneStore.editSceneData.timerEnabled = true;

                        // Tapping an already checked ToggleButton unchecks it before onClick runs,
                        // so both toggles are set explicitly to keep exactly one checked.
                        enableButton.setChecked(true);
                        disableButton.setChecked(!enableButton.isChecked());

                        // enable or disable the control of all relevant editable timer elements
                        setSceneEditEnabled(appState.stores.sceneStore.editSceneData, enableButton.isChecked());
                    }
                }
            });

            disableButton = v.findViewById(R.id.btnDisable);
            disableButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    synchronized (AppState.class) {

                        AppState appState = AppState.getInstance();

                        // Mirrors the enable handler: the timer flag is stored at once and the day
                        // and time controls are dimmed.
                        appState.stores.sceneStore.editSceneData.timerEnabled = false;
                        disableButton.setChecked(true);
                        enableButton.setChecked(!disableButton.isChecked());

                        // enable or disable the control of all relevant editable timer elements
                        setSceneEditEnabled(appState.stores.sceneStore.editSceneData, enableButton.isChecked());
                    }
                }
            });

            paddingView = v.findViewById(R.id.dummyPaddingEnableDisableButtonForPortrait);

            myTimePaddingLayout = v.findViewById(R.id.dummy_layout_my_time_padding);
            myTimeLayout = v.findViewById(R.id.layout_my_time);
            myTimeCheckBox = v.findViewById(R.id.checkBoxMytime);
            myTimeCheckBox.setChecked(false);
            myTimeCheckBox.setOnClickListener(this);

            // keep the layout unchanged when the keyboard appears
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        return v;
    }

    /**
     * Dims to 0.3 alpha and disables the days, my time and start/stop controls when the timer is
     * off; turning it on restores days and times only for scenes other than sunset, but my time
     * always.
     */
    private void setSceneEditEnabled(Scene scene, boolean enabled) {

        if (enabled) {
            if (!scene.id.equals(MasterSceneId.SCENE_MY_SUNSET.id)) {
                planDaysLayout.setAlpha(1f);
                startStopTimeLayout.setAlpha(1f);
            }
            myTimeLayout.setAlpha(1f);
        } else {
            planDaysLayout.setAlpha(0.3f);
            myTimeLayout.setAlpha(0.3f);
            startStopTimeLayout.setAlpha(0.3f);
        }

        if (enabled) {
            if (!scene.id.equals(MasterSceneId.SCENE_MY_SUNSET.id)) {
                setViewGroupEnabled(true, planDaysLayout);
                startStopTimeTouchArea.setEnabled(true);
            }
            setViewGroupEnabled(true, myTimeLayout);
        } else {
            setViewGroupEnabled(false, planDaysLayout);
            setViewGroupEnabled(false, myTimeLayout);
            startStopTimeTouchArea.setEnabled(false);
        }
    }

    /**
     * Recurses through every descendant, setting enabled and clickable to the same value, so
     * enabling makes each child clickable even if it was not clickable before.
     */
    private void setViewGroupEnabled(boolean enabled, ViewGroup group) {
        group.setEnabled(enabled);
        for(int i=0; i<group.getChildCount(); i++){
            View view = group.getChildAt(i);
            view.setEnabled(enabled);
            view.setClickable(enabled);
            if( view instanceof ViewGroup){
                setViewGroupEnabled(enabled, (ViewGroup)view);
            }
        }
    }

    /**
     * Picks the help page with the same order of checks as onResume, loads it with a plain
     * WebViewClient so the page loads inside the WebView, and locks the name box while help shows.
     */
    private void setHelpWebVisible(boolean visible, boolean isSunsetProgram){

        if(visible) {

            // show the appropriate help based on current program type
            if(isSunsetProgram){
                Log.d(logTag, "file:///android_asset/mylights_myplace_help_set_scenes.html");
                helpWebView.setWebViewClient(new WebViewClient());
                helpWebView.loadUrl( "file:///android_asset/mylights_myplace_help_set_scenes.html" );

            }else if(AppUtils.isFujitsu()){
                Log.d(logTag, "file:///android_asset/aircon_help_set_scenes_fujitsu.html");
                helpWebView.setWebViewClient(new WebViewClient());
                helpWebView.loadUrl( "file:///android_asset/aircon_help_set_scenes_fujitsu.html" );

            }else if(ActivityMain.getAppPackage().contains("ezone")) {
                Log.d(logTag, "file:///android_asset/aircon_help_set_scenes_ezone.html");
                helpWebView.setWebViewClient(new WebViewClient());
                helpWebView.loadUrl( "file:///android_asset/aircon_help_set_scenes_ezone.html" );

            }else if(ActivityMain.getAppPackage().contains("zone10")) {
                synchronized (AppState.class) {
                    AirconUtils.getInstance();
                    if (AirconUtils.isZone10ePlus(AppState.getInstance().getCurrentAircon())) {
                        Log.d(logTag, "file:///android_asset/aircon_help_set_scenes_zone10e+.html");
                        helpWebView.setWebViewClient(new WebViewClient());
                        helpWebView.loadUrl("file:///android_asset/aircon_help_set_scenes_zone10e+.html");
                    } else {
                        Log.d(logTag, "file:///android_asset/aircon_help_set_scenes_zone10e.html");
                        helpWebView.setWebViewClient(new WebViewClient());
                        helpWebView.loadUrl("file:///android_asset/aircon_help_set_scenes_zone10e.html");
                    }
                }
            }else{
                Log.d(logTag, "file:///android_asset/mylights_myplace_help_set_scenes.html");
                helpWebView.setWebViewClient(new WebViewClient());
                helpWebView.loadUrl( "file:///android_asset/mylights_myplace_help_set_scenes.html" );

            }

            // disable editing/keyboard entry of the name
            nameEditText.setFocusable(false);
            // display help
            helpWebViewLayout.setVisibility(View.VISIBLE);

        }else {
            // enable editing/keyboard entry of the name
            nameEditText.setFocusable(true);
            // Both focus flags are set again, since setFocusable(false) alone leaves touch focus
            // off.
            nameEditText.setFocusableInTouchMode(true);
            // hide help box
            helpWebViewLayout.setVisibility(View.GONE);

        }

    }

    /**
     * Static with a weak reference so the registered receiver does not hold the fragment; a
     * collected fragment makes it return at once.
     */
    private static class SunsetReceiver extends BroadcastReceiver {
        private WeakReference<SceneEditFragment> fragmentRef;

        public SunsetReceiver(SceneEditFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            SceneEditFragment fragment = fragmentRef.get();
            if (fragment == null) return;

            synchronized (AppState.class) {
                AppState appState = AppState.getInstance();

                String action = intent.getAction();
                if (action != null) {
                    switch (action) {
                        case "com.renrilin.advantage.lightSunsetTimeUpdate":
                            // update the sunset text if trying to edit the sunset scene otherwise do not
                            Log.d(logTag, "sunset :" + appState.sunsetTime);

                            // The sunset time is applied only when the sunset scene is being
                            // edited; other scenes ignore the broadcast.
                            if (appState.stores.sceneStore.editSceneData.id.equals(MasterSceneId.SCENE_MY_SUNSET.id)) {
                                fragment.updateSunsetInfo(appState);
                            }
                            break;

                    }
                } else {
                    Log.d(logTag, "Warning null intent.getAction");
                }
            }

        }
    }
    /**
     * A null or empty sunsetTime means no location is known: the no-location layout shows and
     * enable and disable are dimmed and disabled, so the sunset scene cannot be switched on or
     * off.
     */
    private void updateSunsetInfo(AppState appState){
        if(appState.sunsetTime!=null && !appState.sunsetTime.isEmpty()) {
            noLocationLayout.setVisibility(View.GONE);
            sunsetTimeText.setVisibility(View.VISIBLE);
            sunsetTimeText.setText(appState.sunsetTime);
            // enable start/stop
            enableButton.setEnabled(true);
            disableButton.setEnabled(true);
            enableButton.setAlpha(1f);
            disableButton.setAlpha(1f);
        }else{
            noLocationLayout.setVisibility(View.VISIBLE);
            sunsetTimeText.setVisibility(View.GONE);
            // disable start/stop
            enableButton.setEnabled(false);
            disableButton.setEnabled(false);
            enableButton.setAlpha(0.3f);
            disableButton.setAlpha(0.3f);
        }
    }

        /**
         * Runs on the handler thread holding the AppState lock: fills the store's item list, then
         * updates each item's group included state from the edited scene; it is static and touches
         * only AppState.
         */
        private static class InitTask implements Runnable {
            @Override
            public void run() {
                synchronized (AppState.class) {
                    AppState appState = AppState.getInstance();
                    appState.stores.sceneStore.initStoreItemsAndGroupsForScene(true);

                    // update each item's group included state
                    for(SceneItem sceneItem : appState.stores.sceneStore.itemsAndGroupsForScene){
                        appState.stores.sceneStore.checkAndUpdateGroupIncludedStateInEditSceneForAnItem(sceneItem);
                    }
                }

            }
        }
        /**
         * Refills the store's item list for the tabs just chosen; the callers clear sceneItems
         * first and post this 10 ms later.
         */
        private static class RepopulateTask implements Runnable {
            @Override
            public void run() {
                synchronized (AppState.class) {
                    AppState.getInstance().stores.sceneStore.repopulateStoreItemsAndGroupsForSceneEdit();
                }
            }
        }
        /**
         * Weak reference lets a pending post run after the fragment is gone without keeping it
         * alive.
         */
        private static class ScrollHintTask implements Runnable {
            private WeakReference<SceneEditFragment> fragmentRef;

            public ScrollHintTask(SceneEditFragment fragment) {
                fragmentRef = new WeakReference<>(fragment);
            }

            @Override
            public void run() {

                SceneEditFragment fragment = fragmentRef.get();
                if (fragment == null) return;

                // The hint is needed only when the content is taller than the visible grid,
                // meaning part of the list must be scrolled to.
                if (fragment.lightsRecyclerView.computeVerticalScrollRange() > fragment.lightsRecyclerView.getHeight()) {

                    // make the hint blink
                    fragment.scrollForMoreText.setVisibility(View.VISIBLE);
                    // Fades in over 1500 ms after a 300 ms offset, then reverses without end, so
                    // the hint blinks until a scroll or the reset below stops it.
                    fragment.blinkAnimation.setDuration(1500);
                    fragment.blinkAnimation.setStartOffset(300);
                    fragment.blinkAnimation.setRepeatMode(Animation.REVERSE);
                    fragment.blinkAnimation.setRepeatCount(Animation.INFINITE);
                    fragment.scrollForMoreText.startAnimation(fragment.blinkAnimation);

                } else { // reset animation
                    fragment.scrollForMoreText.clearAnimation();
                    fragment.scrollForMoreText.setVisibility(View.GONE);
                    // Removes every scroll listener on the grid, including the ones that hide the
                    // hint, since there is nothing to scroll.
                    fragment.lightsRecyclerView.clearOnScrollListeners();
                }
            }
        }

}
