/*
 * hasWarnings is hard-wired to true, so callers that check it always take the warnings path.
 */
package com.renrilin.advantage.config;

/**
 * Parts of the app that are switched on or off as a whole.
 */
public final class FeatureFlags {

    private FeatureFlags() {
    }

    /** The aircon setup page lists the active warnings, so a warning tap may open it. */
    public static boolean hasWarnings() {
        return true;
    }
}
