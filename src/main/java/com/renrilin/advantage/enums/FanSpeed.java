/*
 * Constants are spelled exactly like the hub's values, so none may be renamed.
 */
package com.renrilin.advantage.enums;

/** Fan speed, as the hub names it in its JSON. autoAA is the automatic speed used in MyAuto. */
public enum FanSpeed {
    low,
    medium,
    high,
    auto,
    autoAA
}
