package net.minecraft.server;

import com.example.createtickcontroller.CreateTickController;
import com.mojang.authlib.GameProfile;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import org.joml.Vector3d;

/**
 * Stand-in for Minecraft's dedicated server start: builds a small world (two dimensions, two
 * players, Create, add-on and vanilla block entities, one Sable ship), constructs this mod as
 * NeoForge would, starts the server and runs each console line as a command until "stop".
 */
public class Main {
    /** A block entity of an add-on mod: outside Create's packages, extending a Create class. */
    public static class AddonFanBlockEntity extends KineticBlockEntity {
        public AddonFanBlockEntity(BlockPos pos) {
            super(pos);
        }
    }

    /** A vanilla block entity. */
    public static class HopperBlockEntity extends BlockEntity {
        public HopperBlockEntity(BlockPos pos) {
            super(pos);
        }
    }

    public static void main(String[] args) throws IOException {
        MinecraftServer server = start();
        CommandSourceStack console = new CommandSourceStack(server, 4, System.out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String command = line.trim();
            if (command.equals("stop")) {
                server.halt(true);
                return;
            }
            if (!command.isEmpty()) server.execute(() -> server.getCommands().performPrefixedCommand(console, command));
        }
    }

    /** Builds the world, loads the mod, registers commands and starts the server thread. */
    public static MinecraftServer start() {
        ServerLevel overworld = level("overworld", 3);
        ServerLevel nether = level("the_nether", 1);
        MinecraftServer server = new MinecraftServer(List.of(overworld, nether));
        ModList.get().markLoaded("minecraft", "neoforge", "create", "sable", CreateTickController.MOD_ID);
        new CreateTickController();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));

        for (int i = 0; i < 16; i++) {
            place(overworld, new KineticBlockEntity(new BlockPos(i * 13 % 112 - 48, 64, i * 29 % 64 - 32)), 20 + i % 3 * 10);
        }
        for (int i = 0; i < 4; i++) {
            place(overworld, new AddonFanBlockEntity(new BlockPos(i, 70, 2)), 30);
            place(overworld, new HopperBlockEntity(new BlockPos(i, 70, 5)), 10);
        }
        place(nether, new KineticBlockEntity(new BlockPos(3, 40, 3)), 20);

        server.getPlayerList().getPlayers().add(new ServerPlayer(overworld, new GameProfile(UUID.randomUUID(), "Alex"), 12.5, -20.5));
        server.getPlayerList().getPlayers().add(new ServerPlayer(nether, new GameProfile(UUID.randomUUID(), "Steve"), 4.5, 7.5));
        SubLevelContainer.create(overworld).getAllSubLevels().add(new SubLevel(UUID.randomUUID(), "Airship",
                new SubLevel.Pose(new Vector3d(24.5, 90, -8.5)), new SubLevel.Plot(new ChunkPos(1, -1), new ChunkPos(2, 0))));
        server.startServer();
        return server;
    }

    /** A level whose chunks within radius tick and whose next ring is loaded only. */
    private static ServerLevel level(String name, int radius) {
        ServerLevel level = new ServerLevel(ResourceKey.create(ResourceLocation.fromNamespaceAndPath("minecraft", name)));
        for (int x = -radius - 1; x <= radius + 1; x++) {
            for (int z = -radius - 1; z <= radius + 1; z++) {
                boolean ticking = Math.max(Math.abs(x), Math.abs(z)) <= radius;
                level.getChunkSource().chunkMap.createTickController$getVisibleChunkMap()
                        .put(ChunkPos.asLong(x, z), new ChunkHolder(new LevelChunk(level), ticking));
            }
        }
        return level;
    }

    /** Places the block entity in its ticking chunk with a ticker that works for the given time. */
    private static <T extends BlockEntity> void place(ServerLevel level, T blockEntity, long micros) {
        BlockPos pos = blockEntity.getBlockPos();
        level.getChunkSource().chunkMap.createTickController$getVisibleChunkMap().get(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4))
                .getTickingChunk().addAndRegisterBlockEntity(blockEntity, (l, p, s, be) -> work(micros));
    }

    /** Spends about the given CPU time, as a block entity's work would. */
    private static void work(long micros) {
        long end = System.nanoTime() + micros * 1000;
        while (System.nanoTime() < end) Thread.onSpinWait();
    }
}
