package com.renrilin.advantage;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.Gson;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

import java.util.Collections;

/**
 * Renames the system (tag "FragmentRenameSystem"): the name is sent to the hub with
 * setSystem.
 */
public class RenameSystemFragment extends BaseFragment implements View.OnClickListener {

    private EditText nameEdit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_rename_system, container, false);
        nameEdit = rootView.findViewById(R.id.scr_edit);
        rootView.findViewById(R.id.scr_save).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        synchronized (AppState.class) {
            nameEdit.setText(AppState.getInstance().data.system.name);
        }
    }

    @Override
    public void onClick(View v) {
        String name = nameEdit.getText().toString().trim();
        if (name.isEmpty()) {
            return;
        }
        synchronized (AppState.class) {
            AppState.getInstance().data.system.name = name;
        }
        AppUtils.sendCommand(getContext(), "setSystem",
                "json=" + Uri.encode(new Gson().toJson(Collections.singletonMap("name", name))));
        AppUtils.showMessage(getActivity(), getString(R.string.scr_saved));
    }
}
