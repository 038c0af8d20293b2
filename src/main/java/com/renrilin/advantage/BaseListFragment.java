/*
 * Base for single-column list pages. onCreateView binds a string ArrayAdapter to the list, and
 * refresh empties both items and the adapter and asks the subclass's fill to add them again while
 * holding the AppState lock. A subclass that passes an update action gets a refill on each such
 * local broadcast. The receiver exists only between onResume and onPause, so a paused page does
 * not refill. Row taps go to the subclass's onItemClick, which can use the row position as an
 * index into items.
 */
package com.renrilin.advantage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

import java.util.ArrayList;

/**
 * The base of the list pages (R.id.scr_list, one line of text a row): the list refills when the
 * page resumes and, where an update broadcast is named, each time it arrives. items holds what
 * each row stands for, in the order of the rows.
 */
public abstract class BaseListFragment<T> extends BaseFragment implements AdapterView.OnItemClickListener {

    private final int layout;
    private final String updateAction;
    /**
     * Kept parallel to the adapter: row n of the list stands for items.get(n).
     */
    protected final ArrayList<T> items = new ArrayList<>();
    protected ArrayAdapter<String> adapter;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    /** A list that refills on resume and, when updateAction is not null, on that broadcast. */
    protected BaseListFragment(int layout, String updateAction) {
        this.layout = layout;
        this.updateAction = updateAction;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(layout, container, false);
        ListView list = rootView.findViewById(R.id.scr_list);
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (updateAction != null) {
            // Registered here and removed in onPause, so each resume pairs with exactly one pause.
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, new IntentFilter(updateAction));
        }
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (updateAction != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        }
    }

    private void refresh() {
        // Both lists are cleared before fill, so a second refresh does not append duplicate rows
        // and positions stay aligned with items.
        items.clear();
        adapter.clear();
        synchronized (AppState.class) {
            fill();
        }
        // Called after the lock is released; the list redraws with whatever fill added.
        adapter.notifyDataSetChanged();
    }

    /** Adds each row: what it stands for to items and its text to adapter (called under the AppState lock). */
    protected abstract void fill();
}
