/*
 * Stand-in data for the provider's portal (stubs.Portal, a test server run on loopback only): the
 * guide and on-demand databases it serves, built once from stubs/data/guide.sql and vod.sql with
 * times around the start, and the guide rows the portal's DVR answers are made from.
 */
package stubs;

import com.ice.tar.TarEntry;
import com.ice.tar.TarOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Databases {
    /** A channel of the guide (station_channel). */
    public static class Station {
        public int channelId, id, major, tier;
        public String name, callSign, affiliation;
        public boolean hd;
    }

    /** A program of the guide, with the descriptions of its categories. */
    public static class Program {
        public int id, type, year, mpaa, star, season;
        public String ext, title, episodeTitle, description, episode, seriesId, recommendationId;
        public long originalAirDate;
        public final Set<String> categories = new LinkedHashSet<String>();
    }

    /** One schedule row; rowid is the app's showing id. Times in epoch seconds. */
    public static class Showing {
        public long rowid, start, end;
        public int tvRating, flags;
        public Station station;
        public Program program;
    }

    /** An on-demand title, as far as rentals and its stream need it. */
    public static class Asset {
        public String id, paid, pid, title, languages, subtitles;
        public int price, rentalPeriod;
        public boolean captions;
    }

    /** The start time the data's offsets count from: start of the portal, down to the half hour. */
    public final long base;
    public final byte[] guide, vod;
    public final Map<Integer, Station> stations = new LinkedHashMap<Integer, Station>();
    public final Map<String, Program> programs = new LinkedHashMap<String, Program>();
    public final List<Showing> showings = new ArrayList<Showing>();
    public final Map<String, Asset> assets = new LinkedHashMap<String, Asset>();

    public Databases(File dir, long now) throws Exception {
        base = now / 1800 * 1800;
        Map<Integer, Station> byChannel = new HashMap<Integer, Station>();
        Map<Integer, Program> byId = new HashMap<Integer, Program>();
        File file = File.createTempFile("guide", ".sqlite");
        try (Connection c = build(new File(dir, "guide.sql"), file)) {
            ResultSet r = c.createStatement().executeQuery("SELECT * FROM station_channel ORDER BY major_channel");
            while (r.next()) {
                Station s = new Station();
                s.channelId = r.getInt("station_channel_id");
                s.id = r.getInt("station_id");
                s.major = r.getInt("major_channel");
                s.name = r.getString("name");
                s.callSign = r.getString("call_sign");
                s.affiliation = r.getString("affiliation");
                s.hd = r.getInt("highdefinition") != 0;
                s.tier = r.getInt("cl_service_tier");
                stations.put(s.id, s);
                byChannel.put(s.channelId, s);
            }
            r = c.createStatement().executeQuery("SELECT * FROM program JOIN program_title USING (program_title_id)");
            while (r.next()) {
                Program p = new Program();
                p.id = r.getInt("program_id");
                p.ext = r.getString("external_identifier");
                p.title = r.getString("title");
                p.episodeTitle = r.getString("episode_title");
                p.description = r.getString("description");
                p.type = r.getInt("program_type");
                p.year = r.getInt("year");
                p.mpaa = r.getInt("mpaa_rating");
                p.star = r.getInt("star_rating");
                p.season = r.getInt("season_number");
                p.episode = r.getString("season_episode_number");
                p.seriesId = r.getString("alt_series_id");
                p.recommendationId = r.getString("recommendation_id");
                p.originalAirDate = r.getLong("original_air_date");
                programs.put(p.ext, p);
                byId.put(p.id, p);
            }
            r = c.createStatement().executeQuery("SELECT program_id, category_description FROM program_category"
                    + " JOIN category USING (category_id)");
            while (r.next()) {
                byId.get(r.getInt(1)).categories.add(r.getString(2));
            }
            r = c.createStatement().executeQuery("SELECT rowid, * FROM schedule ORDER BY air_date, station_channel_id");
            while (r.next()) {
                Showing s = new Showing();
                s.rowid = r.getLong(1);
                s.station = byChannel.get(r.getInt("station_channel_id"));
                s.program = byId.get(r.getInt("program_id"));
                s.start = r.getLong("air_date");
                s.end = r.getLong("end_date");
                s.tvRating = r.getInt("tv_rating");
                s.flags = r.getInt("schedule_flags");
                showings.add(s);
            }
        }
        guide = readAndDelete(file);

        file = File.createTempFile("vod", ".sqlite");
        try (Connection c = build(new File(dir, "vod.sql"), file)) {
            ResultSet r = c.createStatement().executeQuery("SELECT * FROM vod_asset");
            while (r.next()) {
                Asset a = new Asset();
                a.id = r.getString("asset_id");
                a.paid = r.getString("adi_provider_asset_id");
                a.pid = r.getString("adi_provider_id");
                a.title = r.getString("title");
                a.price = r.getInt("price");
                a.rentalPeriod = r.getInt("rental_period");
                a.languages = r.getString("languages");
                a.subtitles = r.getString("subtitle_languages");
                a.captions = r.getInt("closed_captioning") != 0;
                assets.put(a.id, a);
            }
        }
        vod = readAndDelete(file);
    }

    /** Runs a data file (statements end at a line ending in ';'; ?1 is the base time). */
    private Connection build(File sql, File target) throws Exception {
        Connection c = new org.sqlite.JDBC().connect("jdbc:sqlite:" + target.getPath(), new Properties());
        StringBuilder statement = new StringBuilder();
        for (String line : Files.readAllLines(sql.toPath(), StandardCharsets.UTF_8)) {
            if (line.startsWith("--")) {
                continue;
            }
            statement.append(line).append('\n');
            if (line.trim().endsWith(";")) {
                try (PreparedStatement p = c.prepareStatement(statement.toString())) {
                    if (p.getParameterMetaData().getParameterCount() > 0) {
                        p.setLong(1, base);
                    }
                    p.execute();
                }
                statement.setLength(0);
            }
        }
        return c;
    }

    private static byte[] readAndDelete(File file) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        file.delete();
        return bytes;
    }

    /** The showing on a station at a time (start <= time < end), or null. */
    public Showing showingAt(int station, long time) {
        for (Showing s : showings) {
            if (s.station.id == station && s.start <= time && time < s.end) {
                return s;
            }
        }
        return null;
    }

    /**
     * A gzip tar holding the file as name, or, with a hex key, name.enc (AES/CBC/PKCS5, zero IV)
     * and name.enc.sha-256 (hex SHA-256 of the plain file; a wrong one when asked).
     */
    public static byte[] tgz(String name, byte[] plain, String hexKey, boolean wrongChecksum, long modified)
            throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        TarOutputStream tar = new TarOutputStream(new GZIPOutputStream(bytes));
        if (hexKey == null) {
            entry(tar, name, plain, modified);
        } else {
            byte[] key = new byte[hexKey.length() / 2];
            for (int i = 0; i < key.length; i++) {
                key[i] = (byte) Integer.parseInt(hexKey.substring(2 * i, 2 * i + 2), 16);
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            entry(tar, name + ".enc", cipher.doFinal(plain), modified);
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(plain);
            if (wrongChecksum) {
                digest[0] ^= 1;
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            entry(tar, name + ".enc.sha-256", (hex + "\n").getBytes(StandardCharsets.US_ASCII), modified);
        }
        tar.close();
        return bytes.toByteArray();
    }

    private static void entry(TarOutputStream tar, String name, byte[] data, long modified) throws Exception {
        TarEntry entry = new TarEntry(name);
        entry.setSize(data.length);
        entry.setModTime(modified * 1000);
        tar.putNextEntry(entry);
        tar.write(data);
        tar.closeEntry();
    }
}
