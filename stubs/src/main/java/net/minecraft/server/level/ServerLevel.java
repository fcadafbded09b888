package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Stand-in for Minecraft's ServerLevel: a dimension that the server ticks. */
public class ServerLevel extends Level {
    private final ServerChunkCache chunkSource = new ServerChunkCache();

    public ServerLevel(ResourceKey<Level> dimension) {
        super(dimension);
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    /** One level tick: advances the game time, then ticks the block entities. */
    public void tick() {
        gameTime++;
        tickBlockEntities();
    }
}
