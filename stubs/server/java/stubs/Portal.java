/*
 * Stand-in for the TV provider's portal, run on loopback only (127.0.0.1:18080) inside the test JVM
 * and by the start command. It answers what the app asks of the portal: provider list, version
 * check, web and pairing sign-in, the RCC message service (account, line-up, DVR of the account's
 * gateway, sync, nickname), guide and on-demand databases, rentals, on-network, phone management,
 * recommendations, app catalogue, web tabs, images, reports and the watch proxy. Its data comes
 * from stubs/data (portal.json, guide.sql, vod.sql); what requests change is kept until reset().
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class Portal {
    public static final int PORT = 18080;
    public static final String BASE = "http://127.0.0.1:" + PORT;

    private static final String[] TV_RATINGS = {null, "TV-Y", "TV-Y7", "TV-G", "TV-PG", "TV-14", "TV-MA"};
    private static final String[] MPAA_RATINGS = {null, "G", "PG", "PG-13", "R", "NC-17"};
    private static final String[] STARS = {null, "1.0", "1.5", "2.0", "2.5", "3.0", "3.5", "4.0"};

    private static Portal s_instance;

    /** One account of the data, with the state requests change. */
    public static class Account {
        public String user, password, id, mso;
        /** The account's home network (address/prefix length): callers there are in home. */
        public String homeNetwork;
        public final Map<String, String> settings = new LinkedHashMap<String, String>();
        public final Device device = new Device();
        /** The account's other media players, without a DVR, showing the gateway's line-up. */
        public final List<Device> players = new ArrayList<Device>();
        public final List<MobileDevice> mobileDevices = new ArrayList<MobileDevice>();
        public final Map<String, Rental> rentals = new LinkedHashMap<String, Rental>();
        public final List<String> subscriptions = new ArrayList<String>();
        public int deviceOperations;
    }

    /** The account's home gateway device: line-up, favourites, DVR defaults, series and recordings. */
    public static class Device {
        public String id, nickname, finderId;
        public final List<Integer> lineup = new ArrayList<Integer>();
        public final Set<Integer> hidden = new HashSet<Integer>();
        public final Set<Integer> favorites = new LinkedHashSet<Integer>();
        public final Map<String, String> dvrDefaults = new LinkedHashMap<String, String>();
        public final Map<String, Series> series = new LinkedHashMap<String, Series>();
        public final Map<String, Recording> recordings = new LinkedHashMap<String, Recording>();
    }

    public static class Recording {
        public String id, seriesId;
        public Databases.Showing showing;
        public int startOffset, endOffset, keep;
        public boolean stopped;

        public long start() { return showing.start + startOffset * 60L; }
        public long end() { return showing.end + endOffset * 60L; }
        public String status(long now) {
            return stopped || end() <= now ? "recorded" : start() <= now ? "recording" : "scheduled";
        }
    }

    public static class Series {
        public String id;
        public Databases.Showing showing;
        public int startOffset, endOffset, keep, priority, limit, days, windowStart, windowEnd;
        public boolean repeats;
    }

    public static class MobileDevice {
        public String id, uuid, nickname, type;
        public boolean entitled;
    }

    public static class Rental {
        public String assetId, paid, pid;
        public int position;
        public long expires;
    }

    /** An RCC message as received. */
    public static class Message {
        public final String user, to, subject, body;

        Message(String user, String to, String subject, String body) {
            this.user = user;
            this.to = to;
            this.subject = subject;
            this.body = body;
        }
    }

    private static class Token {
        Account account;
        String token;
    }

    private static class Reply {
        int status;
        String type = "text/plain; charset=utf-8";
        byte[] body = new byte[0];
        final Map<String, String> headers = new LinkedHashMap<String, String>();

        Reply(int status, String type, String body) {
            this.status = status;
            if (type != null) {
                this.type = type;
            }
            if (body != null) {
                this.body = body.getBytes(StandardCharsets.UTF_8);
            }
        }
    }

    public final Databases db;
    private final File _dir;
    private final long _started;
    private final String _lastModified;
    private final SecureRandom _random = new SecureRandom();
    private JSONObject _data;
    private int _nextId;
    private int _wrongChecksums;
    private int _tuners, _disk, _maxPhones, _maxPhoneChanges;
    private final Map<String, Account> _accounts = new LinkedHashMap<String, Account>();
    private final List<String> _disabledVersions = new ArrayList<String>();
    private final List<Message> _messages = new ArrayList<Message>();
    private final List<String> _reports = new ArrayList<String>();
    private final List<String> _requests = new ArrayList<String>();
    private final Map<String, Account> _sessions = new HashMap<String, Account>();
    private final Map<String, Token> _tokens = new HashMap<String, Token>();
    private final Map<String, String> _agentTypes = new HashMap<String, String>();

    public static synchronized Portal start() {
        if (s_instance == null) {
            try {
                s_instance = new Portal(new File(System.getProperty("stubs.data", "stubs/data")));
            } catch (Exception e) {
                throw new IllegalStateException("The portal stand-in did not start", e);
            }
        }
        return s_instance;
    }

    public static synchronized Portal instance() {
        return s_instance;
    }

    private Portal(File dir) throws Exception {
        _dir = dir;
        _started = System.currentTimeMillis();
        _lastModified = httpDate(_started);
        db = new Databases(dir, _started / 1000);
        reset();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", this::exchange);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "portal");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        System.out.println("portal listening on " + BASE);
    }

    // ---- API for tests

    /** Reloads accounts, line-ups, recordings, rentals and devices from the data; forgets messages. */
    public synchronized void reset() throws Exception {
        String text = new String(Files.readAllBytes(new File(_dir, "portal.json").toPath()), StandardCharsets.UTF_8);
        _data = new JSONObject(text.replace("${portal}", BASE));
        _accounts.clear();
        _sessions.clear();
        _tokens.clear();
        _messages.clear();
        _reports.clear();
        _requests.clear();
        _disabledVersions.clear();
        _nextId = 1000;
        _wrongChecksums = 0;
        JSONObject limits = _data.getJSONObject("limits");
        _tuners = limits.getInt("tuners");
        _disk = limits.getInt("recordings");
        _maxPhones = limits.getInt("entitled_devices");
        _maxPhoneChanges = limits.getInt("device_operations");
        JSONArray disabled = _data.getJSONArray("disabled_versions");
        for (int i = 0; i < disabled.length(); i++) {
            _disabledVersions.add(disabled.getString(i));
        }
        long now = System.currentTimeMillis() / 1000;
        JSONArray accounts = _data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject o = accounts.getJSONObject(i);
            Account a = new Account();
            a.user = o.getString("user");
            a.password = o.getString("password");
            a.id = o.getString("id");
            a.mso = o.getString("mso");
            a.homeNetwork = o.getString("home_network");
            _accounts.put(a.user, a);
            putAll(a.settings, _data.getJSONObject("settings"));
            if (o.has("settings")) {
                putAll(a.settings, o.getJSONObject("settings"));
            }
            JSONObject d = o.getJSONObject("device");
            Device g = a.device;
            g.id = d.getString("id");
            g.nickname = d.getString("nickname");
            g.finderId = d.getString("finder_id");
            addInts(g.lineup, d.getJSONArray("lineup"));
            addInts(g.hidden, d.getJSONArray("hidden"));
            addInts(g.favorites, d.getJSONArray("favorites"));
            putAll(g.dvrDefaults, d.getJSONObject("dvr_defaults"));
            JSONArray list = d.getJSONArray("series");
            for (int j = 0; j < list.length(); j++) {
                JSONObject s = list.getJSONObject(j);
                Series series = newSeries(g, db.showingAt(s.getInt("station"), db.base + s.getInt("at") * 60L));
                for (Databases.Showing episode : episodes(g, series, now)) {
                    newRecording(g, episode, series);
                }
            }
            list = d.getJSONArray("recordings");
            for (int j = 0; j < list.length(); j++) {
                JSONObject r = list.getJSONObject(j);
                Recording rec = newRecording(g, db.showingAt(r.getInt("station"), db.base + r.getInt("at") * 60L), null);
                rec.keep = r.optInt("keep", rec.keep);
            }
            JSONArray players = o.optJSONArray("players");
            for (int j = 0; players != null && j < players.length(); j++) {
                Device player = new Device();
                player.id = players.getJSONObject(j).getString("id");
                player.nickname = players.getJSONObject(j).getString("nickname");
                player.finderId = players.getJSONObject(j).getString("finder_id");
                player.lineup.addAll(g.lineup);
                a.players.add(player);
            }
            list = o.getJSONArray("mobiledevices");
            for (int j = 0; j < list.length(); j++) {
                JSONObject m = list.getJSONObject(j);
                MobileDevice md = new MobileDevice();
                md.id = "MD" + _nextId++;
                md.uuid = m.getString("uuid");
                md.nickname = m.optString("nickname", null);
                md.type = m.getString("type");
                md.entitled = m.getBoolean("entitled");
                a.mobileDevices.add(md);
            }
            a.deviceOperations = o.optInt("device_operations");
            list = o.getJSONArray("rentals");
            for (int j = 0; j < list.length(); j++) {
                JSONObject r = list.getJSONObject(j);
                Databases.Asset asset = db.assets.get(r.getString("assetid"));
                addRental(a, asset, db.base + r.getInt("expires") * 60L).position = r.optInt("position");
            }
            list = o.getJSONArray("subscriptions");
            for (int j = 0; j < list.length(); j++) {
                a.subscriptions.add(list.getString(j));
            }
        }
    }

    public synchronized Account account(String user) {
        return _accounts.get(user);
    }

    /** The RCC messages received since the start or the last reset. */
    public synchronized List<Message> messages() {
        return new ArrayList<Message>(_messages);
    }

    /** Reports received (linear and on-demand activity, proxied watch requests), one line each. */
    public synchronized List<String> reports() {
        return new ArrayList<String>(_reports);
    }

    /** The requests received (method and address), one line each. */
    public synchronized List<String> requests() {
        return new ArrayList<String>(_requests);
    }

    /** Makes the version check answer 403 for this id (versionName_versionCode_package_android). */
    public synchronized void disableVersion(String id) {
        _disabledVersions.add(id);
    }

    /** Shows or hides a station of the account's gateway line-up (seen on the next line-up request). */
    public synchronized void setStationVisible(String user, int station, boolean visible) {
        Device g = _accounts.get(user).device;
        if (visible) {
            g.hidden.remove(station);
        } else {
            g.hidden.add(station);
        }
    }

    /** Adds a station to the account's gateway line-up or takes it out (seen on the next account and line-up requests). */
    public synchronized void setStationInLineup(String user, int station, boolean in) {
        List<Integer> lineup = _accounts.get(user).device.lineup;
        lineup.remove(Integer.valueOf(station));
        if (in) {
            lineup.add(station);
        }
    }

    /** The next encrypted guide answer carries a wrong checksum; each call spoils one more answer. */
    public synchronized void corruptNextGuideChecksum() {
        _wrongChecksums++;
    }

    // ---- HTTP

    private void exchange(HttpExchange x) {
        Reply reply;
        String note = "";
        try {
            byte[] body = x.getRequestBody().readAllBytes();
            Object[] result = dispatch(x, new String(body, StandardCharsets.UTF_8));
            reply = (Reply) result[0];
            note = (String) result[1];
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, null, String.valueOf(e));
        }
        System.out.println("portal " + x.getRequestMethod() + " " + x.getRequestURI() + " -> " + reply.status
                + (note.length() > 0 ? " " + note : ""));
        try {
            for (Map.Entry<String, String> h : reply.headers.entrySet()) {
                x.getResponseHeaders().set(h.getKey(), h.getValue());
            }
            x.getResponseHeaders().set("Content-Type", reply.type);
            boolean empty = reply.body.length == 0;
            x.sendResponseHeaders(reply.status, empty ? -1 : reply.body.length);
            if (!empty) {
                OutputStream out = x.getResponseBody();
                out.write(reply.body);
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            x.close();
        }
    }

    /** Returns the reply and a note for the log line. */
    private synchronized Object[] dispatch(HttpExchange x, String body) throws Exception {
        String path = x.getRequestURI().getPath();
        _requests.add(x.getRequestMethod() + " " + x.getRequestURI());
        Map<String, String> q = params(x.getRequestURI().getRawQuery());
        if ("POST".equals(x.getRequestMethod()) && (path.equals("/weblogin") || path.equals("/pair"))) {
            q.putAll(params(body));
        }
        long now = System.currentTimeMillis() / 1000;

        // No account needed
        if (path.equals("/providers/1")) {
            return done(json(_data.getJSONArray("providers").toString()), "");
        } else if (path.equals("/appvalid")) {
            String id = q.get("id");
            return done(new Reply(_disabledVersions.contains(id) ? 403 : 200, null, null), id);
        } else if (path.equals("/weblogin") || path.equals("/pair")) {
            return done(signIn(path, q, "POST".equals(x.getRequestMethod())), q.get("username"));
        } else if (path.startsWith("/weblogin/done")) {
            return done(html("Signed in", "You are signed in; return to the app."), "");
        } else if (path.startsWith("/help")) {
            return done(html("Help", "Stub Cable help: " + path), "");
        } else if (path.startsWith("/tabs/")) {
            JSONArray tabs = _data.getJSONArray("webtabs");
            for (int i = 0; i < tabs.length(); i++) {
                JSONObject tab = tabs.getJSONObject(i);
                if (tab.getString("path").equals(BASE + path)) {
                    return done(html(tab.getString("name"), tab.getString("text")), "");
                }
            }
            return done(new Reply(404, null, "no such tab"), "");
        } else if (path.startsWith("/images/") || (path.startsWith("/apps/") && path.endsWith(".png"))) {
            return done(png(q.containsKey("id") ? q.get("id") : path), "");
        } else if (path.equals("/apps/ProvidersDataConfig.json")) {
            return done(json(_data.getJSONObject("apps").toString()), "");
        } else if (path.equals("/reco/mostpopular/1")) {
            return done(mostPopular(now), q.get("country_code"));
        } else if (path.equals("/reco/morelikethis/1")) {
            return done(moreLikeThis(q.get("correlation_id"), now), q.get("correlation_id"));
        } else if (path.startsWith("/stream/") || path.startsWith("/vod/stream/")) {
            return done(playlist(path, q, now), q.get("account"));
        }

        Account a = authenticate(x);
        if (a == null) {
            return done(new Reply(401, null, "not authorized"), "");
        }
        String uuid = x.getRequestHeaders().getFirst("ARRIS_UUID");
        if (path.equals("/rcc/1")) {
            return rcc(a, body, now);
        } else if (path.equals("/guide")) {
            if (!String.valueOf(q.get("D_CMAPID")).equals(a.settings.get("guide.identifier"))) {
                return done(new Reply(404, null, "unknown channel map"), a.user);
            }
            boolean wrong = _wrongChecksums > 0 && a.settings.containsKey("cmap.decrypt.key1");
            _wrongChecksums -= wrong ? 1 : 0;
            return done(file("epg.sqlite", db.guide, a, wrong), a.user + (wrong ? " wrong checksum" : ""));
        } else if (path.equals("/vod/meta/1")) {
            if (!String.valueOf(q.get("d_heid")).equals(a.settings.get("headend.id"))) {
                return done(new Reply(404, null, "unknown headend"), a.user);
            }
            return done(file("vodmetadata.sqlite", db.vod, a, false), a.user);
        } else if (path.startsWith("/vod/")) {
            return done(vod(a, path, q, now), a.user + " " + q.get("assetid"));
        } else if (path.equals("/onnetwork/1")) {
            InetAddress caller = x.getRemoteAddress().getAddress();
            boolean home = inNetwork(caller, a.homeNetwork);
            JSONObject data = new JSONObject(_data.getJSONObject("on_network").toString())
                    .put("InHome", home).put("InNetwork", home);
            return done(json(new JSONObject().put("statusCode", 200).put("data", data).toString()),
                    a.user + " " + caller.getHostAddress() + (home ? " in home" : " out of home"));
        } else if (path.startsWith("/device/")) {
            return done(new Reply(device(a, path, q, uuid), null, null), a.user + " " + uuid);
        } else if (path.equals("/report/linear/1")) {
            _reports.add("linear " + a.user + " " + x.getRequestURI().getRawQuery());
            return done(new Reply(200, null, null), a.user);
        } else if (path.equals("/tos/1")) {
            String since = x.getRequestHeaders().getFirst("If-Modified-Since");
            if (since != null && parseHttpDate(since) >= _started / 1000 * 1000) {
                return done(new Reply(304, null, null), a.user);
            }
            Reply r = html("Terms of service", "The terms of service of " + q.get("mso") + ".");
            r.headers.put("Last-Modified", _lastModified);
            return done(r, a.user);
        } else if (path.equals("/unpair/1")) {
            _tokens.remove(String.valueOf(uuid).replace("-", ""));
            _reports.add("unpair " + a.user + " " + uuid);
            return done(new Reply(200, null, null), a.user + " " + uuid);
        } else if (path.startsWith("/mws/")) {
            _reports.add("watch " + a.user + " " + path + "?" + x.getRequestURI().getRawQuery());
            return done(json("{}"), a.user);
        }
        return done(new Reply(404, null, "not found"), a.user);
    }

    private static Object[] done(Reply reply, String note) {
        return new Object[] {reply, note == null ? "" : note};
    }

    /** By Basic name and password (an account, or a device id and its sign-in token), else by session. */
    private Account authenticate(HttpExchange x) {
        String header = x.getRequestHeaders().getFirst("Authorization");
        if (header == null) {
            return _sessions.get(x.getRequestHeaders().getFirst("ARRIS_SESSION"));
        }
        if (!header.startsWith("Basic ")) {
            return null;
        }
        byte[] raw = Base64.getDecoder().decode(header.substring(6).trim());
        int colon = 0;
        while (colon < raw.length && raw[colon] != ':') {
            colon++;
        }
        if (colon == raw.length) {
            return null;
        }
        String user = new String(raw, 0, colon, StandardCharsets.UTF_8);
        byte[] password = Arrays.copyOfRange(raw, colon + 1, raw.length);
        Account a = _accounts.get(user);
        if (a != null && Arrays.equals(password, a.password.getBytes(StandardCharsets.UTF_8))) {
            return a;
        }
        Token t = _tokens.get(user);
        if (t != null && (Arrays.equals(password, t.token.getBytes(StandardCharsets.UTF_8))
                || Arrays.equals(password, Base64.getDecoder().decode(t.token)))) {
            return t.account;
        }
        return null;
    }

    /** The sign-in page (GET) and its form (POST), which sends the browser to the app's address. */
    private Reply signIn(String path, Map<String, String> q, boolean post) throws Exception {
        String uuid = q.get("uuid"), redirect = q.get("redirect");
        String error = "";
        if (post) {
            Account a = _accounts.get(q.get("username"));
            if (a != null && a.password.equals(q.get("password")) && uuid != null && redirect != null) {
                byte[] key = new byte[18];
                _random.nextBytes(key);
                Token t = new Token();
                t.account = a;
                t.token = Base64.getEncoder().encodeToString(key);
                _tokens.put(uuid, t);
                Reply r = new Reply(302, null, null);
                r.headers.put("Location", redirect + (redirect.contains("?") ? "&" : "?") + "deviceToken="
                        + URLEncoder.encode(t.token, "UTF-8") + "&MSO=" + URLEncoder.encode(a.mso, "UTF-8"));
                return r;
            }
            error = "<p>Wrong name or password.</p>";
        }
        return html(path.equals("/pair") ? "Pair this device" : "Sign in", error
                + "<form method='post' action='" + path + "'>"
                + "<input type='hidden' name='uuid' value='" + xml(uuid) + "'/>"
                + "<input type='hidden' name='redirect' value='" + xml(redirect) + "'/>"
                + "<p>Name <input name='username'/></p><p>Password <input type='password' name='password'/></p>"
                + "<p><input type='submit' value='Sign in'/></p></form>");
    }

    // ---- RCC messages

    private Object[] rcc(Account a, String text, long now) throws Exception {
        Element m;
        try {
            m = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(text))).getDocumentElement();
        } catch (org.xml.sax.SAXException e) {
            return done(new Reply(400, null, "bad message"), a.user + " " + e.getMessage());
        }
        String to = m.getAttribute("to"), subject = m.getAttribute("subject");
        _messages.add(new Message(a.user, to, subject, inner(m)));
        _agentTypes.put(m.getAttribute("agent"), m.getAttribute("agent_type"));
        Device g = a.device;
        for (Device player : a.players) {
            if (to.equals("device." + player.id)) {
                g = player;
            }
        }
        StringBuilder out = new StringBuilder();
        String conflict = null;
        Reply reply;
        if (to.startsWith("account.")) {
            // the device asking is one of the account's mobile devices, not entitled until it asks
            boolean known = m.getAttribute("agent").isEmpty();
            for (MobileDevice d : a.mobileDevices) {
                known |= d.uuid.equals(m.getAttribute("agent"));
            }
            if (!known) {
                MobileDevice md = new MobileDevice();
                md.id = "MD" + _nextId++;
                md.uuid = m.getAttribute("agent");
                md.type = m.getAttribute("agent_type");
                a.mobileDevices.add(md);
            }
            boolean full = child(m, "devices") != null;
            accountXml(a, full, out);
            reply = state(m, a, out, null);
            String session = Long.toHexString(_random.nextLong());
            _sessions.put(session, a);
            reply.headers.put("ARRIS_SESSION", session);
            return done(reply, a.user + " " + to + " " + subject + (full ? " (devices)" : ""));
        } else if (!to.equals("device." + g.id)) {
            return done(new Reply(404, null, "unknown device"), a.user + " " + to);
        } else if (subject.equals("get")) {
            Set<String> keys = new HashSet<String>();
            for (Element k : children(m, "key")) {
                keys.add(k.getTextContent().trim());
            }
            for (String key : keys) {
                if (key.startsWith("guide.station")) {
                    stationsXml(g, out);
                    break;
                }
            }
            if (keys.contains("transcoder")) {
                setting(out, "sling_finder_id", g.finderId);
            }
            if (keys.contains("dvr.default")) {
                for (Map.Entry<String, String> e : g.dvrDefaults.entrySet()) {
                    setting(out, e.getKey(), e.getValue());
                }
            }
            if (keys.contains("dvr.recording")) {
                dvrXml(g, now, out);
            }
        } else if (subject.equals("schedule")) {
            for (Element r : children(m, "record")) {
                conflict = r.hasAttribute("internalID") ? update(g, r, now, out) : schedule(g, r, now, out);
            }
        } else if (subject.equals("set")) {
            boolean stations = false;
            for (Element e : children(m, null)) {
                String name = e.getTagName(), id = e.getAttribute("internalID");
                if (name.equals("recording") || name.equals("series")) {
                    manage(g, id, e.getAttribute("action"), now, out);
                } else if (name.equals("station")) {
                    int station = Integer.parseInt(e.getAttribute("sourceID"));
                    String action = e.getAttribute("action");
                    if (e.getAttribute("key").equals("guide.station.lineup")) {
                        setStationVisible(a.user, station, !action.equals("hide"));
                    } else if (action.equals("set")) {
                        g.favorites.add(station);
                    } else {
                        g.favorites.remove(station);
                    }
                    stations = true;
                } else if (name.equals("setting") && id.startsWith("dvr.default.")) {
                    g.dvrDefaults.put(id, child(e, "value").getTextContent().trim());
                    setting(out, id, g.dvrDefaults.get(id));
                } else if (name.equals("nickname")) {
                    g.nickname = e.getTextContent();
                    out.append("<nickname>").append(xml(g.nickname)).append("</nickname>");
                }
            }
            if (stations) {
                stationsXml(g, out);
            }
        } else {
            return done(new Reply(400, null, "unknown subject"), a.user + " " + to + " " + subject);
        }
        if (conflict != null) {
            reply = new Reply(200, "text/xml; charset=utf-8", "<message ID='" + xml(m.getAttribute("id"))
                    + "' subject='conflict' responsestatus='200'>" + conflict + "</message>");
        } else {
            reply = state(m, a, out, g.id);
        }
        return done(reply, a.user + " " + to + " " + subject + (conflict != null ? " conflict" : ""));
    }

    private Reply state(Element m, Account a, StringBuilder content, String device) {
        StringBuilder b = new StringBuilder("<message ID='").append(xml(m.getAttribute("id")))
                .append("' subject='state' responsestatus='200'><account internalID='").append(xml(a.id)).append("'>");
        if (device != null) {
            b.append("<device internalID='").append(xml(device)).append("'>").append(content).append("</device>");
        } else {
            b.append(content);
        }
        b.append("</account></message>");
        return new Reply(200, "text/xml; charset=utf-8", b.toString());
    }

    private void accountXml(Account a, boolean full, StringBuilder b) throws Exception {
        for (Map.Entry<String, String> e : a.settings.entrySet()) {
            setting(b, e.getKey(), e.getValue());
        }
        setting(b, "mobile.webtabs", _data.getJSONArray("webtabs").toString());
        // Live TV away from home as the account's settings allow: anywhere, else in home only.
        boolean wanLive = "true".equals(a.settings.get("mobile.stream.wan.live"));
        for (int station : a.device.lineup) {
            setting(b, "mobile.tmsid", String.valueOf(station));
            b.append("<streamstation");
            attr(b, "station", station);
            attr(b, "streamable", wanLive ? 2 : 0);
            attr(b, "url", BASE + "/stream/" + station + "?account=" + a.id);
            attr(b, "platforms", ",androidphone,androidtablet,");
            attr(b, "allow_wan_live", wanLive ? 1 : 0);
            attr(b, "allow_wan_dvr_inprogress", "true".equals(a.settings.get("mobile.stream.wan.dvr.inprogress")) ? 1 : 0);
            attr(b, "allow_wan_dvr_complete", "true".equals(a.settings.get("mobile.stream.wan.dvr.complete")) ? 1 : 0);
            b.append("/>");
        }
        for (MobileDevice md : a.mobileDevices) {
            b.append("<mobiledevice");
            attr(b, "internalID", md.id);
            attr(b, "uuid", md.uuid);
            attr(b, "entitled", md.entitled);
            attr(b, "devicetype", md.type);
            b.append(">");
            if (md.nickname != null) {
                b.append("<nickname>").append(xml(md.nickname)).append("</nickname>");
            }
            b.append("</mobiledevice>");
        }
        if (full) {
            Device g = a.device;
            b.append("<device internalID='").append(xml(g.id)).append("'><nickname>").append(xml(g.nickname))
                    .append("</nickname><feature internalID='menu' version='1'/><feature internalID='dvr' version='3'/>");
            setting(b, "sling_finder_id", g.finderId);
            b.append("</device>");
            for (Device player : a.players) {
                b.append("<device internalID='").append(xml(player.id)).append("'><nickname>").append(xml(player.nickname))
                        .append("</nickname><feature internalID='menu' version='1'/>");
                setting(b, "sling_finder_id", player.finderId);
                b.append("</device>");
            }
        }
    }

    private void stationsXml(Device g, StringBuilder b) {
        for (int id : g.lineup) {
            Databases.Station s = db.stations.get(id);
            b.append("<station key='guide.station.lineup'");
            attr(b, "sourceID", id);
            attr(b, "channel", s.major);
            attr(b, "name", s.name);
            attr(b, "callsign", s.callSign);
            attr(b, "affiliation", s.affiliation);
            attr(b, "suspended", false);
            attr(b, "visible", !g.hidden.contains(id));
            b.append("/>");
        }
        for (int id : g.favorites) {
            b.append("<station key='guide.station.favorite'");
            attr(b, "sourceID", id);
            attr(b, "channel", db.stations.get(id).major);
            b.append("/>");
        }
    }

    // ---- DVR of the gateway

    private void dvrXml(Device g, long now, StringBuilder b) {
        for (Series s : g.series.values()) {
            seriesXml(s, b);
        }
        for (Recording r : g.recordings.values()) {
            recordingXml(r, now, b);
        }
    }

    private void seriesXml(Series s, StringBuilder b) {
        b.append("<series");
        attr(b, "internalID", s.id);
        attr(b, "status", "active");
        showingAttrs(s.showing, b);
        attr(b, "start_offset", s.startOffset);
        attr(b, "end_offset", s.endOffset);
        attr(b, "keep", s.keep);
        attr(b, "priority", s.priority);
        attr(b, "limit", s.limit);
        attr(b, "repeats", s.repeats);
        attr(b, "time_window_start", s.windowStart);
        attr(b, "time_window_end", s.windowEnd);
        attr(b, "days", s.days);
        b.append("/>");
    }

    private void recordingXml(Recording r, long now, StringBuilder b) {
        b.append("<recording");
        attr(b, "internalID", r.id);
        if (r.seriesId != null) {
            attr(b, "seriesID", r.seriesId);
        }
        attr(b, "status", r.status(now));
        showingAttrs(r.showing, b);
        attr(b, "start_offset", r.startOffset);
        attr(b, "end_offset", r.endOffset);
        attr(b, "keep", r.keep);
        b.append("/>");
    }

    private static void showingAttrs(Databases.Showing s, StringBuilder b) {
        Databases.Program p = s.program;
        attr(b, "station", s.station.id);
        attr(b, "channel", s.station.major);
        attr(b, "program", p.ext);
        attr(b, "title", p.title);
        attr(b, "description", p.description);
        attr(b, "episode_title", p.episodeTitle);
        attr(b, "episode_number", p.episode);
        attr(b, "year", p.year > 0 ? p.year : null);
        attr(b, "type", p.type);
        attr(b, "guide_series", p.seriesId);
        attr(b, "star_rating", STARS[p.star]);
        attr(b, "org_airdate", p.originalAirDate > 0 ? p.originalAirDate : null);
        attr(b, "start_time", xmlTime(s.start));
        attr(b, "end_time", xmlTime(s.end));
        attr(b, "flags", s.flags);
        attr(b, "tv_rating", TV_RATINGS[s.tvRating]);
        attr(b, "mpaa_rating", MPAA_RATINGS[p.mpaa]);
    }

    private static void actionXml(String element, String id, String action, String status, StringBuilder b) {
        b.append("<").append(element);
        attr(b, "internalID", id);
        attr(b, "action", action);
        attr(b, "status", status);
        b.append("/>");
    }

    private int defaultOption(Device g, String key) {
        return Integer.parseInt(g.dvrDefaults.containsKey(key) ? g.dvrDefaults.get(key) : "0");
    }

    private Recording newRecording(Device g, Databases.Showing showing, Series series) {
        Recording r = new Recording();
        // numeric, as the app reads a recording's id to play it on the device
        r.id = String.valueOf(_nextId++);
        r.showing = showing;
        if (series != null) {
            r.seriesId = series.id;
            r.startOffset = series.startOffset;
            r.endOffset = series.endOffset;
            r.keep = series.keep;
        } else {
            r.startOffset = defaultOption(g, "dvr.default.start");
            r.endOffset = defaultOption(g, "dvr.default.end");
            r.keep = defaultOption(g, "dvr.default.keep");
        }
        g.recordings.put(r.id, r);
        return r;
    }

    private Series newSeries(Device g, Databases.Showing showing) {
        Series s = new Series();
        s.id = "S" + _nextId++;
        s.showing = showing;
        s.startOffset = defaultOption(g, "dvr.default.start");
        s.endOffset = defaultOption(g, "dvr.default.end");
        s.keep = defaultOption(g, "dvr.default.keep");
        s.limit = defaultOption(g, "dvr.default.episodes");
        s.repeats = "true".equals(g.dvrDefaults.get("dvr.default.repeats"));
        s.days = 127;
        s.priority = g.series.size();
        g.series.put(s.id, s);
        return s;
    }

    /** Upcoming airings a series records: same station and series; new ones only unless repeats. */
    private List<Databases.Showing> episodes(Device g, Series s, long now) {
        List<Databases.Showing> list = new ArrayList<Databases.Showing>();
        Set<String> programs = new HashSet<String>();
        for (Recording r : g.recordings.values()) {
            programs.add(r.showing.program.ext);
        }
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone(timeZone(g)));
        for (Databases.Showing sh : db.showings) {
            Databases.Program p = sh.program;
            if (sh.station != s.showing.station || sh.end <= now || !String.valueOf(p.seriesId).equals(s.showing.program.seriesId)
                    || scheduled(g, sh) != null) {
                continue;
            }
            day.setTimeInMillis(sh.start * 1000);
            if (s.days != 0 && (s.days & (1 << (7 - day.get(Calendar.DAY_OF_WEEK)))) == 0) {
                continue;
            }
            if (p.type == 3 && !s.repeats && ((sh.flags & 1) == 0 || !programs.add(p.ext))) {
                continue;
            }
            list.add(sh);
        }
        return list;
    }

    private String timeZone(Device g) {
        for (Account a : _accounts.values()) {
            if (a.device == g) {
                String tz = a.settings.get("locale_timezone");
                return tz.substring(tz.indexOf("zoneinfo/") + 9);
            }
        }
        return "UTC";
    }

    private static Recording scheduled(Device g, Databases.Showing sh) {
        for (Recording r : g.recordings.values()) {
            if (r.showing == sh) {
                return r;
            }
        }
        return null;
    }

    /** Recordings that would hold a tuner during the airing, when they would leave none for it. */
    private List<Recording> tunerConflict(Device g, long start, long end, long now, Set<Recording> givenUp) {
        List<Recording> overlapping = new ArrayList<Recording>();
        for (Recording r : g.recordings.values()) {
            if (!givenUp.contains(r) && !r.stopped && r.end() > now && r.start() < end && start < r.end()) {
                overlapping.add(r);
            }
        }
        for (Recording r : overlapping) {
            long t = Math.max(start, r.start());
            int busy = 0;
            for (Recording o : overlapping) {
                if (o.start() <= t && t < o.end()) {
                    busy++;
                }
            }
            if (busy >= _tuners) {
                return overlapping;
            }
        }
        return Collections.emptyList();
    }

    /** Whether the recordings in progress hold every tuner, none of them on the station. */
    private boolean tunersBusy(Device g, int station, long now) {
        int busy = 0;
        for (Recording r : g.recordings.values()) {
            if (r.status(now).equals("recording")) {
                if (r.showing.station.id == station) {
                    return false;
                }
                busy++;
            }
        }
        return busy >= _tuners;
    }

    /** Completed recordings that may go to make room, oldest first. */
    private static List<Recording> deletable(Device g, long now) {
        List<Recording> list = new ArrayList<Recording>();
        for (Recording r : g.recordings.values()) {
            if (r.keep != 0 && r.status(now).equals("recorded")) {
                list.add(r);
            }
        }
        Collections.sort(list, (x, y) -> Long.compare(x.showing.start, y.showing.start));
        return list;
    }

    /** Schedules a show or a series; returns the conflict reply body or null. */
    private String schedule(Device g, Element record, long now, StringBuilder out) {
        int station = Integer.parseInt(record.getAttribute("station"));
        long start = parseXmlTime(record.getAttribute("start_time"));
        Databases.Showing sh = null;
        for (Databases.Showing s : db.showings) {
            if (s.station.id == station && s.start == start && s.program.ext.equals(record.getAttribute("program"))) {
                sh = s;
            }
        }
        if (sh == null) {
            sh = db.showingAt(station, start);
        }
        if (sh == null) {
            return "<record status='failure'/>";
        }
        // The user's choice of a former conflict: the shows listed in it are given up.
        Set<Recording> givenUp = new HashSet<Recording>();
        for (Element c : children(record, "conflict")) {
            for (Element show : children(c, "show")) {
                Recording r = g.recordings.get(show.getAttribute("internalID"));
                if (r != null) {
                    givenUp.add(r);
                }
            }
        }
        boolean resolved = child(record, "conflict") != null;
        boolean series = "true".equals(record.getAttribute("series"));
        List<Databases.Showing> airings = new ArrayList<Databases.Showing>();
        Series s = null;
        if (series) {
            for (Series other : g.series.values()) {
                if (other.showing.station == sh.station
                        && String.valueOf(other.showing.program.seriesId).equals(sh.program.seriesId)) {
                    return "<record status='duplicate'/>";
                }
            }
            s = new Series();
            s.showing = sh;
            seriesOptions(s, record);
            airings.addAll(episodes(g, s, now));
        } else {
            if (scheduled(g, sh) != null) {
                return "<record status='duplicate'/>";
            }
            airings.add(sh);
        }
        int startOffset = intAttr(record, "start_offset", defaultOption(g, "dvr.default.start"));
        int endOffset = intAttr(record, "end_offset", defaultOption(g, "dvr.default.end"));
        Set<Recording> conflicting = new LinkedHashSet<Recording>();
        for (Iterator<Databases.Showing> i = airings.iterator(); i.hasNext(); ) {
            Databases.Showing a = i.next();
            List<Recording> busy = tunerConflict(g, a.start + startOffset * 60L, a.end + endOffset * 60L, now, givenUp);
            if (!busy.isEmpty()) {
                conflicting.addAll(busy);
                if (series && resolved) {
                    i.remove();
                }
            }
        }
        if (!conflicting.isEmpty() && !(series && resolved)) {
            StringBuilder b = new StringBuilder("<record status='tuner-conflict'>");
            for (Recording r : conflicting) {
                b.append("<conflict internalID='").append(xml(r.id)).append("'><show");
                attr(b, "internalID", r.id);
                showingAttrs(r.showing, b);
                b.append("/></conflict>");
            }
            return b.append("</record>").toString();
        }
        // The disk holds a number of recordings (scheduled ones included); a series gets what fits.
        // Making room deletes the oldest completed recordings that are not kept.
        int room = _disk - g.recordings.size() + givenUp.size();
        List<Recording> deletable = deletable(g, now);
        deletable.removeAll(givenUp);
        int freed = "true".equals(record.getAttribute("makeroom"))
                ? Math.min(deletable.size(), Math.max(0, airings.size() - room)) : 0;
        if (room + freed < 1) {
            StringBuilder b = new StringBuilder("<record status='space-conflict'><conflict internalID='makeroom'>");
            for (Recording r : deletable.subList(0, Math.min(deletable.size(), 1 - room))) {
                b.append("<show");
                attr(b, "internalID", r.id);
                showingAttrs(r.showing, b);
                b.append("/>");
            }
            return b.append("</conflict></record>").toString();
        }
        givenUp.addAll(deletable.subList(0, freed));
        for (Recording r : givenUp) {
            g.recordings.remove(r.id);
            actionXml("recording", r.id, "delete", "success", out);
        }
        room += freed;
        if (s != null) {
            s.id = "S" + _nextId++;
            s.priority = g.series.size();
            g.series.put(s.id, s);
            seriesXml(s, out);
        }
        for (Databases.Showing a : airings.subList(0, Math.min(airings.size(), Math.max(room, 0)))) {
            Recording r = newRecording(g, a, s);
            if (s == null) {
                r.startOffset = startOffset;
                r.endOffset = endOffset;
                r.keep = intAttr(record, "keep", r.keep);
            }
            recordingXml(r, now, out);
        }
        return null;
    }

    private void seriesOptions(Series s, Element e) {
        s.startOffset = intAttr(e, "start_offset", s.startOffset);
        s.endOffset = intAttr(e, "end_offset", s.endOffset);
        s.keep = intAttr(e, "keep", s.keep);
        s.priority = intAttr(e, "priority", s.priority);
        s.limit = intAttr(e, "limit", s.limit);
        s.days = intAttr(e, "days", s.days == 0 ? 127 : s.days);
        s.windowStart = intAttr(e, "time_window_start", s.windowStart);
        s.windowEnd = intAttr(e, "time_window_end", s.windowEnd);
        if (e.hasAttribute("repeats")) {
            s.repeats = "true".equals(e.getAttribute("repeats"));
        }
    }

    /** Changes the options (or the place in the priority order) of a recording or series; null or a failure reply. */
    private String update(Device g, Element record, long now, StringBuilder out) {
        String id = record.getAttribute("internalID");
        Series s = g.series.get(id);
        Recording r = g.recordings.get(id);
        if (s != null) {
            List<Series> order = new ArrayList<Series>(g.series.values());
            Collections.sort(order, (x, y) -> Integer.compare(x.priority, y.priority));
            seriesOptions(s, record);
            if (record.hasAttribute("priority")) {
                // The series moves to that place in the priority order; the others make room.
                order.remove(s);
                order.add(Math.max(0, Math.min(s.priority, order.size())), s);
                for (int i = 0; i < order.size(); i++) {
                    order.get(i).priority = i;
                    if (order.get(i) != s) {
                        seriesXml(order.get(i), out);
                    }
                }
            }
            seriesXml(s, out);
            for (Recording e : g.recordings.values()) {
                if (id.equals(e.seriesId) && e.start() > now) {
                    e.startOffset = s.startOffset;
                    e.endOffset = s.endOffset;
                    e.keep = s.keep;
                    recordingXml(e, now, out);
                }
            }
        } else if (r != null) {
            r.startOffset = intAttr(record, "start_offset", r.startOffset);
            r.endOffset = intAttr(record, "end_offset", r.endOffset);
            r.keep = intAttr(record, "keep", r.keep);
            recordingXml(r, now, out);
        } else {
            return "<record status='failure'/>";
        }
        return null;
    }

    /** Stops (cancels when not started) or deletes a recording, or a series and its upcoming shows. */
    private void manage(Device g, String id, String action, long now, StringBuilder out) {
        Series s = g.series.remove(id);
        if (s != null) {
            actionXml("series", id, action, "success", out);
            for (Iterator<Recording> i = g.recordings.values().iterator(); i.hasNext(); ) {
                Recording r = i.next();
                if (id.equals(r.seriesId) && r.start() > now) {
                    i.remove();
                    actionXml("recording", r.id, "delete", "success", out);
                } else if (id.equals(r.seriesId)) {
                    r.seriesId = null;
                }
            }
            return;
        }
        Recording r = g.recordings.get(id);
        if (r == null) {
            actionXml("recording", id, action, "notfound", out);
        } else if (action.equals("stop") && r.status(now).equals("recording")) {
            r.stopped = true;
            actionXml("recording", id, action, "success", out);
        } else {
            g.recordings.remove(id);
            actionXml("recording", id, action, "success", out);
        }
    }

    // ---- Downloads, rentals, phones, recommendations

    private Reply file(String name, byte[] plain, Account a, boolean wrongChecksum) throws Exception {
        Reply r = new Reply(200, "application/x-gzip", null);
        r.body = Databases.tgz(name, plain, a.settings.get("cmap.decrypt.key1"), wrongChecksum, _started / 1000);
        r.headers.put("Last-Modified", _lastModified);
        return r;
    }

    private Rental addRental(Account a, Databases.Asset asset, long expires) {
        Rental r = new Rental();
        r.assetId = asset.id;
        r.paid = asset.paid;
        r.pid = asset.pid;
        r.expires = expires;
        a.rentals.put(r.assetId, r);
        return r;
    }

    private Reply vod(Account a, String path, Map<String, String> q, long now) throws Exception {
        for (Iterator<Rental> i = a.rentals.values().iterator(); i.hasNext(); ) {
            if (i.next().expires <= now) {
                i.remove();
            }
        }
        String assetId = q.get("assetid");
        Rental rental = assetId == null ? null : a.rentals.get(assetId);
        if (path.equals("/vod/purchase/1")) {
            Databases.Asset asset = db.assets.get(assetId);
            if (asset == null) {
                return new Reply(404, null, "unknown asset");
            }
            String duration = q.get("duration");
            addRental(a, asset, now + (duration != null ? Long.parseLong(duration) : asset.rentalPeriod));
        } else if (path.equals("/vod/remove/1")) {
            a.rentals.remove(assetId);
        } else if (path.equals("/vod/bookmark/1") && rental != null) {
            rental.position = Integer.parseInt(q.get("position"));
        } else if (path.equals("/vod/bookmarkinfo/1")) {
            Databases.Asset asset = db.assets.get(assetId);
            return json(new JSONObject().put("assetid", assetId).put("paid", asset != null ? asset.paid : q.get("paid"))
                    .put("pid", asset != null ? asset.pid : q.get("pid")).put("position", rental != null ? rental.position : 0)
                    .toString());
        } else if (path.equals("/vod/activity/1")) {
            _reports.add("vod " + a.user + " " + q);
        } else if (!path.equals("/vod/info/1") && !path.equals("/vod/bookmark/1")) {
            return new Reply(404, null, "not found");
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONArray rentals = new JSONArray();
        for (Rental r : a.rentals.values()) {
            rentals.put(new JSONObject().put("assetid", r.assetId).put("paid", r.paid).put("pid", r.pid)
                    .put("position", r.position).put("expires", format.format(new Date(r.expires * 1000))));
        }
        JSONArray subscriptions = new JSONArray();
        for (String code : a.subscriptions) {
            subscriptions.put(new JSONObject().put("serviceCode", code));
        }
        return json(new JSONObject().put("rentals", rentals).put("subscriptions", subscriptions).toString());
    }

    /** Phone management; the status as the app reads it (493 too many phones, 494 too many changes). */
    private int device(Account a, String path, Map<String, String> q, String uuid) {
        String target = path.equals("/device/entitle/1") ? uuid : q.get("h_mid");
        if (target == null) {
            return 400;
        }
        MobileDevice md = null;
        for (MobileDevice d : a.mobileDevices) {
            if (d.uuid.equals(target)) {
                md = d;
            }
        }
        if (path.equals("/device/entitle/1") || path.equals("/device/disentitle/1")) {
            if (a.deviceOperations >= _maxPhoneChanges) {
                return 494;
            }
            boolean entitle = path.equals("/device/entitle/1");
            if (entitle && (md == null || !md.entitled)) {
                int entitled = 0;
                for (MobileDevice d : a.mobileDevices) {
                    entitled += d.entitled ? 1 : 0;
                }
                if (entitled >= _maxPhones) {
                    return 493;
                }
                if (md == null) {
                    md = new MobileDevice();
                    md.id = "MD" + _nextId++;
                    md.uuid = uuid;
                    md.type = _agentTypes.containsKey(uuid) ? _agentTypes.get(uuid) : "android_phone";
                    a.mobileDevices.add(md);
                }
            } else if (md == null) {
                return 404;
            }
            md.entitled = entitle;
            a.deviceOperations++;
        } else if (md == null) {
            return 404;
        } else if (path.equals("/device/remove/1")) {
            a.mobileDevices.remove(md);
        } else if (path.equals("/device/nickname/1")) {
            md.nickname = q.get("nickname");
        } else {
            return 404;
        }
        return 200;
    }

    /** Series and shows with upcoming airings, the most aired first. */
    private Reply mostPopular(long now) throws Exception {
        final Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        for (Databases.Showing s : db.showings) {
            if (s.end > now && (s.program.type == 2 || s.program.type == 3)) {
                Integer n = counts.get(s.program.seriesId);
                counts.put(s.program.seriesId, n == null ? 1 : n + 1);
            }
        }
        List<String> ids = new ArrayList<String>(counts.keySet());
        Collections.sort(ids, (x, y) -> counts.get(y) - counts.get(x));
        JSONArray series = new JSONArray();
        for (String id : ids) {
            series.put(new JSONObject().put("id", id).put("type", "EPG"));
        }
        return json(new JSONObject().put("series", series).toString());
    }

    /** Other upcoming programs sharing a category with the programs of the recommendation id. */
    private Reply moreLikeThis(String correlation, long now) throws Exception {
        Set<String> categories = new HashSet<String>();
        for (Databases.Program p : db.programs.values()) {
            if (p.recommendationId != null && p.recommendationId.equals(correlation)) {
                categories.addAll(p.categories);
            }
        }
        Set<String> ids = new LinkedHashSet<String>();
        for (Databases.Showing s : db.showings) {
            Databases.Program p = s.program;
            if (s.start > now && ids.size() < 10 && !String.valueOf(correlation).equals(p.recommendationId)
                    && !Collections.disjoint(categories, p.categories)) {
                ids.add(p.ext);
            }
        }
        JSONArray programs = new JSONArray();
        for (String id : ids) {
            programs.put(new JSONObject().put("id", id).put("type", "EPG"));
        }
        return json(new JSONObject().put("programs", programs).toString());
    }

    /**
     * The master playlist (HLS) of a channel's or a title's stream, listing its audio languages,
     * closed captions and subtitles: a title's from the on-demand data, a channel's from "streams".
     * A channel watched live needs a tuner of the account's gateway: 409 when its recordings in
     * progress hold every tuner and none of them is on that channel. A recording needs none.
     */
    private Reply playlist(String path, Map<String, String> q, long now) throws Exception {
        String id = path.substring(path.lastIndexOf('/') + 1);
        String audio, captions, subtitles = "";
        if (path.startsWith("/vod/")) {
            Databases.Asset asset = db.assets.get(id);
            if (asset == null) {
                return new Reply(404, null, "no such title");
            }
            audio = asset.languages;
            captions = asset.captions ? asset.languages.split(",")[0] : "";
            subtitles = asset.subtitles;
        } else {
            if (!db.stations.containsKey(Integer.valueOf(id))) {
                return new Reply(404, null, "no such channel");
            }
            for (Account a : _accounts.values()) {
                if (a.id.equals(q.get("account")) && !q.containsKey("recording") && tunersBusy(a.device, Integer.parseInt(id), now)) {
                    return new Reply(409, null, "every tuner is recording");
                }
            }
            JSONObject streams = _data.getJSONObject("streams");
            JSONObject stream = streams.has(id) ? streams.getJSONObject(id) : streams.getJSONObject("default");
            audio = stream.getString("audio");
            captions = stream.getString("captions");
        }
        StringBuilder b = new StringBuilder("#EXTM3U\n");
        String[] languages = audio.split(",");
        for (int i = 0; i < languages.length; i++) {
            b.append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"audio\",LANGUAGE=\"").append(languages[i]).append("\",NAME=\"")
                    .append(languages[i]).append(i == 0 ? "\",DEFAULT=YES" : "\"").append(",URI=\"audio/").append(languages[i]).append(".m3u8\"\n");
        }
        languages = captions.isEmpty() ? new String[0] : captions.split(",");
        for (int i = 0; i < languages.length; i++) {
            b.append("#EXT-X-MEDIA:TYPE=CLOSED-CAPTIONS,GROUP-ID=\"cc\",LANGUAGE=\"").append(languages[i]).append("\",NAME=\"")
                    .append(languages[i]).append("\",INSTREAM-ID=\"CC").append(i + 1).append("\"\n");
        }
        languages = subtitles.isEmpty() ? new String[0] : subtitles.split(",");
        for (String language : languages) {
            b.append("#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",LANGUAGE=\"").append(language).append("\",NAME=\"")
                    .append(language).append("\",URI=\"subtitles/").append(language).append(".m3u8\"\n");
        }
        b.append("#EXT-X-STREAM-INF:BANDWIDTH=4000000,AUDIO=\"audio\",SUBTITLES=\"subs\",CLOSED-CAPTIONS=\"cc\"\nvideo.m3u8\n");
        return new Reply(200, "application/vnd.apple.mpegurl", b.toString());
    }

    // ---- Helpers

    private static Reply json(String text) {
        return new Reply(200, "application/json; charset=utf-8", text);
    }

    private static Reply html(String title, String body) {
        return new Reply(200, "text/html; charset=utf-8", "<html><head><title>" + xml(title) + "</title></head><body><h1>"
                + xml(title) + "</h1>" + body + "</body></html>");
    }

    /** A small PNG whose colour comes from the id. */
    private static Reply png(String id) throws Exception {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        int rgb = id.hashCode() | 0x404040;
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) {
                image.setRGB(x, y, (x < 2 || y < 2 || x > 29 || y > 29) ? 0xffffff : rgb);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        Reply r = new Reply(200, "image/png", null);
        r.body = bytes.toByteArray();
        return r;
    }

    private static void setting(StringBuilder b, String key, String value) {
        b.append("<setting key='").append(xml(key)).append("'><value>").append(xml(value)).append("</value></setting>");
    }

    private static void attr(StringBuilder b, String name, Object value) {
        if (value != null) {
            b.append(' ').append(name).append("='").append(xml(String.valueOf(value))).append('\'');
        }
    }

    private static String xml(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&apos;").replace("\"", "&quot;");
    }

    private static int intAttr(Element e, String name, int otherwise) {
        return e.hasAttribute(name) ? Integer.parseInt(e.getAttribute(name)) : otherwise;
    }

    private static List<Element> children(Element e, String name) {
        List<Element> list = new ArrayList<Element>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || ((Element) n).getTagName().equals(name))) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static Element child(Element e, String name) {
        List<Element> list = children(e, name);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The message body as XML text. */
    private static String inner(Element e) throws Exception {
        StringWriter w = new StringWriter();
        javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            t.transform(new DOMSource(n), new StreamResult(w));
        }
        return w.toString();
    }

    private static Map<String, String> params(String query) throws Exception {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (query != null && query.length() > 0) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    /** Whether the address is in the network written as address/prefix length. */
    private static boolean inNetwork(InetAddress address, String network) throws Exception {
        String[] parts = network.split("/");
        byte[] net = InetAddress.getByName(parts[0]).getAddress(), a = address.getAddress();
        int bits = Integer.parseInt(parts[1]);
        if (net.length != a.length) {
            return false;
        }
        for (int i = 0; i < bits; i++) {
            int mask = 0x80 >> (i % 8);
            if ((net[i / 8] & mask) != (a[i / 8] & mask)) {
                return false;
            }
        }
        return true;
    }

    private static void putAll(Map<String, String> map, JSONObject o) throws Exception {
        for (Iterator<String> i = o.keys(); i.hasNext(); ) {
            String key = i.next();
            map.put(key, o.getString(key));
        }
    }

    private static void addInts(java.util.Collection<Integer> to, JSONArray from) throws Exception {
        for (int i = 0; i < from.length(); i++) {
            to.add(from.getInt(i));
        }
    }

    private static String xmlTime(long seconds) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(seconds * 1000));
    }

    private static long parseXmlTime(String text) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return f.parse(text).getTime() / 1000;
        } catch (Exception e) {
            return -1;
        }
    }

    private static String httpDate(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(millis));
    }

    private static long parseHttpDate(String text) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return f.parse(text).getTime();
        } catch (Exception e) {
            return 0;
        }
    }
}
