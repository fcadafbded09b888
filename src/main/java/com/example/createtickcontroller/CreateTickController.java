/*
 * Everything is wired in the constructor: the config is read, then listeners bracket each server
 * tick for timing, drive the profiler and world snapshot after each tick, start the dashboard with
 * the server and stop it before shutdown, and register /lagmap. All state lives in static classes,
 * so the listeners only pass the server along where needed.
 */
package com.example.createtickcontroller;

import com.example.createtickcontroller.config.TickControllerConfig;
import com.example.createtickcontroller.profiler.TickProfiler;
import com.example.createtickcontroller.profiler.WorldSnapshot;
import com.example.createtickcontroller.web.AdminWebServer;
import com.example.createtickcontroller.web.WebSessions;

import java.nio.file.Path;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's entry point, constructed by NeoForge: loads the config and hooks the tick
 * measuring, the profiler, the world snapshot, the dashboard and {@code /lagmap} into the
 * server's events.
 */
@Mod(CreateTickController.MOD_ID)
public class CreateTickController {
    public static final String MOD_ID = "createtickcontroller";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    public CreateTickController() {
        // The relative path resolves against the server's working directory, and loading before
        // any listener is registered means webEnabled is settled by the time ServerStartedEvent
        // fires.
        TickControllerConfig.load(Path.of("config", MOD_ID + ".properties"));
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Pre.class, e -> DynamicTickController.onTickStart());
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, e -> {
            // onTickEnd reads the clock when it is called, so running it first keeps the profiler
            // and snapshot work below out of the measured tick time.
            DynamicTickController.onTickEnd();
            TickProfiler.serverTick();
            WorldSnapshot.serverTick(e.getServer());
        });
        NeoForge.EVENT_BUS.addListener(ServerStartedEvent.class, e -> {
            if (TickControllerConfig.webEnabled) AdminWebServer.start(e.getServer());
        });
        NeoForge.EVENT_BUS.addListener(ServerStoppingEvent.class, e -> {
            AdminWebServer.stop();
            WorldSnapshot.clear();
        });
        // No permission requirement is attached, so every source can run it; the permission level
        // only picks the access granted.
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, e -> e.getDispatcher().register(
                Commands.literal("lagmap").executes(ctx -> lagmap(ctx.getSource()))));
    }

    /** Hands out a dashboard link with a fresh session: admin for permission level 2, else viewer. */
    private static int lagmap(CommandSourceStack source) {
        if (!AdminWebServer.isRunning()) {
            source.sendFailure(Component.literal("The admin dashboard is not running"));
            return 0;
        }
        WebSessions.Access access = source.hasPermission(2) ? WebSessions.Access.ADMIN : WebSessions.Access.VIEWER;
        // Each run creates a new session, and earlier links stay usable until their own lifetime
        // runs out.
        String link = AdminWebServer.getPublicBaseUrl(source.getServer()) + "/?key=" + WebSessions.create(access);
        // The false flag keeps the link, which carries the session key, from being broadcast to
        // other operators.
        source.sendSuccess(() -> Component.literal("Lag map (" + access.name().toLowerCase() + "): " + link), false);
        return 1;
    }
}
