package com.csr.gaia;

/**
 * Stand-in for the vendor GAIA library (not available): the status and event ids JhsPttConnection
 * uses. Ordinal 0 is a placeholder, so no real event has the id 0.
 */
public class Gaia {

    public enum Status {SUCCESS, NOT_SUPPORTED, FAILED}

    public enum EventId {NONE, DEVICE_STATE_CHANGED, DEBUG_MESSAGE, CHARGER_CONNECTION, USER_ACTION, KEY}

    public static String statusText(Status status) {
        return status == null ? "unknown" : status.name();
    }
}
