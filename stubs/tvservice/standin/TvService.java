/*
 * Stand-in for the app's TV service (EPG data, sign-in, channel icons), which cannot be had here.
 * A small HTTP server on a free loopback port. Every answer is computed from the data file
 * stubs/tvservice/tvservice.txt (accounts, channels and a daily line-up that repeats every day)
 * and the clock; the icons are the PNGs in stubs/tvservice/icons. Records are joined by "~",
 * fields by "^". Pages and streams are not served: the app opens them, it does not parse them.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class TvService {

    static final long MINUTE = 60000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;

    /** One programme of the daily line-up: minutes from midnight; end before begin is next day. */
    static class Slot {
        String code, title, desc;
        int begin, end;
    }

    /** One dated showing of a Slot. */
    static class Showing {
        Slot slot;
        long begin, end;
    }

    final Path dir;
    final Map<String, String[]> accounts = new HashMap<>();   // e-mail -> {password, codes}
    final Map<String, String> channels = new LinkedHashMap<>(); // code -> name, grid order
    final List<Slot> lineUp = new ArrayList<>();
    final Map<String, String> tokens = new ConcurrentHashMap<>(); // token -> e-mail
    HttpServer server;

    public TvService(Path dir) throws IOException {
        this.dir = dir;
        for (String line : Files.readAllLines(dir.resolve("tvservice.txt"), StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|");
            if (f[0].equals("account")) {
                accounts.put(f[1], new String[] { f[2], f[3] });
            } else if (f[0].equals("channel")) {
                channels.put(f[1], f[2]);
            } else if (f[0].equals("prog")) {
                Slot s = new Slot();
                s.code = f[1];
                s.begin = minutes(f[2]);
                s.end = minutes(f[3]);
                s.title = f[4];
                s.desc = f[5];
                lineUp.add(s);
            }
        }
    }

    /** Starts the service from stubs/tvservice on a free loopback port. */
    public static TvService start() throws IOException {
        TvService service = new TvService(Path.of("stubs", "tvservice"));
        service.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        service.server.createContext("/", service::handle);
        service.server.setExecutor(Executors.newFixedThreadPool(4));
        service.server.start();
        return service;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A token for a known account, as a sign-in would issue it. */
    public String issueToken(String email) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, email);
        return token;
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        byte[] body;
        String type = "text/plain; charset=utf-8";
        try {
            if (path.startsWith("/icons/") && Files.isRegularFile(dir.resolve("icons").resolve(name))) {
                body = Files.readAllBytes(dir.resolve("icons").resolve(name));
                type = "image/png";
            } else {
                String answer = answer(name, q, System.currentTimeMillis());
                if (answer == null) {
                    ex.sendResponseHeaders(404, -1);
                    ex.close();
                    return;
                }
                body = answer.getBytes(StandardCharsets.UTF_8);
            }
        } catch (ParseException | RuntimeException e) {
            ex.sendResponseHeaders(400, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The answer to one request by its page name, or null for an unknown page. */
    public String answer(String name, Map<String, String> q, long now) throws ParseException {
        List<String> chans = q.containsKey("chans") ? Arrays.asList(q.get("chans").split(",")) : null;
        List<String> rows = new ArrayList<>();
        switch (name) {
        case "GtvLoginTry14.aspx": {
            String[] account = accounts.get(q.get("email"));
            if (account == null || !account[0].equals(q.get("pwd"))) {
                return "BAD~Wrong e-mail address or password.";
            }
            return "OK~" + issueToken(q.get("email")) + "~" + account[1];
        }
        case "GtvInitToken14.aspx": {
            String email = q.get("token") == null ? null : tokens.remove(q.get("token"));
            if (email == null) {
                return "BAD~";
            }
            return "OK~" + issueToken(email) + "~" + accounts.get(email)[1];
        }
        case "GtvGetChanListV02.aspx":
        case "GtvGetFavesList.aspx": {
            List<String> list = q.containsKey("list") ? Arrays.asList(q.get("list").split(",")) : null;
            for (String code : channels.keySet()) {
                if (list == null || list.contains(code)) {
                    Showing on = null, next = null;
                    for (Showing s : showings(code, now, now + DAY)) {
                        if (s.begin <= now) {
                            on = s;
                        } else if (next == null) {
                            next = s;
                        }
                    }
                    rows.add(join(code, iconUrl(code), info(on), on == null ? "" : on.slot.desc, info(next)));
                }
            }
            break;
        }
        case "GtvGetChanCodes.aspx":
            for (Map.Entry<String, String> c : channels.entrySet()) {
                rows.add(join(c.getValue(), c.getKey()));
            }
            break;
        case "GtvGetIconList.aspx":
            for (String code : channels.keySet()) {
                if (chans == null || chans.contains(code)) {
                    rows.add(iconUrl(code));
                }
            }
            break;
        case "GtvGetEpgSlot.aspx": {
            long slot = parseStart(q.get("slot"));
            for (String code : channels.keySet()) {
                if (chans == null || chans.contains(code)) {
                    for (Showing s : showings(code, slot, slot + HOUR)) {
                        rows.add(join(code, channels.get(code), hhmm(s.begin) + "-" + hhmm(s.end), s.slot.title, s.slot.desc));
                    }
                }
            }
            break;
        }
        case "GtvGetEpgChanV02.aspx": {
            String code = q.get("chan");
            for (Showing s : showings(code, now, now + DAY)) {
                rows.add(join(code, channels.get(code), hhmm(s.begin) + "-" + hhmm(s.end), s.slot.title, s.slot.desc));
            }
            break;
        }
        case "GtvGetEpgThree.aspx": {
            long start = parseStart(q.get("start"));
            long end = start + 3 * HOUR;
            for (String code : channels.keySet()) {
                if (chans == null || chans.contains(code)) {
                    List<Showing> all = showings(code, start, end + DAY);
                    for (int i = 0; i < all.size() && all.get(i).begin < end; i++) {
                        Showing s = all.get(i);
                        // the gap to the channel's next programme, within the three hours
                        long gapEnd = i + 1 < all.size() ? Math.min(all.get(i + 1).begin, end) : s.end;
                        long padding = Math.max(0, gapEnd - s.end) / MINUTE;
                        rows.add(join(code, channels.get(code), hhmm(s.begin), hhmm(s.end), s.slot.title, s.slot.desc,
                                String.valueOf(padding), date(s.begin), date(s.end)));
                    }
                }
            }
            break;
        }
        case "GtvDoEpgLookupV02.aspx": {
            String text = q.getOrDefault("q", "").toLowerCase(Locale.ENGLISH);
            long today = midnight(now);
            for (String code : channels.keySet()) {
                for (Showing s : showings(code, midnight(today - HOUR), today + 2 * DAY)) {
                    if (s.slot.title.toLowerCase(Locale.ENGLISH).contains(text)
                            || s.slot.desc.toLowerCase(Locale.ENGLISH).contains(text)) {
                        rows.add(join(code, channels.get(code), format("EEEE", s.begin), date(s.begin),
                                hhmm(s.begin), hhmm(s.end), s.slot.title, s.slot.desc));
                    }
                }
            }
            break;
        }
        default:
            return null;
        }
        return String.join("~", rows);
    }

    /** The channel's showings that overlap [from, to), in time order. */
    List<Showing> showings(String code, long from, long to) {
        List<Showing> found = new ArrayList<>();
        for (long day = midnight(from - DAY); day < to; day = midnight(day + DAY + HOUR)) {
            for (Slot slot : lineUp) {
                if (slot.code.equals(code)) {
                    Showing s = new Showing();
                    s.slot = slot;
                    s.begin = at(day, slot.begin);
                    s.end = at(slot.end <= slot.begin ? midnight(day + DAY + HOUR) : day, slot.end);
                    if (s.end > from && s.begin < to) {
                        found.add(s);
                    }
                }
            }
        }
        found.sort((a, b) -> Long.compare(a.begin, b.begin));
        return found;
    }

    String iconUrl(String code) {
        return url() + "/icons/" + code + ".png";
    }

    static String info(Showing s) {
        return s == null ? "" : hhmm(s.begin) + "-" + hhmm(s.end) + " " + s.slot.title;
    }

    static String join(String... fields) {
        return String.join("^", fields);
    }

    static int minutes(String hhmm) {
        return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3, 5));
    }

    static long midnight(long t) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    static long at(long midnight, int minutes) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(midnight);
        c.set(Calendar.HOUR_OF_DAY, minutes / 60);
        c.set(Calendar.MINUTE, minutes % 60);
        return c.getTimeInMillis();
    }

    static String format(String pattern, long t) {
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date(t));
    }

    static String hhmm(long t) {
        return format("HH:mm", t);
    }

    static String date(long t) {
        return format("dd-MMM-yyyy", t);
    }

    /** "dd-MMM-yyyy HH:mm" as the app writes it (its month names are the UK's). */
    static long parseStart(String s) throws ParseException {
        try {
            return new SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.UK).parse(s).getTime();
        } catch (ParseException e) {
            return new SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.ENGLISH).parse(s).getTime();
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }
}
