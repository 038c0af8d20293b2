/*
 * BaseEditFragment fills its text field through showValue and passes the edited text to save. save
 * builds a partial Aircon that carries only the current uid and the new name. It sends that
 * through AppState.updateAircon under the AppState class lock.
 */
package com.renrilin.advantage.aircon;

import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseEditFragment;
import com.renrilin.advantage.model.Aircon;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

/**
 * Renames the aircon in use (tag "FragmentRenameAircon") and returns to aircon setup.
 */
public class RenameAirconFragment extends BaseEditFragment {

    public RenameAirconFragment() {
        super(R.layout.fragment_rename_aircon);
    }

    @Override
    protected void showValue() {
        Aircon aircon = AppState.getInstance().getCurrentAircon();
        edit.setText(aircon != null ? aircon.info.name : "");
    }

    @Override
    protected void save(String name) {
        synchronized (AppState.class) {
            AppState appState = AppState.getInstance();
            Aircon current = appState.getCurrentAircon();
            // With no aircon in use, nothing is sent. The return also skips the navigation, so the
            // screen stays.
            if (current == null) {
                return;
            }
            Aircon update = new Aircon(current.info.uid);
            update.info.name = name;
            appState.updateAircon(getContext(), update);
        }
        AppUtils.showFragment(getActivity(), "FragmentAirconsSetup", 0);
    }
}
