package net.minecraft.world.level.block.state;

/** Stand-in for Minecraft's BlockState; the stand-in world's blocks hold no state. */
public class BlockState {
}
