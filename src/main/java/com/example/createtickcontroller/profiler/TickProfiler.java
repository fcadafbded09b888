package com.example.createtickcontroller.profiler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Hot-spot profiler that times every block entity {@code tick()} call and aggregates the cost at
 * three resolutions: block-entity class, chunk and exact position.
 *
 * Totals accumulate in {@link LongAdder}s and are folded into per-window values every
 * {@link #WINDOW_TICKS} server ticks. Profiling is active for a minute after the last
 * {@link #touch()}, unless {@link #forcedMode} overrides it; turning it off clears all data.
 */
public class TickProfiler {
    /** Length of one aggregation window in server ticks. */
    public static final int WINDOW_TICKS = 100;

    /**
     * After this many consecutive idle windows, drop an entry — otherwise stale chunks/positions
     * pile up.
     */
    private static final int IDLE_EVICT_WINDOWS = 3;

    /**
     * Bound on how many distinct positions {@link #byPos} tracks at once. Once past this cap, only
     * positions already tracked keep getting their totals; brand-new positions are dropped until the
     * idle sweep frees room. Per-class and per-chunk aggregation ({@link #byType}/{@link #byChunk})
     * are unaffected.
     */
    private static final int MAX_POS_ENTRIES = 60_000;

    /**
     * Tick cost and count accumulated in the current window; {@link #sweep()} moves them into the
     * {@code last*} fields and resets them.
     */
    public static final class Stats {
        public final LongAdder windowNanos = new LongAdder();
        public final LongAdder windowTicks = new LongAdder();
        /** Last closed window's totals, written by {@link #sweep()}. */
        public volatile long lastNanos;
        public volatile long lastTicks;
        /** Consecutive sweeps that saw no activity; set and read by {@link #sweep()} only. */
        public int idleWindows;

        void sweep() {
            long n = windowNanos.sumThenReset();
            long t = windowTicks.sumThenReset();
            this.lastNanos = n;
            this.lastTicks = t;
            // An entry counts as idle only when both nanos and ticks are zero; any activity resets
            // the streak, e.g. idle, idle, active gives 1, 2, 0.
            this.idleWindows = (n == 0 && t == 0) ? idleWindows + 1 : 0;
        }
    }

    /** Per-position {@link Stats} plus the block's position and short class name. */
    public static final class PosStats {
        public final Stats stats = new Stats();
        public final String typeName;
        public final int x, y, z;

        PosStats(String typeName, BlockPos pos) {
            this.typeName = typeName;
            this.x = pos.getX();
            this.y = pos.getY();
            this.z = pos.getZ();
        }
    }

    /** Chunk coordinates within a dimension (dimension id). */
    public record ChunkKey(String dim, int cx, int cz) {}

    /** Block-position key: dimension id plus the packed block position. */
    public record PosKey(String dim, long pos) {}

    private static final Map<String, Stats> byType = new ConcurrentHashMap<>();
    private static final Map<ChunkKey, Stats> byChunk = new ConcurrentHashMap<>();
    private static final Map<PosKey, PosStats> byPos = new ConcurrentHashMap<>();

    /** Whether profiling is currently enabled; updated by {@link #serverTick()}. */
    public static volatile boolean active = false;

    /** When non-null, forces profiling on or off regardless of {@link #touch()}. */
    public static volatile Boolean forcedMode = null;

    /** Time of the last {@link #touch()}. */
    private static volatile long lastTouchMs = 0;

    /** Ticks accumulated in the current window; see {@link #serverTick()}. */
    private static long ticksInCurrentWindow = 0;

    /** Length of the window just closed — exposed to readers for rate display. */
    private static volatile long lastWindowLengthTicks = WINDOW_TICKS;

    /**
     * Record one exact (non-sampled) tick() timing into all three breakdowns. Ignored for block
     * entities without a level or on the client side.
     */
    public static void record(BlockEntity be, long nanos) {
        Level level = be.getLevel();
        if (level == null || level.isClientSide()) return;
        String dim = level.dimension().location().toString();
        BlockPos pos = be.getBlockPos();

        // Entries are keyed by simple class name, so classes with the same simple name in
        // different packages share one entry.
        String typeName = be.getClass().getSimpleName();
        Stats ts = byType.computeIfAbsent(typeName, k -> new Stats());
        ts.windowNanos.add(nanos);
        ts.windowTicks.increment();

        // The arithmetic shift floors toward negative infinity, e.g. x = 35 gives chunk 2 and x =
        // -1 gives chunk -1.
        Stats cs = byChunk.computeIfAbsent(
                new ChunkKey(dim, pos.getX() >> 4, pos.getZ() >> 4), k -> new Stats());
        cs.windowNanos.add(nanos);
        cs.windowTicks.increment();

        // Cap the distinct-position map (see MAX_POS_ENTRIES): existing entries always keep accumulating so a hot
        // position's rate stays live; only brand-new positions are refused once at cap.
        if (byPos.size() < MAX_POS_ENTRIES || byPos.containsKey(new PosKey(dim, pos.asLong()))) {
            // The type name is fixed when the entry is created, so it keeps the first block entity
            // class recorded at that position.
            PosStats ps = byPos.computeIfAbsent(new PosKey(dim, pos.asLong()), k -> new PosStats(typeName, pos));
            ps.stats.windowNanos.add(nanos);
            ps.stats.windowTicks.increment();
        }
    }

    /**
     * Called once per server tick. Updates {@link #active} from {@link #forcedMode} or the last
     * {@link #touch()} (clearing all data when profiling turns off), then advances the window and,
     * once it is full, sweeps all entries and drops idle ones (see {@link #IDLE_EVICT_WINDOWS}).
     */
    public static void serverTick() {
        // Without a forced mode, profiling stays on for one minute after the last touch.
        boolean shouldBeActive = forcedMode != null ? forcedMode
                : System.currentTimeMillis() - lastTouchMs < 60_000L;
        // Acting only on a change means clear() runs once when profiling switches off, not on
        // every inactive tick.
        if (shouldBeActive != active) {
            active = shouldBeActive;
            if (!active) {
                clear();
                WorldSnapshot.clear();
            }
        }
        // While inactive, nothing accumulates and the window counter stays at zero.
        if (!active) return;
        ticksInCurrentWindow++;
        // The window closes after WINDOW_TICKS (100) ticks.
        if (ticksInCurrentWindow < WINDOW_TICKS) return;
        // Readers divide window totals by this length, e.g. 5,000,000 ns over 100 ticks is 50,000
        // ns per tick.
        lastWindowLengthTicks = ticksInCurrentWindow;
        ticksInCurrentWindow = 0;
        sweep();
    }

    private static void sweep() {
        // Type entries are swept here but evicted only at the end, with the same idle threshold as
        // chunks and positions.
        byType.values().forEach(Stats::sweep);
        byChunk.entrySet().removeIf(e -> {
            e.getValue().sweep();
            // With a threshold of 3, an entry is dropped on its third empty sweep in a row, i.e.
            // after about 300 idle ticks.
            return e.getValue().idleWindows >= IDLE_EVICT_WINDOWS;
        });
        byPos.entrySet().removeIf(e -> {
            e.getValue().stats.sweep();
            return e.getValue().stats.idleWindows >= IDLE_EVICT_WINDOWS;
        });
        // Idle counts were already updated by the first pass, so this removal doesn't sweep again.
        byType.entrySet().removeIf(e -> e.getValue().idleWindows >= IDLE_EVICT_WINDOWS);
    }

    /** Marks activity; keeps profiling enabled for the next minute unless {@link #forcedMode} is set. */
    public static void touch() {
        // Wall-clock time; serverTick() compares it against a 60,000 ms span.
        lastTouchMs = System.currentTimeMillis();
    }

    public static boolean isActive() {
        return active;
    }

    /** Length of the last closed window in ticks, at least 1. */
    public static long getWindowLengthTicks() {
        // Guards readers that divide by the window length against zero.
        return Math.max(1, lastWindowLengthTicks);
    }

    /**
     * Returns the live map, which record() and sweep() keep changing while it is read.
     */
    public static Map<String, Stats> getByType() {
        return byType;
    }

    public static Map<ChunkKey, Stats> getByChunk() {
        return byChunk;
    }

    public static Map<PosKey, PosStats> getByPos() {
        return byPos;
    }

    public static void clear() {
        byType.clear();
        byChunk.clear();
        byPos.clear();
        // lastWindowLengthTicks keeps its value, so rates stay scaled by the last closed window.
        ticksInCurrentWindow = 0;
    }
}
