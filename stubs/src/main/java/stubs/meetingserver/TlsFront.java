package stubs.meetingserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The meeting domain's TLS side, part of the meeting server stand-in: it takes TLS connections on its own port with
 * the stand-in's self-signed certificate for 127.0.0.1 ({@link #KEY_STORE}, which the tests' JVM trusts through
 * javax.net.ssl.trustStore) and pipes each one to the plain WebSocket port. A join with secureTransport true reaches
 * the status WebSocket through it.
 */
final class TlsFront {
    static final String KEY_STORE = "meetingserver.p12";
    private static final char[] PASSWORD = "meetingserver".toCharArray();

    private final ServerSocket socket;
    private final List<Socket> open = new ArrayList<>();

    TlsFront(int plainPort) throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = TlsFront.class.getResourceAsStream(KEY_STORE)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        socket = tls.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket client = socket.accept();
                    Socket plain = new Socket("127.0.0.1", plainPort);
                    synchronized (open) {
                        open.add(client);
                        open.add(plain);
                    }
                    pipe(client, plain);
                    pipe(plain, client);
                }
            } catch (IOException closed) {
                // stop() closed the port
            }
        }, "meeting-server-tls");
        accept.setDaemon(true);
        accept.start();
    }

    int getPort() {
        return socket.getLocalPort();
    }

    /** Copies from one socket to the other until either ends, then closes both. */
    private void pipe(Socket from, Socket to) {
        Thread copy = new Thread(() -> {
            byte[] buffer = new byte[8192];
            try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    out.flush();
                }
            } catch (IOException ended) {
                // either side went away
            } finally {
                close(from);
                close(to);
            }
        }, "meeting-server-tls-pipe");
        copy.setDaemon(true);
        copy.start();
    }

    private void close(Socket s) {
        synchronized (open) {
            open.remove(s);
        }
        try {
            s.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    void stop() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
        List<Socket> left;
        synchronized (open) {
            left = new ArrayList<>(open);
        }
        for (Socket s : left) {
            close(s);
        }
    }
}
