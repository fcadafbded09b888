package dev.ryanhcode.sable.sublevel;

import java.util.UUID;

import net.minecraft.world.level.ChunkPos;
import org.joml.Vector3dc;

/**
 * Stand-in for Sable's SubLevel: a ship, posed in its level, whose blocks live in a plot of chunks;
 * accessors named as Sable's. The name is null when the ship has none.
 */
public record SubLevel(UUID getUniqueId, String getName, Pose logicalPose, Plot getPlot) {
    /** Where the ship stands in its level. */
    public record Pose(Vector3dc position) {}

    /** The chunk bounds of the ship's plot. */
    public record Plot(ChunkPos minChunk, ChunkPos maxChunk) {}
}
