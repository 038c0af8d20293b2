package com.renrilin.advantage.things;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.model.SceneItem;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

import java.util.ArrayList;

/**
 * Lists the things, groups and motion sensors (tag "FragmentThingsRename"); a tap opens the rename
 * page for that item, its id being the screen argument.
 */
public class ThingsRenameListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private final ArrayList<String> ids = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_things_rename_list, container, false);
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
            for (SceneItem item : AppState.getInstance().stores.thingStore.getItemList()) {
                ids.add(item.id);
                adapter.add(item.name);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AppUtils.showFragment(getActivity(), "FragmentThingsRenameSingleThing", 0, ids.get(position));
    }
}
