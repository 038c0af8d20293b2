/*
 * Lists monitors in a RecyclerView grid through MonitorAdapter, using two columns in landscape and
 * one in portrait, and handles the taps the view holders report. A tap shows a summary dialog on
 * tablets. On phones it loads the monitor into the shared edit store and opens the phone edit
 * screen. openEditor prepares the edit store for the full editor, first requiring a postcode and
 * building a default new monitor when the position holds none. Store access happens under the
 * AppState class lock, and a local broadcast receiver, live between onResume and onPause, toggles
 * the help text as the monitor count changes.
 */
package com.renrilin.advantage.monitor;

import android.app.Dialog;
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
import android.view.Window;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.DeviceUtils;
import com.renrilin.advantage.model.DataStore;
import com.renrilin.advantage.model.MonitorData;
import com.renrilin.advantage.model.MonitorEditStore;
import com.renrilin.advantage.model.MonitorStore;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;
import com.renrilin.advantage.drawer.viewmodel.MonitorViewModel;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public class MonitorsFragment extends BaseFragment implements MonitorViewHolder.MonitorListener {
    private static final String TAG = MonitorsFragment.class.getSimpleName();

    /**
     * Created in onCreateView and paused and resumed along with this fragment.
     */
    private MonitorAdapter monitorAdapter;
    private TextView helpText;
    private MonitorsReceiver receiver = new MonitorsReceiver(this);
    /**
     * Each dialog field is non-null while its dialog may be open; the dismiss helpers reset it so
     * the next show builds a fresh dialog.
     */
    private Dialog errorDialog = null;
    private Dialog summaryDialog = null;

    private void dismissErrorDialog() {
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
    }

    private void dismissSummaryDialog() {
        if (summaryDialog != null) {
            summaryDialog.dismiss();
            summaryDialog = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the summary dialog is closed on pause; an open error dialog stays up.
        dismissSummaryDialog();
        monitorAdapter.pause();
        // Paired with the registration in onResume.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        monitorAdapter.resume();
        // register interest in monitor events
        IntentFilter filterMonitor = new IntentFilter("com.renrilin.advantage.monitorUpdate");
        // Both actions are registered, but the receiver only acts on the monitor count one.
        filterMonitor.addAction("com.renrilin.advantage.numberOfMonitorUpdate");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, filterMonitor);

        synchronized (AppState.class){
            AppState appState = AppState.getInstance();
            // The receiver is unregistered while paused, so count changes may have been missed;
            // the help text is refreshed once here.
            updateEmptyState(appState);
        }
    }

    private void showSaveErrorDialog() {
        // Returns early while an error dialog is already showing, so repeated taps never stack
        // dialogs.
        if (errorDialog != null && errorDialog.isShowing()) {
            return;
        }
        errorDialog = new Dialog(getContext());
        errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        errorDialog.setContentView(R.layout.dialog_monitor_save_error);
        // A transparent window background lets the dialog layout's own shape show.
        errorDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        TextView titleTextView = errorDialog.findViewById(R.id.dialog_title);
        titleTextView.setText(R.string.monitor_dialog_no_postcode_error_title_string);
        TextView messageTextView = errorDialog.findViewById(R.id.dialog_message);
        messageTextView.setText(R.string.monitor_dialog_no_postcode_error_message_string);
        // dismiss when OK clicked
        View button = errorDialog.findViewById(R.id.buttonOk);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissErrorDialog();
            }
        });
        // Touching outside does not close the dialog; only OK does.
        errorDialog.setCanceledOnTouchOutside(false);
        errorDialog.show();
    }

    private void showSummaryDialog(int position) {
        // Guarded the same way as the error dialog. If the position has no monitor, the method
        // returns before show(); the field keeps an unshown dialog, which the isShowing test lets
        // the next call replace.
        if (summaryDialog != null && summaryDialog.isShowing()) {
            return;
        }

        summaryDialog = new Dialog(getContext());
        summaryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        summaryDialog.setContentView(R.layout.dialog_monitor_summary);
        summaryDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        TextView summaryText = summaryDialog.findViewById(R.id.monitorSummaryText);
        TextView titleTextView = summaryDialog.findViewById(R.id.dialog_title);
        synchronized (AppState.class) {
            AppState appState = AppState.getInstance();
            MonitorData monitorData = appState.stores.monitorStore.getMonitorAtPosition(position);
            if (monitorData == null) return;
            // Starts from an empty string so either part may be missing; for example, a summary
            // "A" with no auto action text gives "A", and neither part gives "", which produces no
            // spans.
            String editText = "";
            if (monitorData.monitorSummary != null) {
                editText = monitorData.monitorSummary;
            }
            if (monitorData.actions.autoActionSummary != null) {
                editText = editText + monitorData.actions.autoActionSummary;
            }
            summaryText.setText(MonitorEditPhoneFragment.buildSummarySpannable(getContext(), editText), TextView.BufferType.SPANNABLE);

            if (monitorData.name != null) {
                titleTextView.setText(monitorData.name + " - Summary");
            }
        }
        // dismiss when OK clicked
        View button = summaryDialog.findViewById(R.id.buttonOkDialogMonitorSummary);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSummaryDialog();
            }
        });
        summaryDialog.setCanceledOnTouchOutside(false);
        summaryDialog.show();
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (−1), are ignored.
        if (position < 0) return;
        ActivityMain activity = ActivityMain.getInstance();
        if (activity != null) {
            // tablets show a summary of the monitor - phones open the phone monitor editor
            if (DeviceUtils.isTablet(getContext())) {
                // Tablet
                showSummaryDialog(position);
            } else {
                // Phone
                synchronized (AppState.class) {
                    AppState appState = AppState.getInstance();
                    MonitorData monitorData = appState.stores.monitorStore.getMonitorAtPosition(position);
                    MonitorEditStore monitorEditStore = appState.stores.monitorEditStore;
                    // Cleared first so fields from a previously edited monitor cannot carry over;
                    // both flags go false because this is an existing monitor.
                    monitorEditStore.editMonitorData.clear();
                    monitorEditStore.newMonitor = false;
                    monitorEditStore.newAutoAction = false;
                    monitorEditStore.editMonitorData.update(null, monitorData, null);
                }
                // Navigation happens after the lock is released; the edit screen reads what was
                // just stored.
                AppUtils.showFragment(activity, "FragmentMonitorEditPhone", 0);
            }
        }
    }

    /**
     * Prepares the edit store for the full editor. Without a postcode it only shows the error
     * dialog; an empty slot at the position starts a new monitor; otherwise the selected monitor
     * is copied in.
     */
    @Override
    public void openEditor(int position) {
        if (position < 0) return;
        synchronized (AppState.class) {
            AppState appState = AppState.getInstance();
            // monitors cannot be edited until a postcode is set
            if (appState.data.system.postCode == null || appState.data.system.postCode.isEmpty()) {
                showSaveErrorDialog();
                return;
            }
            MonitorData monitorData = appState.stores.monitorStore.getMonitorAtPosition(position);
            MonitorEditStore monitorEditStore = appState.stores.monitorEditStore;
            monitorEditStore.editMonitorData.clear();
            if (monitorData == null) {
                // New monitor
                monitorEditStore.newMonitor = true;
                monitorEditStore.newAutoAction = true;
                // work out unused name, eg "Event 1"
                int index = 1;
                do {
                    monitorEditStore.editMonitorData.name = "Event " + index;
                    index++;
                } while (appState.stores.monitorStore.checkDuplicateName(monitorEditStore.editMonitorData.name));

                // assign a monitor ID
                assignMonitorId(appState);
                // take current time as start time, rounded down to 15 minutes
                Calendar calendar = Calendar.getInstance();
                // Minutes since midnight, with the minutes rounded down to a quarter hour by
                // integer division; at 14:37 this gives 14·60 + 37/15·15 = 840 + 30 = 870.
                monitorEditStore.editMonitorData.startTime = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE) / 15 * 15;
                // default duration = 2 hours
                monitorEditStore.editMonitorData.endTime = monitorEditStore.editMonitorData.startTime + 120;
                // wrap around past the maximum time value
                if (monitorEditStore.editMonitorData.endTime >= MonitorData.MAXIMUM_START_AND_END_TIME_VALUE)
                    monitorEditStore.editMonitorData.endTime -= MonitorData.MAXIMUM_START_AND_END_TIME_VALUE;

                // A new monitor starts with no active days selected and is enabled.
                monitorEditStore.editMonitorData.activeDays = 0;
                monitorEditStore.editMonitorData.monitorEnabled = true;
            } else {
                // use selected monitor
                monitorEditStore.newMonitor = false;
                monitorEditStore.newAutoAction = false;
                monitorEditStore.editMonitorData.update(null, monitorData, null);
            }
            // When no main activity instance exists, the edit store is still prepared but no
            // screen opens.
            ActivityMain activity = ActivityMain.getInstance();
            if (activity != null)
                AppUtils.showFragment(activity, "FragmentMonitorEdit", 0);
        }
    }

    /**
     * Writes the first free id into the edit data, trying "n10001", "n10002" and so on until the
     * monitor store has no monitor with it; with the first two taken, the result is "n10003". Each
     * step past 10020 reports an exception, but the search carries on.
     */
    private void assignMonitorId(AppState appState){
        boolean found = false;
        int nextId = 10001;
        DataStore dataStore = appState.stores;
        MonitorStore monitorStore = dataStore.monitorStore;
        MonitorData editMonitorData = dataStore.monitorEditStore.editMonitorData;
        while (!found) {
            // ids take the form "n" followed by the number
            editMonitorData.id = "n" + nextId;
            MonitorData existingItem = monitorStore.getMonitor(editMonitorData.id);
            if (existingItem == null) {
                found = true;
            } else {
                nextId++;
                if (nextId > 10020) {
                    AppUtils.reportException(new NullPointerException("Monitor Id overflow"));
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_monitors, container, false);

        RecyclerView recyclerView = rootView.findViewById(R.id.my_monitor_recycler_view);
        // The list's size does not depend on its contents, so RecyclerView can skip re-measuring
        // on item changes.
        recyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager;
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            layoutManager = new GridLayoutManager(container.getContext(), 2);
        }else{
            layoutManager = new GridLayoutManager(container.getContext(), 1);
        }

        recyclerView.setLayoutManager(layoutManager);

        // specify an adapter
        monitorAdapter = new MonitorAdapter(this);
        recyclerView.setAdapter(monitorAdapter);

        this.helpText = rootView.findViewById(R.id.monitor_help_text);
        // Hidden until updateEmptyState decides from the monitor count.
        helpText.setVisibility(View.GONE);

        // The help text is chosen by device type and by whether the app package name contains
        // "myair5".
        if(DeviceUtils.isTablet(getContext())) {
            if (ActivityMain.getAppPackage().contains("myair5")) {
                helpText.setText(R.string.monitor_background_help_text_string);
            } else {
                helpText.setText(R.string.monitor_background_help_text_string_ezone);
            }
        }else{
            if (ActivityMain.getAppPackage().contains("myair5")) {
                helpText.setText(R.string.monitor_background_help_text_phone_string);
            } else {
                helpText.setText(R.string.monitor_background_help_text_phone_string_ezone);
            }
        }

        MonitorViewModel model = ViewModelProviders.of(this).get(MonitorViewModel.class);
        model.loadMonitors();

        return rootView;
    }

    /**
     * Callers hold the AppState lock. The help text shows only when numberOfRealMonitor returns 0.
     */
    private void updateEmptyState(AppState appState){
        int n = appState.stores.monitorStore.numberOfRealMonitor();
        if(n == 0){
            helpText.setVisibility(View.VISIBLE);
        }else{
            helpText.setVisibility(View.GONE);
        }
    }

    /**
     * Monitors update receiver
     */
    private static class MonitorsReceiver extends BroadcastReceiver {
        /**
         * Weak reference, so the registered receiver never keeps the fragment alive; a collected
         * fragment makes onReceive return at once.
         */
        private WeakReference<MonitorsFragment> fragmentRef;
        public MonitorsReceiver(MonitorsFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            final MonitorsFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                Log.d(TAG, "MonitorUpdateReceiver - null intent.getAction");
                return;
            }
            switch (action) {
                // Monitor detail updates need no list-level work here.
                case "com.renrilin.advantage.monitorUpdate":
                    // nothing to do
                    break;
                // A count change can make the list empty or non-empty, so the help text visibility
                // is recomputed under the lock.
                case "com.renrilin.advantage.numberOfMonitorUpdate":
                    synchronized (AppState.class) {
                        AppState appState = AppState.getInstance();
                        fragment.updateEmptyState(appState);
                    }
                    break;
            }
        }
    }
}
