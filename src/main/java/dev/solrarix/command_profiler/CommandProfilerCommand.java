/*
 * Registers the admin-only `cmdprof` command tree with Brigadier. Its subcommands export collected
 * profile or trace data to files, print that data to the console, queue and cancel benchmarks of
 * functions or single commands, and switch the profiler on, off or reset it. Further subcommands
 * edit the saved settings and start or stop a web viewing connection. Handlers read and change
 * static state held in Profiler, CommandProfilerExtensions and ProfilerSettings, and settings
 * changes are written to the config file straight away. Each handler returns 1 on success, or
 * sends a failure message and returns 0.
 */
package dev.solrarix.command_profiler;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.ContextChain;
import com.mojang.datafixers.util.Either;
import com.mojang.datafixers.util.Pair;

import dev.solrarix.command_profiler.common.CommandProfilerExtensions;
import dev.solrarix.command_profiler.common.ExportType;
import dev.solrarix.command_profiler.common.Profiler;
import dev.solrarix.command_profiler.common.ProfilerExtension;
import dev.solrarix.command_profiler.common.ProfilerSettings;
import dev.solrarix.command_profiler.common.arguments.ExportTypeSuggestionProvider;
import dev.solrarix.command_profiler.common.arguments.GranularitySuggestionProvider;
import dev.solrarix.command_profiler.common.bench.QueuedBenchmark;
import dev.solrarix.command_profiler.common.bench.RunningBenchmark;
import dev.solrarix.command_profiler.common.websocket.WebsocketApi;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.FunctionInstantiationException;
import net.minecraft.commands.arguments.item.FunctionArgument;
import net.minecraft.commands.functions.CommandFunction;
import net.minecraft.commands.functions.InstantiatedFunction;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.server.commands.FunctionCommand;
import net.minecraft.util.Util;

public class CommandProfilerCommand {

