/*
 * Builds and keeps in step the app's top header. It chooses which of several header blocks and tab
 * rows (aircon, lights, things) are shown, which tab is checked, the product and tab logos, the
 * upgrade bar and a timed snackbar. onCreateView binds every view first, and the other methods
 * depend on that. Tab clicks go through onClick to AppUtils.showFragment, with a slide direction
 * chosen from the current screen tag in AppConfig.currentFragmentTag. Local broadcasts, registered
 * in onResume and unregistered in onPause, reach TabUpdateReceiver, which refreshes the header
 * through updateHeaderForScreen. That method calls updateHeaderVisibility and then sets each tab's
 * checked state, reading the shared AppState only inside synchronized (AppState.class).
 */
package com.renrilin.advantage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrilin.advantage.aircon.AirconHelpState;
import com.renrilin.advantage.aircon.AirconUtils;
import com.renrilin.advantage.device.UpgradeBarPolicy;
import com.renrilin.advantage.lights.DemoSystemLoader;
import com.renrilin.advantage.lights.SceneSaver;
import com.renrilin.advantage.model.Aircon;
import com.renrilin.advantage.model.Scene;
import com.renrilin.advantage.model.SystemData;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * The fragment is its own click and long-click listener. findAndBindView and onCreateView register
 * it on each tab and button, so onClick and onLongClick pick the action by the clicked view's id.
 */
public class HeaderFragment extends BaseFragment implements View.OnClickListener, View.OnLongClickListener {
	private static final String TAG = HeaderFragment.class.getSimpleName();

	/**
	 * The upgrade bar and snackbar views sit outside the inflated header. onCreateView looks them
	 * up in the header container's parent view.
	 */
	private Button upgradeButton;
	private TextView upgradeText;
	private View upgradeBar;
	private View snackBar;
	private TextView snackbarText;
	private HideSnackbarTask snackbarHideTask;

	private View summaryTab;
	private ToggleButton airconTab;
	private ToggleButton zonesTab;
	private ToggleButton programsTab;
	private ToggleButton monitorsTab;
	private ToggleButton setupTab;
	private ToggleButton helpTab;

	private ToggleButton lightsSummaryTab;
	private ToggleButton lightsDetailTab;
	private ToggleButton lightsScenesTab;
	private ToggleButton lightsMonitorsTab;
	private ToggleButton lightsSetupTab;
	private ToggleButton lightsHelpTab;

	private ToggleButton thingsSummaryTab;
	private ToggleButton thingsGroupsTab;
	private ToggleButton thingsScenesTab;
	private ToggleButton thingsMonitorsTab;
	private ToggleButton thingsSetupTab;
	private ToggleButton thingsHelpTab;

	private View myairTab;
	private View lightsTab;
	private View thingsTab;
	private View appsTab;
	private View blankTab;
	private ImageView productLogo;
	private ConstraintLayout blurbLayout;
	/**
	 * These seven header blocks are switched by updateHeaderVisibility, which in most branches
	 * leaves exactly one of them visible.
	 */
	private View airconHeader;
	private View lightsHeader;
	private View thingsHeader;
	private View airconNoButtonsHeader;
	private View lightsNoButtonsHeader;
	private View thingsNoButtonsHeader;
	private View greyNoButtonsHeader;
	/**
	 * Shown in place of the aircon, zones and setup tabs when there are several aircons on a
	 * non-full system, with text chosen between the plans and monitors strings.
	 */
	private TextView systemPlanTitle;
	/**
	 * Created once per fragment instance. It holds the fragment only through a weak reference, so
	 * a broadcast that arrives after the fragment has been collected does nothing.
	 */
	private final TabUpdateReceiver updateReceiver = new TabUpdateReceiver(this);
	/**
	 * onCreateView clears this list and refills it with the tab_myair view only. updateTabLogos
	 * then sets the same image on every entry.
	 */
	private ArrayList<ImageView> tabLogoViews = new ArrayList<>();

	/**
	 * Handles the three local broadcast actions registered in onResume. Each one refreshes part of
	 * the header on the fragment, if the fragment is still reachable.
	 */
	private static class TabUpdateReceiver extends BroadcastReceiver {
		private final WeakReference<HeaderFragment> outerRef;

		TabUpdateReceiver(HeaderFragment outer) {
			outerRef = new WeakReference<>(outer);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			HeaderFragment outer = outerRef.get();
			// The fragment has been garbage collected, so there is nothing to update.
			if (outer == null) return;
			// A switch on a null String would throw, so broadcasts with no action are logged and
			// dropped.
			if (intent.getAction() == null) {
				Log.d(TAG, "Warning null intent.getAction");
				return;
			}
            // The actions handled here must match those added to the filter in onResume().
            switch (intent.getAction()) {
                case "com.renrilin.advantage.numberOfAirconsUpdate":
                    // A broadcast without the extra counts as one aircon, which gives the plain
                    // aircon logo on a non-full system.
                    int noOfAircons = intent.getIntExtra("noOfAircons", 1);
                    outer.updateTabLogos(noOfAircons);
                    outer.updateHeaderForScreen(AppConfig.currentFragmentTag.get());
                    break;
                case "com.renrilin.advantage.numberOfThingsUpdate":
                    // A missing extra is read as zero things, which can trigger the jump to the
                    // things summary below.
                    int noOfThings = intent.getIntExtra("noOfThings", 0);
                    outer.updateHeaderForScreen(AppConfig.currentFragmentTag.get());
                    boolean drawThingsTab;
                    // drawThingsTab is a Boolean that may be null, and null is treated as false.
                    // The read is locked on AppState.class like every other AppState read in this
                    // class.
                    synchronized (AppState.class) {
                        SystemData d = AppState.getInstance().data;
                        drawThingsTab = false;
                        if (d.system.drawThingsTab != null) {
                            drawThingsTab = d.system.drawThingsTab;
                        }
                    }
                    // On a things screen other than the summary, when the things tab is drawn and
                    // the count is zero, the user is sent back to the summary. Example: on
                    // FragmentThings with drawThingsTab true and noOfThings 0, this navigates to
                    // FragmentThingsSummary with slide_out_left. On FragmentThingsSummary itself
                    // nothing happens.
                    if (AppConfig.currentFragmentTag.get().contains("FragmentThings")
                            && !AppConfig.currentFragmentTag.get().equals("FragmentThingsSummary")) {
                        if (drawThingsTab && noOfThings == 0) {
                            outer.navigateTo("FragmentThingsSummary", R.anim.slide_out_left);
                        }
                    }
                    break;
                case "com.renrilin.advantage.systemDataUpdate":
                    // A system data change can alter the upgrade state, the tab layout and the
                    // current aircon's model, so all three are refreshed.
                    outer.updateUpgradeBar();
                    outer.updateHeaderForScreen(AppConfig.currentFragmentTag.get());
                    outer.updateProductLogo();
                    break;
            }

		}
	}

	/**
	 * Picks the image for the myair tab logo. A full system always gets aircon_tab_logo. Otherwise
	 * exactly one aircon gives aircon_tab_logo, and any other count, zero included, gives
	 * myair_plus_logo. For example, a count of 0 or 3 on a non-full system shows myair_plus_logo.
	 */
	private void updateTabLogos(int noOfAircons) {
		if (AppUtils.isFullSystem()) {
			for (ImageView iv : tabLogoViews) {
				iv.setImageResource(R.drawable.aircon_tab_logo);
			}
		} else {
			if (noOfAircons == 1) {
				for (ImageView iv : tabLogoViews) {
					iv.setImageResource(R.drawable.aircon_tab_logo);
				}
			} else {
				for (ImageView iv : tabLogoViews) {
					iv.setImageResource(R.drawable.myair_plus_logo);
				}
			}
		}
	}

