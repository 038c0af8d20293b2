/*
 * Reuses the scene editor's rows for a monitor's actions, always under the AppState.class lock.
 * onCreateView turns on the tabs the system has and fills the scene store's rows from its edit
 * copy, the adapter changes those row objects in place, and onClick reads them back. Only included
 * rows that are not headers become actions, keyed by id, and the action flags and summary follow
 * the map sizes. The edit copy is pointed at the new maps too, so rows rebuilt from it show what
 * was just saved.
 */
package com.renrilin.advantage.monitor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.enums.AcState;
import com.renrilin.advantage.model.DataAircon;
import com.renrilin.advantage.model.DataLight;
import com.renrilin.advantage.model.DataThing;
import com.renrilin.advantage.model.MonitorActions;
import com.renrilin.advantage.model.MonitorEditStore;
import com.renrilin.advantage.model.SceneItem;
import com.renrilin.advantage.model.SceneStore;
import com.renrilin.advantage.model.SystemInfo;
import com.renrilin.advantage.scenes.SceneItemsAdapter;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Edits what a monitor does when it fires (tag "FragmentAutoActionEdit"). MonitorEditFragment
 * hands over the monitor's lights, aircons and things through the scene store's edit copy; the
 * rows are edited in a SceneItemsAdapter grid as in the scene editor. Save rebuilds the three maps
 * from the included rows, writes them back into the monitor being edited and returns to it.
 */
public class AutoActionEditFragment extends BaseFragment implements View.OnClickListener {

    private SceneItemsAdapter adapter;
    /**
     * The scene store's own row list, not a copy, so onClick reads exactly what the adapter
     * changed.
     */
    private ArrayList<SceneItem> sceneItems;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_auto_action_edit, container, false);
        RecyclerView recyclerView = rootView.findViewById(R.id.scr_recycler);
        GridLayoutManager layoutManager = new GridLayoutManager(inflater.getContext(),
                getResources().getInteger(R.integer.number_lights_portrait));
        recyclerView.setLayoutManager(layoutManager);
        synchronized (AppState.class) {
            SceneStore sceneStore = AppState.getInstance().stores.sceneStore;
            // This editor has no tab choice: it lists every kind of item the system has.
            SystemInfo system = AppState.getInstance().data.system;
            // The |= keeps any tab already on, and a has flag the hub left out counts as false.
            // monitorsSelected is not touched here.
            sceneStore.myAirSelected |= Boolean.TRUE.equals(system.hasAircons);
            sceneStore.myLightsSelected |= Boolean.TRUE.equals(system.hasLights) || Boolean.TRUE.equals(system.hasThingsLight);
            sceneStore.myPlaceSelected |= Boolean.TRUE.equals(system.hasThingsBOG);
            // With fromScene true, rows the edit copy holds start included with its settings.
            sceneStore.initStoreItemsAndGroupsForScene(true);
            sceneItems = sceneStore.itemsAndGroupsForScene;
        }
        adapter = new SceneItemsAdapter(layoutManager, sceneItems);
        recyclerView.setAdapter(adapter);
        rootView.findViewById(R.id.scr_save).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tied to the fragment's lifecycle, so the adapter is active only while the screen is
        // shown.
        adapter.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        adapter.pause();
    }

    @Override
    public void onClick(View v) {
        // Takes the same lock as onCreateView, so the rows and the monitor being edited do not
        // change while the maps are rebuilt.
        synchronized (AppState.class) {
            AppState appState = AppState.getInstance();
            MonitorEditStore monitorEditStore = appState.stores.monitorEditStore;
            MonitorActions actions = monitorEditStore.editMonitorData.actions;
            HashMap<String, DataLight> lights = new HashMap<>();
            HashMap<String, DataThing> things = new HashMap<>();
            HashMap<String, DataAircon> aircons = new HashMap<>();
            for (SceneItem item : sceneItems) {
                // A null enableInScene counts as excluded.
                if (!Boolean.TRUE.equals(item.enableInScene)) {
                    continue;
                }
                // A null itemType maps to 0, which matches no branch below, so the row is dropped.
                int itemType = item.itemType != null ? item.itemType : 0;
                // Group headers, light type 1 and thing TYPE_GROUP, are not actions themselves;
                // the lights and things under them are added one by one.
                if (itemType == SceneItem.ITEM_LIGHT && !Integer.valueOf(1).equals(item.type)) {
                    DataLight light = new DataLight();
                    light.updateLightDataForScene(item.getItemAsDataLight());
                    lights.put(light.id, light);
                } else if (itemType == SceneItem.ITEM_THING && !Integer.valueOf(DataThing.TYPE_GROUP).equals(item.type)) {
                    DataThing thing = item.getItemAsDataThing();
                    things.put(thing.id, thing);
                } else if (itemType == SceneItem.ITEM_AIRCON) {
                    // As in the scene editor: an aircon turned off keeps only its identity and state.
                    DataAircon aircon = new DataAircon();
                    if (item.aircon != null && item.aircon.info.state == AcState.off) {
                        aircon.info.uid = item.aircon.info.uid;
                        aircon.info.name = item.aircon.info.name;
                        aircon.info.state = AcState.off;
                    } else if (item.aircon != null) {
                        aircon.updateForSnapshot(item.aircon);
                    }
                    // Keyed by the row id; an included row without aircon data still adds an empty
                    // entry.
                    aircons.put(item.id, aircon);
                }
            }
            // The new maps replace the old ones outright, so anything excluded in this editor is
            // gone from the actions.
            actions.lights = lights;
            actions.things = things;
            actions.aircons = aircons;
            // A kind's flag is on only when at least one of its rows was included.
            actions.lightsEnabled = !lights.isEmpty();
            actions.thingsEnabled = !things.isEmpty();
            actions.airconsEnabled = !aircons.isEmpty();
            // Example: two lights, one aircon and no things fill the string with 2, 1 and 0 in
            // that order.
            actions.autoActionSummary = getString(R.string.scr_auto_action_summary,
                    lights.size(), aircons.size(), things.size());
            monitorEditStore.newAutoAction = false;
            // The scene store's edit copy keeps pointing at the monitor's maps, as the monitor
            // editor handed them over.
            SceneStore sceneStore = appState.stores.sceneStore;
            sceneStore.editSceneData.lights = lights;
            sceneStore.editSceneData.things = things;
            sceneStore.editSceneData.aircons = aircons;
        }
        // Runs after the lock is released, then returns to the monitor editor.
        AppUtils.showFragment(getActivity(), "FragmentMonitorEdit", 0);
    }
}
