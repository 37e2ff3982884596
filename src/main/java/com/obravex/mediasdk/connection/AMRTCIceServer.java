/*
 * Holds one ICE server's url and login, read through getters or turned into a WebRTC
 * PeerConnection.IceServer.
 */
package com.obravex.mediasdk.connection;

import org.webrtc.PeerConnection;

/**
 * A STUN/TURN server (url like "turn:host:port").
 */
public class AMRTCIceServer {
    private final String url;
    private final String username;
    private final String credential;

    public AMRTCIceServer(String url, String username, String credential) {
        this.url = url;
        this.username = username;
        this.credential = credential;
    }

    public String getUrl() {
        return url;
    }

    public String getUsername() {
        return username;
    }

    public String getCredential() {
        return credential;
    }

    /**
     * A new WebRTC object is built on each call from the same three values.
     */
    public PeerConnection.IceServer convertToWebrtcServer() {
        return new PeerConnection.IceServer(url, username, credential);
    }
}
