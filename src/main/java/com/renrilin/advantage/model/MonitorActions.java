/*
 * A plain holder that Gson reads and writes as JSON. Its fields are boxed, so a task the hub
 * leaves out stays null instead of false, and each enabled flag pairs with the fields after it.
 */
package com.renrilin.advantage.model;

import java.util.HashMap;

/** The tasks ("actions") of a monitor, as sent to the hub. Every field may be absent. */
public class MonitorActions {
    public Boolean notificationEnabled;
    public Boolean notificationPhoneNumberEnabled;
    public String notificationPhoneNumber;

    public Boolean autoActionEnabled;
    /** Text the auto-action editor writes; empty (also when the hub leaves it out) until it does. */
    public String autoActionSummary = "";
    public Boolean lightsEnabled;
    public Boolean airconsEnabled;
    public Boolean thingsEnabled;
    /**
     * Item states for the lights task, keyed by id; aircons and things follow the same pattern.
     */
    public HashMap<String, DataLight> lights;
    public HashMap<String, DataAircon> aircons;
    public HashMap<String, DataThing> things;

    public Boolean launchMyAppEnabled;
    public String launchMyAppPackageName;
    public String launchMyAppName;
}
