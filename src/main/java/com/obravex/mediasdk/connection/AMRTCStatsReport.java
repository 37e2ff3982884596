/*
 * Holder for one stats report: id, type, timestamp and its values, each value a name with a string
 * value.
 */
package com.obravex.mediasdk.connection;

/**
 * A WebRTC stats report as handed to the SDK's callers.
 */
public class AMRTCStatsReport {
    public final String id;
    public final String type;
    public final double timestamp;
    /**
     * The array is stored as passed, so later writes to it by the creator show here.
     */
    public final AMRTCValue[] values;

    public AMRTCStatsReport(String id, String type, double timestamp, AMRTCValue[] values) {
        this.id = id;
        this.type = type;
        this.timestamp = timestamp;
        this.values = values;
    }

    public static class AMRTCValue {
        public final String name;
        public final String value;

        public AMRTCValue(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }
}
