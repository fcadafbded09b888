/*
 * Runs an embedded HTTP dashboard that lets the game server's operators read profiler and world
 * data as JSON and change tick settings through a POST. start() binds the JDK HttpServer and
 * routes each path to a handler, and stop() tears it down and clears web sessions. GET API paths
 * go through handleApi, which parses the query, resolves access and serializes whatever map a
 * supplier builds. The control path reads a JSON body, requires admin access and hands the change
 * to the game's main thread through the stored MinecraftServer.
 */
package com.example.createtickcontroller.web;

import com.example.createtickcontroller.CreateTickController;
import com.example.createtickcontroller.DynamicTickController;
import com.example.createtickcontroller.TickControllerManager;
import com.example.createtickcontroller.compat.SableCompat;
import com.example.createtickcontroller.config.TickControllerConfig;
import com.example.createtickcontroller.profiler.TickProfiler;
import com.example.createtickcontroller.profiler.WorldSnapshot;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.server.MinecraftServer;

/**
 * Embedded admin dashboard: a tiny HTTP server (JDK built-in, no dependencies)
 * serving one HTML page plus a JSON API.
 *
 * Auth: the static token or a session id passed as ?key= (or "key"/"token" in the
 * POST body). Sessions resolve to viewer or admin access; viewers get the read-only
 * API, admins additionally get the control POST. With webLoopbackAdmin set, requests
 * from the loopback address to a loopback host that are not sent by a page of another
 * origin bypass auth and get admin access.
 */
public class AdminWebServer {

    /**
     * Shared by every handler thread to serialize supplier results; Gson instances are
     * thread-safe.
     */
    private static final Gson GSON = new Gson();

    /**
     * Non-null exactly while the dashboard is running; start() and stop() are synchronized so they
     * cannot interleave on this state.
     */
    private static HttpServer httpServer;
    private static ExecutorService executor;
    /**
     * Kept so handleSet can queue changes on the main thread; stop() clears it, after which
     * control requests get 503.
     */
    private static MinecraftServer minecraftServer;
    /**
     * Lazily filled page bytes; stays null until the resource is found once.
     */
    private static byte[] indexHtml;

    /** Starts the server; returns false (and logs) if the port could not be bound. */
    public static synchronized boolean start(MinecraftServer server) {
        // A second start() while running is a no-op that still reports success.
        if (httpServer != null) return true;
        minecraftServer = server;
        try {
            // A backlog of 0 lets the system pick its default queue length.
            httpServer = HttpServer.create(new InetSocketAddress(
                    TickControllerConfig.webBindAddress, TickControllerConfig.webPort), 0);
            // Two daemon threads serve all requests, so a slow request can delay at most one
            // other, and the pool never keeps the JVM alive on shutdown.
            executor = Executors.newFixedThreadPool(2, r -> {
                Thread t = new Thread(r, "CreateTickController-Web");
                t.setDaemon(true);
                return t;
            });
            httpServer.setExecutor(executor);
            // The root context receives every path not claimed by a longer prefix below, which is
            // why handleIndex answers 404 for anything but "/".
            httpServer.createContext("/", AdminWebServer::handleIndex);
            httpServer.createContext("/api/status", ex -> handleApi(ex, AdminWebServer::apiStatus));
            httpServer.createContext("/api/types", ex -> handleApi(ex, AdminWebServer::apiTypes));
            httpServer.createContext("/api/heatmap", ex -> handleApi(ex, AdminWebServer::apiHeatmap));
            httpServer.createContext("/api/world", ex -> handleApi(ex, AdminWebServer::apiWorld));
            httpServer.createContext("/api/chunk", ex -> handleApi(ex, AdminWebServer::apiChunk));
            // Not wrapped in handleApi because it takes POST and demands admin rather than any
            // access.
            httpServer.createContext("/api/set", AdminWebServer::handleSet);
            httpServer.start();
            CreateTickController.LOGGER.info("Admin web dashboard listening on http://{}:{}",
                    TickControllerConfig.webBindAddress, TickControllerConfig.webPort);
            return true;
        } catch (IOException e) {
            CreateTickController.LOGGER.error("Failed to start admin web dashboard: {}", e.getMessage());
            // Resetting the field lets a later start() retry binding; the executor may still be
            // null if HttpServer.create itself failed.
            httpServer = null;
            if (executor != null) {
                executor.shutdownNow();
                executor = null;
            }
            return false;
        }
    }

