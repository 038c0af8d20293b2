/*
 * Fills one text view with the app's start-up status and the number of systems found. The view is
 * found once in onCreateView, and the text is rebuilt on every onResume from AppState, so
 * returning to the screen shows fresh values.
 */
package com.renrilin.advantage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

/**
 * Shows the start-up status (AppState.appStatus) and how many systems were found (tag
 * "FragmentStatusInfo"; ActivityMain keeps searching while it is shown).
 */
public class StatusInfoFragment extends BaseFragment {

    private TextView text;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_status_info, container, false);
        text = rootView.findViewById(R.id.scr_text);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        String[] names = getResources().getStringArray(R.array.scr_status_names);
        int count;
        int status;
        // Both values are read under the AppState class lock, so the status and the count come
        // from the same moment.
        synchronized (AppState.class) {
            status = AppState.appStatus.get();
            count = AppState.getInstance().systems.size();
        }
        // A status with no entry in the names array is shown as its number: with four names,
        // status 5 shows "5" and status -1 shows "-1".
        String name = status >= 0 && status < names.length ? names[status] : String.valueOf(status);
        text.setText(getString(R.string.scr_status_text, name, count));
    }
}
