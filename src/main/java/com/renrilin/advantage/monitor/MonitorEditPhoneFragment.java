/*
 * Shows the monitor held in the shared edit store on a phone: its name, plus a summary text with
 * its headings styled. onResume copies the name and id from the edit store, registers this
 * fragment as the monitor store's change listener and registers a local broadcast receiver;
 * onPause undoes each of these, clears the store's newMonitor flag and scrolls the summary back to
 * the top. Name changes for the shown monitor arrive both through onMonitorUpdated and through the
 * receiver. A layout listener shows a blinking "scroll for more" hint while the summary overflows,
 * and any scroll hides it. The static buildSummarySpannable is also used by the monitors list for
 * its summary dialog.
 */
package com.renrilin.advantage.monitor;

import static android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrilin.advantage.ActiveFragmentHelper;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.model.MonitorData;
import com.renrilin.advantage.model.MonitorEditStore;
import com.renrilin.advantage.model.MonitorStore;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

import java.lang.ref.WeakReference;

public class MonitorEditPhoneFragment extends BaseFragment implements View.OnClickListener, MonitorStore.MonitorChangeListener {
    /**
     * Fully qualified class name, used as the log tag by the nested receiver.
     */
    private static final String TAG = MonitorEditPhoneFragment.class.getName();

    private TextView nameText;
    private TextView summaryText;
    private TextView scrollMoreText;
    private ScrollView summaryScrollView;
    /**
     * Built once per fragment and registered or unregistered on each resume and pause; it holds
     * the fragment only weakly, so it never keeps the fragment alive.
     */
    private final MonitorEditReceiver updateReceiver = new MonitorEditReceiver(this);
    /**
     * Id of the monitor on screen, copied from the edit store in onResume; both update paths
     * compare incoming ids against it and ignore every other monitor.
     */
    private String monitorId;
    /**
     * One alpha animation shared across layout passes; it is configured and restarted each time
     * the layout listener finds the summary overflowing.
     */
    private final Animation blinkAnimation = new AlphaAnimation(0.0f, 1.0f);

    @Override
    public void onPause() {
        super.onPause();
        // The flag lives in the shared edit store, so it is cleared under the same AppState lock
        // every other store access here uses.
        synchronized (AppState.class) {
            AppState appState = AppState.getInstance();
            appState.stores.monitorEditStore.newMonitor = false;
        }
        // The store is given null as its listener, so onMonitorUpdated stops firing for this
        // fragment until the next onResume.
        unregisterMonitorListener();
        summaryScrollView.scrollTo(0, 0);
        // Any IllegalArgumentException from unregistering is logged instead of thrown, so onPause
        // always finishes.
        try {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(updateReceiver);
        } catch (IllegalArgumentException ex) {
            AppUtils.logException(ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered before the edit data is read, so updates that arrive after this point reach
        // onMonitorUpdated.
        registerMonitorListener();
        synchronized (AppState.class) {
            AppState appState = AppState.getInstance();
            MonitorEditStore monitorEditStore = appState.stores.monitorEditStore;
            nameText.setText(monitorEditStore.editMonitorData.name);
            monitorId = monitorEditStore.editMonitorData.id;
            String editText = monitorEditStore.editMonitorData.name;
            // The summary view is only rewritten when an auto action summary exists; otherwise it
            // keeps whatever text it already had.
            if (monitorEditStore.editMonitorData.actions.autoActionSummary != null) {
                editText = monitorEditStore.editMonitorData.monitorSummary + monitorEditStore.editMonitorData.actions.autoActionSummary;
                summaryText.setText(buildSummarySpannable(getContext(), editText), TextView.BufferType.SPANNABLE);
            }
        }
        // Only the monitorUpdate action is registered, matching the single case the receiver
        // handles; onPause removes this registration.
        IntentFilter filterMonitor = new IntentFilter("com.renrilin.advantage.monitorUpdate");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(updateReceiver, filterMonitor);
    }

    /**
     * Back navigation picks the list screen from the active fragment's name by substring, testing
     * in order: a name containing "FragmentLights" opens "FragmentLightsMonitors",
     * "FragmentThingsMonitors" opens itself, "FragmentAircon" opens "FragmentAirconMonitors". Any
     * other name does nothing.
     */
    @Override public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnBack) {
            String currentFragment = ActiveFragmentHelper.getActiveFragmentName(getContext());
            if (currentFragment.contains("FragmentLights")) {
                AppUtils.showFragment(getActivity(), "FragmentLightsMonitors", 0);
            } else if (currentFragment.contains("FragmentThingsMonitors")) {
                AppUtils.showFragment(getActivity(), "FragmentThingsMonitors", 0);
            } else if (currentFragment.contains("FragmentAircon")) {
                AppUtils.showFragment(getActivity(), "FragmentAirconMonitors", 0);
            }
        }
    }

