package dev.solrarix.command_profiler.mixin;

import dev.solrarix.command_profiler.common.extensions.CommandMetadataExtension;

import net.minecraft.commands.functions.MacroFunction;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Adds the command metadata to every line of a macro function.
 */
@Mixin(MacroFunction.Entry.class)
public interface MacroFunctionEntryMixin extends CommandMetadataExtension {
}
