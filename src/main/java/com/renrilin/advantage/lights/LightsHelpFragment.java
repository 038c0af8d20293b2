/*
 * A help page that passes its layout and its HTML page name to the shared help page base.
 */
package com.renrilin.advantage.lights;

import com.renrilin.advantage.HelpPageFragment;
import com.renrilin.advantage.vams.R;

/** Lights help page (tag "FragmentLightsHelp"). */
public class LightsHelpFragment extends HelpPageFragment {

    public LightsHelpFragment() {
        super(R.layout.fragment_lights_help, "lights_help.html");
    }
}
