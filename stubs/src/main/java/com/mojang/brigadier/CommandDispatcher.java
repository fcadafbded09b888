package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for brigadier's CommandDispatcher: runs registered commands of one word. */
public class CommandDispatcher<S> {
    private final Map<String, Command<S>> commands = new ConcurrentHashMap<>();

    public void register(LiteralArgumentBuilder<S> command) {
        commands.put(command.getLiteral(), command.getCommand());
    }

    /** Runs the command; throws IllegalArgumentException for an unknown one. */
    public int execute(String input, S source) {
        Command<S> command = commands.get(input.trim());
        if (command == null) throw new IllegalArgumentException("Unknown command: " + input);
        return command.run(new CommandContext<>(source));
    }
}
