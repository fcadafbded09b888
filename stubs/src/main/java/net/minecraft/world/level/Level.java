package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;

/** Stand-in for Minecraft's Level: a dimension with its game time and block entity tickers. */
public abstract class Level {
    private final ResourceKey<Level> dimension;
    private final List<Runnable> blockEntityTickers = new ArrayList<>();
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean isClientSide() {
        return false;
    }

    public long getGameTime() {
        return gameTime;
    }

    public void addBlockEntityTicker(Runnable ticker) {
        blockEntityTickers.add(ticker);
    }

    /**
     * Unlike Minecraft, tickers are never removed or held back while ticking, so adding one during
     * this loop throws.
     */
    protected void tickBlockEntities() {
        blockEntityTickers.forEach(Runnable::run);
    }
}
