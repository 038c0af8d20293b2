/*
 * System chooser built on BaseListFragment. fill adds one row per entry in AppState.systems, under
 * the AppState lock taken by refresh, and a tap passes the matching SystemData to
 * ActivityMain.useDevice.
 */
package com.renrilin.advantage;

import android.view.View;
import android.widget.AdapterView;

import com.renrilin.advantage.model.SystemData;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

/**
 * Lists the systems found (AppState.systems) and applies the one chosen with
 * ActivityMain.useDevice (tag "FragmentMultipleSystems"). The list refills when system data
 * arrives.
 */
public class MultipleSystemsFragment extends BaseListFragment<SystemData> {

    public MultipleSystemsFragment() {
        super(R.layout.fragment_multiple_systems, "com.renrilin.advantage.systemDataUpdate");
    }

    @Override
    protected void fill() {
        for (SystemData systemData : AppState.getInstance().systems) {
            items.add(systemData);
            String name = systemData.system != null ? systemData.system.name : null;
            // A system with no name gets scr_system_default with its position counted from 1,
            // because items.size() is read after the add: the third unnamed system is given 3.
            adapter.add(name != null && !name.isEmpty() ? name : getString(R.string.scr_system_default, items.size()));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ActivityMain main = ActivityMain.getInstance();
        // Nothing happens without an ActivityMain instance or for a position outside items.
        if (main != null && position < items.size()) {
            main.useDevice(items.get(position));
        }
    }
}
