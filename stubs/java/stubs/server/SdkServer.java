// Stand-in for the SDK's own backend (the server behind the wy_base_url setting), part 1: the
// HTTP server; SdkBackend does the work of the endpoints.
package stubs.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A small HTTP/1.1 server on 127.0.0.1, one thread per connection, taking form-encoded POSTs and
 * answering JSON. Built on ServerSocket so that it runs inside Robolectric's sandbox.
 */
public final class SdkServer {

    private final ServerSocket serverSocket;
    private final SdkBackend backend;
    private final List<String> requests = new ArrayList<>();

    private SdkServer(ServerSocket serverSocket) {
        this.serverSocket = serverSocket;
        this.backend = new SdkBackend(baseUrl());
    }

    /**
     * Starts a server on that port of 127.0.0.1 (0 = a free port).
     */
    public static SdkServer start(int port) {
        final SdkServer server;
        try {
            server = new SdkServer(new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Thread acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                server.acceptLoop();
            }
        }, "SdkServer-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
        System.out.println("SdkServer: listening on " + server.baseUrl());
        return server;
    }

    /** "http://127.0.0.1:<port>/", what the SDK's base URL must be. */
    public String baseUrl() {
        return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/";
    }

    /** The last code sent to that phone, null when none. */
    public String lastCode(String phone) {
        return backend.lastCode(phone);
    }

    /** Marks the order paid, as the payment provider's notice would. */
    public void markPaid(String orderId) {
        backend.markPaid(orderId);
    }

    /** Whether logins ask for a phone binding while none is bound, and whether it is forced. */
    public void setMobileAction(boolean on, boolean force) {
        backend.setMobileAction(on, force);
    }

    /** Whether logins ask for real-name registration until done, and whether it is forced. */
    public void setRealNameAction(boolean on, boolean force) {
        backend.setRealNameAction(on, force);
    }

    /** When set, init answers fail. */
    public void setFailInit(boolean fail) {
        backend.setFailInit(fail);
    }

    /** When off, new orders' web pay methods come without an order URL. */
    public void setOrderUrls(boolean on) {
        backend.setOrderUrls(on);
    }

    /** The login methods init offers, in order (e.g. "guest", "register", "mobile", "google"). */
    public void setLoginMethods(String... types) {
        backend.setLoginMethods(types);
    }

    /** The paths received so far, oldest first. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            final Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                return;
            }
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    serve(socket);
                }
            }, "SdkServer-connection");
            thread.setDaemon(true);
            thread.start();
        }
    }

    /** Answers the requests of one connection until the client closes it. */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                String requestLine = readLine(in);
                if (requestLine == null || requestLine.isEmpty()) {
                    return;
                }
                String[] parts = requestLine.split(" ");
                if (parts.length < 2) {
                    return;
                }
                // Only Content-Length sets the body size here. A chunked request body, which
                // HTTP/1.1 requires a server to accept, is never read as a body, so its bytes are
                // taken as the next request line.
                int contentLength = 0;
                boolean close = false;
                String line;
                while ((line = readLine(in)) != null && !line.isEmpty()) {
                    int colon = line.indexOf(':');
                    if (colon <= 0) {
                        continue;
                    }
                    String name = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                    String value = line.substring(colon + 1).trim();
                    if (name.equals("content-length")) {
                        contentLength = Integer.parseInt(value);
                    } else if (name.equals("connection") && value.equalsIgnoreCase("close")) {
                        close = true;
                    }
                }
                byte[] body = readBytes(in, contentLength);
                handle(parts[0], parts[1], new String(body, StandardCharsets.UTF_8), out);
                if (close) {
                    return;
                }
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private void handle(String method, String target, String body, OutputStream out) throws IOException {
        String path = target;
        String query = "";
        int q = target.indexOf('?');
        if (q >= 0) {
            path = target.substring(0, q);
            query = target.substring(q + 1);
        }
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        synchronized (requests) {
            requests.add(path);
        }
        Map<String, String> params = parseForm(query);
        params.putAll(parseForm(body));
        if (method.equals("GET") && path.equals("pay/h5")) {
            respond(out, 200, "text/html; charset=utf-8", backend.payPage(params.get("order_id")));
        } else if (method.equals("POST") && backend.handles(path)) {
            respond(out, 200, "application/json; charset=utf-8", backend.handle(path, params).toString());
        } else {
            respond(out, 404, "application/json; charset=utf-8",
                    "{\"status\":\"fail\",\"errmsg\":\"no such endpoint: " + path + "\"}");
        }
    }

    private static void respond(OutputStream out, int code, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + code + (code == 200 ? " OK" : " Not Found") + "\r\n"
                + "Content-Type: " + contentType + "\r\n"
                + "Content-Length: " + bytes.length + "\r\n"
                + "\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }

    private static Map<String, String> parseForm(String form) throws UnsupportedEncodingException {
        Map<String, String> params = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }

    /** One header line without its CRLF; null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            if (b == '\n') {
                break;
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        if (b == -1 && line.size() == 0) {
            return null;
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static byte[] readBytes(InputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        int read = 0;
        while (read < length) {
            int n = in.read(bytes, read, length - read);
            if (n == -1) {
                throw new IOException("body ended early");
            }
            read += n;
        }
        return bytes;
    }
}
