/*
 * Shows the lights scenes screen: a two-column grid of custom scenes fed by LightSceneAdapter,
 * plus four master scene cards (welcome, goodbye, eco, sunset) with favourite stars, monitor icons
 * and a sunset time card. Tapping a card runs its scene through SceneSaver. An edit request copies
 * a master or custom scene into the shared scene store's edit object and opens a scene time
 * fragment, sometimes after a dialog that asks which tabs a new scene covers. Every read and write
 * of the shared AppState happens inside synchronized(AppState.class). onCreateView must bind the
 * views before onResume registers receivers and refreshes the stars, and onPause undoes those
 * registrations and pauses scene updates.
 */
package com.renrilin.advantage.lights;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.percentlayout.widget.PercentRelativeLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrilin.advantage.ActiveFragmentHelper;
import com.renrilin.advantage.AppConfig;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.DeviceUtils;
import com.renrilin.advantage.model.LightData;
import com.renrilin.advantage.model.MasterSceneId;
import com.renrilin.advantage.model.Scene;
import com.renrilin.advantage.model.SceneStore;
import com.renrilin.advantage.enums.LightPowerState;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;
import com.google.android.material.snackbar.Snackbar;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;

public class LightScenesFragment extends BaseFragment implements  ViewScaledSceneName.SceneNameListener, View.OnClickListener,TextView.OnEditorActionListener {
    private static final String TAG = LightScenesFragment.class.getSimpleName();
    /**
     * Static, so one handler and its queued dismissals are shared by every instance of this
     * fragment.
     */
    private static final android.os.Handler handler = new android.os.Handler();

    /**
     * Created in onCreate with the fragment's context. onPause removes any pending post of it so
     * scene updates are not unblocked after the fragment has left the screen.
     */
    private UnblockSceneUpdatesRunnable unblockRunnable;

    /**
     * Static and shared across instances: at most one snackbar is tracked at a time, and each show
     * replaces the previous reference. It is cleared by the OK action, by onPause, or dismissed by
     * the delayed runnable.
     */
    private static Snackbar snackbar;
    /**
     * Dismisses whatever snackbar is current when it runs. It may not be the one that was showing
     * when the runnable was posted, because a later show replaces the static field.
     */
    private static class DismissSnackbarRunnable implements Runnable {
        @Override
        public void run() {
            if (snackbar != null) snackbar.dismiss();
        }
    }
    /**
     * One shared runnable instance, so removeCallbacks can cancel an earlier queued dismissal
     * before a new one is posted.
     */
    private final DismissSnackbarRunnable hideSnackbarRunnable = new DismissSnackbarRunnable();

    private LightSceneAdapter adapter;

    // scene tabs dialog
    private Dialog tabsDialog;
    /**
     * Adapter position passed to showSceneTabsDialog. It is kept while the tabs dialog is open and
     * then used as the custom scene position when the Add button is pressed.
     */
    private int selectedTabIndex = 0;

    // scene time dialog
    private Dialog dialog;
    /**
     * Read by hideKeyboard for its window token, so it must refer to a view that is attached when
     * editing closes.
     */
    private EditText sceneNameEditText;  // in the scene edit dialog

    // favourite buttons
    private ImageButton welcomeFavouriteButton;
    private ImageButton goodbyeFavouriteButton;
    private ImageButton sunsetFavouriteButton;
    private ImageButton ecoFavouriteButton;

    /**
     * Keyed by master scene id and filled by bindSummaryViews. refreshMonitorIcon looks cards up
     * here, and an id with no entry makes it do nothing.
     */
    private HashMap<String, View> sceneViews;

    // my sunset card
    private View sunsetSceneView;
    private ImageView sunsetSceneImage;
    private ImageView sunsetNoLocationImage;
    private ViewScaledSceneNoLocation sunsetNoLocationView;
    private ViewScaledSunsetSceneTime sunsetTimeView;
    private ViewScaledSunsetSceneName sunsetNameView;

    private TextView customSceneTitle;
    private View customSceneTitleLine;
    private LinearLayout scenesLayout;
    private PercentRelativeLayout dividerLayout;
    private LinearLayout masterSceneTextLayout;
    private TextView helpText;

