/*
 * Constants are spelled exactly like the hub's values, so none may be renamed.
 */
package com.renrilin.advantage.enums;

/** Power state of an aircon, as the hub names it in its JSON ("on" / "off"). */
public enum AcState {
    on,
    off
}
