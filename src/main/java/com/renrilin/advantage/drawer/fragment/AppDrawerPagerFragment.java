/*
 * Hosts the drawer's two-page pager under a header that has one toggle per page and a help button
 * that opens a dialog. Toggle taps, page selections and the start-up restore all run through
 * onClick. It keeps one toggle checked, switches pages without animation and shows the help button
 * only on page 1. The current page is saved on pause and becomes the start page the next time the
 * view is created. The child pages reach the pager through getPager.
 */
package com.renrilin.advantage.drawer.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.renrilin.advantage.drawer.adapter.AppDrawerPagerAdapter;
import com.renrilin.advantage.drawer.utils.DrawerUtils;
import com.renrilin.advantage.launcher.views.LockableViewPager;
import com.renrilin.advantage.vams.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppDrawerPagerFragment extends Fragment implements View.OnClickListener, ViewPager.OnPageChangeListener {

    private LockableViewPager pager;
    private ToggleButton drawerToggle, settingsToggle;
    private Button helpButton;
    private LinearLayout header;
    /**
     * Holds the open help dialog, or null. dismissDialog resets it, so a second dismiss does
     * nothing.
     */
    private Dialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.app_drawer_pager, container, false);
        drawerToggle = view.findViewById(R.id.app_drawer);
        settingsToggle = view.findViewById(R.id.app_drawer_settings);
        helpButton = view.findViewById(R.id.app_drawer_help);
        header = view.findViewById(R.id.header_launcher);

        drawerToggle.setOnClickListener(this);
        settingsToggle.setOnClickListener(this);
        helpButton.setOnClickListener(this);

        // List order must match page index, since toggleButtons.get(n) stands for page n at
        // startup and on page changes. A rebuilt view replaces the toggles of the old one.
        toggleButtons.clear();
        toggleButtons.add(drawerToggle);
        toggleButtons.add(settingsToggle);

        pager = view.findViewById(R.id.pager);
        pager.addOnPageChangeListener(this);
        // createPagerAdapter reads the pager field, so it has to run after the assignment above.
        pager.setAdapter(createPagerAdapter());
        pager.setSwipeable(false);
        // A limit of 3 exceeds the two pages, so both page fragments stay alive once created.
        pager.setOffscreenPageLimit(3);

        // The saved value indexes toggleButtons directly, so it must be 0 or 1.
        int savedPage = DrawerUtils.getSavedPage(getContext(), DrawerUtils.PREF_KEY_PAGE);

        // Example: a saved 1 clicks settingsToggle, which checks it, moves the pager to page 1 and
        // shows the help button.
        onClick(toggleButtons.get(savedPage));

        return view;
    }

    private List<ToggleButton> toggleButtons = new ArrayList<>();

    @Override
    public void onPause() {
        // The page is saved here, and the next onCreateView starts from it. The open dialog is
        // closed next, so it does not outlive the pause.
        DrawerUtils.savePage(getContext(), DrawerUtils.PREF_KEY_PAGE, pager.getCurrentItem());
        dismissDialog();
        super.onPause();
    }

    private void uncheckAll(List<ToggleButton> buttons) {
        for (ToggleButton t : buttons) {
            t.setChecked(false);
        }
    }

    @Override
    public void onClick(View v) {
        // Clearing all toggles, then checking one, leaves exactly one checked. This holds even
        // when a tap unchecks the toggle that was already on. Help changes no page.
        if (v.getId() != R.id.app_drawer_help) {
            uncheckAll(toggleButtons);
        }
        switch (v.getId()) {
            case R.id.app_drawer:
            {
                drawerToggle.setChecked(true);
                pager.setCurrentItem(0, false);
                // Help is hidden on the app grid page and shown only on the filter page.
                helpButton.setVisibility(View.INVISIBLE);
            }
            break;
            case R.id.app_drawer_settings:
            {
                settingsToggle.setChecked(true);
                pager.setCurrentItem(1, false);
                helpButton.setVisibility(View.VISIBLE);
            }
            break;
            case R.id.app_drawer_help:
            {
                showHelpDialog();
                break;
            }
        }
    }

    /**
     * Show dialog with help instructions for app drawer
     */
    private void showHelpDialog () {
        dialog = new Dialog(getContext());
        // Window features have to be requested before setContentView, so this call comes first.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_app_launcher_settings_help);
        TextView tvHelpText = dialog.findViewById(R.id.tvAppLauncherSettingHelpMessage);
        // Linkify the supported apps link
        Pattern supportedAppsPattern = Pattern.compile(getString(R.string.app_drawer_background_help_text_pattern_to_linkify));
        Linkify.TransformFilter appsSupportedFilter = new Linkify.TransformFilter() {
            @Override public String transformUrl(Matcher match, String url) {
                return getString(R.string.app_drawer_background_help_supported_apps_link);
            }
        };
        Linkify.addLinks(tvHelpText, supportedAppsPattern, null,null,appsSupportedFilter);
        // A transparent window background lets only the layout's own background show.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.findViewById(R.id.buttonOkAppLauncherSettingHelp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });
        // Outside touches no longer close the dialog. The OK button and onPause dismiss it through
        // dismissDialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Dismiss help dialog
     */
    private void dismissDialog () {
        // The null check allows calls with no dialog open, for example onPause when help was never
        // shown.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private AppDrawerPagerAdapter createPagerAdapter() {
        // The child fragment manager makes the pages children of this fragment, and their
        // getParentFragment casts rely on that.
        return new AppDrawerPagerAdapter(getActivity(), getChildFragmentManager(), pager);
    }

    public LockableViewPager getPager() {
        return pager;
    }

    /**
     * header is assigned in onCreateView, so calling this before the view exists throws
     * NullPointerException.
     */
    public void hideHeader() {
        header.setVisibility(View.GONE);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageScrollStateChanged(int position) {}

    @Override
    public void onPageSelected(int position) {
        // A page change made by either child's button also arrives here, so the header toggles
        // follow the page.
        onClick(toggleButtons.get(position));
    }
}
