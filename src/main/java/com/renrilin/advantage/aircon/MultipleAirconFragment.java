/*
 * Builds the aircon list from the shared app state, adding each aircon key to items at the same
 * time as its label goes to the adapter, so a row position maps back to its key. A click records
 * the selection under the AppState class lock and swaps to the next screen by tag. After a short
 * delay it then checks that screen for an active mode dialog.
 */
package com.renrilin.advantage.aircon;

import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.BaseListFragment;
import com.renrilin.advantage.model.Aircon;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

import java.util.Map;

/**
 * Lists the system's aircons (tag "FragmentMultipleAircon"). A choice selects that aircon and
 * opens its aircon screen, or its zones when full aircon control is off.
 */
public class MultipleAirconFragment extends BaseListFragment<String> {

    public MultipleAirconFragment() {
        super(R.layout.fragment_multiple_aircon, null);
    }

    @Override
    protected void fill() {
        // Keys and labels are added in the same order, so items.get(position) in onItemClick
        // matches the row clicked. An aircon with no name is listed by its key.
        for (Map.Entry<String, Aircon> entry : AppState.getInstance().data.aircons.entrySet()) {
            items.add(entry.getKey());
            String name = entry.getValue().info.name;
            adapter.add(name != null ? name : entry.getKey());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        synchronized (AppState.class) {
            AppState.getInstance().selectAircon(items.get(position));
        }
        final String tag = AppUtils.hasFeature(AppUtils.Feature.FULL_AIRCON_CONTROL) ? "FragmentAircon" : "FragmentZones";
        final FragmentActivity activity = getActivity();
        AppUtils.showFragment(activity, tag, 0);
        // Once the newly loaded aircon's screen is up, it tells of MyAuto or climate control running.
        activity.getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The 200 ms delay gives showFragment time to put the screen up. The lookup uses
                // the same tag, and the isResumed check skips both dialogs if that screen is not
                // resumed. The climate dialog is tried only when showMyAutoDialogIfActive returns
                // false.
                Fragment shown = activity.getSupportFragmentManager().findFragmentByTag(tag);
                if (shown instanceof BaseFragment && shown.isResumed() && !((BaseFragment) shown).showMyAutoDialogIfActive()) {
                    ((BaseFragment) shown).showClimateDialogIfActive();
                }
            }
        }, 200);
    }
}
