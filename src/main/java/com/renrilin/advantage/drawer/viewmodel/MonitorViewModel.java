/*
 * Holds the installed launcher apps in a static LiveData that every instance shares, and keeps
 * each package's shown choice in the app_drawer_shown preferences. refresh and updateAppInfo run
 * on one static single-thread executor, so scans and preference writes happen one after another in
 * call order, and each publishes its result with postValue. loadApps queries the launcher
 * activities, skips this app and repeated packages, turns each icon into PNG bytes and sorts the
 * apps by label without regard to case. loadMonitors is separate: it hands the hub's monitor list
 * to the monitor store under the AppState lock.
 */
package com.renrilin.advantage.drawer.viewmodel;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.renrilin.advantage.drawer.data.model.AppInfo;
import com.renrilin.advantage.update.AppState;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The list of launchable apps shown by the app drawer and offered to monitors, and the loading of
 * the monitors list. The app list is one for the whole app, whichever fragment or activity holds
 * the view model, so a change made on one page reaches every observer. Each app's "shown" choice
 * is kept in SharedPreferences.
 */
public class MonitorViewModel extends AndroidViewModel {

    private static final String PREFS_SHOWN = "app_drawer_shown";
    private static final int ICON_SIZE = 96;

    /**
     * Static, so the list outlives any one view model and every observer sees the same data.
     */
    private static final MutableLiveData<List<AppInfo>> appList = new MutableLiveData<>();
    /**
     * A single worker thread means a preference write queued after a scan does not run until that
     * scan has finished.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    public MonitorViewModel(Application application) {
        super(application);
    }

    /** The app list, read in on first use so an observer gets it before the drawer is opened. */
    public LiveData<List<AppInfo>> getAppList() {
        // getValue stays null until the first posted list reaches the main thread, so a second
        // call made before then queues another scan.
        if (appList.getValue() == null) {
            refresh();
        }
        return appList;
    }

    /**
     * Rescans the installed launchable apps off the main thread and publishes the new list.
     */
    public void refresh() {
        final Context context = getApplication();
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // postValue hands the list to observers on the main thread; when several lists are
                // posted before it runs, observers get only the last one.
                appList.postValue(loadApps(context));
            }
        });
    }

    /**
     * Keeps the item's shown choice and tells every observer.
     */
    public void updateAppInfo(final AppInfo item) {
        final Context context = getApplication();
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // The choice goes to the preferences first, so every later loadApps picks it up as
                // the default for that package.
                shownPrefs(context).edit().putBoolean(item.getPackageName(), item.isShown()).apply();
                List<AppInfo> current = appList.getValue();
                // The same AppInfo objects, changed in place, are put into a new list object, so
                // observers get a fresh list.
                List<AppInfo> updated = new ArrayList<>();
                // Before any list has been loaded this publishes an empty list; the choice still
                // shows on the next refresh because it is in the preferences.
                if (current != null) {
                    for (AppInfo app : current) {
                        if (app.getPackageName().equals(item.getPackageName())) {
                            app.setShown(item.isShown());
                        }
                        updated.add(app);
                    }
                }
                appList.postValue(updated);
            }
        });
    }

    /**
     * Fills the monitor store from the monitors in the latest hub data.
     */
    public void loadMonitors() {
        synchronized (AppState.class) {
            AppState appState = AppState.getInstance();
            // With no hub data, or no monitors section in it, the monitor store is left as it is.
            if (appState.data != null && appState.data.myMonitors != null) {
                appState.stores.monitorStore.update(getApplication(), appState.data.myMonitors.monitors, appState.data);
            }
        }
    }

    private static SharedPreferences shownPrefs(Context context) {
        return context.getSharedPreferences(PREFS_SHOWN, Context.MODE_PRIVATE);
    }

    private static List<AppInfo> loadApps(Context context) {
        PackageManager pm = context.getPackageManager();
        SharedPreferences shown = shownPrefs(context);
        Intent launcher = new Intent(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        List<AppInfo> apps = new ArrayList<>();
        List<String> seen = new ArrayList<>();
        // An app with several launcher activities appears once, described by the first of them
        // that the query returns.
        for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
            String packageName = info.activityInfo.packageName;
            // This app is left out of its own drawer.
            if (packageName.equals(context.getPackageName()) || seen.contains(packageName)) {
                continue;
            }
            seen.add(packageName);
            ApplicationInfo appInfo = info.activityInfo.applicationInfo;
            CharSequence label = info.loadLabel(pm);
            // A null label falls back to the package name, which also keeps the comparator below
            // from getting a null name.
            apps.add(new AppInfo(label == null ? packageName : label.toString(),
                    categoryOf(context, appInfo), packageName,
                    iconBytes(info.loadIcon(pm)), shown.getBoolean(packageName, false)));
        }
        Collections.sort(apps, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo a, AppInfo b) {
                // Case is ignored, so "Calendar" sorts before "camera" even though lowercase
                // letters sort after uppercase in plain ordering.
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        return apps;
    }

    private static String categoryOf(Context context, ApplicationInfo appInfo) {
        // Category titles exist from API level 26; on older devices, or when there is no title,
        // the category is "".
        if (appInfo != null && Build.VERSION.SDK_INT >= 26) {
            CharSequence title = ApplicationInfo.getCategoryTitle(context, appInfo.category);
            if (title != null) {
                return title.toString();
            }
        }
        return "";
    }

    /**
     * The icon drawn into a bitmap and stored as PNG bytes; an empty array when there is none.
     */
    private static byte[] iconBytes(Drawable icon) {
        if (icon == null) {
            return new byte[0];
        }
        // Drawables without a size, such as colour drawables that report -1, are drawn at 96 by 96
        // pixels.
        int width = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : ICON_SIZE;
        int height = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : ICON_SIZE;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, width, height);
        icon.draw(canvas);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the result.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
