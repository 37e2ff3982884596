package com.obravex.mediasdk.connection;

import java.util.List;
import java.util.Map;

/**
 * Receives the stats gathered over a window of samples.
 */
public interface AMRTCStatsGroupListener {

    /**
     * @param mediaStats the send side as JSON
     */
    void onGetStatsGroup(String mediaStats);

    /**
     * @param mediaStats {"recvAudio"|"recvVideo": {ssrc: {key: [samples]}}}
     */
    void onGetStatsReceiveGroup(Map<String, Map<String, Map<String, List<Object>>>> mediaStats, boolean isVideo);
}
