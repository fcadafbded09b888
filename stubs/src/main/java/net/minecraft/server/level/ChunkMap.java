package net.minecraft.server.level;

import com.example.createtickcontroller.mixin.ChunkMapAccessor;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

/**
 * Stand-in for Minecraft's ChunkMap: the chunk holders by packed chunk position. It implements
 * this project's accessor mixin, which the game applies to the real class.
 */
public class ChunkMap implements ChunkMapAccessor {
    private volatile Long2ObjectLinkedOpenHashMap<ChunkHolder> visibleChunkMap = new Long2ObjectLinkedOpenHashMap<>();

    @Override
    public Long2ObjectLinkedOpenHashMap<ChunkHolder> createTickController$getVisibleChunkMap() {
        return visibleChunkMap;
    }
}
