/*
 * Drives a summary screen that mirrors the shared AppState into views and sends user actions back
 * out. Broadcast intents reach a static receiver that holds the fragment weakly, and each action
 * maps to one refresh method; the code takes a lock on AppState.class before it reads or changes
 * AppState. A garage button tap sends 0 or 100, registers an expected item update and blocks item
 * updates until a Runnable posted four seconds later clears the block. The aircon toggle writes
 * power to every aircon, and updateAirconControls recomputes layouts, watermarks, help text and
 * the warning banner from the aircon count, the garage door id and the favourites count.
 * onCreateView must run first, since the other methods use the views and the adapter it sets.
 */
package com.renrilin.advantage.things;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrilin.advantage.AppConfig;
import com.renrilin.advantage.ActiveFragmentHelper;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.DeviceUtils;
import com.renrilin.advantage.aircon.AirconUtils;
import com.renrilin.advantage.aircon.ViewPowerToggleButton;
import com.renrilin.advantage.enums.AcState;
import com.renrilin.advantage.enums.AirconMode;
import com.renrilin.advantage.lights.SceneSaver;
import com.renrilin.advantage.lights.ViewScaledSceneNoLocation;
import com.renrilin.advantage.lights.ViewScaledSunsetSceneTime;
import com.renrilin.advantage.model.Aircon;
import com.renrilin.advantage.model.LightStore;
import com.renrilin.advantage.model.MasterSceneId;
import com.renrilin.advantage.model.Scene;
import com.renrilin.advantage.model.SystemData;
import com.renrilin.advantage.model.SystemInfo;
import com.renrilin.advantage.model.Thing;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;
import com.google.android.material.snackbar.Snackbar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Summary screen combining the aircon power toggle, garage door up/down buttons, up to four
 * favourite scene buttons, an active-warning banner and the things grid. It reacts to local
 * broadcasts only while resumed, between onResume() and onPause().
 */
