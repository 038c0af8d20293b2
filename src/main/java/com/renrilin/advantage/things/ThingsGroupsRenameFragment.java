package com.renrilin.advantage.things;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.manager.ThingStore;
import com.renrilin.advantage.model.SceneItem;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

import java.util.ArrayList;

/**
 * Lists the thing groups (tag "FragmentThingsGroupsRename"); a tap asks for a new name and sends
 * it with setNewGroupThingName, the command the thing rename page names groups with.
 */
public class ThingsGroupsRenameFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private final ArrayList<String> ids = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_things_groups_rename, container, false);
        ListView list = rootView.findViewById(R.id.scr_list);
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ids.clear();
        adapter.clear();
        synchronized (AppState.class) {
            ThingStore store = AppState.getInstance().stores.thingStore;
            for (int i = 0; i < store.numberOfGroups(); i++) {
                SceneItem group = store.getGroupByNumber(i);
                if (group != null) {
                    ids.add(group.id);
                    adapter.add(group.name);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        final EditText input = new EditText(getContext());
        input.setText(adapter.getItem(position));
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.scr_name_hint)
                .setView(input)
                .setPositiveButton(R.string.scr_save, (dialog, which) -> rename(position, input.getText().toString().trim()))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void rename(int position, String name) {
        if (name.isEmpty()) {
            return;
        }
        AppUtils.sendCommand(getContext(), "setNewGroupThingName", "id=" + ids.get(position) + "&name=" + Uri.encode(name));
        adapter.remove(adapter.getItem(position));
        adapter.insert(name, position);
    }
}
