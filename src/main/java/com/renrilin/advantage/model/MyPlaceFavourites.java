/*
 * Keeps a list of favourite ids read from the "ui" preferences. It is reread only when the pause
 * ends with a context, so changes stored while it is paused appear once it is unpaused.
 */
package com.renrilin.advantage.model;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The things and lights the user keeps as favourites on the MyPlace summary (ids kept in the "ui"
 * preferences under "myPlaceFavourites", comma separated).
 */
public class MyPlaceFavourites {
    private final List<String> favourites = new ArrayList<>();
    private boolean paused;

    /** While paused the list is left as it is; unpausing reads it again so it is redrawn current. */
    public void setMyPlaceFavouritesPaused(Context context, boolean paused) {
        this.paused = paused;
        if (!paused && context != null) {
            // Cleared first, so the list mirrors the stored text; an empty or missing value leaves
            // it empty.
            favourites.clear();
            String stored = context.getSharedPreferences("ui", Context.MODE_PRIVATE).getString("myPlaceFavourites", "");
            if (!TextUtils.isEmpty(stored)) {
                favourites.addAll(Arrays.asList(stored.split(",")));
            }
        }
    }

    public int numberOfMyPlaceFavourites() {
        // Counts the ids as last read, including any empty piece between two commas.
        return favourites.size();
    }
}
