/*
 * Opens the sunset scene's editor with the hub's location cleared, then sets a location through
 * FragmentSceneSetLocation. It checks that the hub keeps the latitude and that the editor shows
 * the sunset time held in AppState.
 */
package com.renrilin.advantage.lights;

import android.view.View;
import android.widget.EditText;

import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SetLocationFragmentTest extends ScenesTestBase {

    /** With no location the sunset scene's editor asks for one; once set, it shows the sunset time. */
    @Test
    public void sunsetSceneGetsLocationAndShowsSunset() throws Exception {
        launch();
        // Nulling latitude and longitude through setSystem leaves the app with no sunset time,
        // which the wait confirms.
        AppUtils.sendCommand(activity, "setSystem", "json={\"latitude\":null,\"longitude\":null}");
        waitFor(() -> AppState.getInstance().sunsetTime == null, 10);
        show("FragmentLightsScenes");
        tap(view(R.id.light_summary_sunset), R.id.button_edit_scene);
        waitFor(() -> "FragmentSceneSetTime".equals(screen()), 5);
        idle(300);
        // With no location the editor shows the no-location layout, and the enable button is off.
        assertEquals(View.VISIBLE, view(R.id.no_location_layout).getVisibility());
        assertFalse(view(R.id.btnEnable).isEnabled());

        click(R.id.btnSetLocation);
        waitFor(() -> "FragmentSceneSetLocation".equals(screen()), 5);
        ((EditText) view(R.id.scr_latitude)).setText("-37.81");
        ((EditText) view(R.id.scr_longitude)).setText("144.96");
        click(R.id.scr_save);
        // Saving returns to the editor. The wait also needs a sunset time, which follows once the
        // location is set.
        waitFor(() -> "FragmentSceneSetTime".equals(screen()) && AppState.getInstance().sunsetTime != null, 10);
        idle(300);
        assertEquals(-37.81, hub.document().getAsJsonObject("system").get("latitude").getAsDouble(), 1e-9);
        assertEquals(View.GONE, view(R.id.no_location_layout).getVisibility());
        // The shown text must match AppState's sunset time exactly.
        assertText(AppState.getInstance().sunsetTime, R.id.sunset_time_text);
        assertTrue(view(R.id.btnEnable).isEnabled());
    }
}
