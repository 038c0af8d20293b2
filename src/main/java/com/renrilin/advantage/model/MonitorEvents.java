/*
 * A plain Gson holder for a monitor's conditions. Each condition kind has an enabled flag followed
 * by its settings, and a null flag reads as off in generateSummary and in the count of enabled
 * conditions.
 */
package com.renrilin.advantage.model;

import java.util.List;

/** The conditions ("events") of a monitor, as sent to the hub. Every field may be absent. */
public class MonitorEvents {
    public Boolean suburbTempEnabled;
    /**
     * Degrees; generateSummary prints it with "°".
     */
    public Integer suburbTempThresholdValue;
    /** Older form of suburbTempThresholdValue. */
    public Integer suburbTempAboveValue;
    public Boolean suburbTempBelowThresholdSelected;

    public Boolean zoneTempEnabled;
    public Integer zoneTempThresholdValue;
    public Boolean zoneTempBelowThresholdSelected;
    public String zoneTempAirconId;

    public Boolean hueTempEnabled;
    public Integer hueTempThresholdValue;
    public Boolean hueTempBelowThresholdSelected;

    public Boolean weatherConditionForPvEnabled;

    public Boolean motionSensorEnabled;
    /** "onMotion" or "onNoMotion". */
    public String motionSensorTrigger;
    /**
     * The summary shows a delay only when it is above zero.
     */
    public Integer motionSensorTriggerDelayMinutes;
    public Boolean motionSensorLightLevelEnabled;
    /** "dark", "dim", "cosy", "normal" or "bright". */
    public String motionSensorLightLevel;
    public Boolean motionSensorLightLevelEqualOrBelowSelected;
    /**
     * Ids looked up in SystemData's mySensors.sensors for the summary.
     */
    public List<String> motionSensorsIdList;

    public Boolean garageDoorEnabled;
    /** "onGarageOpened" or "onGarageClosed". */
    public String garageDoorTrigger;
}
