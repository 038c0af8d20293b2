/*
 * Fields of an aircon's info block, for hub data and for scene copies. The boxed types let an
 * update leave a field null, which means it carries no value. copySnapshot picks the subset a
 * scene keeps.
 */
package com.renrilin.advantage.model;

import com.renrilin.advantage.enums.AcState;
import com.renrilin.advantage.enums.AirconMode;
import com.renrilin.advantage.enums.FanSpeed;

import java.util.List;

/**
 * The "info" block of an aircon (hub data, and the copy a scene holds). Every field is boxed and
 * starts null: an aircon sent as an update carries only the fields set on it.
 */
public class DataAirconInfo {
    public String uid;
    public String name;
    public AcState state;
    public AirconMode mode;
    public FanSpeed fan;
    public Float setTemp;
    /** The zone whose sensor drives the temperature; 0 means none. */
    public Integer myZone;
    public Aircon.FreshAirMode freshAirStatus;
    public Boolean aaAutoFanModeEnabled;
    public Boolean myAutoModeEnabled;
    /** The mode MyAuto currently runs the aircon in. */
    public AirconMode myAutoModeCurrentSetMode;
    public Boolean autoFanAvailable;
    public Boolean dryModeAvailable;
    /** Zone numbers the aircon keeps open (constant zones). */
    public List<Integer> constantZones;
    public Aircon.CodeStatus activationCodeStatus;
    /** Minutes until the aircon turns on / off; 0 = no timer. */
    public Integer countDownToOn;
    public Integer countDownToOff;
    public Boolean quietNightModeEnabled;
    public Boolean quietNightModeIsRunning;
    public Boolean climateControlModeIsRunning;
    /** The aircon's fault code (e.g. "AA4"), empty when none. */
    public String airconErrorCode;
    public Boolean sensorTimeout;

    /** Copies the fields a scene keeps of an aircon: its identity and the settings it sets. */
    void copySnapshot(DataAirconInfo src) {
        // Every field is copied even when it is null in src. The availability flags, timers, error
        // and mode status fields are not taken.
        uid = src.uid;
        name = src.name;
        state = src.state;
        mode = src.mode;
        fan = src.fan;
        setTemp = src.setTemp;
        myZone = src.myZone;
        freshAirStatus = src.freshAirStatus;
    }
}
