package com.renrilin.advantage.aircon;

import android.content.Context;

import com.google.gson.Gson;
import com.renrilin.advantage.AppTestBase;
import com.renrilin.advantage.model.AirconZone;
import com.renrilin.advantage.model.SystemData;
import com.renrilin.advantage.update.AppState;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The rule of the zone −/+ steps, on the stand-in's aircons. */
public class ZoneUtilsTest extends AppTestBase {

    private Context load() throws Exception {
        AppState.getInstance().data = new Gson().fromJson(hub.document().toString(), SystemData.class);
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Looks the zone up in the current aircon by the key getZoneKey builds from its number; null
     * when there is no such zone.
     */
    private static AirconZone zone(int number) {
        return AppState.getInstance().getCurrentAircon().zones.get(AirconZone.getZoneKey(number));
    }

    @Test
    public void zoneValuesStepFromShownValueWithinLimits() throws Exception {
        Context context = load();
        // a temperature-sensor zone (type 2): one degree, 16 to 32
        assertEquals(24, ZoneUtils.increaseZoneValue(context, 2, "23°"));
        assertEquals(24.0f, zone(2).setTemp, 0);
        // At the limits the value holds: + on 32 stays 32, − on 16 stays 16.
        assertEquals(32, ZoneUtils.increaseZoneValue(context, 2, "32°"));
        assertEquals(16, ZoneUtils.decreaseZoneValue(context, 2, "16°"));
        // other zones: five percent, 5 to 100
        assertEquals(100, ZoneUtils.increaseZoneValue(context, 3, "95%"));
        assertEquals(100, ZoneUtils.increaseZoneValue(context, 3, "100%"));
        assertEquals(5, ZoneUtils.decreaseZoneValue(context, 3, "5%"));
        // With zone 1's type set to 1 it steps by percent: 100 − 5 = 95, and its setTemp stays at
        // 24.
        zone(1).type = 1;
        assertEquals(95, ZoneUtils.decreaseZoneValue(context, 1, "100%"));
        assertEquals(24.0f, zone(1).setTemp, 0);
        // The new value is also sent to the hub, where it arrives after a delay, hence the wait
        // for z01's value to become 95.
        waitFor(() -> {
            try {
                return hub.document().getAsJsonObject("aircons").getAsJsonObject("ac1").getAsJsonObject("zones")
                        .getAsJsonObject("z01").get("value").getAsInt() == 95;
            } catch (Exception e) {
                return false;
            }
        }, 10);
        // Zone 9 does not exist: the call returns 0 and no zone is created.
        assertEquals(0, ZoneUtils.increaseZoneValue(context, 9, "50%"));
        assertNull(zone(9));
    }
}