public class ThingsSummaryFragment extends BaseFragment
        implements View.OnClickListener,ViewPowerToggleButton.OnChangeListener{

    private static final String TAG = ThingsSummaryFragment.class.getSimpleName();

    // Handler and Runnable classes
    private final static Handler handler = new Handler();

    /**
     * Static, so every instance shares it; onPause dismisses it and sets it back to null, and
     * SnackbarDismisser checks for null before dismissing.
     */
    private static Snackbar snackbar;
    private static class SnackbarDismisser implements Runnable {
        @Override
        public void run() {
            if (snackbar != null) {
                snackbar.dismiss();
            }
        }
    }
    /**
     * Static nested class that holds the fragment only through a weak reference, so a registered
     * receiver does not keep the fragment reachable; once the fragment has been collected,
     * onReceive returns at once.
     */
    private static class UpdateReceiver extends BroadcastReceiver {
        private WeakReference<ThingsSummaryFragment> fragmentRef;
        public UpdateReceiver(ThingsSummaryFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onReceive(Context context, final Intent intent) {
            ThingsSummaryFragment fragment = fragmentRef.get();
            if (fragment == null) return;
            // The whole dispatch runs under the AppState class lock, so no other holder of that
            // lock can change the stores while the refresh methods below read them.
            synchronized (AppState.class) {
                AppState appState = AppState.getInstance();
                String action = intent.getAction();
                if (action != null) {
                    // Actions with no case here, such as lightDataUpdate, which onResume
                    // registers, fall out of the switch and have no effect.
                    switch (action) {
                        // A change in the aircon count and a change in system data both lead to
                        // the same full redraw of the aircon, garage and warning controls.
                        case "com.renrilin.advantage.numberOfAirconsUpdate":
                        case "com.renrilin.advantage.systemDataUpdate": {
                            fragment.updateAirconControls(appState);
                            break;
                        }
                        case "com.renrilin.advantage.lightSceneUpdate": {
                            // The sceneID extra picks which favourite slot gets its monitor icon
                            // redrawn; if the extra is absent the value is null, and
                            // updateSceneMonitorIcon returns at once.
                            String sceneId = intent.getStringExtra("sceneID");
                            fragment.updateSceneMonitorIcon(sceneId);
                            break;
                        }
                        case "com.renrilin.advantage.numberOfLightSceneUpdate": {
                            fragment.refreshFavouriteScenes();
                            break;
                        }
                        case "com.renrilin.advantage.lightGroupUpdate":
                        case "com.renrilin.advantage.thingGroupUpdate": {
                            Log.d(TAG, "Redraw");
                            // Paused is set to true and then straight back to false, in that
                            // order, so the favourites store ends up unpaused, which is the state
                            // onResume sets while this screen is showing.
                            appState.stores.myPlaceFavourites.setMyPlaceFavouritesPaused(context, true);
                            appState.stores.myPlaceFavourites.setMyPlaceFavouritesPaused(context,false);
                            break;
                        }
                        case "com.renrilin.advantage.lightSunsetTimeUpdate": {
                            Log.d(TAG, "sunset :" + appState.sunsetTime);
                            fragment.updateSunsetScene(appState);
                            break;
                        }
                        case "com.renrilin.advantage.thingDataUpdate":
                        case "com.renrilin.advantage.thingGarageDataUpdate":
                            // The garage id is read again before the redraw, because
                            // updateAirconControls shows or hides the garage buttons depending on
                            // whether this id is null.
                            fragment.garageDoorThingId = appState.stores.thingStore.getFirstGarageItemIdFromTheItemList();
                            fragment.updateAirconControls(appState);
                            if (fragment.garageDoorThingId != null) {
                                Log.d(TAG,"TDBG, thingGarageDataUpdate or thingDataUpdate, garageDoorThingId: " + fragment.garageDoorThingId);
                            } else {
                                Log.d(TAG,"TDBG, thingGarageDataUpdate or thingDataUpdate, garageDoorThingId: null");
                            }
                            break;
                    }
                } else {
                    Log.d(TAG, "Warning null intent.getAction");
                }
            }
        }
    };
    /**
     * Holds the activity and context weakly and the scene id and name directly, so a button
     * listener does not keep the screen reachable.
     */
    private static class SceneClickListener implements View.OnClickListener {

        private WeakReference<Context> contextRef;
        private String sceneId;
        private String sceneName;
        private WeakReference<Activity> activityRef;

        SceneClickListener(final Activity activity,final Context context, final String sceneId, final String sceneName) {
            this.contextRef = new WeakReference<>(context);
            this.sceneId = sceneId;
            this.sceneName = sceneName;
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onClick(View v) {
            // A null scene id or scene name makes the click do nothing.
            if (activityRef == null || contextRef == null || sceneId == null || sceneName == null) {
                return;
            }
            Context context = contextRef.get();
            Activity activity = activityRef.get();
            // The scene passed to SceneSaver is built from only the id and the name, with null as
            // its third constructor argument.
            Scene newScene= new Scene(sceneId,sceneName,null);
            SceneSaver.getInstance().saveScene(context, newScene);
            // Devices that are not wall panels also get a hint that scenes are edited on the wall
            // mounted touch screen.
            if(!DeviceUtils.isWallPanel(context)) {
                AppUtils.showMessage(activity, "Running scene - " + sceneName + "\nTo edit scene use your wall mounted touch screen");
            }else {
                AppUtils.showMessage(activity, "Running scene - " + sceneName);
            }
        }
    }
    /**
     * Posted with a delay by scheduleItemUpdateUnblock. When it runs it clears the thing store's
     * item update block, but only if the context it holds weakly is still reachable; otherwise the
     * block is left set.
     */
    private static class ItemUpdateUnblocker implements Runnable{
        final WeakReference<Context> contextRef;
        ItemUpdateUnblocker(Context context) {
            this.contextRef = new WeakReference<>(context);
        }
        @Override
        public void run() {
            Context context = contextRef.get();
            if (context != null) {
                synchronized (AppState.class) {
                    AppState appState = AppState.getInstance();
                    appState.stores.thingStore.setBlockItemUpdates(context, false);
                }
            }
        }
    }
    /**
     * Static and replaced on every onCreateView. onPause() removes any pending post of it.
     */
    private static ItemUpdateUnblocker itemUpdateUnblocker;
    /**
     * One receiver for each fragment, created with the instance, so onResume and onPause register
     * and unregister the same object.
     */
    private final UpdateReceiver updateReceiver = new UpdateReceiver(this);
    /**
     * bindSceneViews fills this with the four scene slots at indexes 0 to 3;
     * refreshFavouriteScenes and updateSceneMonitorIcon index it by position in the favourites
     * list.
     */
    private final ArrayList<View> sceneViews = new ArrayList<>();
    /**
     * Fades from fully transparent to fully opaque; updateActiveWarnings sets its timing and
     * repeat options each time the exclamation goes from hidden to shown.
     */
    private final Animation warningAnimation = new AlphaAnimation(0.0f, 1.0f);


    /**
     * These four views are set only when a favourite slot is bound to the sunset scene; until then
     * they stay null, and updateSunsetScene returns early.
     */
    private ViewScaledSunsetSceneTime sunsetTimeView;
    private ImageView sunsetIconView;
    private ViewScaledSceneNoLocation sunsetNoLocationView;
    private ImageView sunsetNoLocationIcon;

    private ThingsAdapter thingsAdapter;
    private TextView favouriteScenesHelp;
    private TextView favouritesHelp;

    private ConstraintLayout garageButtonLayout;
    private ConstraintLayout airconLayout;
    private Button garageDownButton;
    private Button garageUpButton;
    private ImageView garageDownArrow;
    private ImageView garageUpArrow;
    private View dummyGarageLayout;
    private View dummyAirconLayout;


    private ViewPowerToggleButton airconPowerToggle;

    private LinearLayout activeWarningLayout;
    private TextView activeWarningText;
    private ImageView warningExclamation;

    private ImageView myPlaceWatermark;
    private ImageView myAirWatermark;
    private ImageView myLightsWatermark;
    private ImageView myPlaceWatermarkMiddle;
    private ImageView myAirWatermarkMiddle;
    private ImageView myLightsWatermarkMiddle;

    /**
     * Id of the first garage item in the thing store, refreshed in onResume and on thing data
     * broadcasts. Null hides the garage buttons and makes garage clicks return without sending
     * anything.
     */
    private String garageDoorThingId;
    /**
     * These three flags are written by updateActiveWarnings for all aircons and read by onClick to
     * choose which screen the warning banner opens; they stay false until updateActiveWarnings
     * first runs.
     */
    private boolean hasAirconSetupWarning = false;
    private boolean hasZonesWarning = false;
    private boolean hasFreshAirWarning = false;

    public ThingsSummaryFragment() {
        new SnackbarDismisser();
    }

    /**
     * Chooses one of three looks for the sunset slot. If the scene is absent or its timer is off,
     * the icon is dimmed and the disabled text shows. If the timer is on but no sunset time is
     * known, the no-location icon and view show. Otherwise the icon and the time show at full
     * opacity. For example, timerEnabled true with sunsetTime null gives the no-location look.
     */
    private void updateSunsetScene(AppState appState) {
        String sceneId = MasterSceneId.SCENE_MY_SUNSET.id;
        Scene scene = appState.stores.lightScenes.getMasterScene(sceneId);
        String sunsetStr = appState.sunsetTime;
        if(sunsetIconView == null || sunsetTimeView == null){ return; }

        // A null timerEnabled is treated the same as false.
        if (scene == null || scene.timerEnabled == null || !scene.timerEnabled) {
            // Timer not enabled therefore My Sunset is disabled.
            sunsetIconView.setImageResource(R.drawable.sunset_icon);
            sunsetIconView.setVisibility(View.VISIBLE);
            sunsetIconView.setAlpha(0.4f);
            sunsetNoLocationIcon.setImageResource(R.drawable.no_loc);
            sunsetNoLocationIcon.setVisibility(View.GONE);
            sunsetTimeView.setText(R.string.sunset_disabled_time_text);
            sunsetTimeView.setVisibility(View.VISIBLE);
            sunsetTimeView.setAlpha(0.4f);
            sunsetNoLocationView.setVisibility(View.GONE);
            return;
        }

        // A null sunset time and an empty one both lead to the no-location look.
        if (sunsetStr == null || sunsetStr.isEmpty()) {
            sunsetIconView.setImageResource(R.drawable.sunset_icon);
            sunsetIconView.setVisibility(View.GONE);
            sunsetNoLocationIcon.setImageResource(R.drawable.no_loc);
            sunsetNoLocationIcon.setVisibility(View.VISIBLE);
            sunsetTimeView.setVisibility(View.GONE);
            sunsetNoLocationView.setVisibility(View.VISIBLE);
            sunsetNoLocationView.setAlpha(0.4f);
            return;
        }

        // Every branch sets the visibility of all four sunset views, so moving between the three
        // states never leaves a view from an earlier state on screen.
        sunsetIconView.setImageResource(R.drawable.sunset_icon);
        sunsetIconView.setVisibility(View.VISIBLE);
        sunsetIconView.setAlpha(1.0f);
        sunsetNoLocationIcon.setImageResource(R.drawable.no_loc);
        sunsetNoLocationIcon.setVisibility(View.GONE);
        sunsetTimeView.setText(sunsetStr);
        sunsetTimeView.setVisibility(View.VISIBLE);
        sunsetTimeView.setAlpha(1.0f);
        sunsetNoLocationView.setVisibility(View.GONE);
    }

    /**
     * 1 means on and 0 means off, matching the getState() == 1 test in onToggleChanged.
     */
    private void setPowerToggleState(boolean onState){
        if (onState){
            airconPowerToggle.setState(1);
        }else{
            airconPowerToggle.setState(0);
        }
    }

    /**
     * Switches the down button between a pressed purple look with white text and arrow and a
     * normal look with dark grey text and arrow; it changes only appearance and sends nothing.
     */
    private void setGarageDownHighlighted(boolean state){

        Resources resources = getResources();
        if (resources == null) { return; }
        if(state ) {
            garageDownButton.setBackgroundResource(R.drawable.round_purple_button_pressed_no_padding);
            garageDownButton.setTextColor(ResourcesCompat.getColor(resources, R.color.white, null));
            garageDownArrow.setImageResource(R.drawable.arrow_down_white);
        }else{
            garageDownButton.setBackgroundResource(R.drawable.round_button_normal_no_padding);
            garageDownButton.setTextColor(ResourcesCompat.getColor(resources, R.color.darkgrey, null));
            garageDownArrow.setImageResource(R.drawable.arrow_down_dark_grey);
        }
    }

    /**
     * Same as setGarageDownHighlighted but for the up button; every caller sets both buttons
     * together, with at least one of them false, so at most one looks pressed.
     */
    private void setGarageUpHighlighted(boolean state){

        Resources resources = getResources();
        if (resources == null) { return; }
        if(state ) {
            garageUpButton.setBackgroundResource(R.drawable.round_purple_button_pressed_no_padding);
            garageUpButton.setTextColor(ResourcesCompat.getColor(resources, R.color.white, null));
            garageUpArrow.setImageResource(R.drawable.arrow_up_white);
        }else{
            garageUpButton.setBackgroundResource(R.drawable.round_button_normal_no_padding);
            garageUpButton.setTextColor(ResourcesCompat.getColor(resources, R.color.darkgrey, null));
            garageUpArrow.setImageResource(R.drawable.arrow_up_dark_grey);
        }
    }

    /**
     * Shows or hides the three full watermarks together; updateAirconControls shows them only when
     * neither the aircon controls nor the garage controls are drawn.
     */
    private void setWatermarksVisible(boolean isVisible){
        if (isVisible ) {
            myPlaceWatermark.setVisibility(View.VISIBLE);
            myAirWatermark.setVisibility(View.VISIBLE);
            myLightsWatermark.setVisibility(View.VISIBLE);
        }else{
            myPlaceWatermark.setVisibility(View.GONE);
            myAirWatermark.setVisibility(View.GONE);
            myLightsWatermark.setVisibility(View.GONE);
        }
    }

    /**
     * Shows or hides the three middle watermarks together; updateAirconControls shows them only in
     * the garage-only case.
     */
    private void setWatermarkMiddlesVisible(boolean isVisible){
        if (isVisible ) {
            myPlaceWatermarkMiddle.setVisibility(View.VISIBLE);
            myAirWatermarkMiddle.setVisibility(View.VISIBLE);
            myLightsWatermarkMiddle.setVisibility(View.VISIBLE);
        }else{
            myPlaceWatermarkMiddle.setVisibility(View.GONE);
            myAirWatermarkMiddle.setVisibility(View.GONE);
            myLightsWatermarkMiddle.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the four scene slots from the light store's favourites list. Each master id
     * resolves to the stored master scene, or to the built-in constant if none is stored, and gets
     * a fixed drawable; any other id resolves to an ordinary scene with image 0. A scene that
     * resolves to null leaves its slot hidden. The position in the list, not the count of scenes
     * found, picks the slot.
     */
    private void refreshFavouriteScenes(){
        synchronized (AppState.class) {
            AppState appState = AppState.getInstance();
            int n = 0;
            // The favourites list is initialised again with the current context before the loop
            // reads favScenes.
            appState.stores.lightStore.initFavouritesScenes(getContext());

            // All slots are hidden first. The first two collapse with GONE and the last two keep
            // their space with INVISIBLE; the loop then makes the slots in use visible again.
            sceneViews.get(0).setVisibility(View.GONE);
            sceneViews.get(1).setVisibility(View.GONE);
            sceneViews.get(2).setVisibility(View.INVISIBLE);
            sceneViews.get(3).setVisibility(View.INVISIBLE);

            for (String sceneId : appState.stores.lightStore.favScenes) {
                Scene scene = appState.stores.lightScenes.getMasterScene(sceneId);
                int sceneImage = 0;
                if (sceneId.equals(MasterSceneId.SCENE_MY_WELCOME.id)) {
                    if(scene == null){
                        scene = MasterSceneId.SCENE_MY_WELCOME;
                    }
                    sceneImage = R.drawable.welcome;
                } else if (sceneId.equals(MasterSceneId.SCENE_MY_GOODBYE.id)) {
                    if(scene == null){
                        scene = MasterSceneId.SCENE_MY_GOODBYE;
                    }
                    sceneImage = R.drawable.goodbye;
                } else if (sceneId.equals(MasterSceneId.SCENE_MY_ECO.id)) {
                    if(scene == null){
                        scene = MasterSceneId.SCENE_MY_ECO;
                    }
                    sceneImage = R.drawable.myeco;
                } else if (sceneId.equals(MasterSceneId.SCENE_MY_SUNSET.id)) {
                    if(scene == null){
                        scene = MasterSceneId.SCENE_MY_SUNSET;
                    }
                    sceneImage = R.drawable.sunset_icon;
                } else {
                    // Any other id is looked up as an ordinary scene and leaves sceneImage at 0;
                    // bindSceneButton clears the image anyway for ids longer than three
                    // characters.
                    scene = appState.stores.lightScenes.getScene(sceneId);
                }
                // This test keeps n below LightStore.MAX_NO_OF_FAVOURITE_SCENES; sceneViews holds
                // four slots, so that constant must not exceed four for get(n) to stay in range.
                if (scene != null && n < LightStore.MAX_NO_OF_FAVOURITE_SCENES) {
                    // A scene counts as monitored when its monitors collection is non-null and
                    // non-empty; that shows the monitor icon on its slot.
                    boolean isMonitored = (scene.monitors != null && scene.monitors.size() > 0);

                    bindSceneButton(sceneId, scene.name, sceneImage, sceneViews.get(n), isMonitored);
                    sceneViews.get(n).setVisibility(View.VISIBLE);
                }
                // n advances for every id, found or not, so slots follow list positions. For
                // example, favourites A, X and B, where X resolves to no scene, fill slots 0 and 2
                // and leave slot 1 GONE.
                n++;
            }

            // The help text depends on the length of the list, not on how many ids resolved, so
            // two ids that both resolve to nothing still show it.
            if (appState.stores.lightStore.favScenes.size() <= 2) {
                favouriteScenesHelp.setVisibility(View.VISIBLE);
            } else {
                favouriteScenesHelp.setVisibility(View.GONE);
            }
        }
    }

    // ********************************************************************************************
    // Android Fragment lifecycle stuff
    // ********************************************************************************************

    @Override
    public void onPause() {
        // Pause counterpart of onResume(). It dismisses any snackbar, stops broadcasts, pauses favourites
        // and the adapter, and cancels a pending unblock.
        super.onPause();
        // The shared snackbar is dismissed and the field cleared, so a later instance starts with
        // no snackbar set.
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }

        // Any IllegalArgumentException from unregistering is logged, and pausing goes on with the
        // steps below.
        try {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(updateReceiver);
        }catch (java.lang.IllegalArgumentException e){
            AppUtils.logException(e);
        }
        synchronized (AppState.class) {
            AppState appState = AppState.getInstance();
            appState.stores.myPlaceFavourites.setMyPlaceFavouritesPaused(getContext(), true);
        }
        // Pairs with thingsAdapter.resume() at the start of onResume.
        thingsAdapter.pause();
        // Removing the pending unblock leaves any item block set by a garage tap in place until
        // onResume clears it.
        handler.removeCallbacks(itemUpdateUnblocker);
    }

    @Override
    public void onResume() {
        // Resume counterpart of onPause(). It re-registers for updates, clears the light and item update
        // blocks, unpauses favourites, then redraws the controls from current state.
        super.onResume();
        thingsAdapter.resume();
        // Each action added here has an effect only if UpdateReceiver.onReceive has a case for it;
        // the receiver is registered only while the fragment is resumed.
        IntentFilter filter = new IntentFilter("com.renrilin.advantage.lightGroupUpdate");
        filter.addAction("com.renrilin.advantage.lightDataUpdate");
        filter.addAction("com.renrilin.advantage.lightSunsetTimeUpdate");
        filter.addAction("com.renrilin.advantage.numberOfAirconsUpdate");
        filter.addAction("com.renrilin.advantage.systemDataUpdate");
        filter.addAction("com.renrilin.advantage.thingGroupUpdate");
        filter.addAction("com.renrilin.advantage.thingDataUpdate");
        filter.addAction("com.renrilin.advantage.thingGarageDataUpdate");
        filter.addAction("com.renrilin.advantage.lightSceneUpdate");
        filter.addAction("com.renrilin.advantage.numberOfLightSceneUpdate");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(updateReceiver, filter);

        synchronized (AppState.class) {
            AppState appState = AppState.getInstance();
            // Both update blocks are cleared here, including an item block left by a garage tap
            // whose unblock onPause removed.
            appState.stores.lightStore.setBlockLightUpdates(getContext(), false);
            appState.stores.thingStore.setBlockItemUpdates(getContext(), false);
            appState.stores.myPlaceFavourites.setMyPlaceFavouritesPaused(getContext(), false);

            // The garage id must be read before updateAirconControls runs, because that method
            // shows or hides the garage buttons by whether the id is null.
            this.garageDoorThingId = appState.stores.thingStore.getFirstGarageItemIdFromTheItemList();
            if (garageDoorThingId == null) {
                Log.d(TAG,"TDBG, onResume, garageDoorThingId: null");
            }else {
                Log.d(TAG, "TDBG, onResume, garageDoorThingId: " + garageDoorThingId);
            }
            updateAirconControls(appState);
        }
    }

    // ********************************************************************************************
    // View.OnClickListener interface implementations
    // ********************************************************************************************
    @Override
    public void onClick(View v){
                 Log.d(TAG, "onClick");
        synchronized (AppState.class) {

            AppState appState = AppState.getInstance();
            // Stays null when there is no garage id or the thing store has no item with that id;
            // both garage cases then return before sending anything.
            Thing garageDoorItem = null;
            if (garageDoorThingId != null) {
                garageDoorItem = appState.stores.thingStore.getItem(this.garageDoorThingId);
            }
            switch(v.getId()) {
                case R.id.warningExclamation:
                case R.id.txtActiveWarning:
                    // With aircons, a single aircon routes by the warning flags, and any other
                    // non-zero count opens the multiple-aircon screen.
                    Integer numberOfAircons = appState.data.system.noOfAircons;
                    if (appState.data.system.hasAircons && numberOfAircons != 0) {
                        if (numberOfAircons == 1) {
                            // The flags are tested in order, setup, then zones, then fresh air,
                            // and the first one set picks the screen. For example, setup false,
                            // zones true and fresh air true opens FragmentZones without the
                            // scrollToFA argument.
                            if (hasAirconSetupWarning) {
                                AppUtils.showFragment(getActivity(), "FragmentAirconsSetup", R.anim.slide_out_left);
                            } else if (hasZonesWarning) {
                                AppUtils.showFragment(getActivity(), "FragmentZones", R.anim.slide_out_left);
                            } else if (hasFreshAirWarning) {
                                AppUtils.showFragment(getActivity(), "FragmentZones", R.anim.slide_out_left, "scrollToFA");
                            }
                        }else {
                            AppUtils.showFragment(getActivity(), "FragmentMultipleAircon", R.anim.slide_out_left);
                        }
                    } else if (AppConfig.currentFragmentTag.get().contains("FragmentLights")) {
                        AppUtils.showFragment(getActivity(), "FragmentLightsSetup", R.anim.slide_out_left);
                    } else if (AppConfig.currentFragmentTag.get().contains("FragmentThings")) {
                        AppUtils.showFragment(getActivity(), "FragmentThingsSetup", R.anim.slide_out_left);
                    }
                    break;
                case R.id.garage_button_up:
                    if (garageDoorItem == null) {
                        Log.d(TAG,"Warning garage door id return null thing");
                        return;
                    }
                    // The highlight changes at once, before the device reports back; a later
                    // updateAirconControls sets it again from the stored value, where 100
                    // highlights up and 0 highlights down.
                    setGarageDownHighlighted(false);
                    setGarageUpHighlighted(true);

                    // Up sends 100 and down sends 0, the same two values updateAirconControls maps
                    // to a pressed button.
                    CommandSender.getInstance().sendThingValue(v.getContext(), appState, garageDoorItem, 100, true, true);
                    // The expected update is registered with ActiveFragmentHelper, and then
                    // scheduleItemUpdateUnblock blocks item updates and schedules the unblock.
                    ActiveFragmentHelper.getInstance().expectItemUpdate(v.getContext(), garageDoorItem.id);
                    scheduleItemUpdateUnblock();
                    break;
                case R.id.garage_button_down:
                    if (garageDoorItem == null) {
                        Log.d(TAG,"Warning garage door id return null thing");
                        return;
                    }
                    setGarageDownHighlighted(true);
                    setGarageUpHighlighted(false);

                    // Same steps as the up button, with value 0.
                    CommandSender.getInstance().sendThingValue(v.getContext(), appState, garageDoorItem, 0, true, true);
                    ActiveFragmentHelper.getInstance().expectItemUpdate(v.getContext(), garageDoorItem.id);
                    scheduleItemUpdateUnblock();
                    break;
            }
        }
    }

    /**
     * Blocks item updates in the thing store now and posts the unblocker to run 4000 ms later. Any
     * pending post is removed first, so repeated taps restart the four-second window instead of
     * queueing more runs. If itemUpdateUnblocker is still null, the block is set but nothing is
     * scheduled to clear it, and onResume clears it later.
     */
    void scheduleItemUpdateUnblock(){
        synchronized (AppState.class) {
            AppState appState = AppState.getInstance();
            appState.stores.thingStore.setBlockItemUpdates(null, true);
        }
        if (itemUpdateUnblocker != null){
            handler.removeCallbacks(itemUpdateUnblocker);
            handler.postDelayed(itemUpdateUnblocker, 4000L);
        }
    }

    /**
     * Finds where sceneId sits in the favourites list and toggles only that slot's monitor icon,
     * based on whether the scene has monitors. Ids shorter than three characters are looked up as
     * master scenes and the rest as ordinary scenes. The loop stops at the first match; a null
     * scene or a position past the slot limit leaves the views unchanged.
     */
    private void updateSceneMonitorIcon(String sceneId){
        if(sceneId == null){return;}

        synchronized (AppState.class) {
            AppState appState = AppState.getInstance();
            appState.stores.lightStore.initFavouritesScenes(getContext());

            int n = 0;
            for (String testSceneId : appState.stores.lightStore.favScenes) {
                // Ids that don't match still advance n, so n equals the list position, which is
                // the same slot index refreshFavouriteScenes used.
                if (!testSceneId.equals(sceneId)) {
                    n++;
                    continue;
                }
                Scene scene;
                if(sceneId.length() < 3 ) {
                    scene = appState.stores.lightScenes.getMasterScene(testSceneId);
                }else{
                    scene = appState.stores.lightScenes.getScene(testSceneId);
                }
                if (scene == null || n >= LightStore.MAX_NO_OF_FAVOURITE_SCENES) {
                    break;
                }
                View sceneView = sceneViews.get(n);
                if (scene.monitors != null && scene.monitors.size()  > 0) {
                    if(sceneView != null) {
                        sceneView.findViewById(R.id.monitor_in_scene_image).setVisibility(View.VISIBLE);
                    }
                } else {
                    if(sceneView != null) {
                        sceneView.findViewById(R.id.monitor_in_scene_image).setVisibility(View.GONE);
                    }
                }
                break;
            }
        }
    }

    // ********************************************************************************************
    // Private methods
    // ********************************************************************************************
    public void bindSceneViews(Fragment fragment, View view) {
        View sceneView = view.findViewById(R.id.light_scene_1);
        sceneViews.add(0, sceneView);

        sceneView = view.findViewById(R.id.light_scene_2);
        sceneViews.add(1, sceneView);

        sceneView = view.findViewById(R.id.light_scene_3);
        sceneViews.add(2, sceneView);

        sceneView = view.findViewById(R.id.light_scene_4);
        sceneViews.add(3, sceneView);

        refreshFavouriteScenes();
    }

    /**
     * Wires one slot: its button runs the scene through a new SceneClickListener, and the length
     * of the id picks the look. Ids longer than three characters show the name and no image.
     * Shorter ids hide the name and show either the sunset views, which are kept in the fragment
     * fields and refreshed, or the given drawable. The monitor icon follows isMonitored.
     */
    private void bindSceneButton(String sceneId, String sceneName, int sceneImage, View view, Boolean isMonitored) {

        Button sceneButton = view.findViewById(R.id.light_scene_button);
        sceneButton.setOnClickListener(new SceneClickListener(getActivity(), getContext(), sceneId, sceneName));
        TextView nameTextView = view.findViewById(R.id.light_scene_name);
        if(sceneId.length() > 3) {
            nameTextView.setText(sceneName);
            nameTextView.setVisibility(View.VISIBLE);
            ImageView imageView = view.findViewById(R.id.light_scene_image);
            imageView.setImageResource(0);
        } else{
            nameTextView.setText("");
            nameTextView.setVisibility(View.INVISIBLE);
            if (sceneId.equals(MasterSceneId.SCENE_MY_SUNSET.id)){
                view.findViewById(R.id.light_scene_image).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.light_sunset_scene_image).setVisibility(View.VISIBLE);
                // Keeping these views in fields lets later sunset broadcasts update this slot
                // through updateSunsetScene.
                sunsetIconView = view.findViewById(R.id.light_sunset_scene_image);
                sunsetTimeView = view.findViewById(R.id.light_sunset_scene_time);
                sunsetTimeView.setVisibility(View.VISIBLE);
                sunsetNoLocationView = view.findViewById(R.id.light_sunset_scene_no_location);
                sunsetNoLocationIcon = view.findViewById(R.id.light_sunset_scene_no_location_image);
                // updateSunsetScene runs under the lock, so it reads the master scene and the
                // sunset time together.
                synchronized (AppState.class){
                    AppState appState = AppState.getInstance();
                    updateSunsetScene(appState);
                }
            } else {
                ImageView imageView = view.findViewById(R.id.light_scene_image);
                imageView.setImageResource(sceneImage);
            }
        }
        if (isMonitored) {
            view.findViewById(R.id.monitor_in_scene_image).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.monitor_in_scene_image).setVisibility(View.GONE);
        }
    }


    /**
     * Recomputes three warning flags by walking the aircon map, then shows the banner text and a
     * blinking exclamation. Setup or zone warnings take priority and use the plain exclamation
     * drawable; a fresh air warning on its own uses the green one. With no warning, the layout,
     * text and icon are hidden.
     */
    private void updateActiveWarnings(AppState appState) {
        boolean showWarning = false;
        boolean showWarningText = false;
        SystemData systemData = appState.data;
        Integer nAircon = systemData.system.noOfAircons;
        // When noOfAircons is null, the flags are not reset and keep their values from the
        // previous call.
        if (nAircon != null) {
            // Check warnings for all aircons and acs

            Iterator<Map.Entry<String, Aircon>> iterator = systemData.aircons.entrySet().iterator();
            if (!iterator.hasNext()) {
                Log.d(TAG, "DBG updateButtons called but collection is empty" );
            }
            hasAirconSetupWarning = false;
            hasZonesWarning = false;
            hasFreshAirWarning = false;
            // The loop runs noOfAircons times but reads only as many map entries as exist. For
            // example, a count of 2 with three entries checks the first two in iteration order,
            // and a count of 3 with two entries checks both and skips the last pass.
            for (int i = 0; i < nAircon; i++) {
                if (iterator.hasNext()) {
                    Map.Entry<String, Aircon> mapEntry = iterator.next();
                    // The AirconUtils calls take no aircon argument; this entry's key is set as
                    // the current aircon just before them and cleared to null after.
                    appState.setCurrentAircon(mapEntry.getKey());
                    if (AirconUtils.hasSetupWarning()) {
                        hasAirconSetupWarning = true;
                    }
                    if (AirconUtils.hasZoneWarning()) {
                        hasZonesWarning = true;
                    }
                    if (AirconUtils.hasFreshAir()) {
                        // Fresh air counts as a warning only when the aircon has fresh air and its
                        // mode is on.
                        if (AirconUtils.getFreshAirMode().equals(Aircon.FreshAirMode.on)) {
                            hasFreshAirWarning = true;
                        }
                    }
                    appState.setCurrentAircon(null);
                }
            }
        }

        // For example, a zone warning together with a fresh air warning shows the Active Warnings
        // text; the fresh air message is used only when neither setup nor zone warnings are set.
        if (hasAirconSetupWarning || hasZonesWarning) {
            activeWarningText.setText("Active Warnings\nclick here for more info");
            warningExclamation.setImageResource(R.drawable.exclamation_round_background_raw);
            showWarning = true;
            showWarningText = true;
        }else {
            if(hasFreshAirWarning) {
                activeWarningText.setText("FreshAir is using outside air\nclick to view");
                warningExclamation.setImageResource(R.drawable.exclamation_round_green_background_raw);
                showWarning = true;
                showWarningText = true;
            }
        }

        // showWarning and showWarningText are always set together, so the layout, the text and the
        // icon appear or hide as one.
        if (!showWarning && !showWarningText) {
            activeWarningLayout.setVisibility(View.INVISIBLE);
        } else {
            activeWarningLayout.setVisibility(View.VISIBLE);
        }

        if (showWarningText) {
            // Visibility changes only when it differs from the target, and the text's parent is
            // invalidated when the text appears so it is redrawn.
            if (activeWarningText.getVisibility() != View.VISIBLE) {
                activeWarningText.setVisibility(View.VISIBLE);
                ((View)activeWarningText.getParent()).invalidate();
            }
        }else{
            if (activeWarningText.getVisibility() != View.INVISIBLE)
                activeWarningText.setVisibility(View.INVISIBLE);
        }

        if (showWarning) {
            // The animation starts only when the icon goes from hidden to shown, so calls made
            // while it is already visible don't restart the blink. It fades in over 600 ms after a
            // 300 ms offset, then reverses and repeats without end.
            if (warningExclamation.getVisibility() != View.VISIBLE) {
                Log.d(TAG, "showing warning" );
                warningAnimation.setDuration(600);
                warningAnimation.setStartOffset(300);
                warningAnimation.setRepeatMode(Animation.REVERSE); // Reverse animation at the end so the button will fade back in
                warningAnimation.setRepeatCount(Animation.INFINITE); // Repeat animation infinitely
                warningExclamation.setVisibility(View.VISIBLE);
                warningExclamation.startAnimation(warningAnimation);
            }
        } else{
            if (warningExclamation.getVisibility() != View.INVISIBLE) {
                Log.d(TAG, "hiding warning" );
                // clearAnimation stops the endless blink before the icon is hidden.
                warningExclamation.clearAnimation();
                warningExclamation.setVisibility(View.INVISIBLE);
            }
        }
    }

    // ********************************************************************************************
    // Fragment lifecycle events
    // ********************************************************************************************

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout, keeps every view the update methods touch, registers this fragment
        // as click and toggle listener, fills the scene slots and creates a new unblocker;
        // onResume runs after this and uses the adapter and views set here.
        final View rootView = inflater.inflate(R.layout.fragment_things_summary, container, false);
        RecyclerView recyclerView = rootView.findViewById(R.id.my_recycler_view);
        recyclerView.setHasFixedSize(true);

        // Both orientations get a two-column grid.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            recyclerView.setLayoutManager(new GridLayoutManager(container.getContext(),2));
        }else{
            recyclerView.setLayoutManager(new GridLayoutManager(container.getContext(),2));
        }
        // specify an adapter
        thingsAdapter = new ThingsAdapter();
        // The adapter is kept in a field because onPause and onResume pause and resume it.
        recyclerView.setAdapter(thingsAdapter);

        favouriteScenesHelp = rootView.findViewById(R.id.favourite_scenes_help);
        favouritesHelp  = rootView.findViewById(R.id.favourites_help);



        garageButtonLayout = rootView.findViewById(R.id.garage_door_button_layout);
        dummyGarageLayout = rootView.findViewById(R.id.dummy_garage_door_layout);
        garageDownButton = rootView.findViewById(R.id.garage_button_down_look);
        garageDownArrow = rootView.findViewById(R.id.garage_button_down_image);
        garageUpButton = rootView.findViewById(R.id.garage_button_up_look);
        garageUpArrow = rootView.findViewById(R.id.garage_button_up_image);
        // Clicks come from the separate views garage_button_up and garage_button_down; the look
        // buttons and arrows found above are only restyled by the highlight methods.
        rootView.findViewById(R.id.garage_button_up).setOnClickListener(this);
        rootView.findViewById(R.id.garage_button_down).setOnClickListener(this);

        airconLayout = rootView.findViewById(R.id.aircon_layout);
        dummyAirconLayout = rootView.findViewById(R.id.dummy_aircon_layout);
        airconPowerToggle = rootView.findViewById(R.id.aircon_myplace_1);
        // The multiAircon colour scheme is set once here; updateAirconControls decides from the
        // aircon count whether the override is enabled.
        airconPowerToggle.setOverrideBackgroundModeColourScheme(ViewPowerToggleButton.ToggleColourScheme.multiAircon);
        airconPowerToggle.setOnChangeListener(this);

        activeWarningLayout = rootView.findViewById(R.id.active_warning_layout);
        activeWarningText = rootView.findViewById(R.id.txtActiveWarning);
        activeWarningText.setOnClickListener(this);
        warningExclamation = rootView.findViewById(R.id.warningExclamation);
        warningExclamation.setClickable(true);
        warningExclamation.setOnClickListener(this);
        myPlaceWatermark = rootView.findViewById(R.id.myplace_watermark);
        myPlaceWatermarkMiddle = rootView.findViewById(R.id.myplace_watermark_middle);
        myAirWatermark = rootView.findViewById(R.id.myair_watermark);
        myAirWatermarkMiddle = rootView.findViewById(R.id.myair_watermark_middle);
        myLightsWatermark = rootView.findViewById(R.id.mylights_watermark);
        myLightsWatermarkMiddle = rootView.findViewById(R.id.mylights_watermark_middle);
        // Must come after favouriteScenesHelp is found, since refreshFavouriteScenes sets its
        // visibility.
        bindSceneViews(this, rootView);
        itemUpdateUnblocker = new ItemUpdateUnblocker(getContext());
        return rootView;
    }

    /**
     * Applies the toggle to every aircon in the map: state 1 turns all of them on and any other
     * state turns all of them off, then the warning banner is recomputed from the changed state.
     */
    @Override
    public void onToggleChanged(ViewPowerToggleButton view){

        synchronized (AppState.class) {
            AppState appState = AppState.getInstance();
            if (airconPowerToggle.getState() == 1 ){
                setAllAirconsPower(appState, true);
            }else{
                setAllAirconsPower(appState, false);
            }
            updateActiveWarnings(appState);
        }
    }

    /**
     * For each aircon key, sets the power and then calls setAirconTimers with two zeros; the loop
     * covers every key in the map, not noOfAircons entries.
     */
    private void setAllAirconsPower(AppState appState, boolean state) {
        for(String airconKey:appState.data.aircons.keySet()) {
            appState.setAirconPower(getContext(), airconKey, state);
            appState.setAirconTimers(getContext(), airconKey, 0, 0);
        }
    }

    /**
     * Derives the top controls from system data and the garage id. With aircons, it shows the
     * aircon layout, turns the toggle on if any of the first noOfAircons entries reports
     * AcState.on, and takes the mode from ac1. With a garage id, it shows the garage buttons
     * highlighted from the stored value. Either case hides the full watermarks. The help text and
     * middle watermarks depend on whether the garage door is the only thing, and the warning
     * banner is refreshed last.
     */
    private void updateAirconControls(AppState appState){
        boolean drawControls = false;
        boolean garageDoorOnly = false;
        SystemInfo systemInfo = appState.data.system;
        Integer nAircon = systemInfo.noOfAircons;
        // When noOfAircons is null the aircon layouts are left as they were, and only the garage
        // step and the later steps run.
        if (nAircon != null){
            Boolean hasAircons = systemInfo.hasAircons;
            if (hasAircons != null && hasAircons) {
                drawControls = true;
                airconLayout.setVisibility(View.VISIBLE);
                dummyAirconLayout.setVisibility(View.INVISIBLE);
                // sync system power toggle buttons to this air conditioner:
                boolean anyAcOn = false;
                Iterator<Map.Entry<String, Aircon>> iterator = appState.data.aircons.entrySet().iterator();
                if (!iterator.hasNext()) {
                    Log.d(TAG, "DBG updateButtons called but collection is empty");
                }
                Aircon aircon;
                // Only the first noOfAircons map entries are read, in iteration order. For
                // example, with three aircons where only the second is on, anyAcOn becomes true
                // and the toggle is set to 1.
                for (int i = 0; i < nAircon; i++) {
                    if (iterator.hasNext()) {
                        Map.Entry<String, Aircon> mapEntry = iterator.next();
                        aircon = mapEntry.getValue();

                        if (aircon != null && aircon.info.state == AcState.on) {
                            anyAcOn = true;
                        }
                    }
                }
                if (anyAcOn) {
                    setPowerToggleState(true);
                } else {
                    setPowerToggleState(false);
                }

                // Sync system mode toggle button to the mode of ac1
                appState.setCurrentAircon("ac1");
                AirconMode airconMode = AirconUtils.getMode();
                if (airconMode == AirconMode.myauto) {
                    airconPowerToggle.setMode(AirconUtils.getMyAutoMode());
                } else {
                    airconPowerToggle.setMode(airconMode);
                }
                appState.setCurrentAircon(null);
                // With more than one aircon the override background colour is enabled; with one it
                // is disabled.
                if (nAircon > 1) {
                    airconPowerToggle.setOverrideBackgroundModeColourEnabled(true);
                } else {
                    airconPowerToggle.setOverrideBackgroundModeColourEnabled(false);
                }
            } else {
                // Without aircons, the aircon layout stays INVISIBLE and keeps its space, while
                // the dummy becomes GONE; the gravity check below treats a GONE dummy as the
                // no-aircon case.
                airconLayout.setVisibility(View.INVISIBLE);
                dummyAirconLayout.setVisibility(View.GONE);
            }
        }
        if (garageDoorThingId == null){
            garageButtonLayout.setVisibility(View.GONE);
            dummyGarageLayout.setVisibility(View.GONE);
        }else{
            garageButtonLayout.setVisibility(View.VISIBLE);
            dummyGarageLayout.setVisibility(View.INVISIBLE);
            // Get current state of garage door so that the correct button will look preselected:
            Thing garageDoorItem = appState.stores.thingStore.getItem(garageDoorThingId);
            // Value 0 highlights down, 100 highlights up, and any other value clears both; a null
            // item or value leaves the highlights unchanged. For example, a door at 50 shows
            // neither button pressed.
            if (garageDoorItem != null && garageDoorItem.value != null) {
                if (garageDoorItem.value == 0) {
                    setGarageDownHighlighted(true);
                    setGarageUpHighlighted(false);
                } else {
                    if (garageDoorItem.value == 100) {
                        setGarageDownHighlighted(false);
                        setGarageUpHighlighted(true);
                    } else {
                        setGarageDownHighlighted(false);
                        setGarageUpHighlighted(false);
                    }
                }
            }

            // The garage door is the only thing and there is no lights tab
            int itemCount = appState.stores.thingStore.getItemList().size();
            // The item list size minus the group count must be exactly 1, and the lights tab must
            // be off; for example, 3 items and 2 groups give 1, which sets garageDoorOnly.
            int groupCount = appState.stores.thingStore.numberOfGroups();
            if ( (itemCount - groupCount) == 1 && !appState.data.system.drawLightsTab ) {
                garageDoorOnly = true;
            }
            drawControls = true;
        }
        // In portrait, the warning banner's content is moved to the left when there are no aircons
        // but the garage buttons are shown.
        if (dummyAirconLayout.getVisibility() == View.GONE && dummyGarageLayout.getVisibility() == View.INVISIBLE
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            activeWarningLayout.setGravity(Gravity.LEFT);
        }

        if (drawControls){
            setWatermarksVisible(false);
        }else{
            setWatermarksVisible(true);
        }
        // In the garage-only case the favourites help is hidden and the middle watermarks are
        // shown; otherwise the help shows only when there are no MyPlace favourites.
        if (garageDoorOnly) {
            favouritesHelp.setVisibility(View.GONE);
            setWatermarkMiddlesVisible(true);
        }else{
            setWatermarkMiddlesVisible(false);
            int nFavourites = appState.stores.myPlaceFavourites.numberOfMyPlaceFavourites();
            if (nFavourites  == 0) {
                favouritesHelp.setVisibility(View.VISIBLE);
            } else {
                favouritesHelp.setVisibility(View.GONE);
            }
        }

        // Each call ends by recomputing the warning flags, so the routing in onClick follows the
        // latest system data.
        updateActiveWarnings(appState);
    }
}
