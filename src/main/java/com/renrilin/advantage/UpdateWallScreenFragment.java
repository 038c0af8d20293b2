/*
 * Picks one of two messages when the view is created, from the argument ActivityMain holds at that
 * moment. Only "json" selects the system-software text; any other value, including null, shows the
 * app-update text.
 */
package com.renrilin.advantage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrilin.advantage.vams.R;

/**
 * Tells the user what must be updated (tag "FragmentUpdateWallScreen"): this app for the argument
 * "app", the system's software for "json".
 */
public class UpdateWallScreenFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_update_wall_screen, container, false);
        TextView text = rootView.findViewById(R.id.scr_text);
        text.setText("json".equals(ActivityMain.fragmentArgument.get())
                ? R.string.scr_update_wall_json : R.string.scr_update_wall_app);
        return rootView;
    }
}
