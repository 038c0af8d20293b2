/*
 * Holds the single monitor copy that the editors change, with flags saying whether it is new and
 * whether its auto action is still to be set up.
 */
package com.renrilin.advantage.model;

/**
 * The monitor being edited: the one copy the monitors list fills and the editors change and save.
 */
public class MonitorEditStore {
    public final MonitorData editMonitorData = new MonitorData();
    public boolean newMonitor;
    /** The auto action of the monitor has not been set up yet. */
    public boolean newAutoAction;
}
