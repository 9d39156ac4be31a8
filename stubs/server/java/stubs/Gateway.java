/*
 * Stand-in for the home gateway: answers SSDP searches and serves the gateway web services (MWS:
 * probe, version, remote keys, goto and watch). It runs on loopback only (127.0.0.1).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The home gateway: an SSDP responder on UDP 127.0.0.1:{@link #SSDP_PORT} and the MWS HTTP server on
 * 127.0.0.1:{@link #MWS_PORT}. It keeps, in order, what it was asked to do.
 */
public class Gateway {
    public static final String HOST = "127.0.0.1";
    public static final int SSDP_PORT = 11900;
    public static final int MWS_PORT = 18081;
    /** The gateway's id, as the portal lists it (device internalID). */
    public static final String ID = "001122334455";
    public static final String UUID = "1acd26b0-6c19-4dee-8000-" + ID;
    public static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:Basic:1";
    /** Software version; the app turns single-key mode on when it is >= its UseSingleRemoteKeyVersion. */
    public static final String SW_VERSION = "2.4";
    /** mws_error_code answered to a request that lacks its parameter. */
    private static final int ERROR_BAD_REQUEST = 2;
    /** mws_error_code answered to keys, goto and watch while remote control is locked. */
    private static final int ERROR_NOT_AUTHORIZED = 15;

    private static Gateway s_instance;

    private final List<String> _received = new ArrayList<String>();
    private String _lastWatch;
    private volatile boolean _locked;

    /** Starts the gateway once; later calls return the running one. */
    public static synchronized Gateway start() throws IOException {
        if (s_instance == null) {
            Gateway gateway = new Gateway();
            gateway.startSsdp();
            gateway.startMws();
            s_instance = gateway;
        }
        return s_instance;
    }

    /** What the gateway was sent, oldest first: "key menu", "goto guide", "watch channel 5.0"... */
    public List<String> received() {
        synchronized (_received) {
            return new ArrayList<String>(_received);
        }
    }

    /** The last watch request ("channel 5.0", "recording 123 bookmark"), or null. */
    public String lastWatch() {
        synchronized (_received) {
            return _lastWatch;
        }
    }

    /** Locks or unlocks remote control on the gateway, as its owner can; a locked gateway refuses commands. */
    public void lock(boolean locked) {
        _locked = locked;
    }

    private void record(String entry) {
        synchronized (_received) {
            _received.add(entry);
            if (entry.startsWith("watch ")) {
                _lastWatch = entry.substring(6);
            }
        }
        System.out.println("Gateway: " + entry);
    }

    private void startSsdp() throws IOException {
        final DatagramSocket socket = new DatagramSocket(new InetSocketAddress(HOST, SSDP_PORT));
        Thread thread = new Thread("gateway-ssdp") {
            @Override
            public void run() {
                byte[] buf = new byte[2048];
                while (true) {
                    try {
                        DatagramPacket packet = new DatagramPacket(buf, buf.length);
                        socket.receive(packet);
                        byte[] reply = searchReply(new String(packet.getData(), 0, packet.getLength(), "UTF-8"));
                        if (reply != null) {
                            socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                        }
                    } catch (IOException e) {
                        System.out.println("Gateway: SSDP " + e);
                    }
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    /** The unicast answer to an M-SEARCH for this device, or null for anything else. */
    static byte[] searchReply(String message) throws IOException {
        String[] lines = message.split("\r\n");
        if (!lines[0].trim().equals("M-SEARCH * HTTP/1.1")) {
            return null;
        }
        Map<String, String> headers = new HashMap<String, String>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                headers.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT), lines[i].substring(colon + 1).trim());
            }
        }
        String st = headers.get("st");
        if (!"\"ssdp:discover\"".equals(headers.get("man")) || st == null
                || !(st.equals(DEVICE_TYPE) || st.equals("ssdp:all") || st.equals("upnp:rootdevice"))) {
            return null;
        }
        System.out.println("Gateway: M-SEARCH " + st);
        return ("HTTP/1.1 200 OK\r\n"
                + "Cache-Control: max-age=1800\r\n"
                + "EXT:\r\n"
                + "Location: http://" + HOST + ":" + MWS_PORT + "/desc.xml\r\n"
                + "Server: Linux/3.0 UPnP/1.0 Gateway/" + SW_VERSION + "\r\n"
                + "ST: " + st + "\r\n"
                + "USN: uuid:" + UUID + "::upnp:rootdevice\r\n"
                + "\r\n").getBytes("UTF-8");
    }

    private void startMws() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(HOST, MWS_PORT), 0);
        server.createContext("/", new com.sun.net.httpserver.HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        boolean post = exchange.getRequestMethod().equals("POST");
        if (path.equals("/desc.xml")) {
            send(exchange, 200, "text/xml", "<?xml version=\"1.0\"?>\n"
                    + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
                    + "<device><deviceType>" + DEVICE_TYPE + "</deviceType><friendlyName>Home gateway</friendlyName>"
                    + "<UDN>uuid:" + UUID + "</UDN></device></root>\n");
        } else if (path.equals("/mws/test") && !post) {
            send(exchange, 200, "application/json", "{\"entity\":{\"mws_version\":\"1.0\",\"mws_implementation\":\"gateway\","
                    + "\"mws_title\":\"Home gateway\",\"mws_uri\":\"http://" + HOST + ":" + MWS_PORT + "/mws\"}}");
        } else if (path.equals("/mws/version") && !post) {
            send(exchange, 200, "application/json", "{\"entity\":{\"sw_version\":\"" + SW_VERSION + "\"}}");
        } else if ((path.equals("/mws/key") || path.equals("/mws/goto")) && post) {
            String name = path.substring(5);
            String value = form(body(exchange)).get(name);
            sendResult(exchange, value == null || value.length() == 0 ? null : name + " " + value);
        } else if (path.equals("/mws/watch") && post) {
            // The app sends the same form as query and body; a recording's URL adds play_from_bookmark.
            String body = body(exchange);
            Map<String, String> form = form(body.length() > 0 ? body : query);
            String kind = form.containsKey("channel") ? "channel" : form.containsKey("recording") ? "recording" : null;
            String entry = null;
            if (kind != null && form.get(kind).length() > 0) {
                entry = "watch " + kind + " " + form.get(kind)
                        + (query != null && query.contains("play_from_bookmark=true") ? " bookmark" : "");
            }
            sendResult(exchange, entry);
        } else {
            send(exchange, path.matches("/mws/(test|version|key|goto|watch)") ? 405 : 404, "text/plain", "");
        }
    }

    /** Records a well-formed request and answers {}, or answers the MWS error form (locked, or bad request). */
    private void sendResult(HttpExchange exchange, String entry) throws IOException {
        if (_locked) {
            System.out.println("Gateway: locked, refused " + exchange.getRequestURI());
            send(exchange, 200, "application/json", "{\"error\":{\"mws_error_code\":" + ERROR_NOT_AUTHORIZED + "}}");
        } else if (entry != null) {
            record(entry);
            send(exchange, 200, "application/json", "{}");
        } else {
            System.out.println("Gateway: bad request " + exchange.getRequestURI());
            send(exchange, 200, "application/json", "{\"error\":{\"mws_error_code\":" + ERROR_BAD_REQUEST + "}}");
        }
    }

    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> result = new HashMap<String, String>();
        if (text != null) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    result.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return result;
    }

    private static String body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
