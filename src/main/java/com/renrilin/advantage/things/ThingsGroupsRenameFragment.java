/*
 * Rename list for thing groups. fill walks the thing store's groups by number and adds each
 * group's id to items in step with its name in the adapter, so a row position maps back to an id.
 * sendName sends the chosen name for that id through AppUtils.
 */
package com.renrilin.advantage.things;

import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseRenameListFragment;
import com.renrilin.advantage.manager.ThingStore;
import com.renrilin.advantage.model.SceneItem;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

/**
 * Lists the thing groups (tag "FragmentThingsGroupsRename"); a tap asks for a new name and sends
 * it with setNewGroupThingName, the command the thing rename page names groups with.
 */
public class ThingsGroupsRenameFragment extends BaseRenameListFragment {

    public ThingsGroupsRenameFragment() {
        super(R.layout.fragment_things_groups_rename);
    }

    @Override
    protected void fill() {
        ThingStore store = AppState.getInstance().stores.thingStore;
        // Numbers with no group are skipped in both lists, so items and adapter stay aligned.
        for (int i = 0; i < store.numberOfGroups(); i++) {
            SceneItem group = store.getGroupByNumber(i);
            if (group != null) {
                items.add(group.id);
                adapter.add(group.name);
            }
        }
    }

    @Override
    protected void sendName(String id, String name) {
        AppUtils.sendCommand(getContext(), "setNewGroupThingName", "id=" + id + "&name=" + name);
    }
}
