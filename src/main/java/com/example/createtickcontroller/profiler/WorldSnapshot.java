package com.example.createtickcontroller.profiler;

import com.example.createtickcontroller.compat.SableCompat;
import com.example.createtickcontroller.mixin.ChunkMapAccessor;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

/**
 * Periodically captured world presence data — ticking and loaded chunks, player positions and
 * Sable ships — so a dashboard can overlay profiling results on the world. Captured only while
 * {@link TickProfiler} is active: chunks every {@link #SNAPSHOT_INTERVAL} ticks, entities every
 * {@link #ENTITY_INTERVAL} ticks.
 */
public class WorldSnapshot {
    /** How often (server ticks) the expensive chunk rebuild runs — ~5s. */
    public static final int SNAPSHOT_INTERVAL = 100;

    /** How often (server ticks) entity positions refresh — ~1s. */
    public static final int ENTITY_INTERVAL = 20;

    /** One player's position together with its dimension id. */
    public record PlayerMark(String dim, String name, double x, double z) {}

    /** dimension → packed chunk positions whose chunk holder has a ticking chunk. */
    public static volatile Map<String, long[]> tickingChunks = Map.of();

    /** dimension → packed chunk positions that are loaded (ready to send) but not ticking. */
    public static volatile Map<String, long[]> loadedChunks = Map.of();

    /** Current player positions. Rebuilt every {@link #ENTITY_INTERVAL} ticks. */
    public static volatile List<PlayerMark> players = List.of();

    /** Current Sable ship positions. Rebuilt every {@link #ENTITY_INTERVAL} ticks. */
    public static volatile List<SableCompat.ShipInfo> ships = List.of();

    /**
     * Ticks since the last chunk scan. Starts at {@link #SNAPSHOT_INTERVAL} so the first tick after
     * {@link TickProfiler#active} turns on captures immediately.
     */
    private static int ticksSinceSnapshot = SNAPSHOT_INTERVAL;

    /** Same idea as {@link #ticksSinceSnapshot}, for the cheaper every-second entity refresh. */
    private static int ticksSinceEntitySnapshot = ENTITY_INTERVAL;

    public static void serverTick(MinecraftServer server) {
        // Counters don't advance while inactive; clear() sets them so capture happens on the first
        // active tick.
        if (!TickProfiler.isActive()) return;
        // Entities refresh before chunks, and on a tick where both are due, both run.
        if (++ticksSinceEntitySnapshot >= ENTITY_INTERVAL) {
            ticksSinceEntitySnapshot = 0;
            captureEntities(server);
        }
        if (++ticksSinceSnapshot >= SNAPSHOT_INTERVAL) {
            ticksSinceSnapshot = 0;
            captureChunks(server);
        }
    }

    private static void captureChunks(MinecraftServer server) {
        // Built locally and published whole, so readers never see a map that is half filled.
        Map<String, long[]> ticking = new HashMap<>();
        Map<String, long[]> loaded = new HashMap<>();
        for (ServerLevel level : server.getAllLevels()) {
            String dim = level.dimension().location().toString();
            // Classify every visible chunk holder as ticking or merely loaded.
            Long2ObjectLinkedOpenHashMap<ChunkHolder> visible =
                    ((ChunkMapAccessor) level.getChunkSource().chunkMap).createTickController$getVisibleChunkMap();
            // Two arrays sized to the visible map (an upper bound for each), trimmed to fill count after classifying.
            long[] t = new long[visible.size()], u = new long[visible.size()];
            // Fill counts for t and u; each also marks the next free slot.
            int ti = 0, ui = 0;
            for (var e : visible.long2ObjectEntrySet()) {
                ChunkHolder h = e.getValue();
                // A holder with a ticking chunk is never also listed as loaded, so the two arrays
                // are disjoint.
                if (h.getTickingChunk() != null) { t[ti++] = e.getLongKey(); }
                else if (h.getChunkToSend() != null) { u[ui++] = e.getLongKey(); }
            }
            // copyOf trims each array to its fill count.
            ticking.put(dim, Arrays.copyOf(t, ti));
            loaded.put(dim, Arrays.copyOf(u, ui));
        }
        // These are two separate volatile writes, so a reader between them can pair new ticking
        // data with the previous loaded data.
        tickingChunks = ticking;
        loadedChunks = loaded;
    }

    private static void captureEntities(MinecraftServer server) {
        List<PlayerMark> ps = new ArrayList<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            ps.add(new PlayerMark(p.level().dimension().location().toString(), p.getGameProfile().getName(), p.getX(), p.getZ()));
        }
        // An immutable copy, so readers can't change the published list.
        players = List.copyOf(ps);
        ships = SableCompat.collectShips(server);
    }

    /**
     * Decodes the packed long keys stored in tickingChunks and loadedChunks.
     */
    public static int chunkX(long packed) {
        return ChunkPos.getX(packed);
    }

    public static int chunkZ(long packed) {
        return ChunkPos.getZ(packed);
    }

    public static void clear() {
        tickingChunks = Map.of();
        loadedChunks = Map.of();
        players = List.of();
        ships = List.of();
        // Force both captures on the next active serverTick().
        ticksSinceSnapshot = SNAPSHOT_INTERVAL;
        ticksSinceEntitySnapshot = ENTITY_INTERVAL;
    }
}
