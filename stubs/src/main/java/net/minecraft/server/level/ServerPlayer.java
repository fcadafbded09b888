package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

/** Stand-in for Minecraft's ServerPlayer: a player standing in a level; accessors named as the game's. */
public record ServerPlayer(ServerLevel level, GameProfile getGameProfile, double getX, double getZ) {}
