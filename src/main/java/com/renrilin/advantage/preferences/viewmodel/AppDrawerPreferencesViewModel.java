package com.renrilin.advantage.preferences.viewmodel;

import androidx.lifecycle.ViewModel;

/**
 * View model of the app drawer's preferences page. The drawer creates it alongside its app list;
 * the preferences it holds (page, shown apps) are kept by DrawerUtils and MonitorViewModel.
 */
public class AppDrawerPreferencesViewModel extends ViewModel {
}