    public static synchronized void stop() {
        if (httpServer != null) {
            // A delay of 0 stops immediately without waiting for in-flight exchanges to finish.
            httpServer.stop(0);
            httpServer = null;
            CreateTickController.LOGGER.info("Admin web dashboard stopped");
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        minecraftServer = null;
        // Clearing sessions makes every link handed out earlier stop working after a restart.
        WebSessions.clear();
    }

    public static boolean isRunning() {
        return httpServer != null;
    }

    public static String getUrl() {
        return "http://" + TickControllerConfig.webBindAddress + ":" + TickControllerConfig.webPort;
    }

    /**
     * The base URL handed to players: the configured public URL when set,
     * otherwise the bind address with a concrete host - never 0.0.0.0, which a remote
     * player's browser cannot open.
     */
    public static String getPublicBaseUrl(MinecraftServer server) {
        String configured = TickControllerConfig.webPublicUrl;
        if (configured != null && !configured.isBlank()) {
            // Trailing slashes are stripped, so a configured value ending in "//" loses both and
            // callers can append a path with a single slash.
            return configured.replaceAll("/+$", "");
        }
        String host = TickControllerConfig.webBindAddress;
        if (host == null || host.isBlank() || "0.0.0.0".equals(host)) {
            // With a wildcard or empty bind address, the server's reported local IP is used, and
            // "localhost" only when that is also empty.
            String localIp = server != null ? server.getLocalIp() : "";
            host = (localIp == null || localIp.isBlank()) ? "localhost" : localIp;
        }
        return "http://" + host + ":" + TickControllerConfig.webPort;
    }

    /** With webLoopbackAdmin, loopback requests as in the class doc get admin access; otherwise the static token, then the session id. */
    private static WebSessions.Access resolveAccess(HttpExchange exchange, String key) {
        try {
            if (TickControllerConfig.webLoopbackAdmin && exchange.getRemoteAddress().getAddress().isLoopbackAddress()
                    && exchange.getRequestHeaders().getFirst("Host").matches("(?i)(localhost|127\\.0\\.0\\.1|\\[::1])(:\\d+)?")
                    && !isCrossOrigin(exchange)) {
                return WebSessions.Access.ADMIN;
            }
        } catch (Exception ignored) {}
        // Null means no access; callers turn it into a 403.
        if (key == null || key.isEmpty()) return null;
        String staticToken = TickControllerConfig.webToken;
        // An empty configured token disables the static token, so only sessions can grant access
        // in that case.
        if (!staticToken.isEmpty() && staticToken.equals(key)) {
            return WebSessions.Access.ADMIN;
        }
        // Session lookup yields viewer or admin for a live session id, and null otherwise.
        return WebSessions.resolve(key);
    }

    /** True when the browser reports an Origin that differs from the Host the request was sent to. */
    private static boolean isCrossOrigin(HttpExchange exchange) {
        String origin = exchange.getRequestHeaders().getFirst("Origin");
        // Requests without an Origin header, such as plain navigations or non-browser clients, are
        // not treated as cross-origin.
        if (origin == null) return false;
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) return true;
        try {
            String originAuthority = URI.create(origin.trim()).getRawAuthority();
            return originAuthority == null || !host.trim().equalsIgnoreCase(originAuthority);
        } catch (IllegalArgumentException e) {
            return true;
        }
    }

    /**
     * Suppliers receive the decoded query map plus the "__access" entry added by handleApi, and
     * return any object Gson can serialize.
     */
    @FunctionalInterface
    private interface JsonSupplier {
        Object get(Map<String, String> query);
    }

