/*
 * Holds one flag, shared across threads, recording whether aircon help was reached from the
 * programs screen.
 */
package com.renrilin.advantage.aircon;

/**
 * State the aircon help screens share: whether help was opened from the programs screen.
 */
public final class AirconHelpState {

    public static volatile boolean fromPrograms = false;

    private AirconHelpState() {
    }
}
