package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerLevel;

/** Stand-in for Sable's SubLevelContainer: the sub-levels (ships) Sable holds in one level. */
public class SubLevelContainer {
    private static final Map<ServerLevel, SubLevelContainer> CONTAINERS = new ConcurrentHashMap<>();
    private final List<SubLevel> subLevels = new CopyOnWriteArrayList<>();

    /** The level's container, or null where the level has none. */
    public static SubLevelContainer getContainer(ServerLevel level) {
        return CONTAINERS.get(level);
    }

    /** Stand-in only: gives the level a container. */
    public static SubLevelContainer create(ServerLevel level) {
        return CONTAINERS.computeIfAbsent(level, l -> new SubLevelContainer());
    }

    public List<SubLevel> getAllSubLevels() {
        return subLevels;
    }
}
