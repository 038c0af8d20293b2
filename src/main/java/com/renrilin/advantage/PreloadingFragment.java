/*
 * Waiting page for the first start. While resumed it listens for the systemDataUpdate local
 * broadcast, and on each broadcast and on resume, checkLoaded looks whether AppState.systems holds
 * any system. Once it does, the receiver is dropped and ActivityMain.onSystemStatusChanged is
 * posted to the activity's handler.
 */
package com.renrilin.advantage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

/**
 * Progress shown on a wall panel while the app prepares itself on the first start (tag "FragmentPreloading").
 * Preloading is over once the hub's system data is in: ActivityMain (SystemStatus.IRefreshable) is then told.
 */
public class PreloadingFragment extends BaseFragment {

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkLoaded();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_preloading, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver,
                new IntentFilter("com.renrilin.advantage.systemDataUpdate"));
        // Checked at once as well, since the data may have arrived before the receiver was
        // registered.
        checkLoaded();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
    }

    private void checkLoaded() {
        final ActivityMain main = ActivityMain.getActivityOrNull(false);
        boolean loaded;
        synchronized (AppState.class) {
            loaded = AppState.getInstance().systems.size() > 0;
        }
        // isResumed stops a late broadcast from acting on a paused page; with no activity or no
        // systems, the page keeps waiting.
        if (loaded && main != null && isResumed()) {
            // Removed first so that further broadcasts cannot post the call again.
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
            // Posted rather than called, so onSystemStatusChanged runs on the handler's thread
            // after this method returns.
            main.handler.post(new Runnable() {
                @Override
                public void run() {
                    main.onSystemStatusChanged();
                }
            });
        }
    }
}
