/*
 * Message page for a system this app cannot use. onCreateView reads the system type from AppState
 * under its lock and formats it into R.string.scr_incompatible_text.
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
 * Tells the user that the connected system does not fit this app (tag "FragmentInCompatible",
 * shown by ActivityMain.useDevice on a system type or TSP error code mismatch).
 */
public class InCompatibleFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_incompatible, container, false);
        String type;
        synchronized (AppState.class) {
            // Read once when the view is created; a later change of type is not shown until the
            // view is rebuilt.
            type = AppState.getInstance().getSystemType();
        }
        TextView text = rootView.findViewById(R.id.scr_text);
        // A null type is formatted as empty text rather than the word null.
        text.setText(getString(R.string.scr_incompatible_text, type != null ? type : ""));
        return rootView;
    }
}
