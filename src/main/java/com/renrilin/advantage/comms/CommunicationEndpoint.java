/*
 * Stopping is the only operation a link offers, as CommunicationClient implements it.
 */
package com.renrilin.advantage.comms;

/**
 * A link to another program on the device that can be stopped.
 */
public interface CommunicationEndpoint {
    void stop();
}
