package com.obravex.mediasdk.connection;

/**
 * Client: the media connection starts signalling with its own offer; Server: the server does.
 */
public enum AMRTCMediaConnectionMode {
    AMRTCMediaConnectionModeClient,
    AMRTCMediaConnectionModeServer
}
