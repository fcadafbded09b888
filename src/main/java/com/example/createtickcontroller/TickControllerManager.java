package com.example.createtickcontroller;

import com.example.createtickcontroller.profiler.TickProfiler;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Tick divisors for block entities: a global one for Create's types and add-ons, scaled by the
 * emergency overlay, per-type overrides and a blacklist. Types are keyed by simple class name, as
 * {@link TickProfiler} keys them. Divisors below 1 are taken as 1. Changed on the server thread,
 * read by the web threads.
 */
public class TickControllerManager {
    private static final String CREATE_PACKAGE = "com.simibubi.create.";

    private static volatile int globalTickDivisor = 1;
    private static volatile int globalSyncDivisor = 1;
    /** Set by {@link DynamicTickController}: 1 without an emergency. */
    private static volatile int emergencyOverlay = 1;

    private static final Map<String, Integer> typeTickDivisors = new ConcurrentHashMap<>();
    private static final Set<String> blacklist = ConcurrentHashMap.newKeySet();
    /** Seen types whose class lies in Create's packages. */
    private static final Set<String> createTypes = ConcurrentHashMap.newKeySet();
    /** Seen types outside Create's packages that extend a Create class (add-ons). */
    private static final Set<String> externalTypes = ConcurrentHashMap.newKeySet();
    private static final Map<Class<?>, String> typeNames = new ConcurrentHashMap<>();

    /**
     * Runs one block entity tick in place of the plain {@code ticker.tick} call (see
     * {@code BoundTickingBlockEntityMixin}): skipped unless the game time is a multiple of the
     * type's divisor, timed for {@link TickProfiler} while it is active.
     */
    public static <T extends BlockEntity> void tickBlockEntity(BlockEntityTicker<T> ticker, Level level,
            BlockPos pos, BlockState state, T blockEntity) {
        int divisor = getTickDivisor(typeName(blockEntity.getClass()));
        if (level.getGameTime() % divisor != 0) return;
        if (!TickProfiler.isActive()) {
            ticker.tick(level, pos, state, blockEntity);
            return;
        }
        long start = System.nanoTime();
        ticker.tick(level, pos, state, blockEntity);
        TickProfiler.record(blockEntity, System.nanoTime() - start);
    }

    /** The type's override, else the effective global divisor for a managed, non-blacklisted type, else 1. */
    public static int getTickDivisor(String name) {
        Integer override = typeTickDivisors.get(name);
        if (override != null) return override;
        boolean managed = createTypes.contains(name) || externalTypes.contains(name);
        return managed && !blacklist.contains(name) ? getEffectiveGlobalTickDivisor() : 1;
    }

    /** The simple class name, sorting the class into Create's own types or add-ons on first sight. */
    private static String typeName(Class<?> type) {
        return typeNames.computeIfAbsent(type, c -> {
            String name = c.getSimpleName();
            for (Class<?> s = c; s != null; s = s.getSuperclass()) {
                if (s.getName().startsWith(CREATE_PACKAGE)) {
                    (s == c ? createTypes : externalTypes).add(name);
                    break;
                }
            }
            return name;
        });
    }

    public static int getGlobalTickDivisor() {
        return globalTickDivisor;
    }

    public static void setGlobalTickDivisor(int divisor) {
        globalTickDivisor = Math.max(1, divisor);
    }

    public static int getGlobalSyncDivisor() {
        return globalSyncDivisor;
    }

    /** Stored and reported only. */
    public static void setGlobalSyncDivisor(int divisor) {
        globalSyncDivisor = Math.max(1, divisor);
    }

    public static int getEmergencyOverlay() {
        return emergencyOverlay;
    }

    static void setEmergencyOverlay(int overlay) {
        emergencyOverlay = Math.max(1, overlay);
    }

    public static int getEffectiveGlobalTickDivisor() {
        return globalTickDivisor * emergencyOverlay;
    }

    public static void setTypeTickDivisor(String name, int divisor) {
        typeTickDivisors.put(name, Math.max(1, divisor));
    }

    public static Integer getTypeTickDivisor(String name) {
        return typeTickDivisors.get(name);
    }

    public static Map<String, Integer> getAllTypeTickDivisors() {
        return Map.copyOf(typeTickDivisors);
    }

    public static void resetType(String name) {
        typeTickDivisors.remove(name);
    }

    public static void addToBlacklist(String name) {
        blacklist.add(name);
    }

    public static void removeFromBlacklist(String name) {
        blacklist.remove(name);
    }

    public static boolean isBlacklisted(String name) {
        return blacklist.contains(name);
    }

    public static Set<String> getBlacklistedTypes() {
        return Set.copyOf(blacklist);
    }

    public static Set<String> getAllTypeNames() {
        return Set.copyOf(createTypes);
    }

    public static boolean isExternalTypeName(String name) {
        return externalTypes.contains(name);
    }
}