	/**
	 * Shared by `save` and `save_trace`: writes the trace tree when trace is true, otherwise the
	 * call tree, into the debug folder under the game directory. The checks run in order: first
	 * the local collection flag for the chosen kind, then whether any data exists. The first check
	 * that fails sends a message and returns 0 without touching the disk. Example: JSON with trace
	 * false writes the UTF-8 JSON call tree to cmdprof-prof-<timestamp>.json.
	 */
	private static int exportCallTree(ExportType type, boolean trace, CommandSourceStack source) {
		if(trace && !CommandProfilerExtensions.localTrace) {
			source.sendFailure(Component.literal("Collecting trace data locally is disabled. Do \"/cmdprof config cmdprof:local/trace true\" to enable"));
			return 0;
		}
		if(!trace && !CommandProfilerExtensions.localProfile) {
			source.sendFailure(Component.literal("Collecting profiling data locally is disabled. Do \"/cmdprof config cmdprof:local/profile true\" to enable"));
			return 0;
		}
		if(Profiler.hasNoData()) {
			source.sendFailure(Component.literal(
					"Profiler does not have any profiling data available"
			));
			return 0;
		}
		// Both variables are assigned in every switch branch that does not throw, so they are
		// definitely set after the switch.
		byte[] bytes;
		String name;
		switch(type) {
			case BYTES:
				if(trace) {
					bytes = Profiler.getBytesTraceTree();
					name = "cmdprof-trace-" + Util.getFilenameFormattedDateTime() + ".cmdprof";
				} else {
					bytes = Profiler.getBytesCallTree();
					name = "cmdprof-prof-" + Util.getFilenameFormattedDateTime() + ".cmdprof";
				}
				break;
			case JSON:
				if(trace) {
					bytes = Profiler.getJsonTraceTree().getBytes(StandardCharsets.UTF_8);
					name = "cmdprof-trace-" + Util.getFilenameFormattedDateTime() + ".json";
				} else {
					bytes = Profiler.getJsonCallTree().getBytes(StandardCharsets.UTF_8);
					name = "cmdprof-prof-" + Util.getFilenameFormattedDateTime() + ".json";
				}
				break;
			default:
				throw new RuntimeException("export type is null");
		}
		try {
			Path debugFolder = FabricLoader.getInstance().getGameDir().resolve("debug");
			// createDirectories succeeds when the folder already exists, so repeated saves work.
			// Files.write with no options truncates a file of the same name.
			Files.createDirectories(debugFolder);
			Files.write(debugFolder.resolve(name), bytes);
			if(trace) {
				source.sendSuccess(() -> Component.literal("Saved trace tree to output file " + name), true);
			} else {
				source.sendSuccess(() -> Component.literal("Saved call tree to output file " + name), true);
			}
			return 1;
		} catch(IOException e) {
			// I/O failures are rethrown unchecked, so the player gets no failure message from this
			// method.
			throw new RuntimeException(e);
		}
	}

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {

		// Every subcommand is attached below this node, so all of them inherit the admin
		// permission check.
		LiteralArgumentBuilder<CommandSourceStack> base = Commands.literal("cmdprof").requires(Commands.hasPermission(Commands.LEVEL_ADMINS));

		// export_type is a free word, so any word reaches the handler, which accepts only "bytes"
		// or "json"; the suggestion provider only offers completions. Leaving the argument out
		// exports JSON.
		base.then(Commands.literal("save_trace")
				.then(Commands.argument("export_type", StringArgumentType.word()).suggests(new ExportTypeSuggestionProvider<>())
						.executes(context -> {
							String exportTypeStr = StringArgumentType.getString(context, "export_type");
							if(exportTypeStr.equals("bytes")) {
								return exportCallTree(ExportType.BYTES, true, context.getSource());
							}
							if(exportTypeStr.equals("json")) {
								return exportCallTree(ExportType.JSON, true, context.getSource());
							}
							context.getSource().sendFailure(Component.literal("Invalid export type argument"));
							return 0;
						})
				)
				.executes(context -> exportCallTree(ExportType.JSON, true, context.getSource()))
		);

		// Same shape as `save_trace`, but it exports the profiling call tree instead of the trace
		// tree.
		base.then(Commands.literal("save")
				.then(Commands.argument("export_type", StringArgumentType.word()).suggests(new ExportTypeSuggestionProvider<>())
						.executes(context -> {
							String exportTypeStr = StringArgumentType.getString(context, "export_type");
							if(exportTypeStr.equals("bytes")) {
								return exportCallTree(ExportType.BYTES, false, context.getSource());
							}
							if(exportTypeStr.equals("json")) {
								return exportCallTree(ExportType.JSON, false, context.getSource());
							}
							context.getSource().sendFailure(Component.literal("Invalid export type argument"));
							return 0;
						})
				)
				.executes(context -> exportCallTree(ExportType.JSON, false, context.getSource()))
		);

		// Checks run in order: data present, local tracing enabled, then profiler running. Output
		// goes to the console, and the false flag keeps the confirmation from being broadcast.
		base.then(Commands.literal("print_trace")
				.executes(context -> {
					if(Profiler.hasNoData()) {
						context.getSource().sendFailure(Component.literal(
								"Profiler does not have any tracing data available"
						));
						return 0;
					}
					if (!CommandProfilerExtensions.localTrace) {
						context.getSource().sendFailure(Component.literal("Collecting trace data locally is disabled. Do \"/cmdprof config cmdprof:local/trace true\" to enable"));
						return 0;
					}
					if(!Profiler.isProfilerEnabled()) {
						context.getSource().sendFailure(Component.literal("Profiler is not currently running"));
						return 0;
					}
					Profiler.printTrace();
					context.getSource().sendSuccess(() -> Component.literal("Current trace results printed in console"), false);
					return 1;
				}));

		// Unlike `print_trace`, this does not require the profiler to be running at the moment.
		base.then(Commands.literal("print")
				.executes(context -> {
					if(Profiler.hasNoData()) {
						context.getSource().sendFailure(Component.literal(
								"Profiler does not have any profiling data available"
						));
						return 0;
					}
					if(!CommandProfilerExtensions.localProfile) {
						context.getSource().sendFailure(Component.literal("Collecting profiling data locally is disabled. Do \"/cmdprof config cmdprof:local/profile true\" to enable"));
						return 0;
					}
					Profiler.printEvents();
					context.getSource().sendSuccess(() -> Component.literal("Current profiler results printed in console"), false);
					return 1;
				}));

		base.then(Commands.literal("benchmark")
				.then(Commands.literal("run")
						.then(Commands.argument("name", FunctionArgument.functions()).suggests(FunctionCommand.SUGGEST_FUNCTION)
								.executes(context -> {
									// The left side of the Either holds a single function and the
									// right side a tag, so a tag gets a "#" prefix, for example
									// "#ns:tag".
									Pair<Identifier, Either<CommandFunction<CommandSourceStack>, Collection<CommandFunction<CommandSourceStack>>>> functionOrTag = FunctionArgument.getFunctionOrTag(context, "name");
									String displayName = (functionOrTag.getSecond().left().isPresent() ? "" : "#") + functionOrTag.getFirst();
									Collection<CommandFunction<CommandSourceStack>> functions = FunctionArgument.getFunctions(context, "name");
									ArrayList<InstantiatedFunction<CommandSourceStack>> instantiated = new ArrayList<>();
									// Each function is instantiated with null arguments using the
									// caller's dispatcher. Because failures are dropped, the
									// queued list can be shorter than the tag's contents, or even
									// empty, and it is still queued.
									for(CommandFunction<CommandSourceStack> function : functions) {
										try {
											instantiated.add(function.instantiate(null, context.getSource().dispatcher()));
										} catch(FunctionInstantiationException e) {
											// Functions that fail to instantiate are skipped
										}
									}
									// A QueuedBenchmark carries either a list of functions or a
									// parsed command chain, with the other left null. It is queued
									// on the server's function manager rather than run here.
									context.getSource().getServer().getFunctions().cmdprof$queueBenchmark(new QueuedBenchmark(displayName, instantiated, null));
									context.getSource().sendSuccess(() -> Component.literal("Benchmark queued for " + displayName), true);
									return 1;
								}))
				)
				.then(Commands.literal("command")
						.then(Commands.argument("command", StringArgumentType.greedyString())
								.executes(context -> {
									String rawCommand = StringArgumentType.getString(context, "command");
									// The command is parsed with the function manager's game loop
									// sender as its source, not with the caller.
									ParseResults<CommandSourceStack> commandResult = dispatcher.parse(rawCommand, context.getSource().getServer().getFunctions().getGameLoopSender());
									ContextChain<CommandSourceStack> command = Commands.finishParsing(commandResult, rawCommand, context.getSource());
									// A null chain means parsing did not finish; nothing is queued
									// and 0 is returned.
									if(command != null) {
										context.getSource().getServer().getFunctions().cmdprof$queueBenchmark(new QueuedBenchmark(rawCommand, null, command));
										context.getSource().sendSuccess(() -> Component.literal("Benchmark queued for " + rawCommand), true);
										return 1;
									}
									return 0;
								}))
				)
				.then(Commands.literal("cancel")
						.executes(context -> {
							// Returns the benchmark that was running, or null when none was
							// running.
							RunningBenchmark benchmark = context.getSource().getServer().getFunctions().cmdprof$cancelBenchmark();
							if(benchmark == null) {
								context.getSource().sendFailure(Component.literal("No benchmark is currently running"));
								return 0;
							}
							context.getSource().sendSuccess(() -> Component.literal("Cancelled benchmark " + benchmark.displayName), true);
							return 1;
						}))
		);

		base.then(Commands.literal("reset")
				.executes(context -> {
					Profiler.reset();
					context.getSource().sendSuccess(() -> Component.literal("Reset current profiler results"), true);
					return 1;
				}));

		base.then(Commands.literal("enable")
				.executes(context -> {
					Profiler.setProfilerEnabled(true);
					context.getSource().sendSuccess(() -> Component.literal("Enabled profiler"), true);
					return 1;
				}));

		base.then(Commands.literal("disable")
				.executes(context -> {
					Profiler.setProfilerEnabled(false);
					context.getSource().sendSuccess(() -> Component.literal("Disabled profiler"), true);
					return 1;
				}));

		// The config node is built separately and only attached to the base at the end of its
		// section.
		LiteralArgumentBuilder<CommandSourceStack> configBase = Commands.literal("config");

		// Adds one literal per configurable extension, named by its id and taking a boolean. The
		// lambda captures that extension, so each literal changes only its own extension.
		for(ProfilerExtension extension : ProfilerExtension.extensions()) {
			if(!extension.configurable()) {
				continue;
			}
			configBase.then(Commands.literal(extension.id())
					.then(Commands.argument("value", BoolArgumentType.bool())

							.executes(context -> {
								// The path is resolved each time the command runs. The value is
								// changed in memory first, then the whole settings file is saved.
								Path configFilePath = FabricLoader.getInstance().getConfigDir().resolve(ProfilerSettings.DEFAULT_CONFIG_FILE);

								extension.set(BoolArgumentType.getBool(context, "value"));
								ProfilerSettings.saveConfig(configFilePath);
								context.getSource().sendSuccess(() -> Component.literal("Updated command profiler config"), false);
								return 1;
							}))
			);
		}

		// If the config file is missing, the settings are reset to defaults and written out.
		// Otherwise the existing file is loaded over the current values.
		configBase.then(Commands.literal("reload")
				.executes(context -> {
					Path configFilePath = FabricLoader.getInstance().getConfigDir().resolve(ProfilerSettings.DEFAULT_CONFIG_FILE);

					if(!Files.exists(configFilePath)) {
						ProfilerSettings.resetConfig();
						ProfilerSettings.saveConfig(configFilePath);
						context.getSource().sendSuccess(() -> Component.literal("Created new command profiler config"), false);
						return 1;
					}
					ProfilerSettings.loadConfig(configFilePath);
					context.getSource().sendSuccess(() -> Component.literal("Loaded existing command profiler config"), false);
					return 1;
				}));

		// Only "function" or "command" are accepted. Any other word leaves both the setting and
		// the file unchanged.
		configBase.then(Commands.literal("cmdprof:granularity")
				.then(Commands.argument("setting", StringArgumentType.word()).suggests(new GranularitySuggestionProvider<>())
						.executes(context -> {
							Path configFilePath = FabricLoader.getInstance().getConfigDir().resolve(ProfilerSettings.DEFAULT_CONFIG_FILE);

							String setting = StringArgumentType.getString(context, "setting");
							if(setting.equals("function")) {
								ProfilerSettings.saveGranularity = ProfilerSettings.Granularity.FUNCTION;
							} else if(setting.equals("command")) {
								ProfilerSettings.saveGranularity = ProfilerSettings.Granularity.COMMAND;
							} else {
								context.getSource().sendFailure(Component.literal("Invalid granularity argument"));
								return 0;
							}
							ProfilerSettings.saveConfig(configFilePath);
							context.getSource().sendSuccess(() -> Component.literal("Updated command profiler config"), false);
							return 1;
						}))
		);

		base.then(configBase);

		LiteralArgumentBuilder<CommandSourceStack> onlineBase = Commands.literal("online");
		onlineBase.then(Commands.literal("view")
				.executes(context -> {
					// The first callback receives an id and a broadcast flag on success, and the
					// second receives a reason on failure. The handler returns 1 regardless, so
					// the command result does not show whether the connection worked.
					WebsocketApi.connectWebsocket((id, broadcast) -> {
						context.getSource().sendSuccess(() -> Component.literal("Command profiler available here ")
										.append(Component.literal("https://cmdprof.example/#" + id)
												.withStyle(Style.EMPTY.withUnderlined(true).withItalic(true)
														.withClickEvent(new ClickEvent.OpenUrl(URI.create("https://cmdprof.example/#" + id))))
										),
								broadcast);
						// Marks scoreboard data for resync after a new connection succeeds.
						CommandProfilerMain.needScoreboardResync = true;
					}, reason -> context.getSource().sendFailure(Component.literal("Failed to start web command profiler: " + reason)));
					return 1;
				}));
		onlineBase.then(Commands.literal("stop")
				.executes(context -> {
					// stopWebsocket returns false when no connection is active.
					if(WebsocketApi.stopWebsocket()) {
						context.getSource().sendSuccess(() -> Component.literal("Stopped web command profiler"), true);
						return 1;
					} else {
						context.getSource().sendFailure(Component.literal("Command profiler does not have a web connection active"));
						return 0;
					}
				}));

		base.then(onlineBase);
		// Registration comes last so the dispatcher receives the fully built tree.
		dispatcher.register(base);
	}

}
