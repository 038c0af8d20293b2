package com.renrilin.advantage.manager;

/**
 * Local store of light groups. The app's code only clears it when the activity ends; it holds no data
 * of its own.
 */
public class GroupStore {
    /** Called when the activity ends; there is nothing held to forget. */
    public static void clearInstance() {
    }
}
