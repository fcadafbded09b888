package com.example.createtickcontroller.compat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.ModList;
import org.joml.Vector3dc;

/** Reads the ships (sub-levels) of the Sable physics mod, when it is loaded, for the world overlay. */
public class SableCompat {
    /** One ship: its dimension, name, id, position and the chunk bounds of its plot. */
    public record ShipInfo(String dim, String name, UUID id, double x, double z,
                           int plotMinCx, int plotMinCz, int plotMaxCx, int plotMaxCz) {}

    /** Every sub-level in every level, or an empty list when Sable is not loaded. */
    public static List<ShipInfo> collectShips(MinecraftServer server) {
        if (!ModList.get().isLoaded("sable")) return List.of();
        List<ShipInfo> ships = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            SubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container == null) continue;
            String dim = level.dimension().location().toString();
            for (SubLevel subLevel : container.getAllSubLevels()) {
                UUID id = subLevel.getUniqueId();
                String name = subLevel.getName();
                Vector3dc pos = subLevel.logicalPose().position();
                SubLevel.Plot plot = subLevel.getPlot();
                ships.add(new ShipInfo(dim, name != null ? name : id.toString(), id, pos.x(), pos.z(),
                        plot.minChunk().x, plot.minChunk().z, plot.maxChunk().x, plot.maxChunk().z));
            }
        }
        return List.copyOf(ships);
    }
}
