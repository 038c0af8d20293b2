/*
 * Shows every app in MonitorViewModel's list as compact rows in a grid. It uses the mini list
 * layout, one of the two for which the adapter ties a checkbox toggle to the view model, so the
 * user can choose which apps the drawer shows. A help text has its pattern-matched phrase turned
 * into a link, and it becomes visible when the list is empty. The back button moves the parent
 * AppDrawerPagerFragment's pager to page 0, so this fragment has to be hosted as that fragment's
 * child.
 */
package com.renrilin.advantage.drawer.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrilin.advantage.drawer.adapter.AppDrawerAdapter;
import com.renrilin.advantage.drawer.data.model.AppInfo;
import com.renrilin.advantage.drawer.utils.DrawerUtils;
import com.renrilin.advantage.drawer.viewmodel.MonitorViewModel;
import com.renrilin.advantage.launcher.views.ItemOffsetDecoration;
import com.renrilin.advantage.launcher.views.LockableViewPager;
import com.renrilin.advantage.vams.R;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Silences the lint check for the constructor that takes a pager. The framework re-creates
 * fragments through the empty constructor, which leaves pager null.
 */
@SuppressLint("ValidFragment")
public class AppDrawerFilterFragment extends Fragment {

    private final static String TAG = AppDrawerFilterFragment.class.getSimpleName();

    private RecyclerView recyclerView;
    private AppDrawerAdapter adapter;
    private LockableViewPager pager;
    private MonitorViewModel viewModel;
    private TextView helpTextView;


    /** For the FragmentManager, which re-creates the page with the activity. */
    public AppDrawerFilterFragment() {
    }

    /**
     * The pager is kept; the back button returns the parent's pager to page 0.
     */
    public AppDrawerFilterFragment(LockableViewPager pager) {
        this.pager = pager;
    }

    /**
     * The position goes into the arguments bundle, which the framework restores on re-creation,
     * unlike the pager field.
     */
    public static AppDrawerFilterFragment newInstance(int position, LockableViewPager pager) {
        AppDrawerFilterFragment f = new AppDrawerFilterFragment(pager);
        Bundle args = new Bundle();
        args.putInt("position", position);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Scoped to this fragment, so this page and the grid page each hold their own
        // MonitorViewModel.
        viewModel = ViewModelProviders.of(this).get(MonitorViewModel.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.app_drawer_filter_fragment, container, false);
        recyclerView = view.findViewById(R.id.appDrawerListView);

        Button button = view.findViewById(R.id.btnBack);
        // Reads the pager from the parent at tap time rather than from the pager field, so the
        // button still works after re-creation, when that field is null.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AppDrawerPagerFragment) getParentFragment()).getPager().setCurrentItem(0, false);
            }
        });


        // Linkify the supported apps link
        helpTextView = view.findViewById(R.id.tvAppDrawerSettingsBackgroundHelp);
        Pattern supportedAppsPattern = Pattern.compile(getString(R.string.app_drawer_background_help_text_pattern_to_linkify));
        Linkify.TransformFilter appsSupportedFilter = new Linkify.TransformFilter() {
            @Override public String transformUrl(Matcher match, String url) {
                return getString(R.string.app_drawer_background_help_supported_apps_link);
            }
        };
        // With a null match filter, every match of the resource pattern becomes a link. The
        // transform filter ignores the matched text and always returns the supported-apps string
        // as the target.
        Linkify.addLinks(helpTextView, supportedAppsPattern, null,null,appsSupportedFilter);

        setUpRecyclerView();
        Log.d(TAG, "onCreateView: AppDrawerFilterFragment");
        return view;
    }

    private void setUpRecyclerView () {
        adapter = new AppDrawerAdapter(getContext(), R.layout.app_drawer_package_item_list_mini);
        // A result of zero or less becomes 1, because GridLayoutManager rejects a span count below
        // 1.
        int columnCount = DrawerUtils.getColumnCountForWidth(getContext(), 320f);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), columnCount <= 0 ? 1 : columnCount));
        recyclerView.addItemDecoration(new ItemOffsetDecoration(getActivity(), R.dimen.item_offset));
        recyclerView.setAdapter(adapter);
        // Removes any observers this fragment registered earlier. A rebuilt view therefore leaves
        // no old observer writing into a previous adapter and help view.
        viewModel.getAppList().removeObservers(this);
        viewModel.getAppList().observe(this, new Observer<List<AppInfo>>() {
            @Override
            public void onChanged(List<AppInfo> apps) {
                // Every new list is passed on, so a reloaded list of the same size is shown too.
                adapter.setItems(apps);

                // Show the help instruction in case there is/are no app installed
                if (apps.size() == 0) {
                    // Example: an empty list shows the help. Any other size sets it to INVISIBLE,
                    // which keeps its space in the layout, unlike GONE.
                    helpTextView.setVisibility(View.VISIBLE);
                } else {
                    helpTextView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }
}
