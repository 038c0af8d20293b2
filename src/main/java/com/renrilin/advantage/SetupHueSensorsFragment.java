/*
 * Information page that reads the hub's hueBridgeRemovedNotInWhitelist flag under the AppState
 * lock each time it resumes, and opens ActivityMain's Hue bridge dialog when the flag is set.
 */
package com.renrilin.advantage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

/**
 * How Hue motion sensors join the system (tag "FragmentSetupHueSensors"). When the hub's data
 * tells that its Hue bridge was removed or that this app is not in the bridge's whitelist, the
 * page opens with ActivityMain's Hue bridge dialog.
 */
public class SetupHueSensorsFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setup_hue_sensors, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        boolean bridgeLost;
        synchronized (AppState.class) {
            // Boolean.TRUE.equals treats a null flag as false, so missing data shows no dialog.
            bridgeLost = Boolean.TRUE.equals(AppState.getInstance().data.system.hueBridgeRemovedNotInWhitelist);
        }
        // The dialog comes up on every resume while the flag stays set, and the cast requires the
        // host activity to be ActivityMain.
        if (bridgeLost) {
            ((ActivityMain) getActivity()).showHueBridgeDialog();
        }
    }
}
