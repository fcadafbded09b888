package com.example.createtickcontroller.config;

import com.example.createtickcontroller.CreateTickController;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Settings read from a plain properties file; a missing file is written with the defaults so
 * the admin has every key to edit.
 */
public class TickControllerConfig {
    public static boolean webEnabled;
    public static String webBindAddress;
    public static int webPort;
    /** Static admin token accepted as a key; "" means no token. */
    public static String webToken = "";
    /** Base URL handed out by /lagmap; "" means derived from the bind address. */
    public static String webPublicUrl = "";
    /** Keyless admin access from this host; off, as a proxy here makes all requests loopback. */
    public static boolean webLoopbackAdmin;
    public static boolean emergencyEnabled;
    /** Mean MSPT above which the emergency divisor is applied. */
    public static double emergencyMsptThreshold;
    /** Mean MSPT below which an active emergency ends. */
    public static double recoveryMsptThreshold;
    /** Multiplier on the global divisor while the emergency is active. */
    public static int emergencyDivisor;

    public static void load(Path file) {
        Properties props = new Properties();
        boolean exists = Files.exists(file);
        if (exists) {
            try (Reader in = Files.newBufferedReader(file)) {
                props.load(in);
            } catch (IOException e) {
                CreateTickController.LOGGER.error("Failed to read {}: {}", file, e.getMessage());
            }
        }
        webEnabled = Boolean.parseBoolean(get(props, "webEnabled", true));
        webBindAddress = get(props, "webBindAddress", "127.0.0.1");
        webPort = Integer.parseInt(get(props, "webPort", 8765));
        webToken = get(props, "webToken", "");
        webPublicUrl = get(props, "webPublicUrl", "");
        webLoopbackAdmin = Boolean.parseBoolean(get(props, "webLoopbackAdmin", false));
        emergencyEnabled = Boolean.parseBoolean(get(props, "emergencyEnabled", true));
        emergencyMsptThreshold = Double.parseDouble(get(props, "emergencyMsptThreshold", 45.0));
        recoveryMsptThreshold = Double.parseDouble(get(props, "recoveryMsptThreshold", 35.0));
        emergencyDivisor = Integer.parseInt(get(props, "emergencyDivisor", 2));
        if (exists) return;
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            try (Writer out = Files.newBufferedWriter(file)) {
                props.store(out, "Create Tick Controller");
            }
        } catch (IOException e) {
            CreateTickController.LOGGER.error("Failed to write {}: {}", file, e.getMessage());
        }
    }

    /** Reads one key, falling back to its default, and keeps the result in props for writing. */
    private static String get(Properties props, String key, Object fallback) {
        String value = props.getProperty(key, String.valueOf(fallback)).trim();
        props.setProperty(key, value);
        return value;
    }
}
