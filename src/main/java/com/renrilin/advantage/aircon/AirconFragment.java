/*
 * Shows and edits one aircon's state: power, operating mode, fan speed, set temperature, a warning
 * or program banner and the timer controls. User input arrives through the click, fan speed,
 * thermometer and power toggle callbacks, is written through the AirconUtils setters, and the
 * affected views are redrawn locally. Local broadcasts registered in onResume() call
 * updateButtons(), which rebuilds the whole screen from the current model. Views are bound in
 * onCreateView(), so every update path needs that call to have run first. Alert dialogs for
 * MyAuto, climate control and quiet night mode are tracked by fields that onPause() and onResume()
 * use to close them.
 */
package com.renrilin.advantage.aircon;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrilin.advantage.AirconGroupNameView;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.enums.AirconMode;
import com.renrilin.advantage.enums.FanSpeed;
import com.renrilin.advantage.model.Aircon;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance serves as the click listener for the mode, timer and banner views, and as the
 * listener for the fan speed view, the thermometer and the power button, so every user action
 * enters through this class's callback methods.
 */
public class AirconFragment extends BaseFragment implements View.OnClickListener, ViewFanSpeed.FanSpeedListener, ViewThermometer.ThermometerListener, ViewPowerToggleButton.OnChangeListener {

	/**
	 * A static weak reference lets the static receiver and colour listener reach the current
	 * fragment without keeping it alive. It is set in onCreateView() and cleared in onDestroyView(), and both callbacks
	 * return early while it is null or collected.
	 */
	private static WeakReference<AirconFragment> activeInstance = null;
	private static final String TAG = AirconFragment.class.getSimpleName();
    private ViewPowerToggleButton airconPowerButton;
    private ToggleButton coolButton;
	private ToggleButton heatButton;
	private ToggleButton fanThreeModeButton;
	private ToggleButton fanFourModeButton;
	private ToggleButton dryBasicButton;
	private ToggleButton dryFiveModeButton;
	private ToggleButton myAutoButton;
	/**
	 * Points at whichever fan variant is currently shown, either fanThreeModeButton or
	 * fanFourModeButton; updateButtons() reassigns it, and setModeButtons(), setMode() and
	 * onClick() act only on the button it holds.
	 */
	private ToggleButton fanButton;
	/**
	 * Points at the dry variant currently in use, either dryBasicButton or dryFiveModeButton; it
	 * is reassigned in updateButtons() the same way fanButton is.
	 */
	private ToggleButton dryButton;
	/**
	 * A new dialog is built on every showClimateDialog() call, and climateShowing records whether
	 * it still counts as open.
	 */
	protected Dialog climateDialog;
    protected Dialog myAutoDialog;
    protected Dialog quietNightDialog;
    /**
     * Holds the timer from the most recent climate or MyAuto dialog; each show call replaces the
     * reference with a new timer.
     */
    private Timer dismissTimer;
    private ViewTemperatureText temperatureText;
    private ViewFanSpeed fanSpeedView;
    private ViewThermometer thermometerView;
	private TextView programRunningText;
	private ImageView warningIcon;
	private View startTimerButton;
	private AirconGroupNameView toggleTimerButton;
	private LinearLayout modeCustomLayout;
	private TextView comfortModeText;
	private ImageView comfortModeIcon;
	private TextView airconNameText;

	/**
	 * One alpha animation from fully transparent to opaque, shared by every blink of the warning
	 * icon; updateWarningBanner() and onResume() set its timing before each start.
	 */
	private final Animation blinkAnimation = new AlphaAnimation(0.0f, 1.0f);
    /**
     * Reads the start and end colours that animateTextColor() stores in it, and applies the
     * interpolated colour to three views.
     */
    private final ColorAnimationListener colorListener;
	/**
	 * Created once per fragment; animateTextColor() replaces its int values, duration and
	 * interpolator before every start, so the values given here never run.
	 */
	private final ValueAnimator colorAnimator;
	/**
	 * Registered in onResume() and unregistered in onPause(), so it receives updates only while
	 * the fragment is resumed.
	 */
	private final AirconUpdateReceiver updateReceiver;
	/**
	 * True from the moment showMyAutoDialog() displays its dialog until the timer task, onPause()
	 * or onResume() clears it; those three places dismiss the dialog only while the flag is set.
	 */
	private boolean myAutoShowing = false;
	/**
	 * Plays the same role for the climate control dialog that myAutoShowing plays for the MyAuto
	 * dialog.
	 */
	private boolean climateShowing = false;

	/**
	 * The animator, receiver and colour listener are built once per fragment instance, so they
	 * outlive view recreation; the views they touch are reached through activeInstance.
	 */
	public AirconFragment() {
		ArgbEvaluator argbEvaluator = new ArgbEvaluator();
		colorAnimator = ValueAnimator.ofObject(argbEvaluator, 0, 0);
		updateReceiver = new AirconUpdateReceiver();
		colorListener = new ColorAnimationListener();
	}

	/**
	 * Animates the temperature text, fan label and thermometer colour from the text's current
	 * colour to the given colour resource over 2000 ms. Because it starts from the colour
	 * currently shown, a change of mode that interrupts a running fade carries on from the midway
	 * colour instead of jumping.
	 */
	private void animateTextColor(int endColorResId) {
		final int startColor = temperatureText.getCurrentTextColor();
        final int endColor = ResourcesCompat.getColor(getResources(), endColorResId, null);
		// The running animation is cancelled before its values are replaced, so two fades never
		// overlap.
		colorAnimator.cancel();
		colorAnimator.setIntValues(startColor, endColor);
		colorAnimator.setDuration(2000);
		colorAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
		// The listener interpolates the colour itself from the animated fraction, so this range
		// has to be set before start() for the first frame to be correct.
		colorListener.setColorRange(startColor, endColor);
		// Removing the listener before adding it keeps exactly one registration, however many
		// times this method runs.
		colorAnimator.removeUpdateListener(colorListener);
		colorAnimator.addUpdateListener(colorListener);
		colorAnimator.start();
	}