    private static void handleApi(HttpExchange exchange, JsonSupplier supplier) throws IOException {
        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                sendText(exchange, 405, "method not allowed");
                return;
            }
            Map<String, String> query = parseQuery(exchange);
            // API reads take the key only from the query string, never from a body.
            WebSessions.Access access = resolveAccess(exchange, query.get("key"));
            if (access == null) {
                sendText(exchange, 403, "access denied or expired - use /lagmap in game to get a fresh link");
                return;
            }
            // Written after parsing, so a client-sent "__access" parameter is always overwritten
            // by the resolved level.
            query.put("__access", access == WebSessions.Access.ADMIN ? "admin" : "viewer");
            TickProfiler.touch();
            Object result = supplier.get(query);
            // The body is fully built before headers are sent so the exact Content-Length can be
            // given.
            byte[] body = GSON.toJson(result).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.getResponseHeaders().set("Cache-Control", "no-store");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        } catch (Exception e) {
            // Any exception from a supplier, for example a non-numeric cx in apiChunk, ends up
            // here as a 500.
            CreateTickController.LOGGER.warn("Web API error: {}", e.toString());
            sendText(exchange, 500, "internal error");
        }
    }

    private static void handleIndex(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            sendText(exchange, 405, "method not allowed");
            return;
        }
        // Guards against the root context serving the page for unknown paths such as
        // "/favicon.ico".
        if (!"/".equals(exchange.getRequestURI().getPath())) {
            sendText(exchange, 404, "not found");
            return;
        }
        byte[] body = loadIndexHtml();
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    /**
     * Synchronized so concurrent first requests read the resource once; when the resource is
     * missing, the placeholder text is returned without caching, so each later request retries the
     * load.
     */
    private static synchronized byte[] loadIndexHtml() throws IOException {
        if (indexHtml == null) {
            try (InputStream in = AdminWebServer.class.getResourceAsStream(
                    "/assets/createtickcontroller/web/index.html")) {
                if (in == null) return "dashboard resource missing".getBytes(StandardCharsets.UTF_8);
                indexHtml = in.readAllBytes();
            }
        }
        return indexHtml;
    }

    private static Object apiStatus(Map<String, String> query) {
        Map<String, Object> out = new LinkedHashMap<>();
        // The viewer default only applies when called outside handleApi, which always sets
        // "__access".
        out.put("access", query.getOrDefault("__access", "viewer"));
        out.put("mspt", DynamicTickController.getLastMspt());
        out.put("tps", DynamicTickController.getLastTps());
        out.put("manualDivisor", TickControllerManager.getGlobalTickDivisor());
        out.put("emergencyOverlay", TickControllerManager.getEmergencyOverlay());
        out.put("effectiveDivisor", TickControllerManager.getEffectiveGlobalTickDivisor());
        out.put("syncDivisor", TickControllerManager.getGlobalSyncDivisor());
        out.put("emergencyEnabled", TickControllerConfig.emergencyEnabled);
        out.put("emergencyActive", DynamicTickController.isEmergencyActive());
        out.put("emergencyPaused", DynamicTickController.isManualOverride());
        out.put("profilerActive", TickProfiler.isActive());
        out.put("blacklist", TickControllerManager.getBlacklistedTypes());
        out.put("typeDivisors", TickControllerManager.getAllTypeTickDivisors());
        out.put("tokenRequired", !TickControllerConfig.webToken.isEmpty());
        return out;
    }

    private static Object apiTypes(Map<String, String> query) {
        long windowTicks = TickProfiler.getWindowLengthTicks();
        Set<String> managedTypes = TickControllerManager.getAllTypeNames();
        List<Map<String, Object>> types = new ArrayList<>();
        TickProfiler.getByType().forEach((name, stats) -> {
            long nanos = stats.lastNanos;
            long ticks = stats.lastTicks;
            // Types with no ticks and no time in the last window are left out of the table.
            if (ticks == 0 && nanos == 0) return;
            Map<String, Object> row = new HashMap<>();
            row.put("type", name);
            // Example: lastNanos 2_000_000, lastTicks 400 and a window of 100 ticks give usPerTick
            // 5.0, msPerServerTick 0.02 and ticksPerServerTick 4.0.
            row.put("usPerTick", ticks == 0 ? 0.0 : (nanos / 1000.0) / ticks);
            row.put("msPerServerTick", (nanos / 1_000_000.0) / windowTicks);
            row.put("ticksPerServerTick", (double) ticks / windowTicks);
            // A type counts as managed if it is a known type name or an external type name.
            boolean managed = managedTypes.contains(name) || TickControllerManager.isExternalTypeName(name);
            row.put("managed", managed);
            // The divisor the tick hook applies: unmanaged, non-overridden types report 1.
            row.put("divisor", TickControllerManager.getTickDivisor(name));
            row.put("blacklisted", TickControllerManager.isBlacklisted(name));
            types.add(row);
        });
        Map<String, Object> out = new HashMap<>();
        out.put("windowTicks", windowTicks);
        out.put("profilerActive", TickProfiler.isActive());
        out.put("types", types);
        return out;
    }

    private static Object apiHeatmap(Map<String, String> query) {
        long windowTicks = TickProfiler.getWindowLengthTicks();
        Map<TickProfiler.ChunkKey, Integer> blockCounts = new HashMap<>();
        // Counts profiled block positions per chunk; the arithmetic shift floors, so x = -1 maps
        // to chunk -1 and x = 35 to chunk 2.
        TickProfiler.getByPos().forEach((posKey, posStats) ->
                blockCounts.merge(new TickProfiler.ChunkKey(posKey.dim(), posStats.x >> 4, posStats.z >> 4), 1, Integer::sum));
        List<Map<String, Object>> chunks = new ArrayList<>();
        TickProfiler.getByChunk().forEach((key, stats) -> {
            long nanos = stats.lastNanos;
            // Chunks with no time in the last window are skipped; a listed chunk can still report
            // 0 blocks if no position entry maps to it.
            if (nanos == 0) return;
            Map<String, Object> row = new HashMap<>();
            row.put("dim", key.dim());
            row.put("cx", key.cx());
            row.put("cz", key.cz());
            // Example: 5_000_000 ns over a 100-tick window gives 50.0 us per server tick.
            row.put("usPerServerTick", (nanos / 1000.0) / windowTicks);
            row.put("blocks", blockCounts.getOrDefault(key, 0));
            chunks.add(row);
        });
        Map<String, Object> out = new HashMap<>();
        out.put("windowTicks", windowTicks);
        out.put("profilerActive", TickProfiler.isActive());
        out.put("chunks", chunks);
        return out;
    }

    /**
     * Known dimensions, plus ticking and loaded chunks, player marks and ships.
     * With ?dim= the chunk sets for that dimension are returned and the player and
     * ship lists are limited to it; without it no chunk sets are returned.
     */
    private static Object apiWorld(Map<String, String> query) {
        Map<String, Object> out = new LinkedHashMap<>();
        // Dimension names come only from the ticking-chunk snapshot's keys.
        List<String> dims = new ArrayList<>(WorldSnapshot.tickingChunks.keySet());
        out.put("dims", dims);
        String dim = query.get("dim");
        // An unknown dimension yields empty ticking and loaded lists, because packChunks turns a
        // missing array into an empty list.
        if (dim != null) {
            out.put("ticking", packChunks(WorldSnapshot.tickingChunks.get(dim)));
            out.put("loaded", packChunks(WorldSnapshot.loadedChunks.get(dim)));
        }
        List<Map<String, Object>> players = new ArrayList<>();
        for (WorldSnapshot.PlayerMark p : WorldSnapshot.players) {
            // Without ?dim= the players in all dimensions are listed.
            if (dim != null && !p.dim().equals(dim)) continue;
            Map<String, Object> row = new HashMap<>();
            row.put("name", p.name());
            row.put("dim", p.dim());
            row.put("x", p.x());
            row.put("z", p.z());
            players.add(row);
        }
        out.put("players", players);
        List<Map<String, Object>> ships = new ArrayList<>();
        for (SableCompat.ShipInfo ship : WorldSnapshot.ships) {
            if (dim != null && !ship.dim().equals(dim)) continue;
            Map<String, Object> row = new HashMap<>();
            row.put("name", ship.name());
            row.put("id", ship.id());
            row.put("x", ship.x());
            row.put("z", ship.z());
            // Plot chunk bounds: minCx, minCz, maxCx, maxCz.
            row.put("plot", new int[]{ship.plotMinCx(), ship.plotMinCz(), ship.plotMaxCx(), ship.plotMaxCz()});
            ships.add(row);
        }
        out.put("ships", ships);
        return out;
    }

    private static List<int[]> packChunks(long[] packed) {
        // Each packed long is split by WorldSnapshot.chunkX/chunkZ into a two-element [cx, cz]
        // array, which Gson writes as a JSON pair; null input gives an empty list.
        List<int[]> out = new ArrayList<>(packed == null ? 0 : packed.length);
        if (packed != null) {
            for (long key : packed) {
                out.add(new int[]{WorldSnapshot.chunkX(key), WorldSnapshot.chunkZ(key)});
            }
        }
        return out;
    }

    /**
     * Per-block detail for one profiled chunk: every profiled block in it, with
     * its time cost as us per server tick - the same metric as the heatmap.
     */
    private static Object apiChunk(Map<String, String> query) {
        String dim = query.getOrDefault("dim", "");
        // Missing cx or cz default to chunk 0; a non-numeric value throws and handleApi answers
        // 500.
        int cx = Integer.parseInt(query.getOrDefault("cx", "0"));
        int cz = Integer.parseInt(query.getOrDefault("cz", "0"));
        long windowTicks = TickProfiler.getWindowLengthTicks();
        List<Map<String, Object>> blocks = new ArrayList<>();
        TickProfiler.getByPos().forEach((posKey, posStats) -> {
            if (!posKey.dim().equals(dim)) return;
            // Uses the same shift-based chunk mapping as apiHeatmap, so the detail view matches
            // the heatmap cell.
            if ((posStats.x >> 4) != cx || (posStats.z >> 4) != cz) return;
            long nanos = posStats.stats.lastNanos;
            long ticks = posStats.stats.lastTicks;
            Map<String, Object> row = new HashMap<>();
            row.put("x", posStats.x);
            row.put("y", posStats.y);
            row.put("z", posStats.z);
            row.put("type", posStats.typeName);
            row.put("usPerServerTick", (nanos / 1000.0) / windowTicks);
            // Example: 50 ticks in a 100-tick window gives a tickRate of 0.5.
            row.put("tickRate", (double) ticks / windowTicks);
            blocks.add(row);
        });
        Map<String, Object> out = new HashMap<>();
        out.put("dim", dim);
        out.put("cx", cx);
        out.put("cz", cz);
        out.put("blocks", blocks);
        return out;
    }

    private static void handleSet(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                sendText(exchange, 405, "method not allowed");
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A body that is not a JSON object throws here, and the request gets a 400.
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            // "key" takes priority over "token" when both are present; with neither, only the
            // loopback rule can grant admin.
            String key = json.has("key") ? json.get("key").getAsString()
                    : json.has("token") ? json.get("token").getAsString() : "";
            // Viewer sessions are refused here as well, since only ADMIN passes.
            if (resolveAccess(exchange, key) != WebSessions.Access.ADMIN) {
                sendText(exchange, 403, "admin access required");
                return;
            }
            // A missing action field throws and is answered with 400.
            String action = json.get("action").getAsString();
            String name = json.has("name") ? json.get("name").getAsString() : null;
            // Actions that need no value simply ignore the default of 0.
            int value = json.has("value") ? json.get("value").getAsInt() : 0;
            // Read into a local once so a concurrent stop() cannot null it between the check and
            // the execute call.
            MinecraftServer server = minecraftServer;
            if (server == null) {
                sendText(exchange, 503, "server not available");
                return;
            }
            // Mutate settings on the main thread.
            server.execute(() -> applyAction(action, name, value));
            // The 200 is sent before the queued action runs, so it means the change was accepted
            // for the main thread, not that it succeeded; an unknown action is only logged later.
            sendText(exchange, 200, "ok");
        } catch (Exception e) {
            CreateTickController.LOGGER.warn("Web API set error: {}", e.toString());
            sendText(exchange, 400, "bad request");
        }
    }

    private static void applyAction(String action, String name, int value) {
        // Name-based actions do nothing when the body carried no name.
        switch (action) {
            case "globalTick" -> TickControllerManager.setGlobalTickDivisor(value);
            case "globalSync" -> TickControllerManager.setGlobalSyncDivisor(value);
            case "typeDivisor" -> {
                if (name != null) TickControllerManager.setTypeTickDivisor(name, value);
            }
            case "typeReset" -> {
                if (name != null) TickControllerManager.resetType(name);
            }
            case "blacklistAdd" -> {
                if (name != null) TickControllerManager.addToBlacklist(name);
            }
            case "blacklistRemove" -> {
                if (name != null) TickControllerManager.removeFromBlacklist(name);
            }
            case "emergencyPause" -> DynamicTickController.setManualOverride(true);
            case "emergencyResume" -> DynamicTickController.setManualOverride(false);
            case "emergencyReset" -> DynamicTickController.resetEmergency();
            default -> CreateTickController.LOGGER.warn("Unknown web action: {}", action);
        }
    }

    private static Map<String, String> parseQuery(HttpExchange exchange) {
        Map<String, String> out = new HashMap<>();
        // The raw query is split before decoding, so an encoded separator inside a value survives:
        // "key=a%26b" yields the key "a&b".
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            // Pairs without '=' or with an empty name are dropped; for a repeated name the last
            // value wins.
            if (eq > 0) {
                out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private static void sendText(HttpExchange exchange, int code, String message) throws IOException {
        // Closing the response body stream completes the exchange, so nothing more can be written
        // after this call.
        byte[] body = message.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
