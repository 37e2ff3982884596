/*
 * Receives each AMRTCStats sample as a collector delivers it.
 */
package com.obravex.mediasdk.connection;

public interface AMRTCStatsCollectorCallback {
    void onStatsDelivered(AMRTCStats stats);
}
