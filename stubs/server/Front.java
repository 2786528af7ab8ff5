// Stand-in for the company's web service (not to be had): the web server in front of it on the site.
// Like a web server it takes a path that starts with doubled slashes (the portal's search opens
// FILE_PATH + "/search?..."), as one slash; the JDK server behind it refuses such a request line. It
// passes on one request a connection.
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

class Front {

    private final ServerSocket socket;
    private final int backend;

    Front(int port, int backend) throws IOException {
        this.socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.backend = backend;
        Thread accept = new Thread(this::accept, "web-service-front");
        accept.setDaemon(true);
        accept.start();
    }

    int port() {
        return socket.getLocalPort();
    }

    void stop() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread relay = new Thread(() -> relay(client), "web-service-front-relay");
                relay.setDaemon(true);
                relay.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    /** The request line with its path's leading slashes made one, and Connection: close, then the rest both ways. */
    private void relay(Socket client) {
        try (Socket c = client; Socket server = new Socket(InetAddress.getLoopbackAddress(), backend)) {
            InputStream in = c.getInputStream();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
                line.write(b);
            }
            String request = new String(line.toByteArray(), StandardCharsets.ISO_8859_1).replaceFirst(" //+", " /");
            OutputStream out = server.getOutputStream();
            out.write((request + "\nConnection: close\r\n").getBytes(StandardCharsets.ISO_8859_1));
            Thread upload = new Thread(() -> copy(in, out));
            upload.setDaemon(true);
            upload.start();
            copy(server.getInputStream(), c.getOutputStream());
        } catch (IOException e) {
            // the client or the server went away
        }
    }

    private static void copy(InputStream in, OutputStream out) {
        try {
            in.transferTo(out);
            out.flush();
        } catch (IOException e) {
            // the other side closed
        }
    }
}
