package com.obravex.mediasdk.connection;

import java.util.List;

public interface AMRTCDetectCompletionHandler {
    /**
     * @return whether the result was taken
     */
    boolean onDetectComplete(List<AMRTCDetectPublicInfo> publicInfos, List<AMRTCDetectRelayInfo> relayInfos, String localIp);
}
