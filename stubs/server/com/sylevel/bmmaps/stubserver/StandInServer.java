/*
 * Stand-in for the three outside services the app talks to, which cannot be reached here:
 *   - the NGS station list service (and the offline station list server, which answers alike),
 *   - the NGS datasheet service,
 *   - the maker's check-in server (important messages and licence keys).
 * It does the real work on its own small, fictional data in stubs/server/data: it filters the
 * stations by the box and the filter code it is sent, serves the stored datasheets and picks the
 * message to announce. An app version below the lowest one in data/upgrade.txt is told to upgrade.
 * As a licence server it always refuses: it never answers a key.
 *
 * Paths (each app URL setting has one %s):
 *   GET /stations?1=MINMAX&2=<south>&3=<east>&4=<north>&5=<west>&6=<filter code>
 *   GET /offline?<same query>
 *   GET /datasheet?PID=<pid>
 *   GET /checkin?ver=<n>&msg=<n>[&dbg][&email=<addr>]
 *
 * Run by itself:  java -cp <classes> com.sylevel.bmmaps.stubserver.StandInServer [port] [dataDir]
 * (port 8085 and data folder stubs/server/data by default). Tests use start(port) and stop().
 */
package com.sylevel.bmmaps.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

public final class StandInServer implements AutoCloseable {

    public static final int DEFAULT_PORT = 8085;
    public static final Path DEFAULT_DATA_DIR = Paths.get("stubs", "server", "data");

