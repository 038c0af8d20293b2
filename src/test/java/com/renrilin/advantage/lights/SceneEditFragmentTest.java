/*
 * Exercises the large scene editor, FragmentSceneSetTime, for new, existing and master scenes. It
 * chooses tabs and items, days, start and stop times and MyTime, then uses Save, Run now and
 * Delete, each checked against the scene the hub stores. Rows are found through the scene store's
 * edit list. awaitScene polls the hub until a save or delete shows there.
 */
package com.renrilin.advantage.lights;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.JsonObject;
import com.renrilin.advantage.ActiveFragmentHelper;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SceneEditFragmentTest extends ScenesTestBase {

    /** A new user scene gets its tabs, items, days, times and MyTime, and Save stores it on the hub. */
    @Test
    public void newSceneIsSavedWithItemsDaysAndTimes() throws Exception {
        launch();
        show("FragmentLightsScenes");
        // A new scene with only the lights tab ticked gets the default name Scene 1.
        newScene(R.id.mylightsCheckboxTouchAreaSceneTabsSelection);
        assertText("Scene 1", R.id.ProgramNameEditView);
        // Ticking l1 makes it the only light in the scene.
        tap(row("l1"), R.id.scene_item_checkbox);

        // the tabs chooser adds the aircons (newly shown tabs come included) and keeps the light chosen
        click(R.id.tabsSelectionEditButtonTouchArea);
        // Adding the aircons tab must put ac1 into the edit list without dropping the ticked l1.
        dialog().findViewById(R.id.myairCheckboxTouchAreaSceneTabsSelection).performClick();
        dialog().findViewById(R.id.buttonAddSceneTabsSelection).performClick();
        waitFor(() -> AppState.getInstance().stores.sceneStore.getItemForSceneEdit("ac1") != null, 5);
        waitForRows();
        assertTrue(((CheckBox) row("l1").findViewById(R.id.scene_item_checkbox)).isChecked());

        click(R.id.btnMonday);
        click(R.id.btnWednesday);
        click(R.id.btnSunday);
        // Quarter indices 2 and 3 give 07:30 and 09:45, saved as 7 * 60 + 30 = 450 and 9 * 60 + 45
        // = 585.
        setTimes(7, 2, 9, 3);
        assertText("07:30", R.id.scene_start_time_value_text);
        assertText("09:45", R.id.aircon_stop_time_value_text);
        click(R.id.checkBoxMytime);

        // The new scene is expected on the hub as s10002, after the existing s10001.
        click(R.id.btnContinue);
        JsonObject scene = awaitScene("s10002", s -> s != null);
        assertEquals("Scene 1", scene.get("name").getAsString());
        assertEquals(0x0B, scene.get("activeDays").getAsInt());  // Sunday bit 0, Monday bit 1, Wednesday bit 3
        assertEquals(450, scene.get("startTime").getAsInt());
        assertEquals(585, scene.get("airconStopTime").getAsInt());
        assertTrue(scene.get("timerEnabled").getAsBoolean());
        assertTrue(scene.get("myTimeEnabled").getAsBoolean());
        // Only l1 is saved among the lights, while both aircons come in with the newly added tab.
        assertEquals("[l1]", scene.getAsJsonObject("lights").keySet().toString());
        assertTrue(scene.getAsJsonObject("aircons").has("ac1") && scene.getAsJsonObject("aircons").has("ac2"));
        waitFor(() -> "FragmentLightsScenes".equals(screen()), 5);
        // The list then shows the new scene at position 1, after Movie night.
        assertEquals("Scene 1", ((TextView) card(1).findViewById(R.id.light_scene_button)).getText().toString());
    }

    /** A scene that controls nothing is refused; a stop at or before the start is marked as next day. */
    @Test
    public void emptySceneIsRefusedAndEarlyStopIsNextDay() throws Exception {
        launch();
        show("FragmentLightsScenes");
        // Only the aircons tab is chosen, and after the two taps on ac1's title the scene controls
        // nothing.
        newScene(R.id.myairCheckboxTouchAreaSceneTabsSelection);
        tap(row("ac1"), R.id.title_checkbox_extended_touch_area);
        tap(row("ac1"), R.id.title_checkbox_extended_touch_area);
        // Save is refused with the no-items message, and OK closes that dialog.
        click(R.id.btnContinue);
        assertEquals(getString(R.string.noItemsControlledInSceneString),
                ((TextView) dialog().findViewById(R.id.renameDescription)).getText().toString());
        dialog().findViewById(R.id.buttonOK).performClick();
        // Run now is refused the same way, so the editor stays open and no setScene reaches the
        // hub.
        click(R.id.btnRunNow);
        dialog().findViewById(R.id.buttonOK).performClick();
        idle(500);
        assertEquals("FragmentSceneSetTime", screen());
        assertFalse(hub.requested("setScene"));

        // A stop at 06:00 comes before the 22:15 start, so the stop time reads with a trailing
        // asterisk.
        setTimes(22, 1, 6, 0);
        assertText("22:15", R.id.scene_start_time_value_text);
        assertText("06:00 *", R.id.aircon_stop_time_value_text);
    }

    /** An existing scene shows its settings, runs now on the hub, and Delete removes it there. */
    @Test
    public void existingSceneRunsAndIsDeleted() throws Exception {
        launch();
        show("FragmentLightsScenes");
        // Starred first, so the delete below can be shown to clear the favourite as well.
        tap(card(0), R.id.favourite_image);
        tap(card(0), R.id.button_edit_scene);
        waitFor(() -> "FragmentSceneSetTime".equals(screen()), 5);
        waitForRows();
        // Movie night's days are Friday and Saturday (activeDays 96), and its start is 20:30. t2
        // is in the scene and t1 is not.
        assertTrue(((ToggleButton) view(R.id.btnFriday)).isChecked());
        assertTrue(((ToggleButton) view(R.id.btnSaturday)).isChecked());
        assertFalse(((ToggleButton) view(R.id.btnSunday)).isChecked());
        assertText("20:30", R.id.scene_start_time_value_text);
        assertTrue(((CheckBox) row("t2").findViewById(R.id.scene_item_checkbox)).isChecked());
        assertFalse(((CheckBox) row("t1").findViewById(R.id.scene_item_checkbox)).isChecked());

        // Run now sends runNow, and the hub applies the scene, setting l1 to 20.
        click(R.id.btnRunNow);
        waitForRequest("runNow");
        waitFor(() -> {
            try {
                return hub.document().getAsJsonObject("myLights").getAsJsonObject("lights")
                        .getAsJsonObject("l1").get("value").getAsInt() == 20;
            } catch (Exception e) {
                return false;
            }
        }, 10);

        // Delete asks for confirmation. awaitScene's condition waits for the scene to be gone, so
        // it returns null.
        click(R.id.btnDelete);
        dialog().findViewById(R.id.btnDelete).performClick();
        assertNull(awaitScene("s10001", s -> s == null));
        waitFor(() -> "FragmentLightsScenes".equals(screen()), 5);
        // Deleting also clears the favourite and leaves no user scenes.
        assertFalse(ActiveFragmentHelper.isFavouriteScene(activity, "s10001"));
        assertEquals(0, AppState.getInstance().stores.lightScenes.numberOfRealScenes());
    }

    /** A master scene is edited and run; the next scene edited does not take its items over. */
    @Test
    public void masterSceneIsEditedAndRun() throws Exception {
        launch();
        show("FragmentLightsScenes");
        // MyWelcome (s1) is a master scene: its name can't be edited and there is no delete
        // layout.
        tap(view(R.id.light_summary_mywelcome), R.id.button_edit_scene);
        waitFor(() -> "FragmentSceneSetTime".equals(screen()), 5);
        waitForRows();
        assertFalse(view(R.id.ProgramNameEditView).isEnabled());
        assertEquals(View.GONE, view(R.id.delete_button_layout).getVisibility());
        // Ticking l4 adds it to the master. Running the master must then turn ac1 on, on the hub.
        tap(row("l4"), R.id.scene_item_checkbox);

        click(R.id.btnRunNow);
        waitForRequest("runNow");
        waitFor(() -> {
            try {
                return "on".equals(hub.document().getAsJsonObject("aircons").getAsJsonObject("ac1")
                        .getAsJsonObject("info").get("state").getAsString());
            } catch (Exception e) {
                return false;
            }
        }, 10);
        click(R.id.btnContinue);
        // The save is awaited until the hub's lights hold l4; the scene keeps its master name and
        // its aircon ac1.
        JsonObject welcome = awaitScene("s1", s -> s.getAsJsonObject("lights").has("l4"));
        assertEquals("MyWelcome", welcome.get("name").getAsString());
        assertTrue(welcome.getAsJsonObject("aircons").has("ac1"));
        waitFor(() -> "FragmentLightsScenes".equals(screen()), 5);

        // Editing Movie night next must load only its own items: t2 is there and MyWelcome's ac1
        // is not.
        tap(card(0), R.id.button_edit_scene);
        waitFor(() -> "FragmentSceneSetTime".equals(screen()), 5);
        waitForRows();
        assertNull(AppState.getInstance().stores.sceneStore.getItemForSceneEdit("ac1"));
        assertNotNull(AppState.getInstance().stores.sceneStore.getItemForSceneEdit("t2"));
    }

    /**
     * Resolves a string resource through the activity, for comparing dialog text.
     */
    private String getString(int id) {
        return activity.getString(id);
    }
}
