/*
 * Checks the light scenes list and the programs screen against the scene data held on the hub. It
 * covers card text and day colours, running and starring scenes, changes from elsewhere reaching
 * the cards, and the four-favourite limit. Outside changes go to the hub through
 * AppUtils.sendCommand or hubSet. The tests then wait until the list or the scene store reflects
 * them before asserting.
 */
package com.renrilin.advantage.lights;

import android.view.View;
import android.widget.TextView;

import com.renrilin.advantage.ActiveFragmentHelper;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LightScenesFragmentTest extends ScenesTestBase {

    /** The scenes list shows the hub's scenes, runs one, stars it, follows the hub and opens the editor. */
    @Test
    public void listRunsStarsFollowsHubAndOpensEditor() throws Exception {
        launch();
        show("FragmentLightsScenes");
        View card = card(0);
        assertEquals("Movie night", ((TextView) card.findViewById(R.id.light_scene_button)).getText().toString());
        // The card's time starts with 08:30, while the editor tests show this scene's start as
        // 20:30.
        assertTrue(((TextView) card.findViewById(R.id.txtProgramTime)).getText().toString().startsWith("08:30"));
        // Movie night runs on Friday and Saturday (bits 5 and 6 of activeDays 96)
        int active = ((TextView) card.findViewById(R.id.Friday)).getCurrentTextColor();
        // Only Friday and Saturday share the active colour; every other day must differ from it.
        assertEquals(active, ((TextView) card.findViewById(R.id.Saturday)).getCurrentTextColor());
        for (int day : new int[]{R.id.Sunday, R.id.Monday, R.id.Tuesday, R.id.Wednesday, R.id.Thursday}) {
            assertTrue(active != ((TextView) card.findViewById(day)).getCurrentTextColor());
        }

        // Running the scene must set light l1 on the hub to 20 and thing t2 to 0. Any failed read
        // of the hub's data counts as not yet done, and the check is retried.
        tap(card, R.id.light_scene_button);
        waitFor(() -> {
            try {
                return hub.document().getAsJsonObject("myLights").getAsJsonObject("lights")
                        .getAsJsonObject("l1").get("value").getAsInt() == 20;
            } catch (Exception e) {
                return false;
            }
        }, 10);
        assertEquals(0, hub.document().getAsJsonObject("myThings").getAsJsonObject("things")
                .getAsJsonObject("t2").get("value").getAsInt());

        // The star toggles: a second tap takes the favourite off again.
        tap(card, R.id.favourite_image);
        assertTrue(ActiveFragmentHelper.isFavouriteScene(activity, "s10001"));
        tap(card, R.id.favourite_image);
        assertFalse(ActiveFragmentHelper.isFavouriteScene(activity, "s10001"));

        // another device renames the scene: the card follows the hub's data
        AppUtils.sendCommand(activity, "setScene", "json={\"id\":\"s10001\",\"name\":\"Late show\",\"startTime\":1320}");
        // card(0) is looked up afresh on each check because the list rebinds its views when hub
        // data arrives. 1320 minutes is 22:00, which the card shows as 10:00.
        waitFor(() -> "Late show".equals(((TextView) card(0).findViewById(R.id.light_scene_button)).getText().toString()), 10);
        assertTrue(((TextView) card(0).findViewById(R.id.txtProgramTime)).getText().toString().startsWith("10:00"));

        // a scene added elsewhere takes the add slot's place, as a full card, and a new add slot follows
        AppUtils.sendCommand(activity, "setScene", "json={\"id\":\"s10002\",\"name\":\"Party\",\"lights\":{}}");
        // Party now sits at position 1 with an edit button, and position 2 is the add slot,
        // recognised by its visible full_light_scene_button.
        waitFor(() -> "Party".equals(((TextView) card(1).findViewById(R.id.light_scene_button)).getText().toString()), 10);
        assertEquals(View.VISIBLE, card(1).findViewById(R.id.button_edit_scene).getVisibility());
        assertEquals(View.VISIBLE, card(2).findViewById(R.id.full_light_scene_button).getVisibility());

        // The editor opens on the renamed scene, so it reads the current data rather than the name
        // first shown.
        tap(card(0), R.id.button_edit_scene);
        waitFor(() -> "FragmentSceneSetTime".equals(screen()), 5);
        idle(300);
        assertText("Late show", R.id.ProgramNameEditView);
    }

    /** On a phone the programs screen leaves the sunset card out, and a sunset scene update keeps it out. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-port")
    public void programsOnAPhoneKeepTheSunsetCardOut() throws Exception {
        // The phone qualifier selects the phone layouts, where the sunset card must be GONE from
        // the start.
        launch();
        show("FragmentPrograms");
        assertEquals(View.GONE, view(R.id.light_summary_sunset).getVisibility());
        // The app sees hubSet's change only after requestSystemData fetches it. The wait on the
        // store proves the update arrived before the visibility is checked again.
        hubSet(hub, "setScene", "{\"id\":\"s4\",\"activeDays\":62}");
        AppUtils.requestSystemData(activity);
        waitFor(() -> AppState.getInstance().stores.lightScenes.getMasterScene("s4").activeDays == 62, 10);
        idle(300);
        assertEquals(View.GONE, view(R.id.light_summary_sunset).getVisibility());
    }

    /** At most four scenes are favourites: a fifth star is refused until one is taken off. */
    @Test
    public void fifthFavouriteIsRefused() {
        launch();
        show("FragmentLightsScenes");
        // Stars the four master scenes in turn. The last, the sunset card, is s4, so the check
        // below proves the fourth star was taken.
        int[] masters = {R.id.light_summary_mywelcome, R.id.light_summary_mygoodbye, R.id.light_summary_myeco, R.id.light_summary_sunset};
        for (int master : masters) {
            tap(view(master), R.id.favourite_image);
        }
        assertTrue(ActiveFragmentHelper.isFavouriteScene(activity, "s4"));
        // A fifth star, on the user scene s10001, must be refused.
        tap(card(0), R.id.favourite_image);
        assertFalse(ActiveFragmentHelper.isFavouriteScene(activity, "s10001"));

        // Taking s3, the MyEco card, off frees a place, so the same star on s10001 is then
        // accepted.
        tap(view(R.id.light_summary_myeco), R.id.favourite_image);
        assertFalse(ActiveFragmentHelper.isFavouriteScene(activity, "s3"));
        tap(card(0), R.id.favourite_image);
        assertTrue(ActiveFragmentHelper.isFavouriteScene(activity, "s10001"));
    }
}
