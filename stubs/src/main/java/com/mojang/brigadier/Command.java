package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;

/** Stand-in for brigadier's Command: what a command does; returns a result count. */
@FunctionalInterface
public interface Command<S> {
    int run(CommandContext<S> context);
}
