/*
 * Opens the aircon help page by handing its layout and HTML file name to HelpPageFragment.
 */
package com.renrilin.advantage.aircon;

import com.renrilin.advantage.HelpPageFragment;
import com.renrilin.advantage.vams.R;

/** Aircon help page (tag "FragmentAirconHelp"). */
public class AirconHelpFragment extends HelpPageFragment {

    public AirconHelpFragment() {
        super(R.layout.fragment_aircon_help, "aircon_help.html");
    }
}
