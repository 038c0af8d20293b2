/*
 * Runs the phone-sized scene editor, FragmentSceneSetTimePhone, chosen by the class-wide phone
 * qualifier, on the hub's Movie night scene. A change to another scene must not disturb the open
 * editor. The edited times and the disabled timer must reach the hub without altering the name or
 * days.
 */
package com.renrilin.advantage.lights;

import com.google.gson.JsonObject;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@Config(qualifiers = "w360dp-h640dp-port")
public class SceneTimesFragmentTest extends ScenesTestBase {

    /** On a phone a scene's times and timer are edited, run now and saved on the hub. */
    @Test
    public void phoneEditorSetsTimesRunsAndSaves() throws Exception {
        launch();
        show("FragmentLightsScenes");
        tap(card(0), R.id.button_edit_scene);
        waitFor(() -> "FragmentSceneSetTimePhone".equals(screen()), 5);
        idle(300);
        assertText("Movie night", R.id.ProgramNameTxt);
        assertText("20:30", R.id.scene_start_time_value_text);
        // another scene changes on the hub meanwhile: the editor keeps its own name
        hubSet(hub, "setScene", "{\"id\":\"s1\",\"activeDays\":3}");
        // requestSystemData pulls the hub change into the store. Waiting until s1's activeDays
        // reads 3 proves the update arrived before the editor's name is checked.
        AppUtils.requestSystemData(activity);
        waitFor(() -> Integer.valueOf(3).equals(AppState.getInstance().stores.lightScenes.getScene("s1").activeDays), 10);
        idle(300);
        assertText("Movie night", R.id.ProgramNameTxt);

        // A start of 06:15 (quarter index 1) saves as 6 * 60 + 15 = 375, the value awaitScene
        // waits for.
        setTimes(6, 1, 8, 0);
        assertText("06:15", R.id.scene_start_time_value_text);
        // btnDisable turns the timer off, which is saved as timerEnabled false while the days stay
        // 96.
        click(R.id.btnDisable);
        click(R.id.btnRunNow);
        waitForRequest("runNow");

        click(R.id.btnContinue);
        JsonObject scene = awaitScene("s10001", s -> s.get("startTime").getAsInt() == 375);
        assertFalse(scene.get("timerEnabled").getAsBoolean());
        assertEquals("Movie night", scene.get("name").getAsString());
        assertEquals(96, scene.get("activeDays").getAsInt());
        waitFor(() -> "FragmentLightsScenes".equals(screen()), 5);
    }
}