	/**
	 * Locks the thermometer and hides its plus and minus buttons whenever the set temperature
	 * cannot be changed. The checks run in priority order: quiet night mode, then fan mode without
	 * fan temperature support, then dry mode without dry temperature support; anything else
	 * unlocks it. In every branch the current set temperature is passed along with the lock state,
	 * and button visibility changes only when it differs from the wanted value.
	 */
	private void updateThermometerControls () {
		if (AirconUtils.isQuietNightModeActive()) {
			// Quiet Night Mode on - disable thermometer
			if (thermometerView.getThermometerPlusMinusButtonsVisibility()) {
				thermometerView.setThermometerPlusMinusButtonsVisibility(false);
			}
			thermometerView.setLocked(true, AirconUtils.getSetTemperature());
		} else if (AirconUtils.getMode().equals(AirconMode.vent) && !AirconUtils.isFanModeTemperatureSupported()) {
			// No temperature setting in fan mode
			if (thermometerView.getThermometerPlusMinusButtonsVisibility()) {
				thermometerView.setThermometerPlusMinusButtonsVisibility(false);
			}
			thermometerView.setLocked(true, AirconUtils.getSetTemperature());
		} else if (AirconUtils.getMode().equals(AirconMode.dry) && !AirconUtils.isDryModeTemperatureSupported()) {
            // No temperature setting in dry mode
            if (thermometerView.getThermometerPlusMinusButtonsVisibility()) {
                thermometerView.setThermometerPlusMinusButtonsVisibility(false);
            }
            thermometerView.setLocked(true, AirconUtils.getSetTemperature());
        } else {
			// Temperature can be set - enable thermometer and show plus/minus buttons
			if (!thermometerView.getThermometerPlusMinusButtonsVisibility()) {
				thermometerView.setThermometerPlusMinusButtonsVisibility(true);
			}
			thermometerView.setLocked(false, AirconUtils.getSetTemperature());
		}
	}

