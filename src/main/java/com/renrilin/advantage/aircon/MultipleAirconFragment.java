package com.renrilin.advantage.aircon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.model.Aircon;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * Lists the system's aircons (tag "FragmentMultipleAircon"). A choice selects that aircon and
 * opens its aircon screen, or its zones when full aircon control is off.
 */
public class MultipleAirconFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private final ArrayList<String> keys = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_multiple_aircon, container, false);
        ListView list = rootView.findViewById(R.id.scr_list);
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        keys.clear();
        adapter.clear();
        synchronized (AppState.class) {
            for (Map.Entry<String, Aircon> entry : AppState.getInstance().data.aircons.entrySet()) {
                keys.add(entry.getKey());
                String name = entry.getValue().info.name;
                adapter.add(name != null ? name : entry.getKey());
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        synchronized (AppState.class) {
            AppState.getInstance().selectAircon(keys.get(position));
        }
        final String tag = AppUtils.hasFeature(AppUtils.Feature.FULL_AIRCON_CONTROL) ? "FragmentAircon" : "FragmentZones";
        final FragmentActivity activity = getActivity();
        AppUtils.showFragment(activity, tag, 0);
        // Once the newly loaded aircon's screen is up, it tells of MyAuto or climate control running.
        activity.getWindow().getDecorView().postDelayed(() -> {
            Fragment shown = activity.getSupportFragmentManager().findFragmentByTag(tag);
            if (shown instanceof BaseFragment && shown.isResumed() && !((BaseFragment) shown).showMyAutoDialogIfActive()) {
                ((BaseFragment) shown).showClimateDialogIfActive();
            }
        }, 200);
    }
}
