/*
 * Constants are spelled exactly like the hub's values, so none may be renamed.
 */
package com.renrilin.advantage.enums;

/** Aircon mode, as the hub names it in its JSON. vent is fan only; myauto picks heat or cool itself. */
public enum AirconMode {
    cool,
    heat,
    vent,
    dry,
    myauto
}
