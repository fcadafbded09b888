package net.minecraft.server.level;

import net.minecraft.world.level.chunk.LevelChunk;

/** Stand-in for Minecraft's ChunkHolder: a loaded chunk, ticking or not. */
public class ChunkHolder {
    private final LevelChunk chunk;
    private final boolean ticking;

    public ChunkHolder(LevelChunk chunk, boolean ticking) {
        this.chunk = chunk;
        this.ticking = ticking;
    }

    public LevelChunk getTickingChunk() {
        return ticking ? chunk : null;
    }

    public LevelChunk getChunkToSend() {
        return chunk;
    }
}
