/*
 * Builds the things screen: a vertical RecyclerView with a ThingsAdapter, plus an ItemTouchHelper
 * whose ThingDragCallback passes drags to that adapter. The adapter's resume and pause follow the
 * fragment's. So it listens for thing broadcasts only while the screen is shown, and it sends any
 * unsent drag when the fragment pauses.
 */
package com.renrilin.advantage.things;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.vams.R;

/**
 * The things list (tag "FragmentThings"): the ThingsAdapter rows, reordered by a long-press drag
 * (ThingDragCallback, with the adapter as its move listener).
 */
public class ThingsFragment extends BaseFragment {

    private ThingsAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_things, container, false);
        RecyclerView recyclerView = rootView.findViewById(R.id.scr_recycler);
        // A linear layout, so the adapter's grid span lookup is never installed and every row
        // takes the full width.
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        adapter = new ThingsAdapter();
        // Setting the adapter attaches it at once, so it has a context by the time onResume calls
        // resume.
        recyclerView.setAdapter(adapter);
        new ItemTouchHelper(new ThingDragCallback(adapter)).attachToRecyclerView(recyclerView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        adapter.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        adapter.pause();
    }
}