	/**
	 * Builds and shows the climate control alert on the shared alert layout, then starts a
	 * single-run timer that closes it after two minutes.
	 */
	private void showClimateDialog() {
        climateDialog = new Dialog(getContext());
		climateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		climateDialog.setContentView(R.layout.dialog_mycomfort_alert);

		final Button okButton = climateDialog.findViewById(R.id.buttonOK);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				climateDialog.dismiss();
			}
		});
        climateDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams lp = climateDialog.getWindow().getAttributes();
        TextView title = climateDialog.findViewById(R.id.Message);
        title.setText(getResources().getString(R.string.climateControlModeString) + " is active");
        TextView desc = climateDialog.findViewById(R.id.renameDescription);
        desc.setText("Please go to the Zones page\nto change individual temperatures.");
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        // The window is kept non-focusable while it is shown, and the activity's system UI
        // visibility is copied onto it before the flag is cleared, so the dialog appears with the
        // same system bar state as the activity.
        climateDialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        );
        climateDialog.show();
        //now that the dialog is visible we can remove the flag
        climateDialog.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().
                getDecorView().getSystemUiVisibility());
        climateDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        climateDialog.setCanceledOnTouchOutside(false);
        // Set only after show(), so the timer task, onPause() and onResume() dismiss only a dialog
        // that was actually displayed.
        climateShowing = true;
        // The dialog closes itself after 120000 ms unless the flag was already cleared by onPause() or
        // onResume(). The timer cancels itself after its single run.
        final Timer timer = new Timer();
        dismissTimer = timer;
        dismissTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (climateShowing) {
                    climateShowing = false;
                    climateDialog.dismiss(); // when the task active then close the dialog
                }
                timer.cancel();
            }
        }, 2 * 60 * 1000); // after 2 minutes (2*60*1000)
	}

	/**
	 * Same sequence as showClimateDialog(), but for MyAuto; the title uses the MyAuto name and the
	 * body text comes from a string resource. The myAutoShowing flag and a single-run two-minute
	 * timer control when it closes.
	 */
	private void showMyAutoDialog() {
        myAutoDialog = new Dialog(getContext());
        myAutoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        myAutoDialog.setContentView(R.layout.dialog_mycomfort_alert);

        final Button okButton = myAutoDialog.findViewById(R.id.buttonOK);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myAutoDialog.dismiss();
            }
        });
        myAutoDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        WindowManager.LayoutParams lp = myAutoDialog.getWindow().getAttributes();
        TextView title = myAutoDialog.findViewById(R.id.Message);
        title.setText(getResources().getString(R.string.myAutoModeString) + " is active");
        TextView desc = myAutoDialog.findViewById(R.id.renameDescription);
        desc.setText(getContext().getResources().getString(R.string.myauto_change_mode_screen_warning_message));
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        myAutoDialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        );
        myAutoDialog.show();
        //now that the dialog is visible we can remove the flag
        myAutoDialog.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().
                getDecorView().getSystemUiVisibility());
        myAutoDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        myAutoDialog.setCanceledOnTouchOutside(false);
        myAutoShowing = true;
        // The dialog closes itself after 120000 ms unless the flag was already cleared by onPause() or
        // onResume(). The timer cancels itself after its single run.
        final Timer timer = new Timer();
        dismissTimer = timer;
        dismissTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (myAutoShowing) {
                    myAutoShowing = false;
                    myAutoDialog.dismiss(); // when the task active then close the dialog
                }
                timer.cancel();
            }
        }, 2 * 60 * 1000); // after 2 minutes (2*60*1000)
	}

	/**
	 * Rebuilds every control from the current AirconUtils model; it runs on each resume and on
	 * each relevant broadcast. The name, power button, mode state, temperature, fan and dry button
	 * variants, checked mode, fan speed, banner and timer buttons are refreshed in that order.
	 */
	private void updateButtons() {
		Log.d(TAG, "DBG updateButtons in aircon");
		// aircon name textView
        if (airconNameText != null) {
            // The aircon count is read while holding the AppState class lock. The name is shown
            // only when there is more than one aircon and it is not set to hidden; otherwise the
            // text is cleared.
            synchronized (AppState.class) {
                if (AppState.getInstance().data.aircons.size() > 1 && !AppUtils.isAirconNameHidden()) {
                    airconNameText.setText(AirconUtils.getAirconName());
                } else {
                    airconNameText.setText("");
                }
            }
        }
		// Power button
		setPowerState(AirconUtils.isAirconOn(), airconPowerButton);

		// Mode state is updated before the temperature display, which reads the set temperature
		// and mode flags that depend on it.
		AirconUtils.updateModeState();

		// Update temperature display
		updateTemperatureDisplay(AirconUtils.getSetTemperature());

		// Mode button visibility
		// the fan and dry buttons are swapped between their variants depending on the supported modes
		if (AirconUtils.isMyAutoSupported()) {
			// MyAuto supported: the MyAuto button and the four-mode fan are shown, plus the
			// five-mode dry button if dry is supported. Each swap first hides the button the field
			// currently holds, so the previously shown variant disappears before the new one is
			// made visible.
			myAutoButton.setVisibility(View.VISIBLE);
			fanButton.setVisibility(View.GONE);
			fanButton = fanFourModeButton;
			fanButton.setVisibility(View.VISIBLE);
			fanButton.setOnClickListener(this);
			if (AirconUtils.isDryModeSupported()) {
				dryButton.setVisibility(View.GONE);
				dryButton = dryFiveModeButton;
				dryButton.setVisibility(View.VISIBLE);
				dryButton.setOnClickListener(this);
			} else {
				dryButton.setVisibility(View.GONE);
			}
		} else {
			// Without MyAuto: if dry is supported, the basic dry and four-mode fan buttons are
			// shown; if not, only the three-mode fan remains and dry is hidden.
			myAutoButton.setVisibility(View.GONE);
			if (AirconUtils.isDryModeSupported()) {
				// change dry and fan mode buttons
				dryButton.setVisibility(View.GONE);
				dryButton = dryBasicButton;
				dryButton.setVisibility(View.VISIBLE);
				dryButton.setOnClickListener(this);
				fanButton.setVisibility(View.GONE);
				fanButton = fanFourModeButton;
				fanButton.setVisibility(View.VISIBLE);
				fanButton.setOnClickListener(this);
			} else {
				dryButton.setVisibility(View.GONE);
				fanButton.setVisibility(View.GONE);
				fanButton = fanThreeModeButton;
				fanButton.setVisibility(View.VISIBLE);
				fanButton.setOnClickListener(this);
			}
		}
		// Applied after the swaps, so the checked state and colours land on the variants that are
		// now visible.
		setModeButtons(AirconUtils.getMode());
		setFanSpeedState(AirconUtils.getFanSpeed());

		// Warning info
		updateWarningBanner();

		// update myTimer icon
		AirconUtils.updateTimerButtons(null, toggleTimerButton, startTimerButton);
	}

	/**
	 * Chooses one banner message by priority: active warnings (red icon), then fresh air using
	 * outside air while the aircon is on (green icon), then running program text (text only, no
	 * icon). Text and icon visibility change only on a transition, so repeated calls do not
	 * restart the blink.
	 */
	private void updateWarningBanner() {
		boolean displayWarning = false;
		boolean showExclamation = false;

		// The same priority order is used by onClick() for the banner, so a tap always opens the
		// page for the message being shown.
		if (AirconUtils.hasActiveWarnings()) {
			// aircon warning
			// display in red with exclamation icon
			programRunningText.setText("Active Warnings - click to view");
			warningIcon.setImageResource(R.drawable.exclamation_round_background);
			displayWarning = true;
			showExclamation = true;

		} else if (AirconUtils.isAirconOn()
				&& AirconUtils.getFreshAirMode().equals(Aircon.FreshAirMode.on)) {
			// fresh air on
			// display in green
			programRunningText.setText("FreshAir is using outside air - click to view");
			warningIcon.setImageResource(R.drawable.exclamation_round_green_background);
			displayWarning = true;
			showExclamation = true;
		} else {
			// program
			String programText = AppUtils.getRunningProgramText();
			// A null program text means nothing is running, so the banner stays hidden unless an
			// earlier branch set it.
			if (programText != null) {
				programRunningText.setText(programText);
				displayWarning = true; // Display a warning banner
			}
		}

		// INVISIBLE rather than GONE keeps the banner's layout space, so the controls around it do
		// not shift when it appears or disappears.
		if (displayWarning) {
			if (programRunningText.getVisibility() != View.VISIBLE) {
				programRunningText.setVisibility(View.VISIBLE);
				View parent = (View) programRunningText.getParent();
				parent.invalidate();
			}

		} else {
			if (programRunningText.getVisibility() != View.INVISIBLE) {
				programRunningText.setVisibility(View.INVISIBLE);
			}
		}
		// The blink starts only when the icon goes from hidden to visible; an icon that is already
		// showing keeps its running animation.
		if (showExclamation) {
			if (warningIcon.getVisibility() != View.VISIBLE) {
				Log.d(TAG, "showing warning");

				// Fades in over 600 ms after a 300 ms delay, then reverses, repeating without end
				// until clearAnimation() is called.
				blinkAnimation.setDuration(600);
				blinkAnimation.setStartOffset(300);
				blinkAnimation.setRepeatMode(Animation.REVERSE);
				blinkAnimation.setRepeatCount(Animation.INFINITE);

				warningIcon.setVisibility(View.VISIBLE);

				warningIcon.startAnimation(blinkAnimation);

			}
		} else {
			if (warningIcon.getVisibility() != View.INVISIBLE) {
				Log.d(TAG, "hiding warning");
				warningIcon.clearAnimation();
				warningIcon.setVisibility(View.INVISIBLE);
			} // not visible
		} // not show icon

	}

	/**
	 * Refreshes the zone line under the temperature. MyAuto has no zone, so its zone text is
	 * cleared. A set temperature of 0 means no value, and both texts are then left as they are;
	 * otherwise the number is shown with the zone name when one is set.
	 */
	private void updateMyZoneText() {
		Integer tempValue = AirconUtils.getSetTemperature();
		if (AirconUtils.getMode() == AirconMode.myauto) {
			// no current my zone name
			temperatureText.setMyZoneText("");
		} else if (tempValue != 0) {
			// if 0, then no temp.
			// Show above temperatureText
			temperatureText.setText(String.valueOf(tempValue));
			if ((AirconUtils.getMyZoneName() != null) && (!AirconUtils.getMyZoneName().isEmpty())) {
				temperatureText.setMyZoneText(getString(R.string.myZoneIsString) + AirconUtils.getMyZoneName());

			} else {
				temperatureText.setMyZoneText("");
			}
		}
	}

	/**
	 * Clearing the static reference makes the receiver and colour listener return early instead of
	 * touching views that have been destroyed.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		activeInstance = null;
	}

	/**
	 * Closes any alert still flagged open and clears its flag, so onResume() will not act on it
	 * again.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (myAutoShowing){
			myAutoShowing = false;
			myAutoDialog.dismiss();
		}
		if (climateShowing) {
			climateShowing = false;
			climateDialog.dismiss();
		}
		if (quietNightDialog != null) {
			quietNightDialog.dismiss();
		}
		// An unregister failure is logged through AppUtils instead of being thrown out of the
		// lifecycle callback.
		try {
			//  Unregister since the fragment is not visible
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
		} catch (IllegalArgumentException e) {
			AppUtils.logException(e);
		}

		// The blink and the colour fade are stopped while the fragment is not visible; onResume()
		// restarts the blink if the icon is still showing.
		warningIcon.clearAnimation();
		colorAnimator.cancel();
	}

	/**
	 * Registers for updates, refreshes system info and redraws every control from the model before
	 * the blink is restarted.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// These dismissals cover a dialog still flagged open from before the pause, so the alert
		// is not left showing after a rotation.
		if (myAutoShowing) {
			// Only want the user to see this alert once and not repeated if
			// rotated and resumed
			myAutoShowing = false;
			myAutoDialog.dismiss();
		}
		if (climateShowing) {
			// Only want the user to see this alert once and not repeated if
			// rotated and resumed
			climateShowing = false;
			climateDialog.dismiss();
		}

		// Register for aircon specific messages
		IntentFilter msgFilter = new IntentFilter(
				"com.renrilin.advantage.systemDataUpdate");
		msgFilter.addAction("com.renrilin.advantage.clockDataUpdate");
		msgFilter.addAction("com.renrilin.advantage.scheduleDataUpdate");
		msgFilter.addAction("com.renrilin.advantage.zoneDataUpdate");
        msgFilter.addAction("com.renrilin.advantage.numberOfAirconsUpdate");
		// The receiver acts on only three of these five actions; clock and schedule updates match
		// no case in its switch and are ignored.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, msgFilter);

		// System info is refreshed before updateButtons() so the redraw reads current values.
		AirconUtils.refreshSystemInfo();

		// Update buttons and controls to reflect values in the current model
		updateButtons();

		// onPause() cleared the animation, so a visible icon needs its blink restarted here, now at 1000
		// ms. Any start offset set earlier by the banner code stays on the shared animation.
		if (warningIcon.getVisibility() == View.VISIBLE) {

			blinkAnimation.setDuration(1000);
			blinkAnimation.setRepeatMode(Animation.REVERSE);       // mode
			blinkAnimation.setRepeatCount(Animation.INFINITE);
			warningIcon.startAnimation(blinkAnimation);

		}
	}

    /**
     * For mode buttons, checkQuietNightMode() decides what happens. If it shows the quiet night
     * dialog, the button the tap just toggled is unchecked again, and the mode changes only if the
     * user confirms in that dialog.
     */
    @Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.mode_cooling:
			if (!checkQuietNightMode(R.id.mode_cooling)) {
				setMode(R.id.mode_cooling);
			} else {
                coolButton.setChecked(false);
			}
			break;
		case R.id.mode_heating:
			if (!checkQuietNightMode(R.id.mode_heating)) {
				setMode(R.id.mode_heating);
			} else {
                heatButton.setChecked(false);
			}
			break;
		case R.id.mode_fan_three_mode:
		case R.id.mode_fan_four_mode:
			// Either fan id, like either dry id below, leads to the same action, because setMode()
			// handles both fan ids, and both dry ids, identically.
			if (!checkQuietNightMode(R.id.mode_fan_four_mode)) {
				setMode(R.id.mode_fan_three_mode);
			} else {
                fanButton.setChecked(false);
			}
			break;
		case R.id.mode_dry:
		case R.id.mode_dry_five_mode:
			if (!checkQuietNightMode(R.id.mode_dry)) {
				setMode(R.id.mode_dry);
			} else {
                dryButton.setChecked(false);
			}
			break;
		case R.id.mode_my_auto:
			if (!checkQuietNightMode(R.id.mode_my_auto)) {
				setMode(R.id.mode_my_auto);
			} else {
                myAutoButton.setChecked(false);
			}
			break;
		case R.id.buttonMyStartTimer:
		case R.id.btnMyToggleTimer:
				// myTimer switch action changed
				// or the image of the count down timer is clicked
				// turn timer on or off
				AirconUtils.toggleTimer(getActivity(),
						AirconUtils.isAirconOn(),
						null,
						toggleTimerButton, startTimerButton);

			break;

		case R.id.buttonMyTimerOff:
				// user wants to turn off this timer
				AirconUtils.cancelTimer(getActivity(), null,
						toggleTimerButton, startTimerButton);
			break;
		case R.id.warningExclamation:
		case R.id.txtprogramRunning:

			// The pages opened here follow the banner's own priority, and if no condition applies
			// the tap does nothing.
			if (AirconUtils.hasActiveWarnings()) {
				// show error page
				AppUtils.showFragment(getActivity(), "FragmentAirconsSetup",
						R.anim.slide_out_left);
			} else if (AirconUtils.isAirconOn()
					&& AirconUtils.getFreshAirMode().equals(Aircon.FreshAirMode.on)) {
				// show freshair page
				AppUtils.showFragment(getActivity(), "FragmentZones",
						R.anim.slide_out_left, "scrollToFA");

			} else if (AppUtils.getRunningProgramText() != null) {
				// show program

				AppUtils.showFragment(getActivity(), "FragmentPrograms",
						R.anim.slide_out_left);


			}
			break;
		} // switch

	}

	/**
	 * Asks whether to leave quiet night mode. The requested mode's button id is stored as the OK
	 * button's tag and replayed through setMode() if the user agrees.
	 */
	private void showQuietNightDialog(Integer mode) {
		quietNightDialog = AppUtils.showConfirmDialog(
				getContext(),
				getResources().getString(R.string.quietNightModeString)
                        + " is active. Exit from this mode for this session only?");

		final Button okButton = quietNightDialog
				.findViewById(R.id.deleteYes);
		// The tag carries the mode id to the listener below, which reads it back with a cast to
		// Integer.
		okButton.setTag(mode);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View clickedView) {
				// The null check, together with nulling the field after dismissal, stops a second
				// tap from applying the change twice.
				if (quietNightDialog != null) {
					synchronized (AppState.class) {
						AppState appState = AppState.getInstance();
						appState.setQuietNightMode(getContext(), appState.getCurrentAircon(),
								false);
					}

					// Quiet night mode is switched off first under the AppState lock, so setMode()
					// and updateThermometerControls() see it as inactive and unlock the
					// thermometer.
					setMode((Integer) clickedView.getTag());

					quietNightDialog.dismiss();
					quietNightDialog = null;
				}
			}
		});

		final Button noButton = quietNightDialog
				.findViewById(R.id.deleteCancel);
		noButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View clickedView) {
				if (quietNightDialog != null) {
					quietNightDialog.dismiss();
					quietNightDialog = null;
				}
			}
		});

	}

	/**
	 * Quiet night mode and then climate control take priority: each hides the number and shows its
	 * icon and message instead. Otherwise the set temperature is shown; 0 means none is set. In
	 * that case "--" appears and the thermometer shows the rounded current temperature, so for
	 * example 22.6 is shown as 23.
	 */
	private void updateTemperatureDisplay(Integer tempValue) {

		// Checked before climate control, so when both are active the quiet night message is the
		// one shown.
		if (AirconUtils.isQuietNightModeActive()) {
			temperatureText.setVisibility(View.INVISIBLE);
			comfortModeIcon.setVisibility(View.VISIBLE);
			comfortModeIcon.setImageResource(R.drawable.nightmode);
			comfortModeText.setVisibility(View.VISIBLE);
			modeCustomLayout.setVisibility(View.VISIBLE);
			comfortModeText.setText(getResources().getString(R.string.quietNightModeString)
                    + " is active");
		} else if (AirconUtils.isClimateControlActive()) {
			// climate mode
			temperatureText.setVisibility(View.INVISIBLE);
			comfortModeIcon.setVisibility(View.VISIBLE);
			comfortModeIcon
					.setImageResource(R.drawable.climate_control);
			comfortModeText.setVisibility(View.VISIBLE);
			modeCustomLayout.setVisibility(View.VISIBLE);
			comfortModeText.setText(getResources().getString(R.string.climateControlModeString)
                    + " is active");
		} else {
			// show temperature and remove myComfort visible elements
			temperatureText.setVisibility(View.VISIBLE);

            // Non-zero set temperatures drive both the text and the thermometer, so a change made
            // from the thermometer is echoed back here.
            if (tempValue != 0) {
				// if 0, then no temp value
                temperatureText.setText(String.valueOf(tempValue));
                if ((AirconUtils.getMyZoneName() != null) && (!AirconUtils.getMyZoneName().isEmpty())) {
                    temperatureText.setMyZoneText(getString(R.string.myZoneIsString) + AirconUtils.getMyZoneName());

                } else {
                    temperatureText.setMyZoneText("");
                }
				Log.d(TAG, "DBG temp tempValue is " + tempValue);
                thermometerView.setTemperature(tempValue);
            } else {
                // no temp value - show the current temperature on the thermometer
                temperatureText.setText("--");
                temperatureText.setMyZoneText("");
                // Math.round on the current temperature rounds half up, so 21.5 puts the
                // thermometer at 22.
                thermometerView.setTemperature(Math.round(AirconUtils.getCurrentTemperature()));
            }
			// hide the comfort mode
			comfortModeIcon.setVisibility(View.INVISIBLE);
			comfortModeText.setVisibility(View.INVISIBLE);
			modeCustomLayout.setVisibility(View.GONE);
		}
		// disable thermometer changes if in quiet night, fan or dry modes only
		updateThermometerControls();
	}

	/**
	 * Shows the climate control alert only when climate control is active, and reports whether it
	 * did.
	 */
	@Override
	public Boolean showClimateDialogIfActive () {
		Boolean showing = false;
		// show climate active dialog
		if (AirconUtils.isClimateControlActive()) {

			showClimateDialog();
			showing = true;
		}
		return showing;
	}

	/**
	 * Checks the requested button and redraws every mode button before the mode is sent, so the
	 * screen reflects the tap straight away. Ids that match no case skip straight to the two
	 * refreshes at the end.
	 */
	private void setMode(Integer mode) {
		switch (mode) {
		case R.id.mode_cooling:
			coolButton.setChecked(true);
			setModeButtons(AirconMode.cool);
			AirconUtils.setMode(getActivity(), AirconMode.cool);
			// The temperature is redrawn only when updateModeState() or
			// isTemperatureRefreshNeeded() returns true; updateModeState() runs on every call
			// because it comes first in the condition.
			if(AirconUtils.updateModeState() || AirconUtils.isTemperatureRefreshNeeded()) {
				updateTemperatureDisplay(AirconUtils.getSetTemperature());
			}
			break;
		case R.id.mode_heating:
			heatButton.setChecked(true);
			setModeButtons(AirconMode.heat);
			AirconUtils.setMode(getActivity(), AirconMode.heat);
			if(AirconUtils.updateModeState() || AirconUtils.isTemperatureRefreshNeeded()) {
				updateTemperatureDisplay(AirconUtils.getSetTemperature());
			}
			break;
		case R.id.mode_fan_four_mode:
		case R.id.mode_fan_three_mode:
			fanButton.setChecked(true);
			setModeButtons(AirconMode.vent);
			AirconUtils.setMode(getActivity(), AirconMode.vent);
			if(AirconUtils.updateModeState() || AirconUtils.isTemperatureRefreshNeeded()) {
				updateTemperatureDisplay(AirconUtils.getSetTemperature());
			}
			break;
		case R.id.mode_dry:
		case R.id.mode_dry_five_mode:
			dryButton.setChecked(true);
			setModeButtons(AirconMode.dry);
			AirconUtils.setMode(getActivity(), AirconMode.dry);
			if(AirconUtils.updateModeState() || AirconUtils.isTemperatureRefreshNeeded()) {
				updateTemperatureDisplay(AirconUtils.getSetTemperature());
			}
			break;
		// MyAuto skips the temperature refresh that the other modes may do.
		case R.id.mode_my_auto:
			myAutoButton.setChecked(true);
			setModeButtons(AirconMode.myauto);
			AirconUtils.setMode(getActivity(), AirconMode.myauto);
			break;
		}
		// Runs for every id, so the zone line and thermometer lock always match the mode that was
		// just set.
		updateMyZoneText();
		updateThermometerControls();
	}

	/**
	 * Binds every view and registers this fragment as their listener. Each fan and dry variant
	 * gets this listener, so whichever variant updateButtons() later shows already responds to
	 * taps.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_aircon, container, false);
		temperatureText = view.findViewById(R.id.txtTemperature);
		coolButton = view.findViewById(R.id.mode_cooling);
		coolButton.setOnClickListener(this);
		heatButton = view.findViewById(R.id.mode_heating);
		heatButton.setOnClickListener(this);
		// the four mode fan button is the default fan button
		ToggleButton fanDefaultButton = view.findViewById(R.id.mode_fan_four_mode);
		// The four-mode fan and the basic dry button are the defaults that fanButton and dryButton
		// hold until updateButtons() swaps them.
		fanFourModeButton = fanDefaultButton;
		fanButton = fanDefaultButton;
		fanDefaultButton.setOnClickListener(this);
		fanThreeModeButton = view.findViewById(R.id.mode_fan_three_mode);
		fanThreeModeButton.setOnClickListener(this);
		// the basic dry button is the default dry button
		ToggleButton dryDefaultButton = view.findViewById(R.id.mode_dry);
		dryBasicButton = dryDefaultButton;
		dryButton = dryDefaultButton;
		dryDefaultButton.setOnClickListener(this);
		dryFiveModeButton = view.findViewById(R.id.mode_dry_five_mode);
		dryFiveModeButton.setOnClickListener(this);
		myAutoButton = view.findViewById(R.id.mode_my_auto);
		myAutoButton.setOnClickListener(this);
		startTimerButton = view.findViewById(R.id.buttonMyStartTimer);
		startTimerButton.setOnClickListener(this);
		toggleTimerButton = view.findViewById(R.id.btnMyToggleTimer);
		toggleTimerButton.setOnClickListener(this);
		Button timerOffButton = view.findViewById(R.id.buttonMyTimerOff);
		timerOffButton.setOnClickListener(this);
		comfortModeIcon = view.findViewById(R.id.myComfortModeIcon);
		comfortModeText = view.findViewById(R.id.txtMyComfortModeActive);
		thermometerView = view.findViewById(R.id.thermometer);
		thermometerView.setOnTemperatureChangeListener(this);
		fanSpeedView = view.findViewById(R.id.view_fan_speed);
		fanSpeedView.setOnChangeListener(this);
		airconPowerButton = view.findViewById(R.id.airconOn);
		airconPowerButton.setOnChangeListener(this);
		programRunningText = view.findViewById(R.id.txtprogramRunning);
		programRunningText.setOnClickListener(this);
		warningIcon = view.findViewById(R.id.warningExclamation);
		warningIcon.setClickable(true);
		warningIcon.setOnClickListener(this);
		airconNameText = view.findViewById(R.id.txtAirconName);
		// From here on, the static receiver and colour listener can reach this instance's views.
		activeInstance = new WeakReference<>(this);
		modeCustomLayout = view.findViewById(R.id.linearLayoutModeCustom);
		return view;
	}

	/**
	 * Shows the MyAuto alert only when MyAuto is supported and is the current mode, and reports
	 * whether it was shown.
	 */
	@Override
	public Boolean showMyAutoDialogIfActive () {
		Boolean showing = false;
		// new aircon just loaded, display MyAuto alert if in myAuto mode
		if (AirconUtils.isMyAutoSupported()) {
			if (AirconUtils.getMode()
					.equals(AirconMode.myauto)) {

				showMyAutoDialog();
				showing = true;
			}
		}
		return showing;
	}

	/**
	 * Rounds the thermometer value to the nearest whole degree (23.5 becomes 24, 23.4 becomes 23),
	 * sends it, then redraws with the same rounded number.
	 */
	private void changeTemperature(Float tempValue) {

        Log.d(TAG, "DBG temp changeTemp to " + tempValue);

		AirconUtils.setTemperature(getActivity(),
			Integer.valueOf(Math.round(tempValue)));
		updateTemperatureDisplay(Integer.valueOf(Math.round(tempValue)));

	}

	/**
	 * On: the button is set to state 1 and the mode buttons are redrawn, which also fades to the
	 * mode colour. Off: the button is set to state 0 and the colour fades to grey.
	 */
	private void setPowerState(boolean onState, ViewPowerToggleButton powerToggleButton) {
		if (onState) {
            powerToggleButton.setState(1);
            setModeButtons(AirconUtils.getMode());
        } else {
            powerToggleButton.setState(0);
            // turned off
            animateTextColor(R.color.mode_off_gradient_start);
		}
	}

	/**
	 * Updates the mode buttons, their colours and the text colour for the given mode.
	 * @param mode AirconMode
	 */
	private void setModeButtons(AirconMode mode) {
		// The cool branch always assigns a colour, either cool or grey; each later matching branch
		// overrides it. For heat: cool gives grey, then heat replaces it. The colour is used only
		// when the aircon is on.
		int gradientResId;

		// update ui elements for system being turned on or off
        if (mode == AirconMode.cool) {
			// Each mode branch checks its own button and unchecks it otherwise, so exactly the
			// button for the given mode ends up checked.
			coolButton.setChecked(true);
			gradientResId = R.color.cool;
		} else {
			// reset state in case any modes changed while power off
			coolButton.setChecked(false);
			gradientResId = R.color.mode_off_gradient_start;
		}

		if (mode == AirconMode.heat) {
			heatButton.setChecked(true);
			gradientResId = R.color.heat;
		} else {
			// reset state in case any modes changed while power off
			heatButton.setChecked(false);
		}
		if (mode == AirconMode.vent) {
			fanButton.setChecked(true);
			gradientResId = R.color.fan;
		} else {
			// reset state in case any modes changed while power off
			fanButton.setChecked(false);
		}

		if (mode == AirconMode.dry) {
			dryButton.setChecked(true);
			gradientResId = R.color.dry;
		} else {// reset state in case any modes changed while power off
			dryButton.setChecked(false);
		}
		// In MyAuto the colour and the power button follow the sub-mode from getMyAutoMode(); an
		// unlisted sub-mode falls back to cool.
		if (mode == AirconMode.myauto) {
			airconPowerButton.setMode(AirconUtils.getMyAutoMode());
			myAutoButton.setChecked(true);
			switch(AirconUtils.getMyAutoMode()) {
				case heat:
					gradientResId = R.color.heat;
					break;
				case vent:
					gradientResId = R.color.fan;
					break;
				case dry:
					gradientResId = R.color.dry;
					break;
				default:
					gradientResId = R.color.cool;
					break;
			}
		} else {
			airconPowerButton.setMode(mode);
			// reset state in case any modes changed while power off
			myAutoButton.setChecked(false);
		}

		// Both variants of the fan and dry buttons are styled here, whether or not they are
		// visible, so a later swap in updateButtons() shows a correctly styled button.
		if (AirconUtils.isAirconOn()) {
			// animate to selected color
			animateTextColor(gradientResId);

			//set button highlighting
            coolButton.setBackgroundResource(R.drawable.left_blue_button);
            coolButton.setTextColor(ResourcesCompat.getColorStateList(getResources(), R.color.mode_text_colors, null));

			heatButton.setBackgroundResource(R.drawable.mode_heating_button);
            heatButton.setTextColor(ResourcesCompat.getColorStateList(getResources(), R.color.mode_text_colors, null));

			fanFourModeButton.setBackgroundResource(R.drawable.mode_fan_button);
            fanFourModeButton.setTextColor(ResourcesCompat.getColorStateList(getResources(), R.color.mode_text_colors, null));

			fanThreeModeButton.setBackgroundResource(R.drawable.right_green_button);
            fanThreeModeButton.setTextColor(ResourcesCompat.getColorStateList(getResources(), R.color.mode_text_colors, null));

			dryFiveModeButton.setBackgroundResource(R.drawable.mode_dry_middle_button);
            dryFiveModeButton.setTextColor(ResourcesCompat.getColorStateList(getResources(), R.color.mode_text_colors, null));

			dryBasicButton.setBackgroundResource(R.drawable.mode_dry_button);
            dryBasicButton.setTextColor(ResourcesCompat.getColorStateList(getResources(), R.color.mode_text_colors, null));

			// The MyAuto button's background shows its current sub-mode, with cooling used for any
			// value not listed.
			switch (AirconUtils.getMyAutoMode()) {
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

            myAutoButton.setTextColor(ResourcesCompat.getColorStateList(getResources(), R.color.mode_text_colors, null));

		} else {
			// ANIMATE BACK TO GREY
			animateTextColor(R.color.mode_off_gradient_start);

			//set button highlighting
            coolButton.setBackgroundResource(R.drawable.left_button);
            coolButton.setTextColor(
                    ResourcesCompat.getColor(getResources(), R.color.darkgrey, null)
            );

			// When off, every mode button gets a plain grey background and dark grey text, while
			// the text colour fades to grey.
			heatButton.setBackgroundResource(R.drawable.middle_button);
            heatButton.setTextColor(
                    ResourcesCompat.getColor(getResources(), R.color.darkgrey, null)
            );

			fanFourModeButton.setBackgroundResource(R.drawable.middle_button);
            fanFourModeButton.setTextColor(
                    ResourcesCompat.getColor(getResources(), R.color.darkgrey, null)
            );

            fanThreeModeButton.setBackgroundResource(R.drawable.right_button);
            fanThreeModeButton.setTextColor(
                    ResourcesCompat.getColor(getResources(), R.color.darkgrey, null)
            );

			dryFiveModeButton.setBackgroundResource(R.drawable.middle_button);
            dryFiveModeButton.setTextColor(ResourcesCompat.getColorStateList(getResources(), R.color.darkgrey, null));

			dryBasicButton.setBackgroundResource(R.drawable.right_button);
            dryBasicButton.setTextColor(ResourcesCompat.getColorStateList(getResources(), R.color.darkgrey, null));

			myAutoButton.setBackgroundResource(R.drawable.right_button);
            myAutoButton.setTextColor(ResourcesCompat.getColorStateList(getResources(), R.color.darkgrey, null));
		}
		// The zone line is refreshed last because the mode it reads has just been applied.
		updateMyZoneText();
	}

	/**
	 * Sets the fan speed labels and then selects the position for the given speed. The fourth
	 * label is the MyAuto fan speed name when that speed is supported and not hidden, "auto" when
	 * plain auto is supported, and absent otherwise.
	 */
	private void setFanSpeedState(FanSpeed state) {

		if (AirconUtils.isMyAutoFanSpeedSupported()
                && !AppUtils.isMyAutoFanSpeedHidden()) {
			// have auto AA speed selected
			String [] fanLabels = { "low", "medium","high", getResources().getString(R.string.myAutoFanSpeedString)};
			fanSpeedView.setLabels(fanLabels);
		} else if (AirconUtils.isAutoFanSpeedSupported()) {
			// if aircon supports auto as a fan speed
			String [] fanLabels = { "low", "medium","high", "auto"};
			fanSpeedView.setLabels(fanLabels);
		} else {
			// auto is not a valid option, only show three speeds
            if (fanSpeedView.labelCount != 3) {
                // The three labels are set only when the view does not already have three, which
                // avoids resetting it on every refresh.
                String[] fanLabels = {"low", "medium", "high"};
				fanSpeedView.setLabels(fanLabels);
            }
		}
		// Positions are low 0, medium 1 and high 2, and both auto kinds use 3; any other speed
		// leaves the selection unchanged.
		switch (state) {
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
            case autoAA:
                fanSpeedView.setState(3);
                break;
            default:
                break;
        }
    }

	/**
	 * Power flips from the model's state, not from the button's, so the model stays the source of
	 * truth.
	 */
	@Override
	public void onToggleChanged(ViewPowerToggleButton view) {
		boolean powerToggle = !AirconUtils.isAirconOn();
		AirconUtils.setAirconOn(getActivity(), powerToggle);
		// The banner is refreshed because its fresh air message depends on power. The running
		// timer is cancelled on every toggle, whichever direction the power goes.
		updateWarningBanner();
		AirconUtils.cancelTimer(getActivity(), null, toggleTimerButton,
				startTimerButton);
		setModeButtons(AirconUtils.getMode());
	}

	/**
	 * Maps a tapped position back to a speed, the reverse of setFanSpeedState(), and redraws the
	 * view. Positions outside 0 to 3 are ignored.
	 */
	@Override
	public void onFanSpeedChanged(int newPosition) {

		Log.d(TAG, "Fan speed change " + String.valueOf(newPosition));
		switch (newPosition) {
		case 0:
			AirconUtils.setFanSpeed(getActivity(), FanSpeed.low);
			setFanSpeedState(FanSpeed.low);
			break;
		case 1:
			AirconUtils.setFanSpeed(getActivity(), FanSpeed.medium);
			setFanSpeedState(FanSpeed.medium);
			break;
		case 2:
			AirconUtils.setFanSpeed(getActivity(), FanSpeed.high);
			setFanSpeedState(FanSpeed.high);
			break;
		case 3:
			// Position 3 picks the MyAuto fan speed based on support alone, without checking the
			// hidden setting that setFanSpeedState() uses to choose the label.
			if (AirconUtils.isMyAutoFanSpeedSupported()) {
				// Auto AA is auto fan speed
				AirconUtils.setFanSpeed(getActivity(), FanSpeed.autoAA);
				setFanSpeedState(FanSpeed.autoAA);
			} else {
				// Only element here is auto fan speed
				AirconUtils.setFanSpeed(getActivity(), FanSpeed.auto);
				setFanSpeedState(FanSpeed.auto);
			}
			break;
		}
	}

	/**
	 * Passes the raw thermometer value on; changeTemperature() does the rounding.
	 */
	@Override
	public void onTemperatureChanged(ViewThermometer instance, float value) {
		Log.d(TAG, "Temperature Value "+ String.valueOf(value));
		changeTemperature(value);

	}

	/**
	 * Returns true only when quiet night mode is both enabled and active, in which case the
	 * confirmation dialog has been shown and the caller must leave the mode unchanged.
	 */
	public Boolean checkQuietNightMode(Integer mode) {
		boolean showing = false;
		// check quiet night mode
		if (AirconUtils.isQuietNightModeEnabled()){
			if (AirconUtils.isQuietNightModeActive()) {
				// aircon is in quiet night mode
				// checkbox has been clicked
				showQuietNightDialog(mode);
				showing = true;
			}
		}
		return showing;
	}

	/**
	 * Being a static class, the receiver holds no reference to the fragment and reaches it only
	 * through activeInstance, so it does nothing once the view is destroyed.
	 */
	private static class AirconUpdateReceiver extends BroadcastReceiver {
		// On Aircon Screens we are interested in aircon count, system data and zone updates

		@Override
		public void onReceive(Context context, Intent intent) {
			if (activeInstance == null) {
				return;
			}
			AirconFragment fragment = activeInstance.get();
			if (fragment == null) {
				return;
			}
            // Aircon count, system data and zone updates trigger a full redraw; any other action
            // registered in onResume() falls through with no effect.
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "com.renrilin.advantage.numberOfAirconsUpdate":
                    case "com.renrilin.advantage.systemDataUpdate":
                    case "com.renrilin.advantage.zoneDataUpdate":
                        // updateButtons() reads resources through the fragment, which throws
                        // IllegalStateException once it is detached; that case is logged and the
                        // update dropped.
                        try {
                            fragment.updateButtons();
                        } catch (IllegalStateException e) {
                            Log.e(TAG, "Crash averted onRec");
                            AppUtils.logException(e);
                        }
                        break;

                }
            } else {
                Log.d(TAG, "Warning null intent.getAction");
            }
        }
	}

	/**
	 * Interpolates between the stored colours channel by channel with ArgbEvaluator, using the
	 * animator's fraction (0 gives the start colour, 1 the end colour), and applies the result to
	 * the temperature text, the fan speed's selected label and the thermometer.
	 */
	private static class ColorAnimationListener implements ValueAnimator.AnimatorUpdateListener {
		private final ArgbEvaluator argbEvaluator = new ArgbEvaluator();
		private int endColor;
        private int startColor;
		/**
		 * Must be called before the animator starts; animateTextColor() does this after cancelling
		 * any previous run.
		 */
		void setColorRange(int startColor, int endColor) {
			this.startColor = startColor;
			this.endColor = endColor;
		}
		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			if (activeInstance == null) {
				return;
			}
			AirconFragment fragment = activeInstance.get();
			if (fragment == null) {
				return;
			}
			// The colour comes from the fraction, not from the animator's value, so the int values
			// set on the animator only control its timing.
			float fraction = animation.getAnimatedFraction();
			int color = (Integer) argbEvaluator.evaluate(fraction, startColor, endColor);
			fragment.temperatureText.setTextColor(color);
			fragment.fanSpeedView.setSelectedLabelColor(color);
			fragment.thermometerView.setProgressColour(color);
		}
	}
}
