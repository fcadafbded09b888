package net.minecraft.server.level;

/** Stand-in for Minecraft's ServerChunkCache: holds the level's chunk map. */
public class ServerChunkCache {
    public final ChunkMap chunkMap = new ChunkMap();
}
