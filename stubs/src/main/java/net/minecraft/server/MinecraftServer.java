package net.minecraft.server;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Stand-in for Minecraft's MinecraftServer: its thread ticks the levels 20 times a second between
 * the tick events, runs queued tasks between ticks and posts the start and stop events.
 */
public class MinecraftServer {
    private static final long TICK_NANOS = 50_000_000L;

    private final List<ServerLevel> levels;
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread serverThread = new Thread(this::runServer, "Server thread");
    private volatile boolean running = true;

    public MinecraftServer(List<ServerLevel> levels) {
        this.levels = levels;
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    /** The server-ip setting; the stand-in sets none. */
    public String getLocalIp() {
        return "";
    }

    /** Queues the task to run on the server thread. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void startServer() {
        serverThread.start();
    }

    public void halt(boolean waitForServer) {
        running = false;
        if (waitForServer) {
            try {
                serverThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void runServer() {
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
        long nextTick = System.nanoTime();
        while (running) {
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
            levels.forEach(ServerLevel::tick);
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
            // After a slow tick nextTick stays behind, so ticks run back to back until caught up;
            // Minecraft instead skips ticks and warns when it falls more than two seconds behind.
            nextTick += TICK_NANOS;
            do {
                for (Runnable task; (task = tasks.poll()) != null; ) task.run();
                LockSupport.parkNanos(1_000_000L);
            } while (running && System.nanoTime() < nextTick);
        }
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
    }
}
