/*
 * Holds one drawer app's label, category, package name, icon bytes and a shown flag. After
 * construction only shown can change, through setShown, which MonitorViewModel calls to apply a
 * user's choice to the item it publishes.
 */
package com.renrilin.advantage.drawer.data.model;

/**
 * One launchable app of the drawer: its label, category, package, launcher icon (PNG bytes) and
 * whether the user chose to show it.
 */
public class AppInfo {

    private final String name;
    private final String category;
    private final String packageName;
    /**
     * getIcon returns this same array, so a caller that changes it also changes this item's icon.
     */
    private final byte[] icon;
    private boolean shown;

    public AppInfo(String name, String category, String packageName, byte[] icon, boolean shown) {
        this.name = name;
        this.category = category;
        this.packageName = packageName;
        this.icon = icon;
        this.shown = shown;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public String getPackageName() {
        return packageName;
    }

    public byte[] getIcon() {
        return icon;
    }

    public boolean isShown() {
        return shown;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }
}
