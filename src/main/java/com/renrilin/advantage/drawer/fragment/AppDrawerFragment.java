/*
 * Shows, as a grid, only the apps whose shown flag is set, with a column count taken from
 * resources by screen orientation. Each time the view is built, it asks MonitorViewModel to
 * refresh, then filters each list the view model emits down to shown apps before handing it to the
 * adapter. When no app remains, a linkified help text is shown. The settings icon moves the parent
 * AppDrawerPagerFragment's pager to page 1, the filter page where the shown flags are edited.
 */
package com.renrilin.advantage.drawer.fragment;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrilin.advantage.drawer.adapter.AppDrawerAdapter;
import com.renrilin.advantage.drawer.data.model.AppInfo;
import com.renrilin.advantage.drawer.viewmodel.MonitorViewModel;
import com.renrilin.advantage.launcher.views.ItemOffsetDecoration;
import com.renrilin.advantage.launcher.views.LockableViewPager;
import com.renrilin.advantage.preferences.viewmodel.AppDrawerPreferencesViewModel;
import com.renrilin.advantage.vams.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Show app list with relevant information to user, like app name, category
 */
@SuppressLint("ValidFragment")
public class AppDrawerFragment extends Fragment {

    private RecyclerView recyclerView;
    private AppDrawerAdapter adapter;
    private MonitorViewModel viewModel;
    private LockableViewPager pager;
    private TextView helpTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Scoped to this fragment, not shared with the filter page.
        viewModel = ViewModelProviders.of(this).get(MonitorViewModel.class);
        AppDrawerPreferencesViewModel appDrawerPreferencesViewModel = ViewModelProviders.of(this).get(AppDrawerPreferencesViewModel.class);
        super.onCreate(savedInstanceState);
    }

    private void setUpRecyclerView () {
        // Runs on every view creation, before the adapter and the observer below exist.
        viewModel.refresh();
        // The grid layout is not one of the adapter's two list layouts, so the adapter has no view
        // model and every tile starts its app when tapped.
        adapter = new AppDrawerAdapter(getContext(), R.layout.app_drawer_package_item_grid_mini);
        recyclerView.setAdapter(adapter);
        int currentOrientation = getResources().getConfiguration().orientation;
        // Any orientation other than landscape, such as undefined, uses the portrait column count.
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(),
                    getResources().getInteger(R.integer.app_drawer_number_item_landscape)));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(),
                    getResources().getInteger(R.integer.app_drawer_number_item_portrait)));
        }

        recyclerView.addItemDecoration(new ItemOffsetDecoration(getActivity(), R.dimen.item_offset));
        viewModel.getAppList().observe(this, new Observer<List<AppInfo>>() {

            @Override
            public void onChanged(List<AppInfo> apps) {
                // A new list is built on each change, and order is kept. Example: A shown, B
                // hidden and C shown give [A, C].
                List<AppInfo> shown = new ArrayList<AppInfo>();
                for (AppInfo appInfo : apps) {
                    if (appInfo.isShown()) {
                        shown.add(appInfo);
                    }
                }

                // Help appears both when the full list is empty and when every app is hidden.
                if (shown.size() == 0) {
                    helpTextView.setVisibility(View.VISIBLE);
                } else {
                    helpTextView.setVisibility(View.INVISIBLE);
                }
                adapter.setItems(shown);
            }
        });
    }

    /**
     * The pager is set on the field; the settings icon switches the parent's pager to page 1, which a
     * page re-created with the activity also has.
     */
    public static AppDrawerFragment newInstance(int position, LockableViewPager pager) {
        AppDrawerFragment f = new AppDrawerFragment();
        f.pager = pager;
        Bundle args = new Bundle();
        args.putInt("position", position);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.app_drawer_fragment, container, false);
        recyclerView = view.findViewById(R.id.appDrawerGridView);

        ImageView imageView = view.findViewById(R.id.imgFloatingSettings);
        // Goes through the parent's pager at tap time, so the parent must be an
        // AppDrawerPagerFragment.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((AppDrawerPagerFragment) getParentFragment()).getPager().setCurrentItem(1, false);
            }
        });

        // Linkify the supported apps link
        helpTextView = view.findViewById(R.id.tvAppDrawerBackgroundHelp);
        Pattern supportedAppsPattern = Pattern.compile(getString(R.string.app_drawer_background_help_text_pattern_to_linkify));
        Linkify.TransformFilter appsSupportedFilter = new Linkify.TransformFilter() {
            @Override public String transformUrl(Matcher match, String url) {
                return getString(R.string.app_drawer_background_help_supported_apps_link);
            }
        };
        // Same linking as on the filter page: every pattern match points at the supported-apps
        // string.
        Linkify.addLinks(helpTextView, supportedAppsPattern, null,null,appsSupportedFilter);

        // Must come after the lookups above, since it uses both recyclerView and helpTextView.
        setUpRecyclerView();
        return view;
    }
}