    /**
     * Adds and removals are ignored; this screen only reacts to updates of the monitor it shows.
     */
    @Override
    public void onMonitorAdded(String id, int position, int numberOfZonesEnabled) {
    }

    @Override
    public void onMonitorRemoved(String id, int position, int numberOfZonesEnabled) {
    }

    /**
     * Refreshes the name when the monitor on screen is updated. A null name leaves the view as it
     * is.
     */
    @Override
    public void onMonitorUpdated(String id, int numberOfZonesEnabled) {
        // Reads the fresh name from the monitor store but, unlike the broadcast receiver, does not
        // copy it into the edit store.
        if (id != null && id.equals(monitorId)) {
            synchronized (AppState.class) {
                AppState appState = AppState.getInstance();
                MonitorData monitorData = appState.stores.monitorStore.getMonitor(id);
                if (monitorData != null) {
                    if (monitorData.name != null) {
                        nameText.setText(monitorData.name);
                    }
                }
            }
        }
    }

    /**
     * Register listener so that we can receive updates to our monitors
     */
    void registerMonitorListener() {
        synchronized (AppState.class) {
            AppState appState = AppState.getInstance();
            // Registration happens under the AppState class lock, like every other store access in
            // this fragment.
            appState.stores.monitorStore.setOnMonitorChangeListener(this);
        }
    }

