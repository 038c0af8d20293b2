/*
 * BaseEditFragment page for the system name. showValue fills the field from AppState, and save
 * stores the name locally under the AppState lock, sends it with sendSystem under key "name", and
 * shows a saved message.
 */
package com.renrilin.advantage;

import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

/**
 * Renames the system (tag "FragmentRenameSystem"): the name is sent to the hub with
 * setSystem.
 */
public class RenameSystemFragment extends BaseEditFragment {

    public RenameSystemFragment() {
        super(R.layout.fragment_rename_system);
    }

    @Override
    protected void showValue() {
        // Runs under the AppState lock taken by BaseEditFragment.onResume.
        edit.setText(AppState.getInstance().data.system.name);
    }

    @Override
    protected void save(String name) {
        synchronized (AppState.class) {
            AppState.getInstance().data.system.name = name;
        }
        sendSystem("name", name);
        AppUtils.showMessage(getActivity(), getString(R.string.scr_saved));
    }
}
