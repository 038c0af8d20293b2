/*
 * Base for pages that edit one value. onCreateView finds the field and wires Save to onClick, and
 * onResume fills the field through showValue while holding the AppState lock. onClick trims the
 * text and passes it to save only when something is left. Subclasses supply showValue and save,
 * and can use sendSystem to pass one key of the system to the hub as JSON.
 */
package com.renrilin.advantage;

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
 * The base of the pages that edit one value in a text field (R.id.scr_edit): the field shows the
 * value held now when the page resumes, and Save (R.id.scr_save) hands the trimmed value, when not
 * empty, to save.
 */
public abstract class BaseEditFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Layout resource inflated by onCreateView; it must contain both R.id.scr_edit and
     * R.id.scr_save.
     */
    private final int layout;
    protected EditText edit;

    protected BaseEditFragment(int layout) {
        this.layout = layout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(layout, container, false);
        edit = rootView.findViewById(R.id.scr_edit);
        rootView.findViewById(R.id.scr_save).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        synchronized (AppState.class) {
            showValue();
        }
    }

    /** Puts the value held now into the field (called under the AppState lock); a page that shows none leaves it. */
    protected void showValue() {
    }

    @Override
    public void onClick(View v) {
        String value = edit.getText().toString().trim();
        // Whitespace-only input such as "   " trims to "" and is dropped, so save never receives
        // an empty string.
        if (value.isEmpty()) {
            return;
        }
        save(value);
    }

    /** Keeps or sends the value typed. */
    protected abstract void save(String value);

    /** Sends one value of the system to the hub with setSystem. */
    protected void sendSystem(String key, String value) {
        // Gson writes the one-entry map as a JSON object, so key "name" with value "Den" sends the
        // argument json={"name":"Den"}.
        AppUtils.sendCommand(getContext(), "setSystem",
                "json=" + new Gson().toJson(Collections.singletonMap(key, value)));
    }
}
