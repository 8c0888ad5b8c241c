/*
 * Stand-in for the card issuer's ACS (access control server), which can't be had here. It serves
 * HTTPS on localhost with the self-signed key in stubs/acs/acs.p12 and echoes each POST to
 * /challenge: 200, the request's own body, and a fresh v-c-correlation-id header. Any other
 * request gets 404. The reply is written by hand so that the header name keeps its lower case.
 * Start it from the repo root: java stubs/acs/AcsServer.java 8443 (0 takes a free port).
 */
package acs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class AcsServer {

    private static final String KEY_STORE = "stubs/acs/acs.p12";
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final SSLServerSocket server;
    private final ExecutorService workers = Executors.newCachedThreadPool();

    public AcsServer(int port) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        server = (SSLServerSocket) context.getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws Exception {
        AcsServer acs = new AcsServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        acs.start();
        System.out.println("ACS stand-in on https://localhost:" + acs.getPort() + "/challenge");
    }

    public void start() {
        new Thread(this::accept, "acs-accept").start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
        workers.shutdownNow();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                workers.execute(() -> answer(socket));
            } catch (IOException e) {
                // stop() closed the socket.
            }
        }
    }

    private void answer(Socket socket) {
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String[] request = readLine(in).split(" ");
            int length = 0;
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                    length = Integer.parseInt(line.substring(colon + 1).trim());
                }
            }
            byte[] body = in.readNBytes(length);
            OutputStream out = socket.getOutputStream();
            if (request[0].equals("POST") && request[1].equals("/challenge")) {
                reply(out, "200 OK", "Content-Type: application/json\r\nv-c-correlation-id: " + UUID.randomUUID() + "\r\n", body);
            } else {
                reply(out, "404 Not Found", "", new byte[0]);
            }
        } catch (IOException e) {
            System.err.println("ACS stand-in: " + e);
        }
    }

    private static void reply(OutputStream out, String status, String headers, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + status + "\r\n" + headers + "Content-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    // Reads one header line without its CRLF; "" at the blank line or at the end of the stream.
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }
}
