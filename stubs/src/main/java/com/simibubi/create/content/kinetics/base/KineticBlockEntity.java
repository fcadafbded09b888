package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Stand-in for Create's KineticBlockEntity, the base of its rotating blocks. */
public class KineticBlockEntity extends BlockEntity {
    public KineticBlockEntity(BlockPos pos) {
        super(pos);
    }
}
