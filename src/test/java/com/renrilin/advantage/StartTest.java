package com.renrilin.advantage;

import android.view.View;

import com.renrilin.advantage.update.AppState;
import com.renrilin.advantage.vams.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase {

    /** J1: the app finds the hub, takes its system data into use and opens its start screen. */
    @Test
    public void startReachesStartScreenWithHubData() throws Exception {
        launch();
        assertEquals("FragmentThingsSummary", screen());
        assertEquals(1, AppState.appStatus.get());
        assertEquals(hub.document().getAsJsonObject("system").get("name").getAsString(),
                AppState.getInstance().data.system.name);
        assertTrue(hub.requested("GET /getSystemData"));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("FragmentHeader"));
        assertEquals(View.VISIBLE, view(R.id.header).getVisibility());
    }
}