	/**
	 * Shows the upgrade bar when an app upgrade is available and hides it otherwise. It changes
	 * nothing when UpgradeBarPolicy suppresses it or on compact screens, so the bar keeps whatever
	 * visibility it already has there.
	 */
	private void updateUpgradeBar() {
		// The orientation only chooses between the landscape and portrait wording of the upgrade
		// text.
		int currentOrientation = getResources().getConfiguration().orientation;
		if (UpgradeBarPolicy.isSuppressed(getContext())) {
			return;
		}
		if (!DeviceUtils.isCompactScreen(getContext())) {
			if (UpgradeManager.getInstance(getContext()).isAppUpgradeAvailable(getContext())) {
				upgradeBar.setVisibility(View.VISIBLE);
				upgradeButton.setText(R.string.playStoreString);
				if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
					upgradeText.setText(getString(R.string.upgrade_myplace_phone));
				} else {
					upgradeText.setText(getString(R.string.upgrade_myplace_phone_port));
				}
			} else {
				upgradeBar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shows the zone10e-plus logo when the current aircon passes AirconUtils.isZone10ePlus,
	 * otherwise the default product logo. The current aircon is read under the AppState lock.
	 */
	private void updateProductLogo() {
		synchronized (AppState.class) {
			if (AirconUtils.isZone10ePlus(AppState.getInstance().getCurrentAircon())) {
				productLogo.setImageResource(R.drawable.zone10e_plus_logo);
			} else {
				productLogo.setImageResource(R.drawable.product_logo);
			}
		}
	}

	/**
	 * Stops broadcast delivery and cancels any pending snackbar auto-hide while the fragment is
	 * not resumed.
	 */
	@Override
	public void onPause() {
		super.onPause();
		// The catch logs an IllegalArgumentException from unregistering instead of letting it
		// escape onPause.
		try {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
		} catch (IllegalArgumentException e) {
			// not registered
			AppUtils.logException(e);
		}
		// Removing the pending task means the snackbar will not be hidden by the timer while
		// paused. It stays in whatever state it had.
		if (snackbarHideTask != null) {
			ActivityMain am = ActivityMain.getInstance();
			if (am != null) {
				am.handler.removeCallbacks(snackbarHideTask);
			}
		}
	}

	/**
	 * Registers for updates and brings the header up to date. Broadcasts sent while paused are not
	 * delivered, because the receiver is unregistered in onPause, so the state is re-read here.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// These three actions must match the cases in TabUpdateReceiver.onReceive. An action added
		// in one place but not the other is either never received or ignored.
		IntentFilter intentFilter = new IntentFilter("com.renrilin.advantage.numberOfAirconsUpdate");
		intentFilter.addAction("com.renrilin.advantage.systemDataUpdate");
		intentFilter.addAction("com.renrilin.advantage.numberOfThingsUpdate");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, intentFilter);
		synchronized (AppState.class) {
			// The aircon count is read under the AppState lock so the map is not read while
			// another holder of the lock changes it.
			updateTabLogos(AppState.getInstance().data.aircons.size());
		}
		String screen = AppConfig.currentFragmentTag.get();
		// No screen tag may have been set yet. The header is then left as inflated until a later
		// update supplies one.
		if (screen != null) {
			updateHeaderForScreen(screen);
		}
		AirconUtils.refreshSystemInfo();
		updateProductLogo();
	}

	/*
	 * Create the Layout defined by the R.layout.header layout file.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View headerView = inflater.inflate(R.layout.header, container, false);

		// The task is created once per view, so showSnackbar, the undo and hide buttons, and onPause()
		// all cancel the same task.
		snackbarHideTask = new HideSnackbarTask(this);

        // set up the header so that events are routed to the Header fragment
        summaryTab = findAndBindView(headerView, R.id.Summary);
        // Each of these ids is cast to ToggleButton, so the header layout must declare them as
        // ToggleButtons or the cast throws at inflation time.
        airconTab = (ToggleButton) findAndBindView(headerView, R.id.Aircon);
        zonesTab = (ToggleButton) findAndBindView(headerView, R.id.Zones);
        programsTab = (ToggleButton) findAndBindView(headerView, R.id.Programs);
        monitorsTab = (ToggleButton) findAndBindView(headerView, R.id.myair_monitors);
        setupTab = (ToggleButton) findAndBindView(headerView, R.id.SetUp);
        helpTab = (ToggleButton) findAndBindView(headerView, R.id.Help);

        lightsSummaryTab = (ToggleButton) findAndBindView(headerView, R.id.lights_summary);
        lightsDetailTab = (ToggleButton) findAndBindView(headerView, R.id.lights_detail);
        lightsScenesTab = (ToggleButton) findAndBindView(headerView, R.id.lights_scenes);
        lightsMonitorsTab = (ToggleButton) findAndBindView(headerView, R.id.lights_monitors);
        lightsSetupTab = (ToggleButton) findAndBindView(headerView, R.id.lights_setup);
        lightsHelpTab = (ToggleButton) findAndBindView(headerView, R.id.lights_help);

        thingsSummaryTab = (ToggleButton) findAndBindView(headerView, R.id.things_summary);
        thingsGroupsTab = (ToggleButton) findAndBindView(headerView, R.id.things_groups);
        thingsScenesTab = (ToggleButton) findAndBindView(headerView, R.id.things_scenes);
        thingsMonitorsTab = (ToggleButton) findAndBindView(headerView, R.id.things_monitors);
        thingsSetupTab = (ToggleButton) findAndBindView(headerView, R.id.things_setup);
        thingsHelpTab = (ToggleButton) findAndBindView(headerView, R.id.things_help);

		// header_both may be absent from some header layouts, so it is null-checked. It is hidden
		// only when the product logo is shown.
		View bothTab = headerView.findViewById(R.id.header_both);
		if (AppUtils.showsProductLogo() && bothTab != null) {
		    bothTab.setVisibility(View.GONE);
		}

		// The myair tab takes both a click, which navigates, and a long click, which cycles the
		// demo system in demo mode.
		myairTab = findAndBindView(headerView, R.id.tab_myair);
        myairTab.setOnLongClickListener(this);
		// On a full system the lights, things and apps tabs are looked up but get no listeners, so
		// taps on them do nothing here, and the apps tab is hidden.
		if (AppUtils.isFullSystem()) {
			lightsTab = headerView.findViewById(R.id.tab_lights);
			thingsTab = headerView.findViewById(R.id.tab_things);
			appsTab = headerView.findViewById(R.id.tab_apps);
			appsTab.setVisibility(View.GONE);
		} else {
			lightsTab = findAndBindView(headerView, R.id.tab_lights);
			lightsTab.setOnLongClickListener(this);	// for demo purposes
			thingsTab = findAndBindView(headerView, R.id.tab_things);
            thingsTab.setOnLongClickListener(this);	// for demo purposes
			appsTab = findAndBindView(headerView, R.id.tab_apps);
            appsTab.setOnLongClickListener(this);	// for demo purposes
		}
		// blankTab and blurbLayout only have their visibility set later, by orientation and by
		// which device tabs are drawn.
		blankTab = headerView.findViewById(R.id.tab_blank);
		blurbLayout = headerView.findViewById(R.id.header_blurb_layout);
        blurbLayout.setOnLongClickListener(this);	// for demo purposes
		productLogo = headerView.findViewById(R.id.product_logo);
		// With the product logo shown, the summary tab starts hidden. updateHeaderVisibility may
		// show it again for systems with several aircons.
		if (AppUtils.showsProductLogo()) {
			productLogo.setVisibility(View.VISIBLE);
			summaryTab.setVisibility(View.GONE);
		}

		airconHeader = headerView.findViewById(R.id.header_aircon);
		lightsHeader = headerView.findViewById(R.id.header_lights);
		thingsHeader = headerView.findViewById(R.id.header_things);
		// The lights and things blocks start hidden while the aircon block keeps its layout
		// visibility until updateHeaderVisibility chooses a block.
		lightsHeader.setVisibility(View.GONE);
		thingsHeader.setVisibility(View.GONE);

		airconNoButtonsHeader = headerView.findViewById(R.id.header_aircon_no_buttons);
		airconNoButtonsHeader.setVisibility(View.GONE);
		lightsNoButtonsHeader = headerView.findViewById(R.id.header_lights_no_buttons);
        lightsNoButtonsHeader.setVisibility(View.GONE);
		thingsNoButtonsHeader = headerView.findViewById(R.id.header_things_no_buttons);
		thingsNoButtonsHeader.setVisibility(View.GONE);
		greyNoButtonsHeader = headerView.findViewById(R.id.header_grey_no_buttons);
		greyNoButtonsHeader.setVisibility(View.GONE);

		systemPlanTitle = headerView.findViewById(R.id.txtSystemPlanTitle);

		// onCreateView runs again each time the view is recreated. Clearing first stops the list
		// from keeping logo views of an old layout.
		tabLogoViews.clear();
		tabLogoViews.add(headerView.findViewById(R.id.tab_myair));

        // These ids are looked up in the container's parent, so the activity layout that holds the
        // header container must also hold the upgrade bar, the snackbar and its buttons.
        upgradeBar = ((View) container.getParent()).findViewById(R.id.upgrade_bar);
		upgradeText = ((View) container.getParent()).findViewById(R.id.upgrade_text);
        upgradeButton = ((View) container.getParent()).findViewById(R.id.upgrade_aaservice);
		snackBar = ((View) container.getParent()).findViewById(R.id.snack_bar);
		Button undoButton = ((View) container.getParent()).findViewById(R.id.undo_button);
		undoButton.setOnClickListener(this);
		Button hideSnackButton = ((View) container.getParent()).findViewById(R.id.hide_snackbar_button);
		hideSnackButton.setOnClickListener(this);
		// Chooses which snackbar text view gets the message. A compact screen with long-text
		// space, or any non-compact screen, uses snackbar_text_long_message. A compact screen
		// without that space uses snackbar_text.
		if (DeviceUtils.isCompactScreen(getContext())) {
			if (DeviceUtils.hasLongTextSpace(getContext())) {
				snackbarText = ((View) container.getParent()).findViewById(R.id.snackbar_text_long_message);
			} else {
				snackbarText = ((View) container.getParent()).findViewById(R.id.snackbar_text);
			}
		} else {
			snackbarText = ((View) container.getParent()).findViewById(R.id.snackbar_text_long_message);
		}
		// Only the chosen text view is made visible. The other variant keeps the visibility its
		// layout gives it.
		snackbarText.setVisibility(View.VISIBLE);

		headerView.findViewById(R.id.product_logo).setOnLongClickListener(this);	// for demo purposes

		return headerView;
	}

    /**
     * Finds a view in the header and makes this fragment its click listener. The id must exist in
     * the header layout, because the result is used without a null check.
     */
    private View findAndBindView(View headerView, int id) {
        View view = headerView.findViewById(id);
        view.setOnClickListener(this);
        return view;
    }

    /*
	 * OnClick implementation for the header fragments tabs.
	 */
	@Override
	public void onClick(View v) {
        // For tabs in a row, a move to a tab further along (Aircon, Zones, Programs, Monitors,
        // Setup) slides out left, and a move back slides out right. For example, Zones clicked
        // from FragmentAircon slides left, and Zones clicked from FragmentPrograms slides right.
        // Clicking a checked ToggleButton would uncheck it, so each branch first sets the target
        // tab checked.
        switch (v.getId()) {
            case R.id.Aircon:
                airconTab.setChecked(true);
                navigateTo("FragmentAircon", R.anim.slide_out_right);
                break;
            case R.id.Summary:
                // The summary tab is a plain View with no checked state, and it navigates without
                // an animation.
                navigateTo("FragmentMultipleAircon", 0);
                break;
            case R.id.Zones:
                zonesTab.setChecked(true);
                if (AppConfig.currentFragmentTag.get().equals("FragmentAircon")) {
                    navigateTo("FragmentZones", R.anim.slide_out_left);
                } else {
                    navigateTo("FragmentZones", R.anim.slide_out_right);
                }
                break;
            case R.id.Programs:
                programsTab.setChecked(true);
                if (AppConfig.currentFragmentTag.get().equals("FragmentZones") || AppConfig.currentFragmentTag.get().equals("FragmentAircon")) {
                    navigateTo("FragmentPrograms", R.anim.slide_out_left);
                } else {
                    navigateTo("FragmentPrograms", R.anim.slide_out_right);
                }
                break;
            case R.id.myair_monitors:
                monitorsTab.setChecked(true);
                if (AppConfig.currentFragmentTag.get().equals("FragmentAirconsSetup") || AppConfig.currentFragmentTag.get().equals("FragmentAirconHelp")) {
                    navigateTo("FragmentAirconMonitors", R.anim.slide_out_right);
                } else {
                    navigateTo("FragmentAirconMonitors", R.anim.slide_out_left);
                }
                break;
            case R.id.SetUp:
                setupTab.setChecked(true);
                if (AppConfig.currentFragmentTag.get().equals("FragmentZones") || AppConfig.currentFragmentTag.get().equals("FragmentAircon") ||
                        AppConfig.currentFragmentTag.get().equals("FragmentPrograms") ||
                        AppConfig.currentFragmentTag.get().equals("FragmentLights") ||
                        AppConfig.currentFragmentTag.get().equals("FragmentAirconMonitors")) {
                    navigateTo("FragmentAirconsSetup", R.anim.slide_out_left);
                } else {
                    navigateTo("FragmentAirconsSetup", R.anim.slide_out_right);
                }
                break;
            case R.id.Help:
                // Help works as a toggle. Pressed on the aircon help screen it returns to the last
                // aircon screen, and anywhere else it opens that help screen.
                switch (AppConfig.currentFragmentTag.get()) {
                    case "FragmentAirconHelp":
                        // leaving help, go back to the last aircon screen
                        String lastAirconFragment = ActiveFragmentHelper.getLastAirconFragment();
                        if (lastAirconFragment.equals("FragmentPrograms")) {
                            // This flag is only ever set to true here. Clearing it is left to
                            // other code.
                            AirconHelpState.fromPrograms = true;
                        }
                        // A return to the setup tab prefers the last setup sub-screen when one is
                        // recorded. For example, with last aircon fragment FragmentAirconsSetup
                        // and last setup fragment FragmentAdvanced, help returns to
                        // FragmentAdvanced.
                        if (lastAirconFragment.equals("FragmentAirconsSetup") && !ActiveFragmentHelper.getLastSetupFragment().isEmpty()) {
                            lastAirconFragment = ActiveFragmentHelper.getLastSetupFragment();
                        }
                        // Calling AppUtils.showFragment directly with 0 does what
                        // navigateTo(lastAirconFragment, 0) would do.
                        AppUtils.showFragment(getActivity(), lastAirconFragment, 0);
                        break;
                    default:
                        navigateTo("FragmentAirconHelp", 0);
                        break;
                }
                break;
            case R.id.lights_summary:
                lightsSummaryTab.setChecked(true);
                navigateTo("FragmentLightsSummary", R.anim.slide_out_right);
                break;
            case R.id.lights_detail:
                lightsDetailTab.setChecked(true);
                if (AppConfig.currentFragmentTag.get().equals("FragmentLightsSummary")) {
                    navigateTo("FragmentLights", R.anim.slide_out_left);
                } else {
                    navigateTo("FragmentLights", R.anim.slide_out_right);
                }
                break;
            case R.id.lights_scenes:
                lightsScenesTab.setChecked(true);
                if (AppConfig.currentFragmentTag.get().equals("FragmentLightsSetup") ||
                        AppConfig.currentFragmentTag.get().equals("FragmentLightsHelp") ||
                        AppConfig.currentFragmentTag.get().equals("FragmentLightsMonitors")) {
                    navigateTo("FragmentLightsScenes", R.anim.slide_out_right);
                } else {
                    navigateTo("FragmentLightsScenes", R.anim.slide_out_left);
                }
                break;
            case R.id.lights_monitors:
                lightsMonitorsTab.setChecked(true);
                if (AppConfig.currentFragmentTag.get().equals("FragmentLightsSetup") || AppConfig.currentFragmentTag.get().equals("FragmentLightsHelp")) {
                    navigateTo("FragmentLightsMonitors", R.anim.slide_out_right);
                } else {
                    navigateTo("FragmentLightsMonitors", R.anim.slide_out_left);
                }
                break;
            case R.id.lights_setup:
                lightsSetupTab.setChecked(true);
                navigateTo("FragmentLightsSetup", R.anim.slide_out_left);
                break;
            case R.id.lights_help:
                switch (AppConfig.currentFragmentTag.get()) {
                    case "FragmentLightsHelp":
                        // leaving help, go back to the last lights screen
                        String lastLightsFragment = ActiveFragmentHelper.getLastLightsFragment();
                        if (lastLightsFragment.equals("FragmentLightsSetup") && !ActiveFragmentHelper.getLastSetupFragment().isEmpty()) {
                            lastLightsFragment = ActiveFragmentHelper.getLastSetupFragment();
                        }
                        AppUtils.showFragment(getActivity(), lastLightsFragment, 0);
                        break;
                    default:
                        navigateTo("FragmentLightsHelp", 0);
                        break;
                }
                break;
            case R.id.tab_lights:
                // Only the lights tab checks whether an update is required. When one is, the
                // update screen is shown in place of any lights screen.
                if (UpgradeManager.getInstance(getContext()).isUpdateRequired(getContext())) {
                    navigateTo("FragmentUpdateScreen", 0);
                } else {
                    String lastLightsFragment = ActiveFragmentHelper.getLastLightsFragment();
                    synchronized (AppState.class) {
                        AppState appState = AppState.getInstance();

                        // When the things tab is drawn, updateHeaderVisibility hides the lights
                        // summary, scenes and monitors tabs. A remembered lights screen of one of
                        // those kinds is therefore replaced by FragmentLights, so the user does
                        // not land on a screen whose tab is hidden.
                        if (appState.data.system.drawThingsTab != null && appState.data.system.drawThingsTab) {
                            if (lastLightsFragment.equals("FragmentLightsScenes")
                                    || lastLightsFragment.equals("FragmentLightsSummary")
                                    || lastLightsFragment.equals("FragmentLightsMonitors")) {
                                lastLightsFragment = "FragmentLights";
                            }
                        }
                    }
                    navigateTo(lastLightsFragment, R.anim.slide_out_right);
                }
                break;
            case R.id.tab_things:
                String lastThingsFragment = ActiveFragmentHelper.getLastThingsFragment();
                synchronized (AppState.class) {
                    AppState appState = AppState.getInstance();

                    // With no things and no sensors, the groups and setup tabs can be hidden by
                    // updateHeaderVisibility. A remembered FragmentThings or FragmentThingsSetup
                    // then becomes the things summary.
                    if (appState.data.myThings.things.size() == 0 && appState.data.mySensors.sensors.size() == 0) {
                        if (lastThingsFragment.equals("FragmentThings")
                                || lastThingsFragment.equals("FragmentThingsSetup")) {
                            lastThingsFragment = "FragmentThingsSummary";
                        }
                    }
                }
                navigateTo(lastThingsFragment, R.anim.slide_out_right);
                break;
            case R.id.tab_myair:
                synchronized (AppState.class) {
                    AppState appState = AppState.getInstance();
                    int noOfAircons = appState.data.aircons.size();
                    // With exactly one aircon the app goes straight to an aircon screen. Zero or
                    // several aircons go to the multiple-aircon summary.
                    if (noOfAircons == 1) {
                        Iterator<Map.Entry<String, Aircon>> iterator = appState.data.aircons.entrySet().iterator();
                        if (iterator.hasNext()) {
                            // The map has a single entry here, so the first key is that aircon. It
                            // is selected before navigating so the target screen shows it.
                            appState.selectAircon(iterator.next().getKey());
                        }
                        String lastAirconFragment = ActiveFragmentHelper.getLastAirconFragment();
                        // The multiple-aircon screen is not used with a single aircon, so a
                        // remembered one is replaced by the aircon screen.
                        if (lastAirconFragment.equals("FragmentMultipleAircon")) {
                            lastAirconFragment = "FragmentAircon";
                        }
                        // When the things tab is drawn, the programs and monitors tabs can be
                        // hidden for a single aircon, so those remembered screens fall back to
                        // FragmentAircon.
                        if (appState.data.system.drawThingsTab != null && appState.data.system.drawThingsTab) {
                            if (lastAirconFragment.equals("FragmentPrograms") || lastAirconFragment.equals("FragmentAirconMonitors")) {
                                lastAirconFragment = "FragmentAircon";
                            }
                        }
                        navigateTo(lastAirconFragment, R.anim.slide_out_right);
                    } else {
                        navigateTo("FragmentMultipleAircon", R.anim.slide_out_right);
                    }
                }
                break;
            case R.id.tab_apps:
                navigateTo("FRAGMENT_TAG_APPS_TAB_PACKAGE", R.anim.slide_out_left);
                break;
            case R.id.things_summary:
                thingsSummaryTab.setChecked(true);
                navigateTo("FragmentThingsSummary", R.anim.slide_out_right);
                break;
            case R.id.things_groups:
                thingsGroupsTab.setChecked(true);
                if (AppConfig.currentFragmentTag.get().equals("FragmentThingsSummary")) {
                    navigateTo("FragmentThings", R.anim.slide_out_left);
                } else {
                    navigateTo("FragmentThings", R.anim.slide_out_right);
                }
                break;
            case R.id.things_scenes:
                thingsScenesTab.setChecked(true);
                if (AppConfig.currentFragmentTag.get().equals("FragmentThingsSetup") ||
                        AppConfig.currentFragmentTag.get().equals("FragmentThingsHelp") ||
                        AppConfig.currentFragmentTag.get().equals("FragmentThingsMonitors")) {
                    navigateTo("FragmentThingsScenes", R.anim.slide_out_right);
                } else {
                    navigateTo("FragmentThingsScenes", R.anim.slide_out_left);
                }
                break;
            case R.id.things_monitors:
                thingsMonitorsTab.setChecked(true);
                if (AppConfig.currentFragmentTag.get().equals("FragmentThingsSetup") || AppConfig.currentFragmentTag.get().equals("FragmentThingsHelp")) {
                    navigateTo("FragmentThingsMonitors", R.anim.slide_out_right);
                } else {
                    navigateTo("FragmentThingsMonitors", R.anim.slide_out_left);
                }
                break;
            case R.id.things_setup:
                thingsSetupTab.setChecked(true);
                navigateTo("FragmentThingsSetup", R.anim.slide_out_left);
                break;
            case R.id.things_help:
                switch (AppConfig.currentFragmentTag.get()) {
                    case "FragmentThingsHelp":
                        // leaving help, go back to the last things screen
                        String lastFragment = ActiveFragmentHelper.getLastThingsFragment();
                        if (lastFragment.equals("FragmentThingsSetup") && !ActiveFragmentHelper.getLastSetupFragment().isEmpty()) {
                            lastFragment = ActiveFragmentHelper.getLastSetupFragment();
                        }
                        AppUtils.showFragment(getActivity(), lastFragment, 0);
                        break;
                    default:
                        navigateTo("FragmentThingsHelp", 0);
                        break;
                }
                break;
            case R.id.undo_button:
                Scene scene = new Scene("s0", "undo", null);
                // After saving the undo scene, control falls through so the undo button also hides
                // the snackbar and cancels its timer.
                SceneSaver.getInstance().saveScene(v.getContext(), scene);
                // fall-through
            case R.id.hide_snackbar_button:
                ActivityMain am = ActivityMain.getInstance();
                if (am != null) {
                    // Cancelling the timer means a later showSnackbar starts a full new delay,
                    // rather than being hidden early by an old post.
                    am.handler.removeCallbacks(snackbarHideTask);
                }
                snackBar.setVisibility(View.GONE);
                break;
        }
	}

	/**
	 * Long clicks on the myair, lights and things tabs and the product logo cycle through demo
	 * systems, but only in demo mode. The method always returns true, so long clicks on the apps
	 * tab and blurb layout, which have no case here, are consumed as well.
	 */
	@Override
	public boolean onLongClick(View v) {
		int clickedId = v.getId();
		switch (clickedId) {
			case R.id.tab_myair:
			case R.id.tab_lights:
			case R.id.tab_things:
			case R.id.product_logo:
				if (DeviceUtils.isDemoMode(getContext())) {

					synchronized (AppState.class) {
						AppState appState = AppState.getInstance();
						ActivityMain am = (ActivityMain) getActivity();
						Log.d(TAG, "Changing demo state");
						int state = ActiveFragmentHelper.getDemoState(getContext());
						// The demo state steps along a fixed cycle. Starting at 0 it goes 0, 10,
						// 11, 12, 8, 1. From 1, a myair5 package then goes 4, 2, 9 and back to 0,
						// while other packages go to 5 and then back to 1. States 6 and 7 swap
						// with each other, 3 goes to 8, and any other value changes nothing before
						// the refresh below.
						switch (state) {
							case 0:
								ActiveFragmentHelper.setDemoState(getContext(), 10);
								DemoSystemLoader.loadDemoSystem(getContext(), false, false, false, true, true);
								am.showFragment("FragmentThingsSummary", 0);
								break;
							case 1:
								// State 1 has two exits, chosen by package name, each with its own
								// loader flags and start screen.
								if (ActivityMain.getAppPackage().contains("myair5")) {
									ActiveFragmentHelper.setDemoState(getContext(), 4);
									DemoSystemLoader.loadDemoSystem(getContext(), true, false, true, false, false);
									am.showFragment("FragmentMultipleAircon", 0);
								} else {
									ActiveFragmentHelper.setDemoState(getContext(), 5);
									DemoSystemLoader.loadDemoSystem(getContext(), false, true, true, false, false);
									am.showFragment("FragmentAircon", 0);
								}
								break;
							case 2:
								ActiveFragmentHelper.setDemoState(getContext(), 9);
								DemoSystemLoader.loadDemoSystem(getContext(), false, false, true, false, true);
								am.showFragment("FragmentThingsSummary", 0);
								break;
							case 3:
								ActiveFragmentHelper.setDemoState(getContext(), 8);
								DemoSystemLoader.loadDemoSystem(getContext(), false, false, false, false, true);
								am.showFragment("FragmentThingsSummary", 0);
								break;
							case 4:
								ActiveFragmentHelper.setDemoState(getContext(), 2);
								DemoSystemLoader.loadDemoSystem(getContext(), false, false, false, true, false);
								am.showFragment("FragmentLightsSummary", 0);
								break;
							case 5:
								ActiveFragmentHelper.setDemoState(getContext(), 1);
								DemoSystemLoader.loadDemoSystem(getContext(), false, false, true, false, false);
								// These flags are set after loading, so they apply to what
								// updateHeaderVisibility shows next. It draws the aircon tab and
								// no lights tab for this state.
								appState.data.system.hasAircons = true;
								appState.data.system.hasLights = false;
								am.showFragment("FragmentAircon", 0);
								break;
							case 6:
								ActiveFragmentHelper.setDemoState(getContext(), 7);
								// States 6 and 7 load the test system with opposite flags, so
								// repeated long clicks alternate between the two.
								DemoSystemLoader.loadTestSystem(getContext(), true);
								appState.data.system.hasAircons = true;
								appState.data.system.hasLights = false;
								am.showFragment("FragmentZones", 0);
								break;
							case 7:
								ActiveFragmentHelper.setDemoState(getContext(), 6);
								DemoSystemLoader.loadTestSystem(getContext(), false);
								appState.data.system.hasAircons = true;
								appState.data.system.hasLights = false;
								am.showFragment("FragmentZones", 0);
								break;
							case 8:
								ActiveFragmentHelper.setDemoState(getContext(), 1);
								DemoSystemLoader.loadDemoSystem(getContext(), false, false, true, false, false);
								am.showFragment("FragmentAircon", 0);
								break;
							case 9:
								ActiveFragmentHelper.setDemoState(getContext(), 0);
								DemoSystemLoader.loadDemoSystem(getContext(), false, false, true, true, false);
								am.showFragment("FragmentThingsSummary", 0);
								break;
							case 10:
								ActiveFragmentHelper.setDemoState(getContext(), 11);
								DemoSystemLoader.loadDemoSystem(getContext(), false, false, true, true, true);
								am.showFragment("FragmentThingsSummary", 0);
								break;
							case 11:
								ActiveFragmentHelper.setDemoState(getContext(), 12);
								DemoSystemLoader.loadDemoSystem(getContext(), true, false, true, true, true);
								am.showFragment("FragmentThingsSummary", 0);
								break;
							case 12:
								ActiveFragmentHelper.setDemoState(getContext(), 8);
								DemoSystemLoader.loadDemoSystem(getContext(), false, false, false, false, true);
								am.showFragment("FragmentThingsSummary", 0);
								break;
						}
						// The header is refreshed after every long click in demo mode, including a
						// state with no matching case, so the logos and tabs follow whatever
						// system is now loaded.
						updateTabLogos(appState.data.aircons.size());
						updateProductLogo();
						updateHeaderForScreen(AppConfig.currentFragmentTag.get());
					}
				}
				break;
		}
		return true;
	}

	/**
	 * Shows the message and schedules the snackbar to hide itself. When ActivityMain has no
	 * instance, no hide is scheduled and the snackbar stays until a button hides it.
	 */
	public void showSnackbar(String msgText) {
		snackBar.setVisibility(View.VISIBLE);
		snackbarText.setText(msgText);
		ActivityMain am = ActivityMain.getInstance();
		if (am != null) {
			// Removing first keeps only one pending hide. Showing a second message 8 s after the
			// first hides the snackbar 10 s after the second, not 2 s later.
			am.handler.removeCallbacks(snackbarHideTask);
			// 10L * 1000 gives 10000 milliseconds, computed as a long.
			am.handler.postDelayed(snackbarHideTask, 10L * 1000);
		}
	}

	/**
	 * Hides the snackbar when run from the activity handler. It holds the fragment weakly so a
	 * pending post does not keep it reachable.
	 */
	private static class HideSnackbarTask implements Runnable {
		private WeakReference<HeaderFragment> outerRef;

		HideSnackbarTask(HeaderFragment outer) {
			outerRef = new WeakReference<>(outer);
		}

		@Override
		public void run() {
			HeaderFragment outer = outerRef.get();
			if (outer == null) {
				return;
			}
			// snackBar is null until onCreateView has run, so the task does nothing before then.
			if (outer.snackBar != null) {
				outer.snackBar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Brings the header in line with a screen tag. It first shows or hides header parts for that
	 * screen, then sets the checked state of every tab in all three rows. screen must not be null,
	 * because it is the subject of a String switch.
	 */
	public void updateHeaderForScreen(String screen) {

	    // The header is found in the activity's view tree. When it is not there, the method
	    // returns and nothing is changed.
	    View headerView = getActivity().findViewById(R.id.header_layout);
	    if (headerView == null)
	        return;

	    // ensure we are showing the right header
	    // some screens have no header at all
	    switch (screen) {
            // These screens, and the empty tag, hide the whole header. Every other tag shows it.
            case "FragmentLoading":
            case "FragmentLoadingNoMyUsb":
            case "FragmentPreloading":
            case "FragmentActivation":
            case "FragmentMultipleSystems":
            case "FragmentAA4Error":
            case "FragmentStatusInfo":
            case "FragmentInCompatible":
            case "FragmentUpgradeInstructions":
            case "FragmentUpdateScreen":
            case "FragmentUpdateWallScreen":
            case "FragmentTechSetupPassword":
            case "FragmentTechSetupDealerPin":
			case "FragmentTechSetupDealerPhone":
            case "FragmentTechSetupLaunch":
            case "FragmentTechSetupActivationCode":
            case "FragmentPostLoading":
            case "FragmentTechSetupDMDimOffset":
            case "":
                updateHeaderVisibility(headerView, false, screen);
                break;
            default:
                updateHeaderVisibility(headerView, true, screen);
                break;
        }

	    // now sort out the header buttons

        // aircon tabs
	    if (screen.equals("FragmentZones")) {
	    	zonesTab.setChecked(true);
	    } else {
	    	zonesTab.setChecked(false);
	    }
		// Maps the three programs screens to 0, 1 and 2, and every other screen to -1. Any of the
		// three checks the programs tab.
		int result = -1;
		switch (screen) {
			case "FragmentPrograms":
				result = 0;
				break;
			case "FragmentProgramSetTime":
				result = 1;
				break;
			case "FragmentProgramSetDays":
				result = 2;
				break;
		}
	    if (result == 0 || result == 1 || result == 2) {
	    	programsTab.setChecked(true);
	    } else {
	    	programsTab.setChecked(false);
	    }
	    if (screen.equals("FragmentAirconMonitors") || screen.equals("FragmentMonitorEdit")
				|| screen.equals("FragmentAutoActionEdit") || screen.equals("FragmentMonitorEditPhone")) {
	    	monitorsTab.setChecked(true);
	    } else {
	    	monitorsTab.setChecked(false);
	    }
	    
	    if (screen.equals("FragmentAircon")) {
	    	airconTab.setChecked(true);
	    } else {
	    	airconTab.setChecked(false);
	    }
	    
	    if (screen.equals("FragmentAirconsSetup") || screen.equals("FragmentZoneSetup")|| screen.equals("FragmentRenameSystem") 
				|| screen.equals("FragmentRenameAircon")|| screen.equals("FragmentAdvanced")	|| screen.equals("FragmentRemoteAccess")
				|| screen.equals("FragmentRemoteAccessLog") || screen.equals("FragmentGoogleHome") || screen.equals("FragmentSetupHueSensors")
				|| screen.equals("FragmentAdvancedSetup") || screen.equals("FragmentSetLocation")|| screen.equals("FragmentZoneRenameAndSetupSensor")) {
	    	setupTab.setChecked(true);
	    } else {
	    	setupTab.setChecked(false);
	    }
	    // The help tab is hidden on setup screens. FragmentAdvancedSetup hides it only for
	    // installer or service builds or a zone10 package, so in other builds that screen keeps
	    // the help tab visible while the setup tab is checked.
	    if (screen.equals("FragmentAirconsSetup") || screen.equals("FragmentZoneSetup")
				|| screen.equals("FragmentAdvanced") || screen.equals("FragmentRenameAircon") || screen.equals("FragmentRenameSystem")
				|| screen.equals("FragmentRemoteAccess") || screen.equals("FragmentRemoteAccessLog")  || screen.equals("FragmentGoogleHome")
				|| screen.equals("FragmentSetupHueSensors") || screen.equals("FragmentSetLocation") || screen.equals("FragmentZoneRenameAndSetupSensor")
				|| (screen.equals("FragmentAdvancedSetup") && (AppUtils.isInstallerBuild() || AppUtils.isServiceBuild() || ActivityMain.getAppPackage().contains("zone10")))) {
	    	helpTab.setVisibility(View.INVISIBLE);
	    } else {
	    	helpTab.setVisibility(View.VISIBLE);
	    }

	    // On the aircon help screen the help tab and the tab of the screen it came from are both
	    // checked. For example, a last fragment of FragmentProgramSetTime maps to 3, which checks
	    // the programs tab. A last fragment not in the list, such as FragmentMultipleAircon,
	    // leaves result at -1 and only help is checked.
	    if (screen.equals("FragmentAirconHelp")) {
	    	helpTab.setChecked(true);
	    	String lastFragment = ActiveFragmentHelper.getLastAirconFragment();
	    	result = -1;
			switch (lastFragment) {
				case "FragmentAircon":
					result = 0;
					break;
				case "FragmentZones":
					result = 1;
					break;
				case "FragmentPrograms":
					result = 2;
					break;
				case "FragmentProgramSetTime":
					result = 3;
					break;
				case "FragmentAirconMonitors":
					result = 4;
					break;
				case "FragmentAirconsSetup":
					result = 5;
					break;
			}
			switch (result) {
				case 0:
					airconTab.setChecked(true);
					break;
				case 1:
					zonesTab.setChecked(true);
					break;
				case 2:
					// fall-through
				case 3:
					programsTab.setChecked(true);
					break;
				case 4:
					monitorsTab.setChecked(true);
					break;
				case 5:
					setupTab.setChecked(true);
					break;
			}
	    } else {
	    	helpTab.setChecked(false);
	    }

	    // lights tabs
	    if (screen.equals("FragmentLightsSummary") ||
				screen.equals("FragmentLightsAlarmSetTime")) {
	    	lightsSummaryTab.setChecked(true);
		} else {
			lightsSummaryTab.setChecked(false);
		}
	    if (screen.equals("FragmentLights")) {
	    	lightsDetailTab.setChecked(true);
	    } else {
            lightsDetailTab.setChecked(false);
	    }
	    if (screen.equals("FragmentLightsScenes") || screen.equals("FragmentSceneSetTime")) {
	    	lightsScenesTab.setChecked(true);
	    } else {
	    	lightsScenesTab.setChecked(false);
	    }
	    if (screen.equals("FragmentLightsMonitors") || screen.equals("FragmentMonitorEdit")
	    		|| screen.equals("FragmentAutoActionEdit") || screen.equals("FragmentMonitorEditPhone")) {
	    	lightsMonitorsTab.setChecked(true);
	    } else {
	    	lightsMonitorsTab.setChecked(false);
	    }
	    if (screen.equals("FragmentLightsSetup") || screen.equals("FragmentLightsGroupsRename") || screen.equals("FragmentLightsRenameLight")
				|| screen.equals("FragmentLightsWizard") || screen.equals("FragmentAdvanced") || screen.equals("FragmentRenameSystem")
				|| screen.equals("FragmentRemoteAccess") || screen.equals("FragmentRemoteAccessLog")  || screen.equals("FragmentGoogleHome")
				|| screen.equals("FragmentSetupHueSensors") || screen.equals("FragmentSetLocation")|| screen.equals("FragmentAdvancedSetup")) {
	    	lightsSetupTab.setChecked(true);
	    } else {
	    	lightsSetupTab.setChecked(false);
	    }
	    // The lights and things help tabs are hidden together on shared settings screens. Unlike
	    // the aircon row, FragmentAdvancedSetup is not in this list.
	    if (screen.equals("FragmentAdvanced") || screen.equals("FragmentRemoteAccess")
				|| screen.equals("FragmentRenameSystem") || screen.equals("FragmentRemoteAccessLog")  || screen.equals("FragmentGoogleHome")
				|| screen.equals("FragmentSetupHueSensors") || screen.equals("FragmentSetLocation")) {
	    	lightsHelpTab.setVisibility(View.INVISIBLE);
			thingsHelpTab.setVisibility(View.INVISIBLE);
	    } else {
	    	lightsHelpTab.setVisibility(View.VISIBLE);
			thingsHelpTab.setVisibility(View.VISIBLE);
	    }
	    // Same scheme as the aircon help. Help is checked along with the tab of the last lights
	    // screen, and an unlisted last screen checks only help.
	    if (screen.equals("FragmentLightsHelp")) {
	    	lightsHelpTab.setChecked(true);
	    	String lastFragment = ActiveFragmentHelper.getLastLightsFragment();
	    	result = -1;
			switch (lastFragment) {
				case "FragmentLightsSummary":
					result = 0;
					break;
				case "FragmentLights":
					result = 1;
					break;
				case "FragmentLightsScenes":
					result = 2;
					break;
				case "FragmentLightsMonitors":
					result = 3;
					break;
				case "FragmentLightsSetup":
					result = 4;
					break;
			}
			switch (result) {
				case 0:
					lightsSummaryTab.setChecked(true);
					break;
				case 1:
					lightsDetailTab.setChecked(true);
					break;
				case 2:
					lightsScenesTab.setChecked(true);
					break;
				case 3:
					lightsMonitorsTab.setChecked(true);
					break;
				case 4:
					lightsSetupTab.setChecked(true);
					break;
			}
	    } else {
	    	lightsHelpTab.setChecked(false);
	    }

		// things tabs
        if (screen.equals("FragmentThingsSummary")) {
            thingsSummaryTab.setChecked(true);
        } else {
            thingsSummaryTab.setChecked(false);
        }
        if (screen.equals("FragmentThings")) {
            thingsGroupsTab.setChecked(true);
        } else {
            thingsGroupsTab.setChecked(false);
        }
        if (screen.equals("FragmentThingsScenes")) {
            thingsScenesTab.setChecked(true);
        } else {
            thingsScenesTab.setChecked(false);
        }
        if (screen.equals("FragmentThingsMonitors") || screen.equals("FragmentMonitorEdit")
                || screen.equals("FragmentAutoActionEdit") || screen.equals("FragmentMonitorEditPhone")) {
            thingsMonitorsTab.setChecked(true);
        } else {
            thingsMonitorsTab.setChecked(false);
        }
        // The things setup tab stays checked across the shared settings screens reached from
        // setup, as the aircon and lights setup tabs do.
        if (screen.equals("FragmentThingsSetup") || screen.equals("FragmentThingsGroupsRename")
				|| screen.equals("FragmentAdvanced")|| screen.equals("FragmentThingsRename")
				|| screen.equals("FragmentAdvancedSetup") || screen.equals("FragmentRemoteAccess")
				|| screen.equals("FragmentRemoteAccessLog")|| screen.equals("FragmentRenameSystem")
				|| screen.equals("FragmentSetLocation")|| screen.equals("FragmentThingsRenameSingleThing")
				|| screen.equals("FragmentSetupHueSensors")|| screen.equals("FragmentGoogleHome")) {
            thingsSetupTab.setChecked(true);
        } else {
            thingsSetupTab.setChecked(false);
        }
        // Same scheme as the lights help, using the last things screen.
        if (screen.equals("FragmentThingsHelp")) {
            thingsHelpTab.setChecked(true);
            String lastFragment = ActiveFragmentHelper.getLastThingsFragment();
	    	result = -1;
			switch (lastFragment) {
				case "FragmentThingsSummary":
					result = 0;
					break;
				case "FragmentThings":
					result = 1;
					break;
				case "FragmentThingsScenes":
					result = 2;
					break;
				case "FragmentThingsMonitors":
					result = 3;
					break;
				case "FragmentThingsSetup":
					result = 4;
					break;
			}
            switch (result) {
                case 0:
                    thingsSummaryTab.setChecked(true);
                    break;
                case 1:
                    thingsGroupsTab.setChecked(true);
                    break;
                case 2:
                    thingsScenesTab.setChecked(true);
                    break;
                case 3:
                    thingsMonitorsTab.setChecked(true);
                    break;
                case 4:
                    thingsSetupTab.setChecked(true);
                    break;
            }
        } else {
            thingsHelpTab.setChecked(false);
        }
	}

	/**
     * Helper function to navigate to a tab specified by fragment
     *
     * @param tab is the fragment code to navigate to
	 */
    private void navigateTo(String tab, int animation) {
        AppUtils.showFragment(getActivity(), tab, animation);
    }

	/**
	 * Shows or hides the header view. When shown, it chooses which device tabs, header block and
	 * tab buttons appear, from AppState flags, the build's package name, orientation and the
	 * screen tag. It then applies the feature gates at the end.
	 */
	private void updateHeaderVisibility(View headerView, boolean showHeader, String fragTag) {

		if (showHeader) {
			headerView.setVisibility(View.VISIBLE);
			synchronized (AppState.class) {
				AppState appState = AppState.getInstance();
				// Without both flags the header is made visible but nothing else changes. The
				// return also leaves the method, so the feature gates at the end are skipped as
				// well.
				if (appState.data.system.hasAircons == null || appState.data.system.hasLights == null) {
					return;
				}
				int currentOrientation = getResources().getConfiguration().orientation;

				// device tabs first
				if (appState.data.system.hasAircons && appState.data.system.drawLightsTab) {
					myairTab.setVisibility(View.VISIBLE);
					if (ActivityMain.getAppPackage().contains("myair5")) {
						lightsTab.setVisibility(View.VISIBLE);
						blankTab.setVisibility(View.GONE);
						if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
							blurbLayout.setVisibility(View.VISIBLE);
						} else {
							blurbLayout.setVisibility(View.GONE);
						}
					} else {
						lightsTab.setVisibility(View.GONE);
						blankTab.setVisibility(View.GONE);
						blurbLayout.setVisibility(View.VISIBLE);
					}
				} else if (appState.data.system.drawLightsTab && ActivityMain.getAppPackage().contains("myair5")) {
					myairTab.setVisibility(View.GONE);
					lightsTab.setVisibility(View.VISIBLE);
					blurbLayout.setVisibility(View.VISIBLE);
					if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
						blankTab.setVisibility(View.INVISIBLE);
					} else {
						blankTab.setVisibility(View.GONE);
					}
				} else if (!appState.data.system.hasAircons) {
					myairTab.setVisibility(View.GONE);
					lightsTab.setVisibility(View.GONE);
					blurbLayout.setVisibility(View.VISIBLE);
					if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
						blankTab.setVisibility(View.INVISIBLE);
					} else {
						blankTab.setVisibility(View.GONE);
					}
				} else {
					myairTab.setVisibility(View.VISIBLE);
					lightsTab.setVisibility(View.GONE);
					blurbLayout.setVisibility(View.VISIBLE);
					if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
						blankTab.setVisibility(View.INVISIBLE);
					} else {
						blankTab.setVisibility(View.GONE);
					}
				}
				// The lights summary tab is hidden when drawThingsTab is set and either true or
				// the lights tab is not drawn, and the detail tab then takes the left-end
				// background. For example, drawThingsTab false with drawLightsTab true keeps the
				// summary visible, with detail as a middle button. A null drawThingsTab always
				// keeps it visible.
				if (appState.data.system.drawThingsTab != null && (appState.data.system.drawThingsTab == null || appState.data.system.drawThingsTab
						|| appState.data.system.drawLightsTab == null || !appState.data.system.drawLightsTab)) {
					lightsSummaryTab.setVisibility(View.GONE);
					lightsDetailTab.setBackgroundResource(R.drawable.left_button);
				} else {
					lightsSummaryTab.setVisibility(View.VISIBLE);
					lightsDetailTab.setBackgroundResource(R.drawable.middle_button);
				}
				// the things tab is only drawn on myair5 builds
				if (appState.data.system.drawThingsTab != null && appState.data.system.drawThingsTab
						&& ActivityMain.getAppPackage().contains("myair5")) {
					// The things tab is shown here. The blurb shows in landscape, or in portrait
					// when there is neither a lights tab nor aircons, and is hidden otherwise.
					thingsTab.setVisibility(View.VISIBLE);
					if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
						blurbLayout.setVisibility(View.VISIBLE);
					} else if (appState.data.system.drawLightsTab != null && !appState.data.system.drawLightsTab
							&& appState.data.system.hasAircons != null && !appState.data.system.hasAircons) {
						blurbLayout.setVisibility(View.VISIBLE);
					} else {
						blurbLayout.setVisibility(View.GONE);
					}
					// While the things tab is drawn, the lights scenes and monitors tabs are
					// hidden. onClick's lights-tab remap relies on this.
					lightsScenesTab.setVisibility(View.GONE);
					lightsMonitorsTab.setVisibility(View.GONE);
					// The groups and setup tabs appear only when things or sensors exist and their
					// flag is set. Without them, monitors becomes the right-end button. For
					// example, hasThings true with an empty things list and no sensors hides
					// groups and setup.
					if ((appState.data.system.hasThings != null && appState.data.system.hasThings && appState.data.myThings.things.size() > 0)
							|| (appState.data.system.hasSensors != null && appState.data.system.hasSensors
							&& appState.data.mySensors.sensors.size() > 0)) {
						thingsMonitorsTab.setBackgroundResource(R.drawable.middle_button);
						thingsGroupsTab.setVisibility(View.VISIBLE);
						thingsSetupTab.setVisibility(View.VISIBLE);
					} else {
						thingsMonitorsTab.setBackgroundResource(R.drawable.right_button);
						thingsGroupsTab.setVisibility(View.GONE);
						thingsSetupTab.setVisibility(View.GONE);
					}
				} else {
					lightsScenesTab.setVisibility(View.VISIBLE);
					lightsMonitorsTab.setVisibility(View.VISIBLE);
					thingsTab.setVisibility(View.GONE);
				}

				// These are used only for screens opened from another module, to choose the header
				// that matches where they came from.
				String lModule = ActiveFragmentHelper.getCurrentModule();
				String lLastFragment = ActiveFragmentHelper.getActiveFragmentName(getContext());

				// The match is by substring, so every lights screen tag, such as
				// FragmentLightsSetup, gets the lights block. The alarm set-time screen swaps it
				// for the no-buttons lights block.
				if (fragTag.contains("FragmentLights")) {
					airconHeader.setVisibility(View.GONE);
					airconNoButtonsHeader.setVisibility(View.GONE);
					lightsHeader.setVisibility(View.VISIBLE);
					lightsNoButtonsHeader.setVisibility(View.GONE);
					if (fragTag.contains("FragmentLightsAlarmSetTime")) {
						lightsHeader.setVisibility(View.GONE);
						lightsNoButtonsHeader.setVisibility(View.VISIBLE);
					}
					thingsHeader.setVisibility(View.GONE);
					thingsNoButtonsHeader.setVisibility(View.GONE);
					greyNoButtonsHeader.setVisibility(View.GONE);
				} else if (fragTag.contains("FragmentThings") || fragTag.equals("FragmentThingsMonitors")) {
					airconHeader.setVisibility(View.GONE);
					airconNoButtonsHeader.setVisibility(View.GONE);
					lightsHeader.setVisibility(View.GONE);
					lightsNoButtonsHeader.setVisibility(View.GONE);
					thingsHeader.setVisibility(View.VISIBLE);
					thingsNoButtonsHeader.setVisibility(View.GONE);
					greyNoButtonsHeader.setVisibility(View.GONE);
				} else {
					// some screens take their header from the screen they were opened from
					if (fragTag.equals("FragmentSceneSetLocation") && lLastFragment.contains("FragmentLights")) {
						airconHeader.setVisibility(View.GONE);
						airconNoButtonsHeader.setVisibility(View.GONE);
						lightsHeader.setVisibility(View.GONE);
						lightsNoButtonsHeader.setVisibility(View.VISIBLE);
						thingsHeader.setVisibility(View.GONE);
						thingsNoButtonsHeader.setVisibility(View.GONE);
						greyNoButtonsHeader.setVisibility(View.GONE);
					} else if (fragTag.equals("FragmentSceneSetLocation") && lLastFragment.contains("FragmentThings")) {
						airconHeader.setVisibility(View.GONE);
						airconNoButtonsHeader.setVisibility(View.GONE);
						lightsHeader.setVisibility(View.GONE);
						lightsNoButtonsHeader.setVisibility(View.GONE);
						thingsHeader.setVisibility(View.GONE);
						thingsNoButtonsHeader.setVisibility(View.VISIBLE);
						greyNoButtonsHeader.setVisibility(View.GONE);
					} else if ((fragTag.contains("FragmentSceneSetTime") && lLastFragment.contains("FragmentLights")) ||
							(fragTag.contains("FragmentSceneSetTime") && lLastFragment.contains("FragmentThings")) ||
							(fragTag.contains("FragmentSceneSetTime") && lLastFragment.contains("FragmentPrograms")) ||
							(fragTag.contains("FragmentMonitorEdit") && lLastFragment.contains("FragmentLights")) ||
							(fragTag.contains("FragmentMonitorEdit") && lLastFragment.contains("FragmentThings")) ||
							(fragTag.contains("FragmentMonitorEdit") && lLastFragment.contains("FragmentAircon")) ||
							(fragTag.contains("FragmentAutoActionEdit") && lLastFragment.contains("FragmentLights")) ||
							(fragTag.contains("FragmentAutoActionEdit") && lLastFragment.contains("FragmentThings")) ||
							(fragTag.contains("FragmentAutoActionEdit") && lLastFragment.contains("FragmentAircon"))) {
						airconHeader.setVisibility(View.GONE);
						airconNoButtonsHeader.setVisibility(View.GONE);
						lightsHeader.setVisibility(View.GONE);
						lightsNoButtonsHeader.setVisibility(View.GONE);
						thingsHeader.setVisibility(View.GONE);
						thingsNoButtonsHeader.setVisibility(View.GONE);
						greyNoButtonsHeader.setVisibility(View.VISIBLE);
					} else if (((fragTag.equals("FragmentRemoteAccess")) ||(fragTag.equals("FragmentAdvanced")) ||
							(fragTag.equals("FragmentRenameSystem")) ||(fragTag.equals("FragmentRenameAircon")) ||
							(fragTag.equals("FragmentAdvancedSetup")) ||(fragTag.equals("FragmentGoogleHome")) ||
							(fragTag.equals("FragmentSetupHueSensors")) || (fragTag.equals("FragmentSetLocation"))
							|| (fragTag.equals("FragmentRemoteAccessLog")))
							&& lModule.equals("FragmentLightsSetup")) {

						airconHeader.setVisibility(View.GONE);
						airconNoButtonsHeader.setVisibility(View.GONE);
						lightsHeader.setVisibility(View.VISIBLE);
						lightsNoButtonsHeader.setVisibility(View.GONE);
						thingsHeader.setVisibility(View.GONE);
						thingsNoButtonsHeader.setVisibility(View.GONE);
						greyNoButtonsHeader.setVisibility(View.GONE);
					} else if (((fragTag.equals("FragmentRemoteAccess")) || (fragTag.equals("FragmentAdvanced")) ||
							(fragTag.equals("FragmentRenameSystem")) || (fragTag.equals("FragmentAdvancedSetup")) ||
							(fragTag.equals("FragmentGoogleHome")) ||
							(fragTag.equals("FragmentSetupHueSensors")) || (fragTag.equals("FragmentSetLocation"))
							|| (fragTag.equals("FragmentRemoteAccessLog")))
							&& lModule.equals("FragmentThingsSetup")) {

						airconHeader.setVisibility(View.GONE);
						airconNoButtonsHeader.setVisibility(View.GONE);
						lightsHeader.setVisibility(View.GONE);
						lightsNoButtonsHeader.setVisibility(View.GONE);
						thingsHeader.setVisibility(View.VISIBLE);
						thingsNoButtonsHeader.setVisibility(View.GONE);
						greyNoButtonsHeader.setVisibility(View.GONE);
					} else if (fragTag.equals("FragmentMultipleAircon")) {
						airconHeader.setVisibility(View.GONE);
						airconNoButtonsHeader.setVisibility(View.VISIBLE);
						lightsHeader.setVisibility(View.GONE);
						lightsNoButtonsHeader.setVisibility(View.GONE);
						thingsHeader.setVisibility(View.GONE);
						thingsNoButtonsHeader.setVisibility(View.GONE);
						greyNoButtonsHeader.setVisibility(View.GONE);
					} else if (fragTag.equals("FragmentPrograms") ||
								fragTag.equals("FragmentProgramSetTime") ||
								fragTag.equals("FragmentProgramSetDays") ||
								fragTag.equals("FragmentAirconMonitors") ) {
						airconHeader.setVisibility(View.VISIBLE);
						airconNoButtonsHeader.setVisibility(View.GONE);
						lightsHeader.setVisibility(View.GONE);
						lightsNoButtonsHeader.setVisibility(View.GONE);
						thingsHeader.setVisibility(View.GONE);
						thingsNoButtonsHeader.setVisibility(View.GONE);
						greyNoButtonsHeader.setVisibility(View.GONE);
						// With one aircon the full aircon row is shown, except that programs and
						// monitors are hidden when the things tab is drawn on myair5. The checked
						// states set here are replaced by updateHeaderForScreen, which sets every
						// tab after this method returns.
						if (appState.data.aircons.size() == 1) {
							summaryTab.setVisibility(View.GONE);
							if (appState.data.system.drawThingsTab != null && appState.data.system.drawThingsTab
									&& ActivityMain.getAppPackage().contains("myair5")) {
								programsTab.setVisibility(View.GONE);
								monitorsTab.setVisibility(View.GONE);
							} else {
								programsTab.setVisibility(View.VISIBLE);
								monitorsTab.setVisibility(View.VISIBLE);
							}
							programsTab.setChecked(true);
							monitorsTab.setChecked(true);
							airconTab.setVisibility(View.VISIBLE);
							zonesTab.setVisibility(View.VISIBLE);
							setupTab.setVisibility(View.VISIBLE);
							systemPlanTitle.setVisibility(View.GONE);
						} else {
							if (AppUtils.isFullSystem()) {
								summaryTab.setVisibility(View.GONE);
								programsTab.setVisibility(View.VISIBLE);
								monitorsTab.setVisibility(View.VISIBLE);
								programsTab.setChecked(true);
								monitorsTab.setChecked(true);
								systemPlanTitle.setVisibility(View.GONE);
								airconTab.setVisibility(View.VISIBLE);
								zonesTab.setVisibility(View.VISIBLE);
								setupTab.setVisibility(View.VISIBLE);
							} else {
								// With several aircons on a non-full system the title replaces the
								// aircon, zones and setup tabs. For example,
								// FragmentAirconMonitors shows the monitors string and
								// FragmentPrograms shows the plans string.
								summaryTab.setVisibility(View.VISIBLE);
								programsTab.setVisibility(View.GONE);
								monitorsTab.setVisibility(View.GONE);
								if (fragTag.equals("FragmentAirconMonitors")) {
									systemPlanTitle.setText(R.string.systemMonitorsString);
								} else {
									systemPlanTitle.setText(R.string.systemPlansString);
								}
								systemPlanTitle.setVisibility(View.VISIBLE);
								airconTab.setVisibility(View.GONE);
								zonesTab.setVisibility(View.GONE);
								setupTab.setVisibility(View.GONE);
							}
						}

						// zone10 builds have no aircon tab
						if (ActivityMain.getAppPackage().contains("zone10")) {
							airconTab.setVisibility(View.GONE);
							zonesTab.setBackgroundResource(R.drawable.left_button);
						} else {
							airconTab.setVisibility(View.VISIBLE);
							zonesTab.setBackgroundResource(R.drawable.middle_button);
						}

					} else if (fragTag.equals("FragmentAirconHelp")) {
						// singleOrFullSystem is 1 for a single aircon or a full system, and 0
						// otherwise. It chooses between the tab row and the system title. This
						// branch changes none of the header blocks, so the block shown for the
						// previous screen stays visible.
						int singleOrFullSystem;
						if (appState.data.aircons.size() == 1 || AppUtils.isFullSystem()) {
							singleOrFullSystem = 1;
						} else {
							singleOrFullSystem = 0;
						}
						// A single aircon or a full system keeps the tab row, and other systems
						// show the summary tab in its place. Programs and monitors follow the same
						// things-tab rule as the other aircon branches.
						if (singleOrFullSystem == 1) {
							summaryTab.setVisibility(View.GONE);
							if (appState.data.system.drawThingsTab != null && appState.data.system.drawThingsTab
									&& ActivityMain.getAppPackage().contains("myair5")) {
								programsTab.setVisibility(View.GONE);
								monitorsTab.setVisibility(View.GONE);
							} else {
								programsTab.setVisibility(View.VISIBLE);
								monitorsTab.setVisibility(View.VISIBLE);
							}
						} else {
							summaryTab.setVisibility(View.VISIBLE);
							programsTab.setVisibility(View.GONE);
							monitorsTab.setVisibility(View.GONE);
						}

						String lastFragment = ActiveFragmentHelper.getLastAirconFragment();

						// Only a return to programs, program set-time or monitors changes the
						// aircon, zones and setup tabs and the title. Any other last screen leaves
						// them as the previous screen set them.
						if (lastFragment.equals("FragmentPrograms") ||
								lastFragment.equals("FragmentProgramSetTime") || lastFragment.equals("FragmentAirconMonitors") ) {

							if (singleOrFullSystem == 1) {
								programsTab.setChecked(true);
								monitorsTab.setChecked(true);
								if (ActivityMain.getAppPackage().contains("zone10")) {
									airconTab.setVisibility(View.GONE);
								} else {
									airconTab.setVisibility(View.VISIBLE);
								}
								zonesTab.setVisibility(View.VISIBLE);
								setupTab.setVisibility(View.VISIBLE);
								systemPlanTitle.setVisibility(View.GONE);
							} else {
								airconTab.setVisibility(View.GONE);
								zonesTab.setVisibility(View.GONE);
								setupTab.setVisibility(View.GONE);

								// The title text follows the last aircon screen, monitors or
								// plans, as on the programs and monitors screens.
								if (ActiveFragmentHelper.getLastAirconFragment().equals("FragmentAirconMonitors")) {
									systemPlanTitle.setText(R.string.systemMonitorsString);
								} else {
									systemPlanTitle.setText(R.string.systemPlansString);
								}
								systemPlanTitle.setVisibility(View.VISIBLE);
							}
						}
					} else if (fragTag.equals("FRAGMENT_TAG_APPS_TAB_PACKAGE")) {
						// The apps screen hides every header block while the header view itself
						// stays visible.
						airconHeader.setVisibility(View.GONE);
						airconNoButtonsHeader.setVisibility(View.GONE);
						lightsHeader.setVisibility(View.GONE);
						lightsNoButtonsHeader.setVisibility(View.GONE);
						thingsHeader.setVisibility(View.GONE);
						thingsNoButtonsHeader.setVisibility(View.GONE);
						greyNoButtonsHeader.setVisibility(View.GONE);
					} else {
						// Every remaining screen gets the aircon block with zones and setup.
						// Summary, programs and monitors follow the aircon count and full-system
						// rules, and the aircon tab follows the zone10 rule below.
						airconHeader.setVisibility(View.VISIBLE);
						airconNoButtonsHeader.setVisibility(View.GONE);
						lightsHeader.setVisibility(View.GONE);
						lightsNoButtonsHeader.setVisibility(View.GONE);
						thingsHeader.setVisibility(View.GONE);
						thingsNoButtonsHeader.setVisibility(View.GONE);
						greyNoButtonsHeader.setVisibility(View.GONE);
						zonesTab.setVisibility(View.VISIBLE);
						setupTab.setVisibility(View.VISIBLE);
						systemPlanTitle.setVisibility(View.GONE);

						if (appState.data.aircons.size() == 1) {
							summaryTab.setVisibility(View.GONE);
							if (appState.data.system.drawThingsTab != null && appState.data.system.drawThingsTab
									&& ActivityMain.getAppPackage().contains("myair5")) {
								programsTab.setVisibility(View.GONE);
								monitorsTab.setVisibility(View.GONE);
							} else {
								programsTab.setVisibility(View.VISIBLE);
								monitorsTab.setVisibility(View.VISIBLE);
							}
						} else {
							if (AppUtils.isFullSystem()) {
								summaryTab.setVisibility(View.GONE);
								programsTab.setVisibility(View.VISIBLE);
								monitorsTab.setVisibility(View.VISIBLE);
							} else {
								summaryTab.setVisibility(View.VISIBLE);
								programsTab.setVisibility(View.GONE);
								monitorsTab.setVisibility(View.GONE);
							}
						}

						// zone10 builds have no aircon tab
						if (ActivityMain.getAppPackage().contains("zone10")) {
							airconTab.setVisibility(View.GONE);
							zonesTab.setBackgroundResource(R.drawable.left_button);
						} else {
							airconTab.setVisibility(View.VISIBLE);
							zonesTab.setBackgroundResource(R.drawable.middle_button);
						}
					}
				}
			}
		} else {
			headerView.setVisibility(View.GONE);
			// Hiding the header also hides the upgrade bar. A later systemDataUpdate broadcast can
			// show it again through updateUpgradeBar.
			upgradeBar.setVisibility(View.GONE); // We prevent displaying the bar within upgrade instructions for example
		}

		// The feature gates run last, so they override any visibility set above, whether the
		// header is shown or hidden. For example, without FULL_AIRCON_CONTROL the aircon tab is
		// hidden and zones takes the left-end background even on packages that are not zone10.
		if (!AppUtils.hasFeature(AppUtils.Feature.EVENTS)) {
        	monitorsTab.setVisibility(View.GONE);
        }
		if (!AppUtils.hasFeature(AppUtils.Feature.SCENES)) {
        	programsTab.setVisibility(View.GONE);
        }
		if (!AppUtils.hasFeature(AppUtils.Feature.FULL_AIRCON_CONTROL)) {
			zonesTab.setBackgroundResource(R.drawable.left_button);
			airconTab.setVisibility(View.GONE);
        }
	}
}
