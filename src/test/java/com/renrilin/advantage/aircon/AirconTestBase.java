package com.renrilin.advantage.aircon;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renrilin.advantage.AppTestBase;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.model.SystemData;
import com.renrilin.advantage.update.AppState;

import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** Test helper for the aircon screens: changes on the hub's side and what a dialog shows. */
abstract class AirconTestBase extends AppTestBase {
    /**
     * Shared by synced, which round-trips both sides through Gson so they are compared in one
     * form.
     */
    private final Gson gson = new Gson();

    /** Changes the stand-in's aircons as the hub itself would, then lets the app read them as its poll does. */
    protected void hubSet(String json) throws Exception {
        hubSet(hub, "setAircon", json);
        AppUtils.requestSystemData(activity);
        waitForDoc(() -> true);
    }

    /** True when the app holds the aircons as the stand-in has them now. */
    private boolean synced() throws Exception {
        JsonElement hubAircons = gson.toJsonTree(gson.fromJson(hub.document(), SystemData.class).aircons);
        // The app's aircons are serialized while holding the AppState class monitor.
        synchronized (AppState.class) {
            return hubAircons.equals(gson.toJsonTree(AppState.getInstance().data.aircons));
        }
    }

    /**
     * Throws if the aircon or its info is absent; inside waitForDoc, holds turns that into "not
     * yet".
     */
    protected JsonObject info(String aircon) throws Exception {
        return hub.document().getAsJsonObject("aircons").getAsJsonObject(aircon).getAsJsonObject("info");
    }

    protected JsonObject zone(String aircon, String zone) throws Exception {
        return hub.document().getAsJsonObject("aircons").getAsJsonObject(aircon).getAsJsonObject("zones").getAsJsonObject(zone);
    }

    /**
     * Waits until the stand-in's document meets the condition and the app has read it back (a
     * read sent before the change is taken in first), then lets the screens hear of it.
     */
    protected void waitForDoc(Callable<Boolean> condition) {
        // The condition is checked on the hub first; the pause lets a read sent before the change
        // arrive and be taken in, so the match below is made against the changed document.
        waitFor(() -> holds(condition), 10);
        idle(100);
        waitFor(() -> holds(this::synced), 10);
        // Gives the broadcast from the read time to reach the screens before the caller asserts on
        // views.
        idle(300);
    }

    private static boolean holds(Callable<Boolean> condition) {
        try {
            return condition.call();
        } catch (Exception e) {
            // An exception counts as not met, so a key that is still missing just keeps the wait
            // going.
            return false;
        }
    }

    /** The texts of the dialog showing now, or "" when none shows. */
    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder text = new StringBuilder();
        if (dialog != null && dialog.isShowing()) {
            // Walks the whole window from the decor view, so the title, message and button labels
            // (buttons are TextViews) all appear in view order.
            collect(dialog.getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view instanceof TextView) {
            // Each text ends with '|', so "Title|Message|OK|" is a whole dialog and startsWith can
            // match the title alone.
            text.append(((TextView) view).getText()).append('|');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    protected void clickInDialog(int id) {
        // Assumes a dialog exists; with none, getLatestDialog gives null and this throws.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle(300);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }
}
