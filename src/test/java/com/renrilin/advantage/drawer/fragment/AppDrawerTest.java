/*
 * Drives the app drawer on the apps tab through Robolectric. Test launcher apps are put into the
 * shadow package manager, and the shown choice lives in the "app_drawer_shown" preferences, keyed
 * by package name. The tests then read back the grid (page 0), the settings list (page 1) and the
 * pager that switches between them. Every test relies on installApps running first: it resets the
 * shared app list to exactly two unshown apps before any activity starts, so counts such as one
 * grid row or two settings rows hold.
 */
package com.renrilin.advantage.drawer.fragment;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.RecyclerView;

import com.renrilin.advantage.AppTestBase;
import com.renrilin.advantage.drawer.data.model.AppInfo;
import com.renrilin.advantage.drawer.viewmodel.MonitorViewModel;
import com.renrilin.advantage.vams.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app drawer (apps tab): grid of the apps chosen to show, the page that chooses them, and the pager. */
public class AppDrawerTest extends AppTestBase {

    @Before
    public void installApps() {
        // Both apps get a launcher activity named <package>.Main, the exact component the grid
        // test's tap expects to start.
        install("com.example.radio", "com.example.weather");
        // The app list is one for the whole process: start from this test's apps and choices.
        MonitorViewModel apps = new MonitorViewModel(RuntimeEnvironment.getApplication());
        apps.refresh();
        // Waits until the list holds two entries and neither is shown, so each test starts from
        // zero shown apps.
        waitFor(() -> apps.getAppList().getValue() != null && apps.getAppList().getValue().size() == 2
                && !apps.getAppList().getValue().get(0).isShown() && !apps.getAppList().getValue().get(1).isShown(), 5);
    }

    /** The grid holds the apps marked shown and a tap opens one. */
    @Test
    public void gridShowsTheChosenAppsAndOpensOne() {
        // Marks only the weather app shown before launch, so the grid's single row must be it.
        // commit writes synchronously, so the drawer sees the choice on its first load.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_drawer_shown", 0).edit()
                .putBoolean("com.example.weather", true).commit();
        launch();
        click(R.id.tab_apps);
        RecyclerView grid = view(R.id.appDrawerGridView);
        // The grid binds asynchronously; waiting for one child keeps the row reads below from
        // seeing an empty grid.
        waitFor(() -> grid.getChildCount() == 1, 5);
        assertEquals(View.INVISIBLE, view(R.id.tvAppDrawerBackgroundHelp).getVisibility());
        assertEquals("com.example.weather", ((TextView) grid.getChildAt(0).findViewById(R.id.tvPackageName)).getText().toString());
        // The row's click must start the package's launcher activity, the ComponentName registered
        // by install.
        grid.getChildAt(0).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.weather", "com.example.weather.Main"), started.getComponent());
    }

