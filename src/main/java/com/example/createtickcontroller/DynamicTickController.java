package com.example.createtickcontroller;

import com.example.createtickcontroller.config.TickControllerConfig;

/**
 * Measures each server tick and, once a second, steps the emergency overlay of
 * {@link TickControllerManager} up when the mean tick time climbs past the configured threshold
 * and back to 1 once it falls below the recovery threshold.
 */
public class DynamicTickController {
    /** Ticks in the mean reported as MSPT; also the interval of the emergency check. */
    private static final int SAMPLE_TICKS = 20;

    private static final long[] tickNanos = new long[SAMPLE_TICKS];
    private static int samples = 0;
    private static int nextSample = 0;
    private static long tickStartNanos = 0;
    private static volatile double lastMspt = 0;
    private static volatile boolean emergencyActive = false;
    /** Pauses the automatic step; the overlay stays as it stands. */
    private static volatile boolean manualOverride = false;

    /** Called at {@code ServerTickEvent.Pre}. */
    public static void onTickStart() {
        tickStartNanos = System.nanoTime();
    }

    /** Called at {@code ServerTickEvent.Post}: records the tick and runs the check once a second. */
    public static void onTickEnd() {
        tickNanos[nextSample] = System.nanoTime() - tickStartNanos;
        nextSample = (nextSample + 1) % SAMPLE_TICKS;
        samples = Math.min(samples + 1, SAMPLE_TICKS);
        long sum = 0;
        for (int i = 0; i < samples; i++) sum += tickNanos[i];
        lastMspt = sum / 1_000_000.0 / samples;
        if (nextSample == 0) checkEmergency();
    }

    private static void checkEmergency() {
        if (!TickControllerConfig.emergencyEnabled || manualOverride) return;
        if (!emergencyActive && lastMspt > TickControllerConfig.emergencyMsptThreshold) {
            emergencyActive = true;
            TickControllerManager.setEmergencyOverlay(TickControllerConfig.emergencyDivisor);
            CreateTickController.LOGGER.warn("Emergency on: mean tick {} ms", lastMspt);
        } else if (emergencyActive && lastMspt < TickControllerConfig.recoveryMsptThreshold) {
            resetEmergency();
            CreateTickController.LOGGER.info("Emergency off: mean tick {} ms", lastMspt);
        }
    }

    /** Mean of the last {@value #SAMPLE_TICKS} ticks in milliseconds. */
    public static double getLastMspt() {
        return lastMspt;
    }

    public static double getLastTps() {
        double mspt = lastMspt;
        return mspt <= 0 ? 20.0 : Math.min(20.0, 1000.0 / mspt);
    }

    public static boolean isEmergencyActive() {
        return emergencyActive;
    }

    public static boolean isManualOverride() {
        return manualOverride;
    }

    public static void setManualOverride(boolean paused) {
        manualOverride = paused;
    }

    /** Ends the emergency and sets the overlay back to 1. */
    public static void resetEmergency() {
        emergencyActive = false;
        TickControllerManager.setEmergencyOverlay(1);
    }
}
