/*
 * Base record holding the id, name and value that SceneItem extends.
 */
package com.renrilin.advantage.model;

/** Anything the things store lists: its id, name and value (e.g. a garage door: 0 = down, 100 = up). */
public class Thing {
    public String id;
    public String name;
    public Integer value;
}
