/*
 * Plain fields Gson fills from the system block; nothing in this class reads or checks them.
 */
package com.renrilin.advantage.model;

/**
 * The "system" block of the hub's system data (parsed by Gson). Values the code null-checks are
 * boxed, as a hub may leave them out.
 */
public class SystemInfo {
    public String name;
    /** The hub's system type ("MyAir5", "e-zone", ...). */
    public String sysType;
    /**
     * Null when the hub leaves the flag out; callers test it with Boolean.TRUE.equals, as
     * AutoActionEditFragment does, so null reads as false.
     */
    public Boolean hasAircons;
    public Boolean hasLights;
    public Boolean hasThings;
    public Boolean hasThingsLight;
    public Boolean hasThingsBOG;
    public Boolean hasSensors;
    /** A hub that leaves it out draws no lights tab. */
    public Boolean drawLightsTab = false;
    /** A hub that leaves it out draws no things tab. */
    public Boolean drawThingsTab = false;
    /**
     * Boxed, so a missing count is null rather than 0.
     */
    public Integer noOfAircons;
    public Boolean needsUpdate;
    public String myAppRev;
    public TspErrorCode tspErrorCode;
    public String postCode;
    public Double latitude;
    public Double longitude;
    public String myPlaceLogoPIN;
    public String myPlaceDealerPhoneNumber;
    /** True when the hub's Hue bridge was removed or this app is not in the bridge's whitelist. */
    public Boolean hueBridgeRemovedNotInWhitelist;
}
