/*
 * Monitor entry in a scene, with a method that copies its three fields, nulls included.
 */
package com.renrilin.advantage.model;

/** A monitor as a scene holds it: which monitor, and whether the scene enables or disables it. */
public class DataMonitor {
    public String id;
    public String name;
    public Boolean monitorEnabled;

    public void updateMonitorDataForScene(DataMonitor src) {
        id = src.id;
        name = src.name;
        monitorEnabled = src.monitorEnabled;
    }
}
