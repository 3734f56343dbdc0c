package dev.solrarix.command_profiler.mixin;

import dev.solrarix.command_profiler.common.CommandProfilerExtensions;
import dev.solrarix.command_profiler.common.Profiler;
import dev.solrarix.command_profiler.common.ProfilerSettings;
import dev.solrarix.command_profiler.common.extensions.ExecutionContextExtension;

import net.minecraft.commands.ExecutionCommandSource;
import net.minecraft.commands.execution.ExecutionContext;
import net.minecraft.commands.execution.Frame;
import net.minecraft.commands.execution.UnboundEntryAction;
import net.minecraft.commands.execution.tasks.BuildContexts;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BuildContexts.Unbound.class)
public abstract class UnboundMixin<T extends ExecutionCommandSource<T>> implements UnboundEntryAction<T> {

	@Unique
	private int line;
	/**
	 * Both fields take toString() at construction. The original is later overwritten with the
	 * source text, while current keeps the built form. The two differ only when the command was
	 * rewritten, which marks a macro line. Both stand on one line: Mixin leaves out of the
	 * initialisers the lines from the constructor's first up to its return, which newer javac
	 * puts on the line of the last field.
	 */
	@Unique private String original = toString(); @Unique private final String current = toString();

	@Override
	public int cmdprof$getLineNumber() {
		return line;
	}

	@Override
	public void cmdprof$setLineNumber(int line) {
		this.line = line;
	}

	@Override
	public String cmdprof$getOriginalCommand() {
		return original;
	}

	@Override
	public void cmdprof$setOriginalCommand(String command) {
		this.original = command;
	}

	@Inject(method = "execute(Lnet/minecraft/commands/ExecutionCommandSource;Lnet/minecraft/commands/execution/ExecutionContext;Lnet/minecraft/commands/execution/Frame;)V", at = @At(value = "HEAD"))
	public void execute(T sender, ExecutionContext<T> executionContext, Frame frame, CallbackInfo ci) {
		if (!Profiler.isProfilerEnabled()) {
			return;
		}
		if (ProfilerSettings.saveGranularity == ProfilerSettings.Granularity.FUNCTION) {
			return;
		}
		ExecutionContextExtension ext = (ExecutionContextExtension) executionContext;
		// The previous command at this frame depth is closed before entering the new one, since
		// Unbound entries carry no exit hook of their own.
		ext.cmdprof$depthTracker().exitCommandDepth(frame.depth());
		// With macro templates enabled, a macro line is recorded only under its template text.
		// Otherwise both the macro node and the expanded command are recorded, nested.
		if (CommandProfilerExtensions.commandsMacroTemplates) {
			if (!original.equals(current)) {
				ext.cmdprof$depthTracker().enterMacroCommand(frame.depth());
				Profiler.enterMacroCommand(line, original);
			} else {
				ext.cmdprof$depthTracker().enterCommand(frame.depth());
				Profiler.enterCommand(line, original);
			}
		} else {
			if (!original.equals(current)) {
				ext.cmdprof$depthTracker().enterMacroCommand(frame.depth());
				Profiler.enterMacroCommand(line, original);
			}
			ext.cmdprof$depthTracker().enterCommand(frame.depth());
			Profiler.enterCommand(line, current);
		}
	}
}
