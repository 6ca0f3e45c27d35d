// Stub server: a small stand-in, on 127.0.0.1 only, for the servers the app and its SDK call.
/*
 * Start: StubServer.start() (tests and the start command call it; the port is chosen at start,
 * url() gives "http://127.0.0.1:<port>/"). start() points each server setting here by system
 * property, each defaulting in the code to the URL the code gives:
 *   sdk.api.root             -> <url>sdk/    (api.ApiRootProvider, the SDK's API root)
 *   crowdsource.api.root     -> <url>        (replaces https://api.signalstats.example/)
 *   bestsignal.api.root      -> <url>        (replaces https://signal-api.example/)
 *   parse.server             -> <url>parse/  (replaces https://api.example/parse/)
 *   places.api.root          -> <url>places/ (the Places stand-in's server)
 *   connectivity.probe.hosts -> 127.0.0.1:<port>,127.0.0.1:<port> (replaces 8.8.8.8:53,180.76.112.206:80)
 * Routes:
 *   POST sdk/upload, sdk/monitoringStats, sdk/errorReport  ApiRequestMessage (protobuf, gzip or not)
 *        -> stored (received(route)); answers ApiResponseMessage{success=true}
 *   POST sdk/verifyApiKey   -> always ApiResponseMessage{success=false} (a licence check: refused)
 *   GET  sdk/ndt/latency    -> server time in ms (text); GET sdk/ndt/download?bytes=N -> N bytes;
 *   POST sdk/ndt/upload     -> count of bytes read (text)
 *   GET  geostats/carriers/{types}/{zoom}/?topLeft=lat,lng&bottomRight=lat,lng
 *        -> {"carriers":[{"carrierName","carrierAbbreviation"}]} with sites of the types in bounds
 *   GET  geostats/carriers/?mnc=&mcc=  -> [{"id","abbreviation"}]
 *   GET  geostats/tile/{types}/{z}/{x}/{y}?carriers=A,B -> 256x256 PNG, a dot per site, coloured
 *        by strength
 *   GET  network/bestSignal/findNearby?latitude=&longitude=&mcc=&mnc=&networkType=2G3G|4G|5G
 *        -> {"range","location":{"lat","lon"},"sites":[...]} within RANGE_METERS
 *   GET  places/search?query=NAME -> {"places":[{"lat","lon","name"}]}, the places whose name
 *        starts with NAME (any case), from PLACES
 *   Parse: POST parse/classes/{C} or parse/installations (create), PUT .../{id} (update),
 *        GET .../{id} or list {"results":[...]}; objects(className) gives what is stored.
 * Data: the site list in SITES, built from a fixed seed around CENTER_LAT/CENTER_LON; the place
 * list in PLACES.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pelmelix.sdk.messages.ApiRequestMessage;
import com.pelmelix.sdk.messages.ApiResponseMessage;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

public final class StubServer {
    public static final double CENTER_LAT = 52.52, CENTER_LON = 13.405;
    public static final int RANGE_METERS = 8000;
    static final String[][] CARRIERS = { // id, mcc, mnc, name, abbreviation
            {"1", "262", "1", "Alpha Mobile", "ALM"},
            {"2", "262", "2", "Beta Telecom", "BTC"},
            {"3", "262", "3", "Gamma Net", "GMN"}};
    static final String[] TYPES = {"2G", "3G", "4G", "5G"};
    static final String[][] PLACES = { // name, latitude, longitude
            {"Berlin", "52.52", "13.405"}, {"Lisbon", "38.7223", "-9.1393"}, {"London", "51.5074", "-0.1278"},
            {"Madrid", "40.4168", "-3.7038"}, {"Paris", "48.8566", "2.3522"}, {"Rome", "41.9028", "12.4964"}};

    /** One cell site: where it is, whose it is, and the strongest reading there. */
    public static final class Site {
        public final String cellId, type, date;
        public final String[] carrier;
        public final double lat, lon;
        public final int strength;

        Site(String cellId, String[] carrier, String type, double lat, double lon, int strength, String date) {
            this.cellId = cellId; this.carrier = carrier; this.type = type;
            this.lat = lat; this.lon = lon; this.strength = strength; this.date = date;
        }
    }

    public static final List<Site> SITES = new ArrayList<>();

    static {
        Random random = new Random(20240601L);
        for (String[] carrier : CARRIERS) {
            for (String type : TYPES) {
                for (int i = 0; i < 12; i++) {
                    SITES.add(new Site(carrier[2] + type + i, carrier, type,
                            CENTER_LAT + (random.nextDouble() - 0.5) * 0.1,
                            CENTER_LON + (random.nextDouble() - 0.5) * 0.16,
                            -50 - random.nextInt(60),
                            String.format(Locale.US, "2026-%02d-%02d", 1 + random.nextInt(12), 1 + random.nextInt(28))));
                }
            }
        }
    }

    private static StubServer instance;

    private final HttpServer server;
    private final Gson gson = new Gson();
    private final Map<String, List<ApiRequestMessage>> received = new ConcurrentHashMap<>();
    private final Map<String, Map<String, JsonObject>> parseObjects = new ConcurrentHashMap<>();

    private StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "StubServer");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server once and points the settings at it. */
    public static synchronized StubServer start() {
        if (instance == null) {
            try {
                instance = new StubServer();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            String url = instance.url();
            System.setProperty("sdk.api.root", url + "sdk/");
            System.setProperty("crowdsource.api.root", url);
            System.setProperty("bestsignal.api.root", url);
            System.setProperty("parse.server", url + "parse/");
            System.setProperty("places.api.root", url + "places/");
            int port = instance.server.getAddress().getPort();
            System.setProperty("connectivity.probe.hosts", "127.0.0.1:" + port + ",127.0.0.1:" + port);
        }
        return instance;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Messages stored for an SDK route such as "upload", "monitoringStats" or "errorReport". */
    public List<ApiRequestMessage> received(String route) {
        return received.computeIfAbsent(route, k -> new CopyOnWriteArrayList<>());
    }

    /** Parse objects stored under a class name ("installations" for installations). */
    public List<JsonObject> objects(String className) {
        return new ArrayList<>(parseObjects.computeIfAbsent(className, k -> new ConcurrentHashMap<>()).values());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] body = readBody(exchange);
            String[] parts = Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
            if (parts.length >= 2 && parts[0].equals("sdk")) {
                sdk(exchange, parts, query, body);
            } else if (parts.length >= 2 && parts[0].equals("geostats") && parts[1].equals("carriers")) {
                carriers(exchange, parts, query);
            } else if (parts.length == 6 && parts[0].equals("geostats") && parts[1].equals("tile")) {
                tile(exchange, parts[2], Integer.parseInt(parts[3]), Integer.parseInt(parts[4]),
                        Integer.parseInt(parts[5]), query.getOrDefault("carriers", ""));
            } else if (path.equals("/network/bestSignal/findNearby")) {
                findNearby(exchange, query);
            } else if (path.equals("/places/search")) {
                places(exchange, query.getOrDefault("query", "").trim().toLowerCase(Locale.ROOT));
            } else if (parts.length >= 2 && parts[0].equals("parse")) {
                parse(exchange, parts, body);
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void sdk(HttpExchange exchange, String[] parts, Map<String, String> query, byte[] body) throws IOException {
        String route = String.join("/", Arrays.copyOfRange(parts, 1, parts.length));
        switch (route) {
            case "ndt/latency":
                send(exchange, 200, "text/plain", Long.toString(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
                return;
            case "ndt/download":
                byte[] data = new byte[Math.min(Integer.parseInt(query.getOrDefault("bytes", "1048576")), 16 << 20)];
                new Random().nextBytes(data);
                send(exchange, 200, "application/octet-stream", data);
                return;
            case "ndt/upload":
                send(exchange, 200, "text/plain", Integer.toString(body.length).getBytes(StandardCharsets.UTF_8));
                return;
            case "verifyApiKey":
            case "upload":
            case "monitoringStats":
            case "errorReport":
                if (body.length > 1 && body[0] == (byte) 0x1f && body[1] == (byte) 0x8b) {
                    try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
                        body = in.readAllBytes();
                    }
                }
                ApiRequestMessage message = ApiRequestMessage.ADAPTER.decode(body);
                received(route).add(message);
                boolean refused = route.equals("verifyApiKey");
                ApiResponseMessage response = new ApiResponseMessage.Builder()
                        .success(!refused)
                        .details(refused ? "API key refused" : "stored " + route)
                        .build();
                send(exchange, 200, "application/x-protobuf", ApiResponseMessage.ADAPTER.encode(response));
                return;
            default:
                send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private void carriers(HttpExchange exchange, String[] parts, Map<String, String> query) throws IOException {
        List<Map<String, Object>> result = new ArrayList<>();
        if (parts.length == 2) {
            for (String[] carrier : CARRIERS) {
                if (carrier[1].equals(query.get("mcc")) && carrier[2].equals(query.get("mnc"))) {
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("id", Integer.parseInt(carrier[0]));
                    item.put("abbreviation", carrier[4]);
                    result.add(item);
                }
            }
            sendJson(exchange, result);
            return;
        }
        List<String> types = Arrays.asList(parts[2].toUpperCase(Locale.US).split(","));
        String[] topLeft = query.get("topLeft").split(",");
        String[] bottomRight = query.get("bottomRight").split(",");
        double north = Double.parseDouble(topLeft[0]), west = Double.parseDouble(topLeft[1]);
        double south = Double.parseDouble(bottomRight[0]), east = Double.parseDouble(bottomRight[1]);
        for (String[] carrier : CARRIERS) {
            for (Site site : SITES) {
                if (site.carrier == carrier && types.contains(site.type) && site.lat <= north && site.lat >= south
                        && site.lon >= west && site.lon <= east) {
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("carrierName", carrier[3]);
                    item.put("carrierAbbreviation", carrier[4]);
                    result.add(item);
                    break;
                }
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("carriers", result);
        sendJson(exchange, answer);
    }

    private void tile(HttpExchange exchange, String typeList, int z, int x, int y, String carriers) throws IOException {
        List<String> types = Arrays.asList(typeList.toUpperCase(Locale.US).split(","));
        List<String> codes = Arrays.asList(carriers.split(","));
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        double scale = 256 * Math.pow(2, z);
        for (Site site : SITES) {
            if (!types.contains(site.type) || !codes.contains(site.carrier[4])) {
                continue;
            }
            // Web Mercator pixel of the site, relative to this tile's top-left corner
            double sinLat = Math.sin(Math.toRadians(site.lat));
            double px = (site.lon + 180) / 360 * scale - x * 256.0;
            double py = (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * scale - y * 256.0;
            if (px < -8 || py < -8 || px > 264 || py > 264) {
                continue;
            }
            graphics.setColor(site.strength > -70 ? new Color(0x2E7D32) : site.strength > -85 ? new Color(0xF9A825)
                    : site.strength > -100 ? new Color(0xEF6C00) : new Color(0xC62828));
            graphics.fillOval((int) px - 6, (int) py - 6, 12, 12);
        }
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private void findNearby(HttpExchange exchange, Map<String, String> query) throws IOException {
        double lat = Double.parseDouble(query.get("latitude")), lon = Double.parseDouble(query.get("longitude"));
        String networkType = query.getOrDefault("networkType", "");
        List<Map<String, Object>> sites = new ArrayList<>();
        for (Site site : SITES) {
            if (site.carrier[1].equals(query.get("mcc")) && site.carrier[2].equals(query.get("mnc"))
                    && networkType.contains(site.type) && distanceMeters(lat, lon, site.lat, site.lon) <= RANGE_METERS) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("cell_id", site.cellId);
                item.put("mnc", Integer.parseInt(site.carrier[2]));
                item.put("mcc", Integer.parseInt(site.carrier[1]));
                item.put("carrier_abbr", site.carrier[4]);
                item.put("carrier_id", Integer.parseInt(site.carrier[0]));
                item.put("carrier_name", site.carrier[3]);
                item.put("location", latLon(site.lat, site.lon));
                item.put("max_strength", site.strength);
                item.put("network_type", site.type);
                item.put("date", site.date);
                sites.add(item);
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("range", RANGE_METERS);
        answer.put("location", latLon(lat, lon));
        answer.put("sites", sites);
        sendJson(exchange, answer);
    }

    private void places(HttpExchange exchange, String name) throws IOException {
        List<Map<String, Object>> places = new ArrayList<>();
        for (String[] place : PLACES) {
            if (!name.isEmpty() && place[0].toLowerCase(Locale.ROOT).startsWith(name)) {
                Map<String, Object> item = latLon(Double.parseDouble(place[1]), Double.parseDouble(place[2]));
                item.put("name", place[0]);
                places.add(item);
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("places", places);
        sendJson(exchange, answer);
    }

    /**
     * Unlike Parse Server, which rejects a request without the application id header with 403,
     * this stub ignores all request headers and query parameters.
     */
    private void parse(HttpExchange exchange, String[] parts, byte[] body) throws IOException {
        // parse/classes/{C}[/{id}] or parse/installations[/{id}]
        boolean classes = parts[1].equals("classes");
        if (classes && parts.length < 3) {
            send(exchange, 404, "application/json", new byte[0]);
            return;
        }
        // Any segment after parse other than classes is treated as a class name. So a POST to
        // parse/batch or parse/users just stores a plain object, whereas Parse Server runs the
        // batched requests or signs a user up.
        String className = classes ? parts[2] : parts[1];
        String id = parts.length > (classes ? 3 : 2) ? parts[classes ? 3 : 2] : null;
        Map<String, JsonObject> store = parseObjects.computeIfAbsent(className, k -> new ConcurrentHashMap<>());
        String now = java.time.Instant.now().toString();
        String method = exchange.getRequestMethod();
        JsonObject answer = new JsonObject();
        if (method.equals("POST") || (method.equals("PUT") && id != null)) {
            JsonObject fields = gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
            JsonObject object = id == null ? new JsonObject() : store.get(id);
            if (object == null) {
                send(exchange, 404, "application/json", "{\"code\":101,\"error\":\"object not found\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            // Parse Server matches a new installation to an existing one by installationId or
            // deviceToken. This stub always creates a new object, so repeated saves pile up in
            // objects("installations").
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
                object.addProperty("objectId", id);
                object.addProperty("createdAt", now);
                answer.addProperty("objectId", id);
                answer.addProperty("createdAt", now);
            }
            if (fields != null) {
                // Field values are stored exactly as sent. Parse Server applies operation objects
                // such as {"__op":"Increment"} or "Delete", while this stub keeps the operation
                // object itself as the field's value.
                fields.entrySet().forEach(e -> object.add(e.getKey(), e.getValue()));
            }
            object.addProperty("updatedAt", now);
            answer.addProperty("updatedAt", now);
            store.put(id, object);
            // A create answers 201 without the Location header that Parse Server sends.
            send(exchange, method.equals("POST") ? 201 : 200, "application/json", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
        } else if (method.equals("GET") && id != null && store.containsKey(id)) {
            sendJson(exchange, store.get(id));
        } else if (method.equals("GET") && id == null) {
            Map<String, Object> list = new LinkedHashMap<>();
            list.put("results", store.values());
            sendJson(exchange, list);
        } else {
            send(exchange, 404, "application/json", "{\"code\":101,\"error\":\"object not found\"}".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, Object> latLon(double lat, double lon) {
        Map<String, Object> location = new LinkedHashMap<>();
        location.put("lat", lat);
        location.put("lon", lon);
        return location;
    }

    static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    private void sendJson(HttpExchange exchange, Object value) throws IOException {
        send(exchange, 200, "application/json", gson.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
