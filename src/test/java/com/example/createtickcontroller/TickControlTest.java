/*
 * Tests the throttling hook, the divisor rules and the emergency switch against the static state
 * of TickControllerManager and DynamicTickController, which reset() restores after each test.
 */
package com.example.createtickcontroller;

import static com.example.createtickcontroller.DynamicTickController.*;
import static com.example.createtickcontroller.TickControllerManager.*;
import static org.junit.jupiter.api.Assertions.*;

import com.example.createtickcontroller.config.TickControllerConfig;
import com.example.createtickcontroller.profiler.TickProfiler;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TickControlTest {
    /**
     * Counts ticker runs per label; JUnit creates a new instance per test, so counts start empty
     * each time.
     */
    private final Map<String, Integer> ticks = new HashMap<>();

    /** Ticks a level holding a Create, an add-on and a vanilla block entity the given number of times. */
    private void tickLevel(int times) {
        ServerLevel level = new ServerLevel(ResourceKey.create(ResourceLocation.fromNamespaceAndPath("test", "level")));
        LevelChunk chunk = new LevelChunk(level);
        // The assertions below require the add-on fan to extend a Create class from outside
        // Create's package, while the hopper has no Create ancestor and stays unmanaged.
        chunk.addAndRegisterBlockEntity(new KineticBlockEntity(new BlockPos(1, 2, 3)), (l, p, s, e) -> ticks.merge("create", 1, Integer::sum));
        chunk.addAndRegisterBlockEntity(new Main.AddonFanBlockEntity(new BlockPos(4, 5, 6)), (l, p, s, e) -> ticks.merge("addon", 1, Integer::sum));
        chunk.addAndRegisterBlockEntity(new Main.HopperBlockEntity(new BlockPos(-7, 8, -9)), (l, p, s, e) -> ticks.merge("vanilla", 1, Integer::sum));
        for (int i = 0; i < times; i++) level.tick();
    }

    /**
     * Divisors, blacklist, overrides, manual override and overlay are static and outlive a test,
     * so each change is undone here; resetEmergency also puts the overlay back to 1.
     */
    @AfterEach
    void reset() {
        setGlobalTickDivisor(1);
        resetType("KineticBlockEntity");
        resetType("HopperBlockEntity");
        removeFromBlacklist("KineticBlockEntity");
        setManualOverride(false);
        resetEmergency();
        TickProfiler.forcedMode = null;
    }

    @Test
    void hookThrottlesManagedTypesAndTimesTheirTicks() {
        setGlobalTickDivisor(4);
        TickProfiler.clear();
        TickProfiler.forcedMode = true;
        TickProfiler.serverTick();
        // With divisor 4, managed ticks run only at game times divisible by 4: 40 level ticks give
        // 10 runs each for the Create and add-on types, while the unmanaged hopper keeps divisor 1
        // and runs all 40.
        tickLevel(40);
        assertEquals(Map.of("create", 10, "addon", 10, "vanilla", 40), ticks);
        // Only the 10 ticks that ran are timed, since skipped ticks return before reaching the
        // profiler.
        assertEquals(10, TickProfiler.getByType().get("KineticBlockEntity").windowTicks.sum());
    }

    @Test
    void divisorFollowsTypeOverrideBlacklistAndManagement() {
        // One tick is enough, because each type is sorted into Create or add-on the first time its
        // class is seen.
        tickLevel(1);
        assertTrue(getAllTypeNames().contains("KineticBlockEntity"));
        assertFalse(getAllTypeNames().contains("AddonFanBlockEntity"));
        assertTrue(isExternalTypeName("AddonFanBlockEntity"));
        assertFalse(isExternalTypeName("KineticBlockEntity") || isExternalTypeName("HopperBlockEntity"));
        setGlobalTickDivisor(0);
        assertEquals(1, getGlobalTickDivisor());
        setGlobalTickDivisor(4);
        setEmergencyOverlay(2);
        // The effective divisor 4 × overlay 2 = 8 applies to the managed add-on; the hopper is
        // unmanaged and stays at 1.
        assertEquals(8, getTickDivisor("AddonFanBlockEntity"));
        assertEquals(1, getTickDivisor("HopperBlockEntity"));
        addToBlacklist("KineticBlockEntity");
        assertEquals(1, getTickDivisor("KineticBlockEntity"));
        // A type override is looked up before the blacklist, so it wins; the -5 below is stored as
        // 1.
        setTypeTickDivisor("KineticBlockEntity", 3);
        setTypeTickDivisor("HopperBlockEntity", -5);
        assertEquals(3, getTickDivisor("KineticBlockEntity"));
        assertEquals(1, getTypeTickDivisor("HopperBlockEntity"));
    }

    @Test
    void emergencyStepsUpPausesAndRecovers() {
        TickControllerConfig.emergencyEnabled = true;
        TickControllerConfig.emergencyDivisor = 3;
        // A measured mean of 0 or more always exceeds -1, so the first check turns the emergency
        // on.
        TickControllerConfig.emergencyMsptThreshold = -1;
        TickControllerConfig.recoveryMsptThreshold = -1;
        runSecond();
        assertTrue(isEmergencyActive());
        assertEquals(3, getEmergencyOverlay());
        TickControllerConfig.recoveryMsptThreshold = 1e9;
        // With recovery now certain, the paused check must leave the overlay at 3.
        setManualOverride(true);
        runSecond();
        assertEquals(3, getEmergencyOverlay());
        setManualOverride(false);
        runSecond();
        assertFalse(isEmergencyActive());
        assertEquals(1, getEmergencyOverlay());
    }

    private static void runSecond() {
        // Twenty consecutive calls pass nextSample through 0 exactly once whatever its start, so
        // each call of this method runs exactly one emergency check.
        for (int i = 0; i < 20; i++) {
            onTickStart();
            onTickEnd();
        }
    }
}
