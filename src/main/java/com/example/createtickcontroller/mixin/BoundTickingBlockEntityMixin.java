/*
 * The target is a private nested class of LevelChunk, so it is named by string; the handler
 * forwards its arguments unchanged, leaving every skip and timing decision to the manager.
 */
package com.example.createtickcontroller.mixin;

import com.example.createtickcontroller.TickControllerManager;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Hands every block entity tick to {@link TickControllerManager#tickBlockEntity}, which throttles and times it. */
@Mixin(targets = "net.minecraft.world.level.chunk.LevelChunk$BoundTickingBlockEntity")
public abstract class BoundTickingBlockEntityMixin {
    /**
     * The handler takes the ticker receiver first, then the four call arguments, matching the
     * redirected invocation; the prefixed name keeps it from clashing once merged into the target
     * class.
     */
    @Redirect(method = "tick", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/block/entity/BlockEntityTicker;tick(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/world/level/block/entity/BlockEntity;)V"))
    private <T extends BlockEntity> void createTickController$tick(BlockEntityTicker<T> ticker, Level level,
            BlockPos pos, BlockState state, T blockEntity) {
        TickControllerManager.tickBlockEntity(ticker, level, pos, state, blockEntity);
    }
}
