/*
 * Constants are spelled exactly like the hub's values, so none may be renamed.
 */
package com.renrilin.advantage.enums;

/** Power state of a light, as the hub names it in its JSON. */
public enum LightPowerState {
    on,
    off
}
