/*
 * Inflates the aircon setup page, wires each button to open the page with the tag at the same
 * position, and fills the warning text. The warning is refreshed on every resume from the current
 * aircon's error code, so it follows changes made on other pages.
 */
package com.renrilin.advantage.aircon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrilin.advantage.BaseSetupFragment;
import com.renrilin.advantage.vams.R;

/**
 * Aircon setup page (tag "FragmentAirconsSetup"): shows the aircon's active warning and leads to
 * the aircon rename, zone setup, system rename, remote access and advanced pages.
 */
public class AirconsSetupFragment extends BaseSetupFragment {

    /**
     * BUTTONS and TAGS are paired by index, so both arrays must keep the same length and order.
     */
    private static final int[] BUTTONS = {R.id.scr_rename_aircon, R.id.scr_zone_setup,
            R.id.scr_rename_system, R.id.scr_remote_access, R.id.scr_advanced};
    private static final String[] TAGS = {"FragmentRenameAircon", "FragmentZoneSetup",
            "FragmentRenameSystem", "FragmentRemoteAccess", "FragmentAdvanced"};

    private TextView warningText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_aircons_setup, container, false);
        warningText = rootView.findViewById(R.id.scr_text);
        openOnClick(rootView, BUTTONS, TAGS);
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        String code = AirconUtils.getErrorCode();
        // An empty code shows the no-warning text; any other code is put into the error string.
        warningText.setText(code == null || code.isEmpty()
                ? getString(R.string.scr_aircon_no_warning) : getString(R.string.scr_aircon_error, code));
    }
}
