/*
 * Stand-in network for the tests and the start command: the servers the app names can't be had here.
 * stubs/hosts maps their host names to 127.0.0.1 (jdk.net.hosts.file), stubs/servers.p12 holds one
 * certificate naming them all (the JVM trusts it), and http.proxyHost/Port sends the plain-http calls
 * (IP literals included) to the proxy port. This class listens on 80, 443, 8443 (TLS) and the proxy
 * port, reads each HTTP/1.1 request and hands it to the replacement registered for its host.
 * Each replacement server (a Handler) lives beside this file.
 */
package replacement;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.*;

/**
 * Accepts loopback connections on port 80, the proxy port, 443 and 8443, with one daemon thread
 * per listener and one per accepted socket. Each connection's single request is parsed and passed
 * to the Handler registered with route() for its host. The host comes from an absolute request
 * target when a proxy-style URL is sent, otherwise from the Host header, and a ":port" suffix
 * replaces the listening port. start() first closes any sockets that an earlier loaded copy of
 * this class left in a system property.
 */
public final class Servers {
    public static final int PROXY_PORT = 3128;

    public interface Handler {
        Response handle(Request request) throws IOException;
    }

    public static final class Request {
        public String method, path, query = "", host;
        public int port;
        public final Map<String, String> headers = new HashMap<>();
        public byte[] body = new byte[0];

        public String header(String name) { return headers.get(name.toLowerCase(Locale.ROOT)); }

        public Map<String, String> params() {
            Map<String, String> m = decode(query, "&");
            String type = header("content-type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded"))
                m.putAll(decode(new String(body, StandardCharsets.UTF_8), "&"));
            return m;
        }

        public Map<String, String> cookies() {
            String c = header("cookie");
            return c == null ? new HashMap<>() : decode(c.replace(" ", ""), ";");
        }

        private static Map<String, String> decode(String s, String sep) {
            Map<String, String> m = new LinkedHashMap<>();
            for (String kv : s.split(sep)) {
                if (kv.isEmpty()) continue;
                int i = kv.indexOf('=');
                try {
                    m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"),
                            i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
                } catch (IllegalArgumentException | UnsupportedEncodingException e) {
                    m.put(kv.substring(0, Math.max(i, 0)), i < 0 ? "" : kv.substring(i + 1));
                }
            }
            return m;
        }
    }

    public static final class Response {
        public int status = 200;
        public final Map<String, List<String>> headers = new LinkedHashMap<>();
        public byte[] body = new byte[0];

        public static Response html(String text) { return of(200, "text/html; charset=utf-8", text.getBytes(StandardCharsets.UTF_8)); }
        public static Response json(String text) { return of(200, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8)); }
        public static Response of(int status, String type, byte[] body) {
            Response r = new Response();
            r.status = status;
            r.body = body;
            return r.header("Content-Type", type);
        }
        public static Response redirect(String location) {
            Response r = of(302, "text/html", new byte[0]);
            return r.header("Location", location);
        }
        public Response header(String name, String value) {
            headers.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            return this;
        }
    }

    private static final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private static final String SOCKETS = "replacement.sockets";
    private static boolean started;

    private Servers() {}

    /** Registers the replacement for a host name (or an IP literal reached through the proxy). */
    public static void route(String host, Handler handler) { routes.put(host, handler); }

    public static synchronized void start() throws Exception {
        if (started) return;
        started = true;
        SSLContext tls = SSLContext.getInstance("TLS");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File("stubs/servers.p12"))) {
            ks.load(in, "stubpass".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "stubpass".toCharArray());
        tls.init(kmf.getKeyManagers(), null, null);
        // A test class with a Robolectric configuration of its own runs in a new sandbox, which loads this
        // class again: the copy started last closes the earlier copy's sockets and serves with its own routes.
        @SuppressWarnings("unchecked")
        List<ServerSocket> earlier = (List<ServerSocket>) System.getProperties().get(SOCKETS);
        if (earlier != null) for (ServerSocket s : earlier) s.close();
        List<ServerSocket> sockets = new ArrayList<>();
        sockets.add(listen(new ServerSocket(80, 50, InetAddress.getLoopbackAddress()), 80));
        sockets.add(listen(new ServerSocket(PROXY_PORT, 50, InetAddress.getLoopbackAddress()), 80));
        sockets.add(listen(tls.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getLoopbackAddress()), 443));
        sockets.add(listen(tls.getServerSocketFactory().createServerSocket(8443, 50, InetAddress.getLoopbackAddress()), 8443));
        System.getProperties().put(SOCKETS, sockets);
    }

    private static ServerSocket listen(ServerSocket server, int port) {
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    Thread w = new Thread(() -> serve(s, port));
                    w.setDaemon(true);
                    w.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "replacement-" + server.getLocalPort());
        t.setDaemon(true);
        t.start();
        return server;
    }

    private static void serve(Socket s, int port) {
        try (Socket socket = s) {
            socket.setSoTimeout(20000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                Request r = new Request();
                String[] parts = line.split(" ");
                r.method = parts[0];
                String target = parts[1];
                r.port = port;
                while (!(line = readLine(in)).isEmpty()) {
                    int i = line.indexOf(':');
                    r.headers.put(line.substring(0, i).trim().toLowerCase(Locale.ROOT), line.substring(i + 1).trim());
                }
                String host = r.header("host");
                if (target.startsWith("http://") || target.startsWith("https://")) {
                    URI uri = URI.create(target);
                    host = uri.getHost();
                    if (uri.getPort() > 0) r.port = uri.getPort();
                    target = uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
                }
                if (host != null && host.contains(":")) {
                    r.port = Integer.parseInt(host.substring(host.indexOf(':') + 1));
                    host = host.substring(0, host.indexOf(':'));
                }
                r.host = host;
                int q = target.indexOf('?');
                r.path = q < 0 ? target : target.substring(0, q);
                if (q >= 0) r.query = target.substring(q + 1);
                String length = r.header("content-length");
                if (length != null) {
                    r.body = new byte[Integer.parseInt(length)];
                    new DataInputStream(in).readFully(r.body);
                }
                Handler h = host == null ? null : routes.get(host);
                Response resp;
                try {
                    resp = h == null ? Response.of(502, "text/plain", ("no route to " + host).getBytes()) : h.handle(r);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    resp = Response.of(500, "text/plain", String.valueOf(e).getBytes());
                }
                StringBuilder head = new StringBuilder("HTTP/1.1 " + resp.status + " X\r\n");
                for (Map.Entry<String, List<String>> e : resp.headers.entrySet())
                    for (String v : e.getValue()) head.append(e.getKey()).append(": ").append(v).append("\r\n");
                // Each connection carries one request: every reply says Connection: close and the
                // socket closes after it. A request body is read only by its Content-Length, so a
                // chunked body is not read, unlike a general HTTP/1.1 server, which keeps
                // connections open and accepts chunked bodies.
                head.append("Content-Length: ").append(resp.body.length).append("\r\nConnection: close\r\n\r\n");
                out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
                out.write(resp.body);
                out.flush();
                return;
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') if (c != '\r') b.write(c);
        return c == -1 && b.size() == 0 ? null : b.toString("ISO-8859-1");
    }
}