    /** With no app chosen the grid shows help; ticking an app on the settings page shows it and keeps the choice. */
    @Test
    public void settingsPageChoosesTheAppsToShow() {
        launch();
        click(R.id.tab_apps);
        RecyclerView grid = view(R.id.appDrawerGridView);
        // No app is marked shown in this test, so the help text behind the empty grid must become
        // visible.
        waitFor(() -> view(R.id.tvAppDrawerBackgroundHelp).getVisibility() == View.VISIBLE, 5);
        click(R.id.imgFloatingSettings);
        RecyclerView list = view(R.id.appDrawerListView);
        waitFor(() -> list.getChildCount() == 2, 5);
        View radio = list.getChildAt(0);
        assertEquals("com.example.radio", ((TextView) radio.findViewById(R.id.tvPackageName)).getText().toString());
        // Tapping the row's clickable area, rather than the checkbox itself, must still tick the
        // radio app's box.
        radio.findViewById(R.id.layoutAppClickableAreaSettings).performClick();
        assertTrue(((CheckBox) radio.findViewById(R.id.checkboxShow)).isChecked());
        // Back returns to page 0, where the grid now holds the ticked app and the help is hidden.
        // The choice must also be written to the preferences under the package name.
        click(R.id.btnBack);
        waitFor(() -> grid.getChildCount() == 1, 5);
        assertEquals("com.example.radio", ((TextView) grid.getChildAt(0).findViewById(R.id.tvPackageName)).getText().toString());
        assertEquals(View.INVISIBLE, view(R.id.tvAppDrawerBackgroundHelp).getVisibility());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("app_drawer_shown", 0).getBoolean("com.example.radio", false));
    }

    /** The settings icon opens page 1 with its help, the page is kept when the drawer is left, Back returns to page 0. */
    @Test
    public void pagerOpensSettingsAndKeepsThePage() {
        launch();
        click(R.id.tab_apps);
        // The help button is hidden on page 0; it is clicked only after the settings icon has
        // moved to page 1.
        assertEquals(View.INVISIBLE, view(R.id.app_drawer_help).getVisibility());
        click(R.id.imgFloatingSettings);
        assertEquals(1, pager().getCurrentItem());
        // The app_drawer_settings toggle follows the current page, and it must stay checked after
        // the help dialog is dismissed.
        assertTrue(((ToggleButton) view(R.id.app_drawer_settings)).isChecked());
        click(R.id.app_drawer_help);
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        help.findViewById(R.id.buttonOkAppLauncherSettingHelp).performClick();
        assertTrue(((ToggleButton) view(R.id.app_drawer_settings)).isChecked());
        // Switching to the things tab and back must not reset the pager: page 1 and its toggle are
        // kept.
        click(R.id.tab_things);
        click(R.id.tab_apps);
        assertEquals(1, pager().getCurrentItem());
        assertTrue(((ToggleButton) view(R.id.app_drawer_settings)).isChecked());
        // Back on page 1 turns to page 0 and checks the app_drawer toggle instead.
        click(R.id.btnBack);
        assertEquals(0, pager().getCurrentItem());
        assertTrue(((ToggleButton) view(R.id.app_drawer)).isChecked());
    }

    /** Pages re-created with the activity (e.g. on a theme or font change) still turn the drawer's pager. */
    @Test
    public void pagesWorkAfterTheActivityIsRecreated() {
        launch();
        click(R.id.tab_apps);
        // recreate destroys the activity and builds a new one, so the field must point at the new
        // instance before any view lookup or click.
        controller.recreate();
        activity = controller.get();
        // Waits for the new activity to show the drawer fragment under its tag, then idles so its
        // pages attach before the settings icon is tapped.
        waitFor(() -> "FRAGMENT_TAG_APPS_TAB_PACKAGE".equals(screen()), 5);
        idle(500);
        click(R.id.imgFloatingSettings);
        assertEquals(1, pager().getCurrentItem());
        click(R.id.btnBack);
        assertEquals(0, pager().getCurrentItem());
    }

    /** A tick on a settings page full of apps, some shown, is taken once: the rows bound again write nothing back. */
    @Test
    public void aTickOnAFullSettingsPageIsTakenOnce() {
        // Adds ten more apps, app0 to app9, with the even-numbered ones (0, 2, 4, 6, 8) marked
        // shown. The settings list then holds 12 rows in all, five of them from these shown apps.
        for (int i = 0; i < 10; i++) {
            install("com.example.app" + i);
            RuntimeEnvironment.getApplication().getSharedPreferences("app_drawer_shown", 0).edit()
                    .putBoolean("com.example.app" + i, i % 2 == 0).commit();
        }
        // Refreshing reloads the shared list with all twelve apps before the drawer is launched,
        // so its settings page binds them all.
        MonitorViewModel apps = new MonitorViewModel(RuntimeEnvironment.getApplication());
        apps.refresh();
        launch();
        click(R.id.tab_apps);
        click(R.id.imgFloatingSettings);
        RecyclerView list = view(R.id.appDrawerListView);
        waitFor(() -> list.getChildCount() == 12, 5);
        int[] lists = {0};
        // Counts every list emission. observeForever delivers the current value at once, which
        // makes the first count.
        androidx.lifecycle.Observer<List<AppInfo>> counter = t -> lists[0]++;
        apps.getAppList().observeForever(counter);
        list.getChildAt(1).findViewById(R.id.layoutAppClickableAreaSettings).performClick();
        idle(2000);
        apps.getAppList().removeObserver(counter);
        // Two emissions means the current value plus a single update for the tick. Rows rebound
        // after the change did not write their checkbox state back and cause further updates.
        assertEquals(2, lists[0]);
    }

    /**
     * Registers each package with a MAIN action, LAUNCHER category filter on its Main activity, so
     * a launcher query finds it.
     */
    private static void install(String... names) {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        for (String name : names) {
            ComponentName main = new ComponentName(name, name + ".Main");
            packages.addActivityIfNotPresent(main);
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            packages.addIntentFilterForActivity(main, launcher);
        }
    }

    /**
     * Reads the pager from the drawer fragment found by its tag. The apps tab must be showing, or
     * the lookup returns null.
     */
    private androidx.viewpager.widget.ViewPager pager() {
        return ((AppDrawerPagerFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("FRAGMENT_TAG_APPS_TAB_PACKAGE")).getPager();
    }
}
