// Stand-in for Minecraft's PlainTextFunction (the game is not served here): a function without macro lines.
package net.minecraft.commands.functions;

import com.mojang.brigadier.CommandDispatcher;

import java.util.List;

import net.minecraft.commands.execution.UnboundEntryAction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

public record PlainTextFunction<T>(Identifier id, List<UnboundEntryAction<T>> entries) implements CommandFunction<T>, InstantiatedFunction<T> {
    @Override
    public InstantiatedFunction<T> instantiate(@Nullable CompoundTag arguments, CommandDispatcher<T> dispatcher) {
        return this;
    }
}
