// Stand-in for Brigadier (not served here): ContextChain, an executable context (no redirects here).
package com.mojang.brigadier.context;

import java.util.Optional;

public class ContextChain<S> {
    private final CommandContext<S> top;

    private ContextChain(CommandContext<S> top) { this.top = top; }

    public static <S> Optional<ContextChain<S>> tryFlatten(CommandContext<S> rootContext) {
        return rootContext.getCommand() == null ? Optional.empty() : Optional.of(new ContextChain<>(rootContext));
    }

    public CommandContext<S> getTopContext() { return top; }
}
