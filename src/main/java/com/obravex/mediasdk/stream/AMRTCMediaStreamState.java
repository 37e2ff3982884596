/*
 * The stream states passed to onMediaStreamChange; creation success is the only one.
 */
package com.obravex.mediasdk.stream;

/**
 * 流状态
 */
public enum AMRTCMediaStreamState {
    AMRTCMediaStreamStateCreateSuccess
}
