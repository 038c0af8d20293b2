/*
 * Checks MonitorStore without Android, passing null for the context. One test checks that a
 * monitor handed over by the editor is copied. The other checks that repeated update calls with
 * the hub's monitor map report only real changes to a listener. After each test the class's shared
 * instance is cleared.
 */
package com.renrilin.advantage.model;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MonitorStoreTest {

    @After
    public void forgetStore() {
        MonitorStore.clearInstance();
    }

    /** The editor hands over its edit copy and clears it later: the store keeps a copy of its own. */
    @Test
    public void addMonitorKeepsItsOwnCopy() {
        MonitorStore store = new MonitorStore();
        MonitorData edit = new MonitorData();
        edit.id = "n10001";
        edit.name = "Event 1";
        edit.actions.notificationEnabled = true;
        store.addMonitor(null, edit, 0);
        // Clearing the editor's object after the add must not reach the store, so the store must
        // hold its own copy and not the passed reference.
        edit.clear();
        assertEquals("Event 1", store.getMonitor("n10001").name);
        assertTrue(store.getMonitor("n10001").actions.notificationEnabled);
        assertEquals(1, store.numberOfRealMonitor());
    }

    /**
     * Hub monitors are added, updated and removed, each with a summary in the system's names
     * (days from bit 0 = Sunday); data that did not change is not reported as an update.
     */
    @Test
    public void takesHubMonitorsWithTheirSummaries() {
        SystemData hub = new SystemData();
        MotionSensor sensor = new MotionSensor();
        sensor.id = "ms1";
        sensor.name = "Hallway";
        hub.mySensors.sensors.put("ms1", sensor);
        MonitorData monitor = new MonitorData();
        monitor.id = "e1";
        monitor.name = "Night hall";
        // 1365 minutes is 22:45 and 375 is 06:15; the end comes before the start, so the window
        // runs past midnight.
        monitor.startTime = 1365;
        monitor.endTime = 375;
        // Bits 0 and 1 are Sunday and Monday, matching "Sun, Mon" in the summary.
        monitor.activeDays = (1 << 0) | (1 << 1);
        monitor.events.motionSensorEnabled = true;
        monitor.events.motionSensorsIdList = new ArrayList<>(Collections.singletonList("ms1"));
        monitor.actions.notificationEnabled = true;
        hub.myMonitors.monitors.put("e1", monitor);

        MonitorStore store = new MonitorStore();
        final List<String> updated = new ArrayList<>();
        final List<String> removed = new ArrayList<>();
        store.setOnMonitorChangeListener(new MonitorStore.MonitorChangeListener() {
            // Additions are not tracked; only updates and removals are recorded.
            public void onMonitorAdded(String id, int position, int numberOfZonesEnabled) {
            }

            public void onMonitorRemoved(String id, int position, int numberOfZonesEnabled) {
                removed.add(id);
            }

            public void onMonitorUpdated(String id, int numberOfZonesEnabled) {
                updated.add(id);
            }
        });
        store.update(null, hub.myMonitors.monitors, hub);
        String summary = store.getMonitor("e1").monitorSummary;
        assertTrue(summary, summary.contains("active 22:45 - 06:15 on Sun, Mon"));
        assertTrue(summary, summary.contains("motion at Hallway"));
        assertTrue(summary, summary.contains("send a notification"));

        // The same unchanged map again must report no update.
        store.update(null, hub.myMonitors.monitors, hub);
        assertEquals(Collections.emptyList(), updated);

        // The map's object is changed in place. The store can see the change only because its own
        // copy still holds the old name.
        monitor.name = "Hall at night";
        store.update(null, hub.myMonitors.monitors, hub);
        assertEquals(Collections.singletonList("e1"), updated);
        assertTrue(store.getMonitor("e1").monitorSummary.startsWith("Hall at night"));

        hub.myMonitors.monitors.clear();
        // An empty map removes e1, and position 0 then holds nothing.
        store.update(null, hub.myMonitors.monitors, hub);
        assertEquals(Collections.singletonList("e1"), removed);
        assertNull(store.getMonitorAtPosition(0));
    }
}