    /** One station of data/stations.txt. Orders and stability are "" when the station has none. */
    record DataStation(String pid, String designation, String latHemi, int latDeg, int latMin, double latSec,
                       String lonHemi, int lonDeg, int lonMin, double lonSec, String horzOrder,
                       String vertOrder, String stability, String condition, String kind) {

        double lat() {
            double v = latDeg + latMin / 60.0 + latSec / 3600.0;
            return latHemi.equals("S") ? -v : v;
        }

        double lon() {
            double v = lonDeg + lonMin / 60.0 + lonSec / 3600.0;
            return lonHemi.equals("W") ? -v : v;
        }

        boolean destroyed() {
            return "XYZ".contains(condition);
        }
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final List<DataStation> stations;
    private final Map<String, String> datasheets;          // PID -> sheet text
    private final TreeMap<Integer, String> messages;        // number -> text
    private final Map.Entry<Integer, String> lowestVersion; // lowest version served -> notice, or null
    private volatile boolean verbose;

    private StandInServer(HttpServer http, ExecutorService executor, List<DataStation> stations,
                          Map<String, String> datasheets, TreeMap<Integer, String> messages,
                          Map.Entry<Integer, String> lowestVersion) {
        this.http = http;
        this.executor = executor;
        this.stations = stations;
        this.datasheets = datasheets;
        this.messages = messages;
        this.lowestVersion = lowestVersion;
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port) with the data in stubs/server/data. */
    public static StandInServer start(int port) throws IOException {
        return start(port, DEFAULT_DATA_DIR);
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port) with the data in dataDir. */
    public static StandInServer start(int port, Path dataDir) throws IOException {
        if (!Files.isDirectory(dataDir)) {
            throw new IOException("Data folder not found: " + dataDir.toAbsolutePath());
        }
        List<DataStation> stations = readStations(dataDir.resolve("stations.txt"));
        Map<String, String> sheets = readDatasheets(dataDir.resolve("datasheets"));
        TreeMap<Integer, String> messages = readMessages(dataDir.resolve("messages.txt"));
        Map.Entry<Integer, String> lowestVersion = readMessages(dataDir.resolve("upgrade.txt")).firstEntry();

        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        StandInServer server = new StandInServer(http, executor, stations, sheets, messages, lowestVersion);
        http.setExecutor(executor);
        http.createContext("/stations", server.handler(server::stationList));
        http.createContext("/offline", server.handler(server::stationList));
        http.createContext("/datasheet", server.handler(server::datasheet));
        http.createContext("/checkin", server.handler(server::checkIn));
        http.createContext("/", server.handler(q -> null));
        http.start();
        return server;
    }

    /** The port the server listens on (useful after start(0)). */
    public int getPort() {
        return http.getAddress().getPort();
    }

    /** For example "http://127.0.0.1:8085". */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** Stops the server at once and frees its port. */
    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    @Override
    public void close() {
        stop();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path dataDir = args.length > 1 ? Paths.get(args[1]) : DEFAULT_DATA_DIR;
        StandInServer server = start(port, dataDir);
        server.verbose = true;
        System.out.println("Stand-in server listening on " + server.getBaseUrl() + " with data from "
                + dataDir.toAbsolutePath());
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
    }

    // ---------------------------------------------------------------- answers

    /** Station list: one line per station inside the box that passes the filter. */
    private String stationList(Map<String, String> q) {
        double south = parseCoordinate(q.get("2"));
        double east = parseCoordinate(q.get("3"));
        double north = parseCoordinate(q.get("4"));
        double west = parseCoordinate(q.get("5"));
        String filter = q.getOrDefault("6", "X-0-0-0-B-0").toUpperCase(Locale.US);

        StringBuilder sb = new StringBuilder();
        for (DataStation s : stations) {
            boolean inLat = s.lat() >= south && s.lat() <= north;
            // A box whose west edge is east of its east edge crosses the 180th meridian.
            boolean inLon = west <= east ? (s.lon() >= west && s.lon() <= east) : (s.lon() >= west || s.lon() <= east);
            if (inLat && inLon && passesFilter(s, filter)) {
                sb.append(stationLine(s)).append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * Filter code: a 3-character type field (X-0 any, H-o / V-o horizontal / vertical with order
     * o or 0 for any, D-D destroyed, TID, F-C, P-S, COR treated as any), then -stability (0 any)
     * -state -B -subsidence, of which only the stability is used.
     */
    static boolean passesFilter(DataStation s, String filter) {
        String type = filter.length() >= 3 ? filter.substring(0, 3) : "X-0";
        String[] rest = filter.length() > 4 ? filter.substring(4).split("-") : new String[0];
        String stab = rest.length > 0 ? rest[0] : "0";

        if (type.startsWith("H-") || type.startsWith("V-")) {
            String order = type.startsWith("H-") ? s.horzOrder() : s.vertOrder();
            String wanted = type.substring(2);
            if (order.isEmpty() || (!wanted.equals("0") && !wanted.equals(order))) return false;
        } else if (type.equals("D-D") && !s.destroyed()) {
            return false;
        }
        return stab.equals("0") || stab.equals(s.stability());
    }

    /** |.|PID|.|.|<order part>|.|<lat>|<lon>|<stability>|<condition>|<designation>| */
    static String stationLine(DataStation s) {
        String orderPart = s.kind().equals("INTERSECTION") ? "4.."
                : (s.horzOrder().isEmpty() ? "." : "H") + "." + (s.vertOrder().isEmpty() ? "." : "V");
        String lat = String.format(Locale.US, "%s%02d%02d%08.5f", s.latHemi(), s.latDeg(), s.latMin(), s.latSec());
        String lon = String.format(Locale.US, "%s%03d%02d%08.5f", s.lonHemi(), s.lonDeg(), s.lonMin(), s.lonSec());
        String stab = s.stability().isEmpty() ? " " : s.stability();
        return "|.|" + s.pid() + "|.|.|" + orderPart + "|.|" + lat + "|" + lon + "|" + stab + "|"
                + s.condition() + "|" + s.designation() + "|";
    }

    /** Datasheet page: the stored sheet in a small HTML page, or a page with no sheet in it. */
    private String datasheet(Map<String, String> q) {
        String pid = q.getOrDefault("PID", q.getOrDefault("pid", "")).trim().toUpperCase(Locale.US);
        String sheet = datasheets.get(pid);
        if (sheet == null) {
            return "<html><head><title>NGS Data Sheet</title></head><body>\n"
                    + "<p>No data sheet was found for the PID requested.</p>\n"
                    + "</body></html>\n";
        }
        return "<html><head><title>NGS Data Sheet</title></head><body>\n<pre>\n"
                + sheet + (sheet.endsWith("\n") ? "" : "\n") + "</pre>\n</body></html>\n";
    }

    /**
     * Check-in: when ver is below the lowest version served, answers bmmaps.havetoupgrade:text.
     * Else, when msg is sent and the data holds messages numbered above it, answers the highest
     * of them as bmmaps.importantmsg:N##text. Never answers a licence key or products.
     */
    private String checkIn(Map<String, String> q) {
        if (lowestVersion != null && number(q.get("ver")) < lowestVersion.getKey()) {
            return "bmmaps.havetoupgrade:" + lowestVersion.getValue() + "\n";
        }
        String msg = q.get("msg");
        if (msg == null) return "";
        int seen = number(msg);
        Map.Entry<Integer, String> newest = messages.lastEntry();
        if (newest == null || newest.getKey() <= seen) return "";
        return "bmmaps.importantmsg:" + newest.getKey() + "##" + newest.getValue() + "\n";
    }

    /** A query number; 0 when it is missing or not a number. */
    private static int number(String text) {
        if (text == null) return 0;
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private interface Answer {
        /** Returns the body, or null for 404. */
        String answer(Map<String, String> query);
    }

    private HttpHandler handler(Answer answer) {
        return exchange -> {
            try {
                int status;
                String body;
                if (!exchange.getRequestMethod().equalsIgnoreCase("GET")) {
                    status = 405;
                    body = "Only GET is served.\n";
                } else {
                    try {
                        body = answer.answer(parseQuery(exchange.getRequestURI().getRawQuery()));
                        status = body == null ? 404 : 200;
                        if (body == null) body = "Not found.\n";
                    } catch (IllegalArgumentException e) {
                        status = 400;
                        body = "Bad request: " + e.getMessage() + "\n";
                    }
                }
                if (verbose) {
                    System.out.println(status + " " + exchange.getRequestURI());
                }
                send(exchange, status, body);
            } finally {
                exchange.close();
            }
        };
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        // "Nothing" goes out as one empty line, never as an empty body: the app's handlers build
        // a String from the body bytes and must not be handed null.
        byte[] bytes = (body.isEmpty() ? "\n" : body).getBytes(StandardCharsets.UTF_8);
        String type = body.startsWith("<html>") ? "text/html" : "text/plain";
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> q = new HashMap<>();
        if (rawQuery == null) return q;
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            q.put(key, value);
        }
        return q;
    }

    /** Reads a coordinate as GeoMath.formatCoordinate writes it, e.g. N390512 or W0770415. */
    static double parseCoordinate(String text) {
        if (text == null || !text.trim().matches("[NSEWnsew]\\d{5,7}")) {
            throw new IllegalArgumentException("coordinate expected like N390512 or W0770415, got " + text);
        }
        String t = text.trim().toUpperCase(Locale.US);
        String digits = t.substring(1);
        int n = digits.length();
        double value = Integer.parseInt(digits.substring(0, n - 4))
                + Integer.parseInt(digits.substring(n - 4, n - 2)) / 60.0
                + Integer.parseInt(digits.substring(n - 2)) / 3600.0;
        return (t.charAt(0) == 'S' || t.charAt(0) == 'W') ? -value : value;
    }

    // ---------------------------------------------------------------- data files

    /** stations.txt: '|'-separated fields, '#' comment lines, '-' for an empty field. */
    static List<DataStation> readStations(Path file) throws IOException {
        List<DataStation> list = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.trim().startsWith("#")) continue;
            String[] f = line.split("\\|");
            if (f.length != 9) throw new IOException("Bad station line in " + file + ": " + line);
            for (int i = 0; i < f.length; i++) {
                f[i] = f[i].trim();
                if (f[i].equals("-")) f[i] = "";
            }
            String[] lat = f[2].split("\\s+");   // N 39 05 12.34567
            String[] lon = f[3].split("\\s+");   // W 077 04 15.12345
            list.add(new DataStation(f[0].toUpperCase(Locale.US), f[1],
                    lat[0], Integer.parseInt(lat[1]), Integer.parseInt(lat[2]), Double.parseDouble(lat[3]),
                    lon[0], Integer.parseInt(lon[1]), Integer.parseInt(lon[2]), Double.parseDouble(lon[3]),
                    f[4], f[5], f[6], f[7], f[8].toUpperCase(Locale.US)));
        }
        return list;
    }

    /** datasheets/<PID>.txt: one sheet per station, served as is. */
    static Map<String, String> readDatasheets(Path dir) throws IOException {
        Map<String, String> sheets = new HashMap<>();
        if (!Files.isDirectory(dir)) return sheets;
        try (Stream<Path> files = Files.list(dir)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                String name = p.getFileName().toString();
                if (name.endsWith(".txt")) {
                    String pid = name.substring(0, name.length() - 4).toUpperCase(Locale.US);
                    sheets.put(pid, Files.readString(p, StandardCharsets.UTF_8).replace("\r\n", "\n"));
                }
            }
        }
        return sheets;
    }

    /** messages.txt and upgrade.txt: lines "<number>##<text>", '#' comment lines. */
    static TreeMap<Integer, String> readMessages(Path file) throws IOException {
        TreeMap<Integer, String> messages = new TreeMap<>();
        if (!Files.exists(file)) return messages;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            int sep = line.indexOf("##");
            if (line.isBlank() || sep <= 0 || !line.substring(0, sep).trim().matches("\\d+")) continue;
            messages.put(Integer.parseInt(line.substring(0, sep).trim()), line.substring(sep + 2).trim());
        }
        return messages;
    }
}
