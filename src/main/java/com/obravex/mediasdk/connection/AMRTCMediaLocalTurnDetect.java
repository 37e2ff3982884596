/*
 * Servers are probed one after another on a single thread named TurnDetect, so a pass can take up
 * to one timeout for each silent server. probe fills the two lists passed in; a bad url, unknown
 * host or timeout is logged, and that server is left out. The handler runs on that thread, not the
 * caller's, and may get empty lists and a null local address.
 */
package com.obravex.mediasdk.connection;

import android.content.Context;

import com.obravex.mediasdk.log.AMRTCLogger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Probes the ICE servers: a STUN Binding Request (RFC 5389) over UDP to each, on a background thread. A server that
 * answers within TIMEOUT_MS gives a relay entry with its round trip, and the XOR-MAPPED-ADDRESS it reports a public
 * entry. The handler then gets both lists, fastest first, and this device's own IPv4 address.
 */
public class AMRTCMediaLocalTurnDetect {
    private static final String TAG = "AMRTCMediaLocalTurnDetect";
    private static final int TIMEOUT_MS = 1000;
    private static final int MAGIC_COOKIE = 0x2112A442;

    private final AMRTCDetectCompletionHandler mHandler;

    public AMRTCMediaLocalTurnDetect(Context context, AMRTCDetectCompletionHandler handler) {
        mHandler = handler;
    }

    public void detectLocalTurnServerWithIceServices(final List<AMRTCIceServer> iceServers) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<AMRTCDetectPublicInfo> publicInfos = new ArrayList<>();
                List<AMRTCDetectRelayInfo> relayInfos = new ArrayList<>();
                for (AMRTCIceServer iceServer : iceServers) {
                    try {
                        probe(iceServer.getUrl(), publicInfos, relayInfos);
                    } catch (Exception e) {
                        AMRTCLogger.warn(TAG, "no answer from " + iceServer.getUrl() + ": " + e);
                    }
                }
                // Sorted ascending by round trip, so index 0 is the fastest; the sort is stable,
                // so ties keep probe order.
                Collections.sort(publicInfos, (a, b) -> Long.compare(a.rtt, b.rtt));
                Collections.sort(relayInfos, (a, b) -> Long.compare(a.rtt, b.rtt));
                mHandler.onDetectComplete(publicInfos, relayInfos, localIp());
            }
        }, "TurnDetect").start();
    }

    private void probe(String url, List<AMRTCDetectPublicInfo> publicInfos, List<AMRTCDetectRelayInfo> relayInfos) throws Exception {
        // "turn:host:port?transport=udp" -> host, port (3478 by default)
        URI uri = URI.create("stun://" + url.substring(url.indexOf(':') + 1));
        // getPort is -1 when the url has none, so "turn:host" is probed on port 3478.
        int port = uri.getPort() > 0 ? uri.getPort() : 3478;
        // A 20-byte STUN header with no attributes: bytes 0–1 hold type 0x0001, a Binding Request;
        // bytes 2–3 hold body length 0; then come the magic cookie at 4 and the transaction id at
        // 8.
        byte[] request = new byte[20];
        request[1] = 0x01;
        putInt(request, 4, MAGIC_COOKIE);
        byte[] transactionId = new byte[12];
        // The random id lets the reply be matched to this request below.
        new Random().nextBytes(transactionId);
        System.arraycopy(transactionId, 0, request, 8, 12);
        try (DatagramSocket socket = new DatagramSocket()) {
            // receive throws after TIMEOUT_MS without a reply; run's catch takes the exception, so
            // a silent server gives neither entry.
            socket.setSoTimeout(TIMEOUT_MS);
            // start is taken before getByName runs, so the round trip includes the name lookup as
            // well as send and wait.
            long start = System.currentTimeMillis();
            socket.send(new DatagramPacket(request, request.length, InetAddress.getByName(uri.getHost()), port));
            byte[] buffer = new byte[512];
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            // Only the first datagram is read; one that fails the checks below ends the probe
            // without a retry.
            socket.receive(response);
            long rtt = System.currentTimeMillis() - start;
            // A Binding Success Response (0x0101) for our transaction
            if (buffer[0] != 0x01 || buffer[1] != 0x01) {
                return;
            }
            for (int i = 0; i < 12; i++) {
                if (buffer[8 + i] != transactionId[i]) {
                    return;
                }
            }
            // The relay entry is added as soon as the reply matches, so a server whose reply
            // carries no IPv4 address still counts as answering.
            relayInfos.add(new AMRTCDetectRelayInfo(url, rtt));
            // The body length comes from bytes 2–3; the loop stops at the end of the body or of
            // the bytes received, whichever comes first.
            int length = ((buffer[2] & 0xff) << 8) | (buffer[3] & 0xff);
            for (int offset = 20; offset + 4 <= 20 + length && offset + 4 <= response.getLength(); ) {
                int type = ((buffer[offset] & 0xff) << 8) | (buffer[offset + 1] & 0xff);
                int attrLength = ((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff);
                // XOR-MAPPED-ADDRESS (0x0020) or MAPPED-ADDRESS (0x0001), IPv4 family
                if ((type == 0x0020 || type == 0x0001) && buffer[offset + 5] == 0x01) {
                    // After the 4-byte attribute header, an IPv4 value has the family at +5, the
                    // port at +6–7 and the address at +8–11; only the address is read.
                    byte[] address = new byte[4];
                    for (int i = 0; i < 4; i++) {
                        // XOR-MAPPED-ADDRESS is unmasked byte by byte with the cookie's bytes,
                        // high byte first (i = 0 shifts by 24); MAPPED-ADDRESS is XORed with 0 and
                        // read as is.
                        address[i] = (byte) (buffer[offset + 8 + i] ^ (type == 0x0020 ? (MAGIC_COOKIE >>> (24 - 8 * i)) : 0));
                    }
                    publicInfos.add(new AMRTCDetectPublicInfo(InetAddress.getByAddress(address).getHostAddress(), url, rtt));
                    // Only the first usable address attribute is kept, so there is at most one
                    // public entry per server.
                    return;
                }
                // Values are padded to four bytes: an 8-byte value and a 5-byte value both advance
                // 4 + 8 = 12.
                offset += 4 + ((attrLength + 3) & ~3);
            }
        }
    }

    /**
     * Writes big-endian: 0x0A0B0C0D becomes 0A, 0B, 0C, 0D at offset..offset+3.
     */
    private static void putInt(byte[] bytes, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            bytes[offset + i] = (byte) (value >>> (24 - 8 * i));
        }
    }

    /**
     * The first IPv4 address of an interface that is up and not loopback, or null.
     */
    private static String localIp() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Down and loopback interfaces are skipped, so a loopback address is never
                // returned.
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // IPv6 addresses are passed over; an interface with only IPv6 yields nothing,
                    // and the search goes on.
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while listing ends the search with null, even if a later interface had
            // an address.
            AMRTCLogger.warn(TAG, "no local address: " + e);
        }
        return null;
    }
}
