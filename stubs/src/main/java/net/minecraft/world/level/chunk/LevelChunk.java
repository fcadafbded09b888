package net.minecraft.world.level.chunk;

import com.example.createtickcontroller.TickControllerManager;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for Minecraft's LevelChunk: places block entities and registers their tickers with the level. */
public class LevelChunk {
    private final Level level;

    public LevelChunk(Level level) {
        this.level = level;
    }

    public <T extends BlockEntity> void addAndRegisterBlockEntity(T blockEntity, BlockEntityTicker<T> ticker) {
        blockEntity.setLevel(level);
        level.addBlockEntityTicker(new BoundTickingBlockEntity<>(blockEntity, ticker)::tick);
    }

    class BoundTickingBlockEntity<T extends BlockEntity> {
        private final T blockEntity;
        private final BlockEntityTicker<T> ticker;
        private final BlockState state = new BlockState();

        BoundTickingBlockEntity(T blockEntity, BlockEntityTicker<T> ticker) {
            this.blockEntity = blockEntity;
            this.ticker = ticker;
        }

        /** Where BoundTickingBlockEntityMixin redirects the game's ticker call, the stand-in calls the hook. */
        void tick() {
            // Unlike the game, this passes a fixed empty state, skips the removed,
            // position-ticking and block-type checks, and writes no crash report on an exception.
            TickControllerManager.tickBlockEntity(ticker, level, blockEntity.getBlockPos(), state, blockEntity);
        }
    }
}
