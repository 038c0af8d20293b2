/*
 * Error codes that Gson maps by name into SystemInfo.tspErrorCode.
 */
package com.renrilin.advantage.model;

/** TSP error codes the hub reports in system.tspErrorCode; AA123 to AA129 mark an incompatible system. */
public enum TspErrorCode {
    AA123,
    AA124,
    AA125,
    AA126,
    AA127,
    AA128,
    AA129
}
