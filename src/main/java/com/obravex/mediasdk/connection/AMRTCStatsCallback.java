package com.obravex.mediasdk.connection;

public interface AMRTCStatsCallback {
    /**
     * @param reports null when success is false
     */
    void onCompleted(boolean success, AMRTCStatsReport[] reports);
}
