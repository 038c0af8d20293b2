/*
 * Checks the start path in both outcomes: with the hub answering, the app reaches its start screen
 * with the hub's data and header; under a foreign package name it stops in onCreate. The
 * ForeignPackage shadow replaces getPackageName on ContextImpl only for the test that names it in
 * its Config, so the other test keeps the real package.
 */
package com.renrilin.advantage;

import android.view.View;

import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {

    /** The app finds the hub, takes its system data into use and opens its start screen. */
    @Test
    public void startReachesStartScreenWithHubData() throws Exception {
        launch();
        assertEquals("FragmentThingsSummary", screen());
        // appStatus reads 1 after a normal start with hub data.
        assertEquals(1, AppState.appStatus.get());
        // The expected name comes from the hub's live document, not a constant, so the check
        // follows whatever system.json holds.
        assertEquals(hub.document().getAsJsonObject("system").get("name").getAsString(),
                AppState.getInstance().data.system.name);
        assertTrue(hub.requested("GET /getSystemData"));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("FragmentHeader"));
        assertEquals(View.VISIBLE, view(R.id.header).getVisibility());
    }

    /** The app installed under another package than the product's. */
    @Implements(className = "android.app.ContextImpl")
    public static class ForeignPackage {
        @Implementation
        protected String getPackageName() {
            return "org.example.copy";
        }
    }

    /** The start gate: a copy under a foreign package tells the user and starts nothing. */
    @Test
    @Config(shadows = ForeignPackage.class)
    public void foreignInstallationIsRefused() {
        // Android calls nothing after onCreate on an activity that finishes there.
        ActivityMain copy = Robolectric.buildActivity(ActivityMain.class).create().get();
        // The 3 s idle lets any delayed request or fragment work run, so the absence checks below
        // are meaningful.
        idle(3000);
        assertEquals(copy.getString(R.string.shell_not_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(copy.isFinishing());
        assertNull(ActivityMain.getInstance());
        assertTrue(copy.getSupportFragmentManager().getFragments().isEmpty());
        // "GET /" matches every logged GET, so no request of any kind reached the hub.
        assertFalse(hub.requested("GET /"));
    }
}
