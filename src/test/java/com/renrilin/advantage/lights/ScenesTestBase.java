/*
 * Shared helpers for the scene tests, built on AppTestBase's launch, view, click, idle and
 * waitFor. They find the list's scene cards, create a scene through the add slot and tabs dialog,
 * locate editor rows by item id, set the time pickers and poll the hub's myScenes data. Most
 * helpers idle after a click so the next lookup sees the updated views.
 */
package com.renrilin.advantage.lights;

import android.app.Dialog;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.renrilin.advantage.AppTestBase;
import com.renrilin.advantage.model.SceneItem;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Test helper for the scenes screens: the scene cards, the editor's rows and the stand-in's scenes. */
public abstract class ScenesTestBase extends AppTestBase {

    /**
     * Returns the latest dialog, failing with a message when none is showing.
     */
    protected Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no dialog shown", dialog != null && dialog.isShowing());
        return dialog;
    }

    /** The custom scene card at a list position. */
    protected View card(int position) {
        // Waits until the layout manager has laid out the position, because findViewByPosition
        // returns null for positions not on screen.
        RecyclerView list = view(R.id.recycler_view_lights_scenes);
        waitFor(() -> list.getLayoutManager().findViewByPosition(position) != null, 5);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /**
     * Clicks a child of the given view, then idles so the click's effects reach the views.
     */
    protected void tap(View parent, int id) {
        parent.findViewById(id).performClick();
        idle(300);
    }

    /** Taps the empty slot after the user scenes, ticks the given tabs and opens the large editor. */
    protected void newScene(int... tabTouchAreas) {
        // The add slot follows the real user scenes, so with one user scene it is at position 1.
        int slot = AppState.getInstance().stores.lightScenes.numberOfRealScenes();
        tap(card(slot), R.id.full_light_scene_button);
        Dialog tabs = dialog();
        for (int id : tabTouchAreas) {
            tabs.findViewById(id).performClick();
        }
        tabs.findViewById(R.id.buttonAddSceneTabsSelection).performClick();
        waitFor(() -> "FragmentSceneSetTime".equals(screen()), 5);
        waitForRows();
    }

    /**
     * Waits until the editor's item list has at least one row, then idles so the rest can bind.
     */
    protected void waitForRows() {
        RecyclerView rows = view(R.id.recycler_view_in_scence_edit_lights_group);
        waitFor(() -> rows.getChildCount() > 0, 5);
        idle(300);
    }

    /** The editor's row of an item, scrolled into view. */
    protected View row(String itemId) {
        List<SceneItem> items = AppState.getInstance().stores.sceneStore.itemsAndGroupsForScene;
        int position = -1;
        // There is no break, so when an id appears more than once the last matching position is
        // used.
        for (int i = 0; i < items.size(); i++) {
            if (itemId.equals(items.get(i).id)) {
                position = i;
            }
        }
        assertTrue("no row " + itemId, position >= 0);
        RecyclerView rows = view(R.id.recycler_view_in_scence_edit_lights_group);
        // Scrolls first, because only rows that are laid out can be returned.
        rows.scrollToPosition(position);
        idle(200);
        return rows.getLayoutManager().findViewByPosition(position);
    }

    /** Sets the start and stop pickers (minute as the quarter-hour index the pickers show) and taps OK. */
    protected void setTimes(int startHour, int startQuarter, int stopHour, int stopQuarter) {
        // For example, (22, 1, 6, 0) sets 22:15 to 06:00.
        click(R.id.startStopTimeEditButtonTouchArea);
        Dialog picker = dialog();
        android.widget.TimePicker start = picker.findViewById(R.id.tpSceneStart);
        start.setCurrentHour(startHour);
        start.setCurrentMinute(startQuarter);
        android.widget.TimePicker stop = picker.findViewById(R.id.tpAirconStop);
        stop.setCurrentHour(stopHour);
        stop.setCurrentMinute(stopQuarter);
        picker.findViewById(R.id.buttonOkSceneTimePicker).performClick();
        idle(200);
    }

    /** The stand-in's scene, or null. */
    protected JsonObject hubScene(String id) throws Exception {
        // Expects the hub document to hold myScenes.scenes; any exception from the read passes to
        // the caller.
        JsonObject scenes = hub.document().getAsJsonObject("myScenes").getAsJsonObject("scenes");
        return scenes.has(id) ? scenes.getAsJsonObject(id) : null;
    }

    /** Waits until the stand-in's scene (null when it has none) meets the condition, and returns it. */
    protected JsonObject awaitScene(String id, Predicate<JsonObject> condition) {
        // A one-element array lets the lambda keep the scene it last read.
        JsonObject[] found = new JsonObject[1];
        waitFor(() -> {
            try {
                found[0] = hubScene(id);
            } catch (Exception e) {
                // A failed read counts as not yet met, so polling goes on.
                return false;
            }
            return condition.test(found[0]);
        }, 10);
        // Once the condition holds, idles and then returns the last scene read, which is null when
        // the hub has none.
        idle(500);
        return found[0];
    }

    protected void assertText(String expected, int id) {
        assertEquals(expected, ((android.widget.TextView) view(id)).getText().toString());
    }
}
