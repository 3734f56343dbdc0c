package dev.solrarix.command_profiler.mixin;

import dev.solrarix.command_profiler.common.extensions.CommandMetadataExtension;

import net.minecraft.commands.execution.UnboundEntryAction;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Adds the command metadata to every entry action of a function.
 */
@Mixin(UnboundEntryAction.class)
public interface UnboundEntryActionMixin extends CommandMetadataExtension {
}
