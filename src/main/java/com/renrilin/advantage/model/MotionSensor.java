/*
 * Id and display name of a motion sensor; a monitor summary shows this name in place of the sensor
 * id.
 */
package com.renrilin.advantage.model;

/** A motion sensor of the system (hub data in mySensors). */
public class MotionSensor {
    public String id;
    public String name;
}
