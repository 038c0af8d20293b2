package com.renrilin.advantage.aircon;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.renrilin.advantage.AppTestBase;
import com.renrilin.advantage.AppUtils;

import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** Test helper for the aircon screens: changes on the hub's side and what a dialog shows. */
abstract class AirconTestBase extends AppTestBase {

    /** Changes the stand-in's aircons as the hub itself would, then lets the app read them as its poll does. */
    protected void hubSet(String json) throws Exception {
        URL url = new URL("http://127.0.0.1:" + hub.port + "/setAircon?json=" + URLEncoder.encode(json, "UTF-8"));
        ((HttpURLConnection) url.openConnection()).getInputStream().close();
        AppUtils.requestSystemData(activity);
        idle(1500);
    }

    protected JsonObject info(String aircon) throws Exception {
        return hub.document().getAsJsonObject("aircons").getAsJsonObject(aircon).getAsJsonObject("info");
    }

    protected JsonObject zone(String aircon, String zone) throws Exception {
        return hub.document().getAsJsonObject("aircons").getAsJsonObject(aircon).getAsJsonObject("zones").getAsJsonObject(zone);
    }

    protected void waitForDoc(java.util.concurrent.Callable<Boolean> condition) {
        waitFor(() -> {
            try {
                return condition.call();
            } catch (Exception e) {
                return false;
            }
        }, 10);
        idle(500);
    }

    /** The texts of the dialog showing now, or "" when none shows. */
    protected static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder text = new StringBuilder();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('|');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    protected void clickInDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle(300);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }
}
