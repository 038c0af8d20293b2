/*
 * Constants are spelled exactly like the hub's values, so none may be renamed.
 */
package com.renrilin.advantage.enums;

/** Damper state of a zone, as the hub names it in its JSON. */
public enum ZoneState {
    open,
    close
}