    /**
     * Unregister listener so that don't receive updates to our monitors when we don't care
     */
    void unregisterMonitorListener() {
        synchronized (AppState.class) {
            AppState appState = AppState.getInstance();
            appState.stores.monitorStore.setOnMonitorChangeListener(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views are cached in fields that onResume, onPause and the listeners below use, so
        // this must run before those callbacks.
        View rootView = inflater.inflate(R.layout.fragment_monitor_edit_phone, container, false);
        nameText = rootView.findViewById(R.id.MonitorNameTxt);
        View backButton = rootView.findViewById(R.id.btnBack);
        summaryScrollView = rootView.findViewById(R.id.monitorSummaryTextScrollView);
        summaryText = rootView.findViewById(R.id.monitorSummaryText);
        scrollMoreText = rootView.findViewById(R.id.scrollForMoreText);
        backButton.setOnClickListener(this);

        ViewTreeObserver observer = summaryScrollView.getViewTreeObserver();
        // Runs on every layout pass and compares the scroll view's height with its single child's
        // height. For example, a view 400 px tall holding a child 650 px tall gives 400 − 650 =
        // −250, so the hint is shown and blinks: a 1500 ms fade, after a 300 ms offset, reversing
        // forever. When the text fits, the hint is GONE.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int scrollViewHeight = summaryScrollView.getMeasuredHeight();
                int scrollChildHeight = summaryScrollView.getChildAt(0).getHeight();
                if (scrollViewHeight - scrollChildHeight < 0) {
                    scrollMoreText.setVisibility(View.VISIBLE);
                    blinkAnimation.setDuration(1500);
                    blinkAnimation.setStartOffset(300);
                    blinkAnimation.setRepeatMode(Animation.REVERSE);
                    blinkAnimation.setRepeatCount(Animation.INFINITE);
                    scrollMoreText.startAnimation(blinkAnimation);
                } else {
                    scrollMoreText.setVisibility(View.GONE);
                }
            }
        });
        // Any scroll stops the blink and makes the hint INVISIBLE, keeping its space; a later
        // layout pass that still finds overflow shows it again.
        observer.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                scrollMoreText.clearAnimation();
                scrollMoreText.setVisibility(View.INVISIBLE);
            }
        });
        return rootView;
    }

    /**
     * Copies the summary into a spannable builder and styles fixed headings found by indexOf,
     * using hard-coded lengths that must equal each heading's character count. These headings are
     * styled only at their first occurrence, and only when found past index 0: a heading at the
     * very start is left plain, just like an absent one (indexOf −1).
     */
    public static SpannableStringBuilder buildSummarySpannable(Context context, String summary) {
        // style headings
        int lenCond_1 = 11; //-"conditions:" length
        int lenTasks_1 = 6; //-"tasks:" length
        int lenAutoAction_1 = 26; //-"Auto action configuration:" length
        int lenMyAir_1 = 6; //-"MyAir:" length
        int lenMyLights_1 = 9; //-"MyLights:" length
        int lenMyThings_1 = 8; //-"MyPlace:" length

        // conditions and tasks get italic plus underline, the auto action heading gets underline
        // only, and the MyAir, MyLights and MyPlace labels get a resource colour plus bold.
        int conditionStartIndex = summary.indexOf("conditions:");
        int taskStartIndex = summary.indexOf("tasks:");
        int autoActionStartIndex = summary.indexOf("Auto action configuration:");
        int myAirStartIndex = summary.indexOf("MyAir:");
        int myLightsStartIndex = summary.indexOf("MyLights:");
        int myThingsStartIndex = summary.indexOf("MyPlace:");
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        stringBuilder.append(summary);
        if (conditionStartIndex > 0) {
            stringBuilder.setSpan(new StyleSpan(Typeface.ITALIC), conditionStartIndex, conditionStartIndex + lenCond_1, SPAN_EXCLUSIVE_EXCLUSIVE);
            stringBuilder.setSpan(new UnderlineSpan(), conditionStartIndex, conditionStartIndex + lenCond_1, SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (taskStartIndex > 0) {
            stringBuilder.setSpan(new StyleSpan(Typeface.ITALIC), taskStartIndex, taskStartIndex + lenTasks_1, SPAN_EXCLUSIVE_EXCLUSIVE);
            stringBuilder.setSpan(new UnderlineSpan(), taskStartIndex, taskStartIndex + lenTasks_1, SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (autoActionStartIndex > 0) {
            stringBuilder.setSpan(new UnderlineSpan(), autoActionStartIndex, autoActionStartIndex + lenAutoAction_1, SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (myAirStartIndex > 0) {
            stringBuilder.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.myair_background)),
                    myAirStartIndex, myAirStartIndex + lenMyAir_1, SPAN_EXCLUSIVE_EXCLUSIVE);
            stringBuilder.setSpan(new StyleSpan(Typeface.BOLD), myAirStartIndex, myAirStartIndex + lenMyAir_1, SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (myLightsStartIndex > 0) {
            stringBuilder.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.mylights_foreground_summary)),
                    myLightsStartIndex, myLightsStartIndex + lenMyLights_1, SPAN_EXCLUSIVE_EXCLUSIVE);
            stringBuilder.setSpan(new StyleSpan(Typeface.BOLD), myLightsStartIndex, myLightsStartIndex + lenMyLights_1, SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (myThingsStartIndex > 0) {
            stringBuilder.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.mythings_background)),
                    myThingsStartIndex, myThingsStartIndex + lenMyThings_1, SPAN_EXCLUSIVE_EXCLUSIVE);
            stringBuilder.setSpan(new StyleSpan(Typeface.BOLD), myThingsStartIndex, myThingsStartIndex + lenMyThings_1, SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // make Triggers italic and underlined
        int lenOpenZones_2 = 11;//-"open zones:" length
        int openZonesStartIndex;
        int openZonesEndIndex = 0;
        // Styles every "open zones:" by resuming each search at the end of the previous match. For
        // example, matches at 20 and 50 style [20,31) and [50,61); the third search returns −1,
        // which ends the loop. A match at index 0 also ends the loop, leaving later matches plain.
        do {
            openZonesStartIndex = summary.indexOf("open zones:", openZonesEndIndex);
            openZonesEndIndex = openZonesStartIndex + lenOpenZones_2;
            if (openZonesStartIndex > 0) {
                stringBuilder.setSpan(new StyleSpan(Typeface.ITALIC), openZonesStartIndex, openZonesEndIndex, SPAN_EXCLUSIVE_EXCLUSIVE);
                stringBuilder.setSpan(new UnderlineSpan(), openZonesStartIndex, openZonesEndIndex, SPAN_EXCLUSIVE_EXCLUSIVE);

            }
        } while (openZonesStartIndex > 0);

        int lenWillTurnOn_2 = 13;//-"will turn on:" length
        int willTurnOnStartIndex;
        int willTurnOnEndIndex = 0;
        // Same repeated-match scan for "will turn on:", 13 characters per match.
        do {
            willTurnOnStartIndex = summary.indexOf("will turn on:", willTurnOnEndIndex);
            willTurnOnEndIndex = willTurnOnStartIndex + lenWillTurnOn_2;
            if (willTurnOnStartIndex > 0) {
                stringBuilder.setSpan(new StyleSpan(Typeface.ITALIC), willTurnOnStartIndex, willTurnOnEndIndex, SPAN_EXCLUSIVE_EXCLUSIVE);
                stringBuilder.setSpan(new UnderlineSpan(), willTurnOnStartIndex, willTurnOnEndIndex, SPAN_EXCLUSIVE_EXCLUSIVE);
            }

        } while (willTurnOnStartIndex > 0);

        int lenWillTurnOff_2 = 14;//-"will turn off:" length
        int willTurnOffStartIndex;
        int willTurnOffEndIndex = 0;
        // Same repeated-match scan for "will turn off:", 14 characters per match.
        do {
            willTurnOffStartIndex = summary.indexOf("will turn off:", willTurnOffEndIndex);
            willTurnOffEndIndex = willTurnOffStartIndex + lenWillTurnOff_2;
            if (willTurnOffStartIndex > 0) {
                stringBuilder.setSpan(new StyleSpan(Typeface.ITALIC), willTurnOffStartIndex, willTurnOffEndIndex, SPAN_EXCLUSIVE_EXCLUSIVE);
                stringBuilder.setSpan(new UnderlineSpan(), willTurnOffStartIndex, willTurnOffEndIndex, SPAN_EXCLUSIVE_EXCLUSIVE);
            }

        } while (willTurnOffStartIndex > 0);

        int lenMoveUp_2 = 13;//-"will move up:" length
        int lenMoveDown_2 = 15;//-"will move down:" length
        int lenWillOpen_2 = 10;//-"will open:" length
        int lenWillClose_2 = 11;//-"will close:" length

        // Unlike the turn on/off triggers, these four phrases are styled only at their first
        // occurrence.
        int willMoveUpStartIndex = summary.indexOf("will move up:");
        int willMoveDownStartIndex = summary.indexOf("will move down:");
        int willOpenStartIndex = summary.indexOf("will open:");
        int willCloseStartIndex = summary.indexOf("will close:");
        if (willMoveUpStartIndex > 0) {
            stringBuilder.setSpan(new StyleSpan(Typeface.ITALIC), willMoveUpStartIndex, willMoveUpStartIndex + lenMoveUp_2, SPAN_EXCLUSIVE_EXCLUSIVE);
            stringBuilder.setSpan(new UnderlineSpan(), willMoveUpStartIndex, willMoveUpStartIndex + lenMoveUp_2, SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (willMoveDownStartIndex > 0) {
            stringBuilder.setSpan(new StyleSpan(Typeface.ITALIC), willMoveDownStartIndex, willMoveDownStartIndex + lenMoveDown_2, SPAN_EXCLUSIVE_EXCLUSIVE);
            stringBuilder.setSpan(new UnderlineSpan(), willMoveDownStartIndex, willMoveDownStartIndex + lenMoveDown_2, SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (willOpenStartIndex > 0) {
            stringBuilder.setSpan(new StyleSpan(Typeface.ITALIC), willOpenStartIndex, willOpenStartIndex + lenWillOpen_2, SPAN_EXCLUSIVE_EXCLUSIVE);
            stringBuilder.setSpan(new UnderlineSpan(), willOpenStartIndex, willOpenStartIndex + lenWillOpen_2, SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (willCloseStartIndex > 0) {
            stringBuilder.setSpan(new StyleSpan(Typeface.ITALIC), willCloseStartIndex, willCloseStartIndex + lenWillClose_2, SPAN_EXCLUSIVE_EXCLUSIVE);
            stringBuilder.setSpan(new UnderlineSpan(), willCloseStartIndex, willCloseStartIndex + lenWillClose_2, SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // The builder holds the full summary text; its spans only change how it is drawn.
        return stringBuilder;
    }

    /**
     * Monitor edit update receiver
     */
    private static class MonitorEditReceiver extends BroadcastReceiver {
        /**
         * The weak reference lets the fragment be collected while the receiver is still
         * registered.
         */
        private WeakReference<MonitorEditPhoneFragment> fragmentRef;
        public MonitorEditReceiver(MonitorEditPhoneFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            // When the fragment has already been collected, the broadcast is dropped.
            final MonitorEditPhoneFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                Log.d(TAG, "Warning null intent.getAction");
                return;
            }
            switch (action) {
                case "com.renrilin.advantage.monitorUpdate":
                    // The broadcast carries the changed monitor's id; a missing id, or one that
                    // differs from the id on screen, is ignored.
                    String monitorId = intent.getStringExtra("monitorId");
                    if (monitorId != null) {
                        synchronized (AppState.class) {
                            AppState appState = AppState.getInstance();
                            MonitorStore monitorStore = appState.stores.monitorStore;
                            // only process updates for the monitor being edited
                            if (fragment.monitorId != null && fragment.monitorId.equals(monitorId)) {
                                MonitorData monitorData = monitorStore.getMonitor(monitorId);
                                if (monitorData != null) {
                                    if (monitorData.name != null) {
                                        // The new name is written back into the edit store as
                                        // well, because the next onResume reads the name from
                                        // there rather than from the monitor store.
                                        appState.stores.monitorEditStore.editMonitorData.name = monitorData.name;
                                        fragment.nameText.setText(monitorData.name);
                                    }
                                }
                            }
                        }
                    }
                    break;
            }
        }
    }
}
