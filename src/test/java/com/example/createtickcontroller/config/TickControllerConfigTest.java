/*
 * Checks that a missing config file is created with the defaults and that hand edits are read back
 * on the next load.
 */
package com.example.createtickcontroller.config;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TickControllerConfigTest {
    @Test
    void writesDefaultsWhenMissingAndReadsEditsBack(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("config/createtickcontroller.properties");
        // The parent config folder does not exist yet, so load must create it before writing.
        TickControllerConfig.load(file);
        assertTrue(Files.readString(file).contains("webPort=8765"));
        Files.writeString(file, "webPort=9123\nwebToken=secret\nemergencyEnabled=false\n");
        TickControllerConfig.load(file);
        assertEquals(9123, TickControllerConfig.webPort);
        assertEquals("secret", TickControllerConfig.webToken);
        assertFalse(TickControllerConfig.emergencyEnabled);
        // Keys absent from the edited file fall back to their defaults, and since the file now
        // exists this load leaves it untouched.
        assertEquals("127.0.0.1", TickControllerConfig.webBindAddress);
    }
}
