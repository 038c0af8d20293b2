/*
 * Supplies HelpPageFragment with its layout and the things_help.html page name.
 */
package com.renrilin.advantage.things;

import com.renrilin.advantage.HelpPageFragment;
import com.renrilin.advantage.vams.R;

/** Things help page (tag "FragmentThingsHelp"). */
public class ThingsHelpFragment extends HelpPageFragment {

    public ThingsHelpFragment() {
        super(R.layout.fragment_things_help, "things_help.html");
    }
}
