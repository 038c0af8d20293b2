package com.renrilin.advantage.aircon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.model.Aircon;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

/**
 * Renames the aircon in use (tag "FragmentRenameAircon") and returns to aircon setup.
 */
public class RenameAirconFragment extends BaseFragment implements View.OnClickListener {

    private EditText nameEdit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_rename_aircon, container, false);
        nameEdit = rootView.findViewById(R.id.scr_edit);
        rootView.findViewById(R.id.scr_save).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        synchronized (AppState.class) {
            Aircon aircon = AppState.getInstance().getCurrentAircon();
            nameEdit.setText(aircon != null ? aircon.info.name : "");
        }
    }

    @Override
    public void onClick(View v) {
        String name = nameEdit.getText().toString().trim();
        if (name.isEmpty()) {
            return;
        }
        synchronized (AppState.class) {
            AppState appState = AppState.getInstance();
            Aircon current = appState.getCurrentAircon();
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
