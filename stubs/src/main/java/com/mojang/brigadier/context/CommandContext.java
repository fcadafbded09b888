package com.mojang.brigadier.context;

/** Stand-in for brigadier's CommandContext: the source a command runs for. */
public record CommandContext<S>(S getSource) {}