    /**
     * Shown when an edit is requested for the MyEco card. The snackbar is indefinite, so the 8000
     * ms delayed runnable is what removes it if OK is never pressed. The pressed state is cleared
     * so the card does not stay highlighted under the message.
     */
    private void showEditNotAllowedSnackbar(View view) {
        snackbar = Snackbar
                .make(view, "You can't edit MyEco scene", Snackbar.LENGTH_INDEFINITE)
                .setAction(
                        "OK",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                snackbar = null;
                            }
                        });

        // Only this message gets the custom background colour. The max favourites snackbar keeps
        // the default.
        snackbar.getView().setBackgroundColor(getResources().getColor(R.color.snackbar_background));
        snackbar.show();

        // Cancelling first means each new message gets a full 8 seconds rather than being cut
        // short by a dismissal queued for an earlier one.
        handler.removeCallbacks(hideSnackbarRunnable);
        handler.postDelayed(hideSnackbarRunnable, 8000);

        view.setPressed(false);
    }

    /**
     * Same pattern as the edit message: an indefinite snackbar, an OK action that clears the
     * static reference, and a delayed dismissal restarted at 8000 ms.
     */
    private void showMaxFavouritesSnackbar(View view) {
        snackbar = Snackbar
                .make(view, "Maximum number of favourite scenes reached", Snackbar.LENGTH_INDEFINITE)
                .setAction(
                        "OK",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                snackbar = null;
                            }
                        });

        snackbar.show();

        handler.removeCallbacks(hideSnackbarRunnable);
        handler.postDelayed(hideSnackbarRunnable, 8000);

        view.setPressed(false);
    }

    /**
     * Builds a fresh untitled dialog with a transparent window on every call and stores it in
     * tabsDialog, so dismissTabsDialog and onClick can reach its checkboxes. The Add button and
     * the four checkbox touch areas go to this fragment's onClick, while Back only dismisses the
     * dialog.
     */
    private void showSceneTabsDialog(int pos) {

        tabsDialog = new Dialog(getContext());
        tabsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        tabsDialog.setContentView(R.layout.dialog_scene_tabs_selection);
        tabsDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        tabsDialog.findViewById(R.id.buttonAddSceneTabsSelection).setOnClickListener(this);
        // Kept so the Add handler in onClick can pass this position on to processEditSceneRequest
        // after the dialog closes.
        selectedTabIndex = pos;
        tabsDialog.findViewById(R.id.buttonBackSceneTabsSelection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissTabsDialog();
            }
        });
        tabsDialog.findViewById(R.id.myplaceCheckboxTouchAreaSceneTabsSelection).setOnClickListener(this);
        tabsDialog.findViewById(R.id.myairCheckboxTouchAreaSceneTabsSelection).setOnClickListener(this);
        tabsDialog.findViewById(R.id.mylightsCheckboxTouchAreaSceneTabsSelection).setOnClickListener(this);
        tabsDialog.findViewById(R.id.monitorsCheckboxTouchAreaSceneTabsSelection).setOnClickListener(this);

        boolean hasAircons,  hasLights, hasLightsThings, hasMyPlace, hasMonitors;
        // The system flags are Boolean objects, so each is counted as present only when it is
        // non-null and true. Rows for absent features are set to GONE, so the user can only tick
        // tabs the system has.
        synchronized (AppState.class) {
            AppState appState = AppState.getInstance();
            hasAircons = appState.data.system.hasAircons != null && appState.data.system.hasAircons;
            hasLights = appState.data.system.hasLights != null && appState.data.system.hasLights;
            hasLightsThings = appState.data.system.hasThingsLight != null && appState.data.system.hasThingsLight;
            // The lights row is offered when the system has either plain lights or lights reported
            // as things. It also needs the MY_LIGHTS feature below.
            hasLights = hasLights || hasLightsThings;
            hasMyPlace = appState.data.system.hasThingsBOG != null && appState.data.system.hasThingsBOG;
            hasMonitors = appState.data.myMonitors.monitors.size() > 0;

            if (!hasAircons) {
                tabsDialog.findViewById(R.id.myairCheckboxLayoutSceneTabsSelection).setVisibility(View.GONE);
            }
            if(!hasLights || !AppUtils.hasFeature(AppUtils.Feature.MY_LIGHTS)) {
                tabsDialog.findViewById(R.id.mylightsCheckboxLayoutSceneTabsSelection).setVisibility(View.GONE);
            }
            if(!hasMyPlace || !AppUtils.hasFeature(AppUtils.Feature.MY_PLACE)) {
                tabsDialog.findViewById(R.id.myplaceCheckboxLayoutSceneTabsSelection).setVisibility(View.GONE);
            }
            if(!hasMonitors) {
                tabsDialog.findViewById(R.id.monitorsCheckboxLayoutSceneTabsSelection).setVisibility(View.GONE);
            }
        }

        // Tapping outside does not close the dialog, so the user leaves it through Back or through
        // a successful Add.
        tabsDialog.setCanceledOnTouchOutside(false);
        tabsDialog.show();
    }

    /**
     * Nulls the field after dismissing, so a second call, for example from onPause, does nothing.
     */
    private void dismissSceneDialog() {
        if (this.dialog != null) {
            this.dialog.dismiss();
            this.dialog = null;
        }
    }

    /**
     * Ends an edit: closes the scene dialog and keyboard, then clears the paused flag that onPause
     * sets, so scene updates resume.
     */
    private void closeEditing() {
        dismissSceneDialog();
        hideKeyboard();
        synchronized (AppState.class) {
            AppState.getInstance().stores.lightScenes.setScenesPaused(getContext(), false);
        }
    }

    /**
     * Same null-and-clear pattern as dismissSceneDialog. The checkbox handlers in onClick test
     * tabsDialog for null so they ignore clicks once this has run.
     */
    private void dismissTabsDialog() {
        if (tabsDialog != null) {
            tabsDialog.dismiss();
            tabsDialog = null;
        }
    }

    private void hideKeyboard() {
        InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(sceneNameEditText.getWindowToken(), 0);
    }

    /**
     * Opens the scene time fragment first and only then tears down the dialog and keyboard.
     */
    private void saveScene() {
        AppUtils.showFragment(getActivity(),"FragmentSceneSetTime",0);
        closeEditing();
    }

    /**
     * Undoes what onResume set up: it drops the shared snackbar and marks scenes as paused with
     * updates unblocked. It also cancels the pending unblock runnable and unregisters both the
     * adapter's receivers and the local broadcast receiver.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }

        synchronized (AppState.class) {
            AppState appState = AppState.getInstance();
            appState.stores.lightScenes.setScenesPaused(getContext(), true);
            appState.stores.lightScenes.setBlockSceneUpdates(getContext(), false);
        }

        handler.removeCallbacks(unblockRunnable);

        // Paired with registerReceivers in onResume. Both calls rely on onCreateView having
        // created the adapter first.
        adapter.unregisterReceivers(); // In onPause unregister
        dismissSceneDialog();
        dismissTabsDialog();

        // LocalBroadcastManager throws IllegalArgumentException when the receiver is not
        // registered. The exception is logged instead of crashing the pause.
        try {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(sceneReceiver);
        } catch (IllegalArgumentException e) {
            // unregistering can fail, so protect against it
            AppUtils.logException( e);
        }
    }

    /**
     * Re-registers the receivers, clears the paused and blocked flags, and syncs the four
     * favourite stars with stored favourites. Because && binds tighter than ||, the star block
     * runs when either drawThingsTab or drawLightsTab is non-null and true. Otherwise all four
     * stars become INVISIBLE, keeping their layout space.
     */
    @Override
    public void onResume() {
        super.onResume();

        // In onResume register
        adapter.registerReceivers();

        synchronized (AppState.class) {
            AppState appState = AppState.getInstance();
            appState.stores.lightScenes.setScenesPaused(getContext(), false);
            appState.stores.lightScenes.setBlockSceneUpdates(getContext(), false);

            // ensure the summary cards star state is correct
            if (appState.data.system.drawThingsTab != null &&
                    appState.data.system.drawThingsTab ||
                    appState.data.system.drawLightsTab != null &&
                    appState.data.system.drawLightsTab) {
                if (ActiveFragmentHelper.isFavouriteScene(getContext(), MasterSceneId.SCENE_MY_WELCOME.id)) {
                    Log.d(TAG, "MyWelcome is fav");
                    welcomeFavouriteButton.setImageResource(R.drawable.light_star_full);
                } else {
                    welcomeFavouriteButton.setImageResource(R.drawable.light_star_empty);
                }
                if (ActiveFragmentHelper.isFavouriteScene(getContext(), MasterSceneId.SCENE_MY_GOODBYE.id)) {
                    Log.d(TAG, "MyGoodbye is fav");
                    goodbyeFavouriteButton.setImageResource(R.drawable.light_star_full);
                } else {
                    goodbyeFavouriteButton.setImageResource(R.drawable.light_star_empty);
                }
                if (ActiveFragmentHelper.isFavouriteScene(getContext(), MasterSceneId.SCENE_MY_ECO.id)) {
                    Log.d(TAG, "MyEco is fav");
                    ecoFavouriteButton.setImageResource(R.drawable.light_star_full);
                } else {
                    ecoFavouriteButton.setImageResource(R.drawable.light_star_empty);
                }
                if (ActiveFragmentHelper.isFavouriteScene(getContext(), MasterSceneId.SCENE_MY_SUNSET.id)) {
                    Log.d(TAG, "MySunset is fav");
                    sunsetFavouriteButton.setImageResource(R.drawable.light_star_full);
                } else {
                    sunsetFavouriteButton.setImageResource(R.drawable.light_star_empty);
                }

                // Runs after the star images are set and only when a things or lights tab is
                // drawn.
                appState.stores.lightStore.initFavouritesScenes(getContext());
            } else {
                welcomeFavouriteButton.setVisibility(View.INVISIBLE);
                goodbyeFavouriteButton.setVisibility(View.INVISIBLE);
                ecoFavouriteButton.setVisibility(View.INVISIBLE);
                sunsetFavouriteButton.setVisibility(View.INVISIBLE);
            }

            // Called while the AppState lock is held, just as the receiver does for its scene
            // count broadcast.
            updateHelpText(appState);
        }

        // Only welcome, goodbye and sunset get their monitor icons refreshed here. The eco card is
        // skipped.
        this.refreshMonitorIcon(getContext(), MasterSceneId.SCENE_MY_WELCOME.id);
        this.refreshMonitorIcon(getContext(), MasterSceneId.SCENE_MY_GOODBYE.id);
        this.refreshMonitorIcon(getContext(), MasterSceneId.SCENE_MY_SUNSET.id);

        // Listens for three local broadcasts: sunset time changes, single scene changes and
        // changes in the number of scenes. SceneReceiver routes each one.
        IntentFilter filter = new IntentFilter("com.renrilin.advantage.lightSunsetTimeUpdate");
        filter.addAction("com.renrilin.advantage.lightSceneUpdate");
        filter.addAction("com.renrilin.advantage.numberOfLightSceneUpdate");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(sceneReceiver, filter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The runnable holds the context only weakly, so a queued run cannot keep a destroyed
        // context in memory.
        unblockRunnable = new UnblockSceneUpdatesRunnable(getContext());
    }

    /**
     * Looks up the four master scene cards in the inflated root, keeps their favourite buttons and
     * records every card in sceneViews. When the current fragment tag is "FragmentPrograms", the
     * eco and sunset cards are hidden and never bound, but they are still put in the map and their
     * star buttons are still kept for onResume.
     */
    public void bindSummaryViews(View v) {
        sceneViews = new HashMap<>();

        View welcomeV = v.findViewById(R.id.light_summary_mywelcome);
        welcomeFavouriteButton = welcomeV.findViewById(R.id.favourite_image);
        bindSceneCard(MasterSceneId.SCENE_MY_WELCOME.id, R.drawable.welcome, welcomeV);
        sceneViews.put(MasterSceneId.SCENE_MY_WELCOME.id, welcomeV);

        View goodbyeV = v.findViewById(R.id.light_summary_mygoodbye);
        goodbyeFavouriteButton = goodbyeV.findViewById(R.id.favourite_image);
        bindSceneCard(MasterSceneId.SCENE_MY_GOODBYE.id, R.drawable.goodbye, goodbyeV);
        sceneViews.put(MasterSceneId.SCENE_MY_GOODBYE.id, goodbyeV);

        // MY ECO Card
        View ecoV = v.findViewById(R.id.light_summary_myeco);
        ecoFavouriteButton = ecoV.findViewById(R.id.favourite_image);
        // AppConfig.currentFragmentTag.get() must be non-null here, because equals is called on
        // it.
        if(!AppConfig.currentFragmentTag.get().equals("FragmentPrograms")) {
            bindSceneCard(MasterSceneId.SCENE_MY_ECO.id, R.drawable.myeco, ecoV);
        } else{
            // Without bindSceneCard the sunset image and time fields stay null, so
            // updateSunsetCard leaves the hidden sunset card untouched.
            ecoV.setVisibility(View.GONE);
        }
        sceneViews.put(MasterSceneId.SCENE_MY_ECO.id, ecoV);

        // MY SUNSET Card
        sunsetSceneView = v.findViewById(R.id.light_summary_sunset);
        sunsetFavouriteButton = sunsetSceneView.findViewById(R.id.favourite_image);
        if(!AppConfig.currentFragmentTag.get().equals("FragmentPrograms")) {
            bindSceneCard(MasterSceneId.SCENE_MY_SUNSET.id, R.drawable.sunset_icon, sunsetSceneView);
        } else {
            sunsetSceneView.setVisibility(View.GONE);
        }
        sceneViews.put(MasterSceneId.SCENE_MY_SUNSET.id, sunsetSceneView);
    }

    /**
     * Handles clicks from the tabs dialog, the favourite stars, the edit pencils and the save and
     * cancel buttons, dispatching on view id. The tag is read first for every click, but only the
     * star and pencil cases use it, and there it holds the master scene id set in bindSceneCard.
     */
    @Override
    public void onClick(View view) {
        String tag = (String) view.getTag();

        switch (view.getId()) {
            case R.id.buttonAddSceneTabsSelection:
                if (tabsDialog != null) {
                    CheckBox myplaceCb = tabsDialog.findViewById(R.id.myplaceCheckboxSceneTabsSelection);
                    CheckBox myairCb = tabsDialog.findViewById(R.id.myairCheckboxSceneTabsSelection);
                    CheckBox lightsCb = tabsDialog.findViewById(R.id.mylightsCheckboxSceneTabsSelection);
                    CheckBox monitorsCb = tabsDialog.findViewById(R.id.monitorsCheckboxSceneTabsSelection);
                    // At least one tab must be ticked. The choices are written to the scene store
                    // before the dialog closes, and processEditSceneRequest then takes the custom
                    // path with the position saved in selectedTabIndex.
                    if ((myplaceCb.isChecked()) || (myairCb.isChecked()) ||
                            (lightsCb.isChecked()) || (monitorsCb.isChecked())) {
                        //show scene editing screen:
                        synchronized (AppState.class) {
                            AppState appState = AppState.getInstance();
                            appState.stores.sceneStore.myPlaceSelected = myplaceCb.isChecked();
                            appState.stores.sceneStore.myAirSelected = myairCb.isChecked();
                            appState.stores.sceneStore.myLightsSelected = lightsCb.isChecked();
                            appState.stores.sceneStore.monitorsSelected = monitorsCb.isChecked();
                        }
                        dismissTabsDialog();
                        processEditSceneRequest(view, "", selectedTabIndex);
                    } else {
                        //display warning message:
                        TextView warningText = tabsDialog.findViewById(R.id.warningMessageTextSceneTabsSelection);
                        // The warning stays visible until any checkbox touch area is tapped, and
                        // each of those handlers sets it back to INVISIBLE.
                        warningText.setVisibility(View.VISIBLE);
                    }
                }
                break;

            case R.id.myplaceCheckboxTouchAreaSceneTabsSelection:
                //hide warning message incase it's currently displayed
                if (tabsDialog != null) {
                    CheckBox checkbox = tabsDialog.findViewById(R.id.myplaceCheckboxSceneTabsSelection);
                    // The row's touch area toggles its checkbox by hand, so tapping anywhere on
                    // the row flips the tick.
                    checkbox.setChecked(!checkbox.isChecked());
                    TextView warningText = tabsDialog.findViewById(R.id.warningMessageTextSceneTabsSelection);
                    warningText.setVisibility(View.INVISIBLE);
                }
                break;

            case R.id.myairCheckboxTouchAreaSceneTabsSelection:
                //hide warning message incase it's currently displayed
                if (tabsDialog != null) {
                    CheckBox checkbox = tabsDialog.findViewById(R.id.myairCheckboxSceneTabsSelection);
                    checkbox.setChecked(!checkbox.isChecked());
                    TextView warningText = tabsDialog.findViewById(R.id.warningMessageTextSceneTabsSelection);
                    warningText.setVisibility(View.INVISIBLE);
                }
                break;

            case R.id.mylightsCheckboxTouchAreaSceneTabsSelection:
                //hide warning message incase it's currently displayed
                if (tabsDialog != null) {
                    CheckBox checkbox = tabsDialog.findViewById(R.id.mylightsCheckboxSceneTabsSelection);
                    checkbox.setChecked(!checkbox.isChecked());
                    TextView warningText = tabsDialog.findViewById(R.id.warningMessageTextSceneTabsSelection);
                    warningText.setVisibility(View.INVISIBLE);
                }
                break;

            case R.id.monitorsCheckboxTouchAreaSceneTabsSelection:
                //hide warning message incase it's currently displayed
                if (tabsDialog != null) {
                    CheckBox checkbox = tabsDialog.findViewById(R.id.monitorsCheckboxSceneTabsSelection);
                    checkbox.setChecked(!checkbox.isChecked());
                    TextView warningText = tabsDialog.findViewById(R.id.warningMessageTextSceneTabsSelection);
                    warningText.setVisibility(View.INVISIBLE);
                }
                break;

            case R.id.favourite_image:
                Log.d(TAG, "star pressed:" + tag);
                //if max number of favourited scenes has been reached, then
                // display relevant message and don't fav
                if (ActiveFragmentHelper.toggleFavouriteScene(view.getContext(), tag)) {
                    if (view instanceof ImageView) {

                        // The image is taken from the favourite state read back after the toggle
                        // rather than from the click, so it matches what was stored.
                        if (ActiveFragmentHelper.isFavouriteScene(view.getContext(), tag)) {
                            //now set as fave:
                            Log.d(TAG, "star on");
                            ((ImageView) view).setImageResource(R.drawable.light_star_full);
                        } else {
                            //now removed as fave:
                            Log.d(TAG, "star off");
                            ((ImageView) view).setImageResource(R.drawable.light_star_empty);
                        }
                    }
                } else {
                    //they clicked to attempt to fav another, but a max number are already favourited
                    showMaxFavouritesSnackbar(view);
                }
                break;

            case R.id.button_edit_scene:
                Log.d(TAG, "edit scene button pressed");
                Log.d(TAG,"onClick:" + tag);
                // Passing -1 as the position means that if processEditSceneRequest falls through
                // to the custom path, it returns before opening an editor.
                processEditSceneRequest(view, tag, -1);
                break;
            case R.id.btnSave:
                saveScene();
                break;
            case R.id.btnCancel:
                closeEditing();
                break;
        }
    }

    /**
     * Treats the keyboard's Done action as Save. Returning false leaves the event unconsumed, so
     * the default editor handling still runs.
     */
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            saveScene();
        }
        return false;
    }

    /**
     * Static with a weak reference so a registered receiver cannot keep a destroyed fragment
     * alive. Once the fragment has been collected, every broadcast is ignored.
     */
    private static class SceneReceiver extends BroadcastReceiver {
        private WeakReference<LightScenesFragment> fragmentRef;

        public SceneReceiver(LightScenesFragment fragment) {
            fragmentRef = new WeakReference<> (fragment);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            LightScenesFragment fragment = fragmentRef.get();

            if (fragment == null) {
                return;
            }

            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "com.renrilin.advantage.lightSunsetTimeUpdate":
                        //refresh time text
                        synchronized (AppState.class) {
                            fragment.updateSunsetCard(AppState.getInstance().sunsetTime);
                        }
                        break;
                    case "com.renrilin.advantage.lightSceneUpdate":
                        // For a scene update, the sunset card is redrawn only when the extra names
                        // the sunset scene. Every other scene id, including a missing one, only
                        // has its monitor icon refreshed.
                        String sceneId = intent.getStringExtra("sceneID");
                        if (sceneId != null && sceneId.equals(MasterSceneId.SCENE_MY_SUNSET.id)) {
                            synchronized (AppState.class) {
                                fragment.updateSunsetCard(AppState.getInstance().sunsetTime);
                            }
                        }
                        // A null sceneId is passed through as is. HashMap.get(null) finds no card,
                        // so nothing changes.
                        fragment.refreshMonitorIcon(context, sceneId);
                        break;
                    case "com.renrilin.advantage.numberOfLightSceneUpdate":
                        synchronized (AppState.class) {
                            fragment.updateHelpText(AppState.getInstance());
                        }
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
     * One receiver per fragment, built while the fragment is constructed, so onResume and onPause
     * register and unregister the same object.
     */
    private final SceneReceiver sceneReceiver = new SceneReceiver(this);

    /**
     * Sets the sunset card to one of three states. Timer on with a time shown: full-opacity icon
     * and time, no-location parts hidden. Timer on but time null or empty: icon and time hidden,
     * no-location image and text shown, the text at 0.4 alpha. Timer off or no stored scene:
     * dimmed icon and the disabled time text, both at 0.4 alpha.
     */
    private void updateSunsetCard(String time) {
        synchronized (AppState.class) {
            Scene sunscene = AppState.getInstance().stores.lightScenes.getMasterScene(MasterSceneId.SCENE_MY_SUNSET.id);
            // The sunset views are set only when the sunset card was bound. Without them neither
            // block below applies, so an unbound card stays hidden.
            if (sunsetSceneImage != null && sunsetTimeView != null) {
                if (sunscene != null && sunscene.timerEnabled != null && sunscene.timerEnabled) {
                    if (time != null && !time.isEmpty()) {
                        sunsetSceneImage.setImageResource(R.drawable.sunset_icon);
                        sunsetSceneImage.setVisibility(View.VISIBLE);
                        sunsetSceneImage.setAlpha(1f);

                        sunsetNoLocationImage.setImageResource(R.drawable.no_loc);
                        sunsetNoLocationImage.setVisibility(View.GONE);

                        sunsetTimeView.setText(time);
                        sunsetTimeView.setVisibility(View.VISIBLE);
                        sunsetTimeView.setAlpha(1f);

                        sunsetNoLocationView.setVisibility(View.GONE);
                    } else {
                        sunsetSceneImage.setImageResource(R.drawable.sunset_icon);
                        sunsetSceneImage.setVisibility(View.GONE);

                        sunsetNoLocationImage.setImageResource(R.drawable.no_loc);
                        sunsetNoLocationImage.setVisibility(View.VISIBLE);

                        sunsetTimeView.setVisibility(View.GONE);

                        sunsetNoLocationView.setVisibility(View.VISIBLE);
                        sunsetNoLocationView.setAlpha(0.4f);
                    }
                } else {
                    sunsetSceneImage.setImageResource(R.drawable.sunset_icon);
                    sunsetSceneImage.setVisibility(View.VISIBLE);
                    sunsetSceneImage.setAlpha(0.4f);

                    sunsetNoLocationImage.setImageResource(R.drawable.no_loc);
                    sunsetNoLocationImage.setVisibility(View.GONE);

                    sunsetTimeView.setText(R.string.sunset_disabled_time_text);
                    sunsetTimeView.setVisibility(View.VISIBLE);
                    sunsetTimeView.setAlpha(0.4f);

                    sunsetNoLocationView.setVisibility(View.GONE);
                }
            }

            // On phones with the MY_SUNSET feature, the whole card is shown only when the scene
            // exists and a time is known. Otherwise it becomes INVISIBLE, which keeps its space in
            // the layout.
            if (sunsetSceneImage != null && !DeviceUtils.isLargeScreen(getActivity()) && AppUtils.hasFeature(AppUtils.Feature.MY_SUNSET)) {
                if (sunscene != null && time != null && !time.isEmpty()) {
                    sunsetSceneView.setVisibility(View.VISIBLE);
                } else {
                    sunsetSceneView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Clears the store's block on scene updates when run. It does nothing once the context has
     * been collected.
     */
    private static class UnblockSceneUpdatesRunnable implements Runnable {
        final WeakReference<Context> contextRef;

        UnblockSceneUpdatesRunnable(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        public void run() {
            Context context = contextRef.get();
            if (context != null) {
                synchronized (AppState.class) {
                    AppState.getInstance().stores.lightScenes.setBlockSceneUpdates(context, false);
                }
            }
        }
    }

    /**
     * Presets the scene store's tab selections from what the system contains and works out whether
     * exactly one tab applies. For example, aircons only with no monitors gives oneTabSystemOnly
     * true. Aircons plus lights, or lights plus one monitor, gives false. Nothing sets
     * monitorsSelected here, so it keeps whatever value it had.
     */
    private void updateSceneStoreFlags(AppState appState) {
        SceneStore sceneStore = appState.stores.sceneStore;

        Boolean hasThingsBOG = appState.data.system.hasThingsBOG;
        sceneStore.myPlaceSelected = hasThingsBOG != null && hasThingsBOG;

        Boolean hasAircons = appState.data.system.hasAircons;
        sceneStore.myAirSelected = hasAircons != null && hasAircons;

        Boolean hasLights = appState.data.system.hasLights;
        // Despite its name, this becomes true when the system has either plain lights or things
        // lights, the same rule showSceneTabsDialog uses.
        boolean hasLightsThings = false;
        if (hasLights != null && hasLights) {
            hasLightsThings = true;
        } else {
            Boolean thingsLight = appState.data.system.hasThingsLight;
            if (thingsLight != null && thingsLight) {
                hasLightsThings = true;
            }
        }
        sceneStore.myLightsSelected = hasLightsThings;

        // checks that only one of aircons, lights or myplace is in the system and there are no monitors
        // 3 combinations for one of each only:
        boolean oneTab = (sceneStore.myAirSelected && !sceneStore.myPlaceSelected && !sceneStore.myLightsSelected);
        oneTab = oneTab ||  (!sceneStore.myAirSelected && sceneStore.myPlaceSelected && !sceneStore.myLightsSelected);
        oneTab = oneTab ||  (!sceneStore.myAirSelected && !sceneStore.myPlaceSelected && sceneStore.myLightsSelected);
        oneTab = oneTab && appState.data.myMonitors.monitors.size() == 0; // and no monitors
        sceneStore.oneTabSystemOnly = oneTab;
    }

    /**
     * The view's layout params must be PercentLayoutParams, so the view has to sit in a percent
     * layout, or the cast throws ClassCastException. The value is a fraction of the parent, so
     * .35f puts the left margin at 35% of the parent's width.
     */
    public static void setLayoutPercent(View view, float percent) {
        androidx.percentlayout.widget.PercentLayoutHelper.PercentLayoutParams layoutParams = (androidx.percentlayout.widget.PercentLayoutHelper.PercentLayoutParams) view.getLayoutParams();
        layoutParams.getPercentLayoutInfo().leftMarginPercent = percent;
    }

    /**
     * Inflates the scenes screen, sets up the grid and adapter, shows or hides the master scene
     * section according to the MASTER_SCENE feature, and binds the summary cards. It must run
     * before onResume and onPause, which use the adapter and the favourite buttons it assigns.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup containerView, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_lights_scenes, containerView, false);

        RecyclerView recyclerView = rootView.findViewById(R.id.recycler_view_lights_scenes);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager;
        //display columns depending on screen orientation:
        Configuration configuration = getResources().getConfiguration();
        // Both orientations use a two-column grid.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutManager = new GridLayoutManager(containerView.getContext(), 2);
        } else {
            layoutManager = new GridLayoutManager(containerView.getContext(), 2);
        }
        recyclerView.setLayoutManager(layoutManager);
        // The callback holds the fragment and root view only weakly, and the adapter reports edit,
        // run and favourite actions on custom scene cards through it.
        LightSceneViewHolder.SceneListener callback = new SceneCardCallback(this, rootView);
        adapter = new LightSceneAdapter( getResources().getColor(R.color.white),
                getResources().getColor(R.color.darkgrey),getResources().getColor(R.color.lightgrey),callback);
        recyclerView.setAdapter(adapter);

        customSceneTitle = rootView.findViewById(R.id.custom_scene_title);
        customSceneTitleLine = rootView.findViewById(R.id.custom_scene_title_line);
        if (!AppUtils.hasFeature(AppUtils.Feature.MASTER_SCENE)) {
            customSceneTitle.setVisibility(View.GONE);
            // findViewById returns null when the inflated layout has no such view, so the optional
            // title line, divider and text layout are null-checked. The title and scenes layout
            // are not.
            if(customSceneTitleLine != null) {
                customSceneTitleLine.setVisibility(View.GONE);
            }
        }
        this.masterSceneTextLayout = rootView.findViewById(R.id.master_scene_text_layout);
        scenesLayout = rootView.findViewById(R.id.scenes_layout);
        dividerLayout = rootView.findViewById(R.id.divider1);
        if (!AppUtils.hasFeature(AppUtils.Feature.MASTER_SCENE)) {
            scenesLayout.setVisibility(View.GONE);
            if(dividerLayout != null) {
                dividerLayout.setVisibility(View.GONE);
            }
            if(masterSceneTextLayout != null){
                masterSceneTextLayout.setVisibility(View.GONE);
            }
        } else {
            scenesLayout.setVisibility(View.VISIBLE);
            if(dividerLayout != null) {
                dividerLayout.setVisibility(View.VISIBLE);
            }
            if(masterSceneTextLayout != null){
                masterSceneTextLayout.setVisibility(View.VISIBLE);
            }
        }

        helpText = rootView.findViewById(R.id.custom_scene_help_text);
        if (helpText != null) {
            // updateHelpText makes it visible on phones when there are no real scenes.
            helpText.setVisibility(View.GONE);  //initially hidden, shown later when there are no custom scenes
        }

        bindSummaryViews(rootView);

        return rootView;
    }

    /**
     * Runs the master scene named by the view's tag and returns true to mark the click as handled.
     * Tags "s1" to "s4" pick the welcome, goodbye, eco or sunset name string. Any other tag runs
     * with an empty name.
     */
    @Override
    public boolean onMasterSceneClick(View view) {
        String tag = (String) view.getTag();
        Log.d(TAG,"onClick:" + tag);
        String sceneName;
        switch ( tag ) {
            case "s1":
                sceneName = getResources().getString(R.string.masterSceneWelcomeTextString);
                break;
            case "s2":
                sceneName = getResources().getString(R.string.masterSceneGoodbyeTextString);
                break;
            case "s3":
                sceneName = getResources().getString(R.string.masterSceneEcoTextString);
                break;
            case "s4":
                sceneName = getResources().getString(R.string.masterSceneSunsetTextString);
                break;
            default:
                sceneName = "";
        }

        runScene(view, tag, sceneName);
        return true;
    }

    /**
     * Shows the monitor icon on a master card when its stored scene has at least one monitor: the
     * small icon on large screens, the full-size button elsewhere. With no monitors both are
     * hidden. If no card or no stored scene exists for the id, the card is left unchanged.
     */
    private void refreshMonitorIcon(Context context, String id) {
        View sceneCard = sceneViews.get(id);
        if (sceneCard != null) {
            // update the monitor icons of the scene
            synchronized (AppState.class) {
                Scene scene = AppState.getInstance().stores.lightScenes.getMasterScene(id);
                if (scene != null) {
                    View monitorFullButton = sceneCard.findViewById(R.id.monitor_in_scene_image_full_button);
                    View monitorButton = sceneCard.findViewById(R.id.monitor_in_scene_image);

                    if (scene.monitors != null && scene.monitors.size() > 0) {
                        if(DeviceUtils.isLargeScreen(context)) {
                            //use small icon button
                            monitorFullButton.setVisibility(View.GONE);
                            monitorButton.setVisibility(View.VISIBLE);
                        } else {
                            //use the big icon button
                            monitorFullButton.setVisibility(View.VISIBLE);
                            monitorButton.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        //no monitors so hide monitor buttons
                        monitorFullButton.setVisibility(View.GONE);
                        // INVISIBLE rather than GONE keeps the small icon's space, so the card
                        // layout does not shift.
                        monitorButton.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Applies only on phones, and must be called with the AppState lock held. With zero real
     * scenes the help text is shown. When both tab flags are non-null it picks the general help or
     * the air-only help. If either flag is null the text is left as it was but is still shown.
     */
    private void updateHelpText(AppState appState) {
        if (!DeviceUtils.isLargeScreen(getContext())) {
            if (appState.stores.lightScenes.numberOfRealScenes() == 0) {
                if (helpText != null) {
                    if (appState.data.system.drawThingsTab != null && appState.data.system.drawLightsTab != null) {
                        if ((appState.data.system.drawLightsTab) || (appState.data.system.drawThingsTab)) {
                            helpText.setText(R.string.scenes_custom_scene_help_string);
                        } else {
                            helpText.setText(R.string.scenes_custom_scene_help_for_myair_only_string);
                        }
                    }
                    helpText.setVisibility(View.VISIBLE);
                }
            } else {
                if (helpText != null) {
                    helpText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Wires a master card: both scene buttons get click and custom long-click handling and carry
     * the id as their tag, as do the pencil and the star. On phones every master card loses its
     * pencil and round background, and the sunset card stores its views and places them by
     * percent. On large screens only the eco card loses its pencil, and the sunset card stores
     * fewer views and gets no percent placement.
     */
    private void bindSceneCard(String id, int imageResId, View view) {
        // Now bind the views to the listeners etc
        ViewScaledSceneName sceneButton = view.findViewById(R.id.light_scene_button);
        sceneButton.setOnClickListener(this);
        sceneButton.setCustomOnLongClickListener(this);
        sceneButton.setTag(id);
        // The card name comes from the layout artwork, so the button's text is blanked.
        sceneButton.setText(""); // to hide the default name

        Button pencil = view.findViewById(R.id.button_edit_scene);
        pencil.setOnClickListener(this);
        pencil.setTag(id);

        View daysAndTimeLayout = view.findViewById(R.id.daysAndTimeLayout);
        daysAndTimeLayout.setVisibility(View.GONE);

        //same no need to display days and time and runtime :
        ViewScaledSceneName fullSceneButton = view.findViewById(R.id.full_light_scene_button);
        fullSceneButton.setOnClickListener(this);
        fullSceneButton.setCustomOnLongClickListener(this);
        fullSceneButton.setTag(id);
        fullSceneButton.setText(""); // to hide the default name

        View pencilHalf = view.findViewById(R.id.image_pencil);

        // show the icon image for non large screen
        // hide the icon image for large screen
        if (!DeviceUtils.isLargeScreen(getActivity())) {
            if (id.equals(MasterSceneId.SCENE_MY_SUNSET.id)) {
                // These fields are assigned before updateSunsetCard runs, because it skips its
                // work while the image or time view is null.
                this.sunsetSceneImage = view.findViewById(R.id.light_sunset_scene_image);
                this.sunsetSceneImage.setImageResource(imageResId);
                this.sunsetSceneImage.setVisibility(View.VISIBLE);

                this.sunsetNoLocationView = view.findViewById(R.id.light_sunset_scene_no_location);
                this.sunsetNoLocationImage = view.findViewById(R.id.light_sunset_scene_no_location_image);

                // populate sunset image
                this.sunsetNameView = view.findViewById(R.id.light_sunset_scene_name);
                this.sunsetTimeView = view.findViewById(R.id.light_sunset_scene_time);
                this.sunsetTimeView.setVisibility(View.VISIBLE);

                synchronized (AppState.class) {
                    AppState appState = AppState.getInstance();
                    this.updateSunsetCard(appState.sunsetTime);
                }

                // all set the relative positions of each part of the sunset card
                setLayoutPercent(sunsetTimeView, .35f);
                setLayoutPercent(sunsetNameView, .35f);
                // use a smaller icon on this model in landscape mode
                if (Build.MODEL.equals("PIC10GS8") && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setLayoutPercent(sunsetSceneImage, .1f);
                } else {
                    setLayoutPercent(sunsetSceneImage, .15f);
                }
                setLayoutPercent(sunsetNoLocationView, .35f);
                setLayoutPercent(sunsetNoLocationImage, .05f);
            } else {
                ImageView myecoImg = view.findViewById(R.id.my_eco_scene_image);
                myecoImg.setImageResource(imageResId);
            }

            //disable the pencil for master scenes
            pencilHalf.setVisibility(View.GONE);
            pencil.setVisibility(View.GONE);

            //remove round background of master scenes
            sceneButton.setBackground(null);
        } else {
            // hide the big icon for tablet and larger
            if (id.equals(MasterSceneId.SCENE_MY_SUNSET.id)) {
                this.sunsetNoLocationView = view.findViewById(R.id.light_sunset_scene_no_location);
                this.sunsetNoLocationImage = view.findViewById(R.id.light_sunset_scene_no_location_image);
                // populate sunset image
                ImageView sunsetImage = view.findViewById(R.id.light_sunset_scene_image);
                sunsetImage.setImageResource(imageResId);
                sunsetImage.setVisibility(View.VISIBLE);
                // sunsetNameView is not assigned on this path, so the name view is never
                // positioned on large screens.
                this.sunsetSceneImage = view.findViewById(R.id.light_sunset_scene_image);
                this.sunsetTimeView = view.findViewById(R.id.light_sunset_scene_time);
                this.sunsetTimeView.setVisibility(View.VISIBLE);
                synchronized (AppState.class) {
                    AppState appState = AppState.getInstance();
                    this.updateSunsetCard(appState.sunsetTime);
                }
            } else if(id.equals(MasterSceneId.SCENE_MY_ECO.id)) {
                ImageView myecoImg = view.findViewById(R.id.my_eco_scene_image);
                myecoImg.setImageResource(imageResId);
                //disable the pencil for master scenes
                pencilHalf.setVisibility(View.GONE);
                pencil.setVisibility(View.GONE);
                //remove round background of master scene - keep the black border only
                sceneButton.setBackground(null);
            } else {
                ImageView sceneImage2 = view.findViewById(R.id.light_scene_image);
                sceneImage2.setImageResource(imageResId);
            }
        }

        //now show the full button
        fullSceneButton.setVisibility(View.VISIBLE);

        // and wire up the favourite image
        ImageView fav = view.findViewById(R.id.favourite_image);
        // The star carries the scene id so onClick can pass it to ActiveFragmentHelper when
        // toggling.
        fav.setTag(id);
        fav.setOnClickListener(this);
    }

    /**
     * Builds a Scene with only the id and name set, hands it to SceneSaver to run, and then shows
     * a running message. On phones the message also says that editing is done on the wall-mounted
     * touch screen.
     */
    private void runScene(View view, String sceneId, String sceneName) {
        // hand the scene over to be run
        Scene scene = new Scene(sceneId, sceneName, null);
        SceneSaver.getInstance().saveScene(getContext(), scene);

        if (!DeviceUtils.isLargeScreen(getContext())) {
            AppUtils.showMessage(getActivity(),"Running scene - " + sceneName +
                    "\nTo edit scene use your wall mounted touch screen");
        } else {
            AppUtils.showMessage(getActivity(),"Running scene - " + sceneName );
        }
    }

    /**
     * A long press on a master card does the same as a click: it runs the scene.
     */
    @Override
    public boolean onCustomLongClick(View view) {
        return onMasterSceneClick(view);
    }

    /**
     * Bridges the adapter's custom scene card events back to the fragment through weak references.
     * If either reference was null at construction, its field stays null and every callback does
     * nothing.
     */
    private static class SceneCardCallback
            implements LightSceneViewHolder.SceneListener {

        private WeakReference<LightScenesFragment> fragmentRef;
        private WeakReference<View> viewRef;

        SceneCardCallback(LightScenesFragment fragment, View view) {
            if (fragment != null) {
                fragmentRef = new WeakReference<>(fragment);
            }
            if (view != null) {
                viewRef = new WeakReference<>(view);
            }
        }

        @Override
        public void onEditScene(int pos) {
            if (fragmentRef != null && viewRef != null) {
                LightScenesFragment fragment = fragmentRef.get();
                View view = viewRef.get();

                // updateSceneStoreFlags runs before the null check, so a position with no scene,
                // which is a new custom scene, sees fresh tab flags. A single-tab system skips the
                // tabs dialog and opens the editor with the preset flags. Otherwise the dialog
                // asks the user to choose.
                synchronized (AppState.class) {
                    AppState appState = AppState.getInstance();
                    SceneStore sceneStore = appState.stores.sceneStore;
                    Scene scene = appState.stores.lightScenes.getSceneAtPosition(pos);
                    fragment.updateSceneStoreFlags(appState);
                    if (scene == null) {
                        //if have only one tab, then don't show dialog for it, just load tab
                        if (sceneStore.oneTabSystemOnly) {
                            fragment.processEditSceneRequest(view,"",pos);
                        } else {
                            fragment.showSceneTabsDialog(pos);
                        }
                    } else {
                        //they are editing an existing scene
                        sceneStore.myPlaceSelected = false;
                        sceneStore.myAirSelected = false;
                        sceneStore.myLightsSelected = false;
                        sceneStore.monitorsSelected = false;

                        fragment.processEditSceneRequest(view,"",pos);
                    }
                }
            }
        }

        @Override
        public void onActivateScene(int pos) {
            if (fragmentRef != null && viewRef != null) {
                LightScenesFragment fragment = fragmentRef.get();
                View view = viewRef.get();

                synchronized (AppState.class) {
                    AppState appState = AppState.getInstance();
                    Scene scene = appState.stores.lightScenes.getSceneAtPosition(pos);
                    // A position with no scene is ignored. Otherwise the stored scene's id and
                    // name are handed to runScene.
                    if (scene != null) {
                        fragment.runScene(view, scene.id, scene.name);
                    }
                }
            }
        }

        @Override
        public void onFavouriteToggle(int pos) {
            if (fragmentRef != null && viewRef != null) {
                LightScenesFragment fragment = fragmentRef.get();
                View parentView = viewRef.get();

                // The position is not used. Every toggle reported through this path shows the
                // favourites limit snackbar on the root view.
                fragment.showMaxFavouritesSnackbar(parentView);
            }
        }
    }

    /**
     * Replaces the scene's light map with a copy of every light in the light store, each enabled
     * in the scene and keyed by its id. allOn chooses on or off for all lights, and dimmersFull
     * sets lights of type 2 to value 100. Welcome uses (true, false), goodbye (false, false) and
     * sunset (true, true).
     */
    private void fillSceneLights(Scene scene, AppState appState, boolean allOn, boolean dimmersFull) {
        if (scene.lights == null) {
            // first time create
            scene.lights = new HashMap<>();
        } else {
            // for subsequent uses clear the list, leaving the name, number etc unchanged.
            scene.lights.clear();
        }
        // Each light is copied with update before it is changed, so the state and value set below
        // affect only the scene's copy.
        for (String strId : appState.stores.lightStore.getLightList()) {
            LightData staticLight = appState.stores.lightStore.getLight(strId);
            if (strId != null) {
                LightData light = new LightData();
                light.update(null, staticLight, null);
                if (allOn) {
                    light.state = LightPowerState.on;
                } else {
                    light.state = LightPowerState.off;
                }
                if (dimmersFull) {
                    if (light.type == 2) { // dimmer
                        light.value = 100;
                    }
                }
                light.enableInScene = true;
                scene.lights.put(light.id, light);
            }
        }
    }

    /**
     * Loads the scene to edit into the scene store's edit object, then opens the set-time fragment
     * for the screen size. A non-empty id means a master scene; otherwise pos is a custom scene
     * position, and a null result there means a new scene. MyEco and a negative position return
     * early, without calling workoutTabItemsToShow or opening any fragment.
     */
    private void processEditSceneRequest(View view, String id, int pos) {

        //get the scene to edit into app state:
        synchronized (AppState.class) {
            AppState appState = AppState.getInstance();
            // ensure sub objects are not null
            appState.stores.sceneStore.editSceneData.sanitiseData();

            if (id != null && !id.isEmpty()) {
                //check if they are trying to edit MyEco:
                Log.d(TAG,"ProcessEditingSceneRequest: master id:" + id);
                if (id.equals(MasterSceneId.SCENE_MY_ECO.id)) {
                    // MyEco can't be edited
                    showEditNotAllowedSnackbar(view);
                    return;
                } else {

                    // Refreshed before the master scene lookup because new master scenes decide
                    // below, from myLightsSelected, whether to prefill the lights.
                    updateSceneStoreFlags(appState);
                    Scene masterScene = appState.stores.lightScenes.getMasterScene(id);
                    boolean isNewMasterScene;
                    if (masterScene == null) {
                        // create an empty master scene to show the dialog
                        masterScene = new Scene();
                        masterScene.myTimeEnabled = false;
                        masterScene.timerEnabled = false;
                        isNewMasterScene = true;
                    } else {
                        // An existing master scene opens with no tabs preselected, the same as an
                        // existing custom scene.
                        appState.stores.sceneStore.myPlaceSelected = false;
                        appState.stores.sceneStore.myAirSelected = false;
                        appState.stores.sceneStore.myLightsSelected = false;
                        appState.stores.sceneStore.monitorsSelected = false;
                        isNewMasterScene = false;
                    }

                    // Tag to index: "s1" gives 0, "s2" 1, "s3" 2, "s4" 3, and anything else -1,
                    // which falls to the default name. Welcome, goodbye and sunset prefill lights
                    // only when the system has lights. Eco gets a name only.
                    if (isNewMasterScene) {
                        int button = -1;
                        switch (id) {
                            case "s1":
                                button = 0;
                                break;
                            case "s2":
                                button = 1;
                                break;
                            case "s3":
                                button = 2;
                                break;
                            case "s4":
                                button = 3;
                                break;
                        }

                        switch (button) {
                            case 0:
                                masterScene.name = getResources().getString(R.string.masterSceneWelcomeTextString);
                                if (masterScene.lights == null && appState.stores.sceneStore.myLightsSelected) {
                                    // all lights on
                                    fillSceneLights(masterScene, appState, true, false);
                                }
                                break;
                            case 1:
                                masterScene.name = getResources().getString(R.string.masterSceneGoodbyeTextString);
                                if (masterScene.lights == null && appState.stores.sceneStore.myLightsSelected) {
                                    fillSceneLights(masterScene, appState, false, false);
                                }
                                break;
                            case 2:
                                masterScene.name = getResources().getString(R.string.masterSceneEcoTextString);
                                break;
                            case 3:
                                masterScene.name = getResources().getString(R.string.masterSceneSunsetTextString);

                                if (masterScene.lights == null && appState.stores.sceneStore.myLightsSelected) {
                                    fillSceneLights(masterScene, appState, true, true);
                                }
                                break;
                            default:
                                masterScene.name = "Master Scene";
                                break;
                        }
                        // In a multi-tab system the flags are cleared after the lights are filled,
                        // so the user picks tabs from scratch. In a one-tab system the preset
                        // flags stay and that tab opens directly.
                        if(!appState.stores.sceneStore.oneTabSystemOnly) {
                            appState.stores.sceneStore.myPlaceSelected = false;
                            appState.stores.sceneStore.myAirSelected = false;
                            appState.stores.sceneStore.myLightsSelected = false;
                            appState.stores.sceneStore.monitorsSelected = false;
                        }
                    }

                    // The id is set after the new-scene block so a freshly made Scene also carries
                    // it. Timer and schedule fields are then forced to fixed values before the
                    // copy into the edit object.
                    masterScene.id = id;
                    // all master scenes except sunset must be static
                    // (i.e. timerEnabled can't be true)

                    if (!id.equals(MasterSceneId.SCENE_MY_SUNSET.id)) {
                        masterScene.timerEnabled = false;
                    }

                    // other flags and values are zeroed for ANY master scene
                    masterScene.startTime = 0;
                    masterScene.airconStopTime = 0;
                    masterScene.airconStopTimeEnabled = false;
                    masterScene.activeDays = 0;

                    appState.stores.sceneStore.newScene = false;

                    // copy the master scene into the current custom scene edit object so we can reuse the same code
                    appState.stores.sceneStore.editSceneData.update(null,masterScene,null);
                }
            } else {
                // check for clicking on a list item and bring up the edit dialog
                if (pos < 0) {
                    return;
                }
                Log.d(TAG, "ProcessEditingSceneRequest: custom scene pos:" + pos);
                // editing existing or creating new custom scene
                Scene scene = appState.stores.lightScenes.getSceneAtPosition(pos);

                if (scene == null) {
                    // set up a new scene
                    appState.stores.sceneStore.newScene = true;
                    // Post-increment tries "Scene 1", then "Scene 2" and so on until
                    // checkDuplicateName returns false. For example, with only "Scene 1" taken,
                    // the new name is "Scene 2".
                    int num = 1;
                    do {
                        appState.stores.sceneStore.editSceneData.name = "Scene " + num++;
                    } while (appState.stores.lightScenes.checkDuplicateName(appState.stores.sceneStore.editSceneData.name));
                    this.generateSceneId(appState);
                    // time of day
                    // start at the current time rounded down to the quarter hour
                    appState.stores.sceneStore.editSceneData.startTime = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) * 60 + ((Calendar.getInstance().get(Calendar.MINUTE) / 15) * 15);

                    // - but end of 2 hours later
                    appState.stores.sceneStore.editSceneData.airconStopTime = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 2) * 60 + ((Calendar.getInstance().get(Calendar.MINUTE) / 15) * 15);

                    //ensure the newly created scenes time is not too large
                    if (appState.stores.sceneStore.editSceneData.airconStopTime >= Scene.MAXIMUM_START_AND_STOP_TIME_VALUE) {
                        // Adding two hours late in the day can pass the maximum. Subtracting it
                        // once wraps the stop time into the next day's range.
                        appState.stores.sceneStore.editSceneData.airconStopTime = appState.stores.sceneStore.editSceneData.airconStopTime - Scene.MAXIMUM_START_AND_STOP_TIME_VALUE;
                    }

                    appState.stores.sceneStore.editSceneData.activeDays = 0;
                    appState.stores.sceneStore.editSceneData.timerEnabled = true;
                    appState.stores.sceneStore.editSceneData.myTimeEnabled = false;
                } else {
                    // Editing existing custom scene
                    if(scene.timerEnabled == null){
                        scene.timerEnabled = false;
                    }
                    if(scene.startTime == null){
                        scene.startTime = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) * 60 + Calendar.getInstance().get(Calendar.MINUTE);
                    }
                    if(scene.airconStopTime == null){
                        scene.airconStopTime = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) * 60 + Calendar.getInstance().get(Calendar.MINUTE);
                    }
                    if(scene.activeDays == null){
                        scene.activeDays = 0;
                    }

                    // it's not a new scene as it has been loaded and is a valid custom scene
                    appState.stores.sceneStore.newScene = false;

                    // copy scene into the current custom scene edit object so we can reuse the same code
                    appState.stores.sceneStore.editSceneData.update(null, scene, null);
                }
            }
            // Called on both the master and custom paths, after the edit object and tab flags are
            // final.
            appState.stores.sceneStore.workoutTabItemsToShow();
        }

        // Large screens open "FragmentSceneSetTime" and phones open "FragmentSceneSetTimePhone".
        // saveScene always opens the first one.
        if (DeviceUtils.isLargeScreen(getContext())) {
            AppUtils.showFragment(getActivity(), "FragmentSceneSetTime", 0);
        } else {
            AppUtils.showFragment(getActivity(),"FragmentSceneSetTimePhone",0);
        }
    }

    /**
     * Writes the first id from "s10001" upward that getScene does not find into the edit object.
     * For example, with "s10001" and "s10002" in use, the result is "s10003". Every number tried
     * beyond 10012 also reports an error through AppUtils.reportError.
     */
    private void generateSceneId(AppState appState) {
        boolean ok = false;
        int num = 10001;

        while (!ok) {
            appState.stores.sceneStore.editSceneData.id = "s" + String.valueOf(num);
            if (appState.stores.lightScenes.getScene(appState.stores.sceneStore.editSceneData.id) == null) {
                ok = true;
                // With ok now true, continue goes straight back to the loop test, which exits and
                // leaves the free id in place.
                continue;
            }
            if (++num > 10012) {
                AppUtils.reportError(new NullPointerException ("Scene ID overflow"));
            }
        }
    }
}
