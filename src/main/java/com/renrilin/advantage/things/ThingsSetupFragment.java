/*
 * Shows the things setup screen, whose two buttons open FragmentThingsRename and
 * FragmentThingsGroupsRename through AppUtils.showFragment. BaseSetupFragment supplies the shared
 * setup views and click handling. The group button works only when myThings holds at least one
 * thing. getLogoPin and getDealerPhone hand the base class the values stored in AppState, or an
 * empty string when a value is null.
 */
package com.renrilin.advantage.things;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseSetupFragment;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

public class ThingsSetupFragment extends BaseSetupFragment implements View.OnClickListener {

// ----------------------------------------------------------------------------------------------
// Main overrides
// ----------------------------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_things_setup, container, false);

        // A missing view, whether here or in initViews, raises NullPointerException, which is
        // logged so the screen still returns its root view.
        try {
            synchronized (AppState.class) {
                final AppState appState = AppState.getInstance();

                Button renameThings = rootView.findViewById(R.id.rename_things);
                Button groupThingsButton = rootView.findViewById(R.id.group_things_rename);

                // Listeners are attached only when both buttons exist in the layout.
                if (renameThings != null && groupThingsButton != null) {
                    renameThings.setOnClickListener(this);
                    if (appState.data.myThings.things.size() > 0) {
                        groupThingsButton.setOnClickListener(this);
                    } else {
                        // With no things, the group button is hidden but still reserves its space.
                        groupThingsButton.setVisibility(View.INVISIBLE);
                    }
                }
            }
            // set standard fragments views
            initViews( rootView);
        } catch (NullPointerException e) {
            AppUtils.logException(e, "failed to find views");
        }
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // The base class sees every click first; only the two ids below are handled here.
        super.onClick( v );
        int id = v.getId();
        switch (id) {
            case R.id.rename_things:
                AppUtils.showFragment(getActivity(), "FragmentThingsRename", 0);
                break;

            case R.id.group_things_rename:
                AppUtils.showFragment(getActivity(), "FragmentThingsGroupsRename", 0);
                break;

            default:
                break;
        }

    }

    @Override
    protected String getLogoPin() {
        synchronized (AppState.class) {
            final AppState appState = AppState.getInstance();
            // Read under the AppState lock. A null value becomes "", so the base class always gets
            // a non-null string.
            if (appState.data.system.myPlaceLogoPIN != null) {
                return appState.data.system.myPlaceLogoPIN;
            } else {
                return "";
            }
        }
    }

    @Override
    protected String getDealerPhone() {
        synchronized (AppState.class) {
            final AppState appState = AppState.getInstance();
            // Handled the same way as the PIN: a null phone number becomes "".
            if (appState.data.system.myPlaceDealerPhoneNumber != null) {
                return appState.data.system.myPlaceDealerPhoneNumber;
            } else {
                return "";
            }
        }
    }
}
