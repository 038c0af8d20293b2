/*
 * Rename picker over the thing store's whole item list. fill adds each id to items at the same
 * position as its name in the adapter. onItemClick passes the tapped position's id to the
 * single-thing rename page.
 */
package com.renrilin.advantage.things;

import android.view.View;
import android.widget.AdapterView;

import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseListFragment;
import com.renrilin.advantage.model.SceneItem;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

/**
 * Lists the things, groups and motion sensors (tag "FragmentThingsRename"); a tap opens the rename
 * page for that item, its id being the screen argument.
 */
public class ThingsRenameListFragment extends BaseListFragment<String> {

    public ThingsRenameListFragment() {
        super(R.layout.fragment_things_rename_list, null);
    }

    @Override
    protected void fill() {
        // Unlike ThingsAdapter, sensors are not filtered out here, so they can be picked too.
        for (SceneItem item : AppState.getInstance().stores.thingStore.getItemList()) {
            items.add(item.id);
            adapter.add(item.name);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes items directly, which holds because fill adds to items and adapter
        // in step.
        AppUtils.showFragment(getActivity(), "FragmentThingsRenameSingleThing", 0, items.get(position));
    }
}
