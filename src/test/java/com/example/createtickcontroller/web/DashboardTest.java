/*
 * Starts the server once for all tests, with a config pointing the dashboard at a free port and a
 * static token, then checks over HTTP which keys reach which endpoints and that the world overlay
 * empties and refills with profiling.
 */
package com.example.createtickcontroller.web;

import static org.junit.jupiter.api.Assertions.*;

import com.example.createtickcontroller.profiler.TickProfiler;
import com.example.createtickcontroller.profiler.WorldSnapshot;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Runs the mod in the stand-in server, as the README starts it, and uses the dashboard over HTTP. */
class DashboardTest {
    /**
     * Sent as the Origin header to show that requests carrying a key are judged by the key rather
     * than by origin.
     */
    private static final String ELSEWHERE = "http://elsewhere.example";
    private static MinecraftServer server;
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 makes the OS pick a free port; the socket closes at the end of the block so the
        // dashboard can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            base = "http://127.0.0.1:" + socket.getLocalPort();
            Files.createDirectories(Path.of("config"));
            // Written to the relative path the mod's constructor loads from, before the server
            // starts; tok becomes the static admin token.
            Files.writeString(Path.of("config/createtickcontroller.properties"), "webPort=" + socket.getLocalPort() + "\nwebToken=tok\n");
        }
        server = Main.start();
        await(AdminWebServer::isRunning);
    }

    @AfterAll
    static void stop() {
        server.halt(true);
        // After halting, the web server must be down and any request must fail to connect.
        assertFalse(AdminWebServer.isRunning());
        assertThrows(Exception.class, () -> send("/", null, null));
    }

    private static HttpResponse<String> send(String path, String origin, String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path));
        if (body != null) request.POST(HttpRequest.BodyPublishers.ofString(body));
        if (origin != null) request.header("Origin", origin);
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static void await(Callable<Boolean> check) throws Exception {
        // Polls up to 100 times at 50 ms, about 5 seconds, then checks once more so a timeout
        // fails the test.
        for (int i = 0; i < 100 && !check.call(); i++) Thread.sleep(50);
        assertTrue(check.call());
    }

    /** Runs /lagmap for a source with the permission level and returns the key of its link. */
    private static String lagmapKey(int permission) {
        List<String> out = new ArrayList<>();
        server.getCommands().performPrefixedCommand(new CommandSourceStack(server, permission, out::add), "lagmap");
        assertTrue(out.get(0).contains(base + "/?key="), out.get(0));
        return out.get(0).substring(out.get(0).indexOf("key=") + 4);
    }

    @Test
    void servesTheDashboardThroughLagmapLinksByPermission() throws Exception {
        assertTrue(send("/", null, null).body().contains("<canvas"));
        // Level 2 yields an admin session and level 0 a viewer one.
        String admin = lagmapKey(2);
        String viewer = lagmapKey(0);
        assertTrue(send("/api/status?key=" + admin, ELSEWHERE, null).body().contains("\"access\":\"admin\""));
        assertEquals("ok", send("/api/set", ELSEWHERE, "{\"key\":\"" + admin + "\",\"action\":\"globalSync\"}").body());
        assertEquals(200, send("/api/types?key=" + viewer, ELSEWHERE, null).statusCode());
        assertEquals(403, send("/api/set", ELSEWHERE, "{\"key\":\"" + viewer + "\",\"action\":\"globalSync\"}").statusCode());
    }

    @Test
    void accessRules() throws Exception {
        assertEquals(403, send("/api/status", ELSEWHERE, null).statusCode());
        assertTrue(send("/api/status?key=unknown", ELSEWHERE, null).body().contains("use /lagmap"));
        assertEquals(200, send("/api/status?key=tok", ELSEWHERE, null).statusCode());
        // An Origin matching the dashboard's own address grants nothing without a key.
        assertEquals(403, send("/api/status", base, null).statusCode());
        String key = lagmapKey(2);
        // Moving the clock ahead by exactly the lifetime expires the session, since resolve treats
        // an age equal to the lifetime as expired.
        WebSessions.clock = Clock.offset(Clock.systemUTC(), Duration.ofMillis(WebSessions.SESSION_LIFETIME_MS));
        try {
            assertEquals(403, send("/api/status?key=" + key, ELSEWHERE, null).statusCode());
        } finally {
            // The clock is static and shared by all tests, so it is restored even if the assertion
            // fails.
            WebSessions.clock = Clock.systemUTC();
        }
    }

    @Test
    void worldOverlayFillsAndClearsWhenProfilingStops() throws Exception {
        String overworld = "/api/world?dim=minecraft:overworld&key=tok";
        // The overlay counts as filled once the ticking list holds at least one entry.
        Callable<Boolean> filled = () -> send(overworld, null, null).body().contains("\"ticking\":[[");
        await(filled);
        String world = send(overworld, null, null).body();
        assertTrue(world.contains("the_nether") && world.contains("[0,0]") && world.contains("\"loaded\":[["), world);
        assertTrue(world.contains("\"name\":\"Alex\"") && !world.contains("Steve"), world);
        assertTrue(world.contains("\"name\":\"Airship\"") && world.contains("\"plot\":[1,-1,2,0]"), world);

        // Forcing profiling off must empty the snapshot and the per-position profile; setting the
        // mode back to null must let them fill again.
        TickProfiler.forcedMode = false;
        await(() -> WorldSnapshot.tickingChunks.isEmpty() && WorldSnapshot.ships.isEmpty() && TickProfiler.getByPos().isEmpty());
        TickProfiler.forcedMode = null;
        await(filled);
    }
}
