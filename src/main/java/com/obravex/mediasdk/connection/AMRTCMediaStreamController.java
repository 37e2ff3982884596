package com.obravex.mediasdk.connection;

/**
 * Decides the video state of a remote stream once its media arrives.
 */
public interface AMRTCMediaStreamController {

    boolean shouldDisableVideo(String streamId);

    /**
     * @param status the video state about to be applied
     * @return whether to apply and signal it
     */
    boolean shouldModifyAddedStream(String streamId, boolean status);
}
