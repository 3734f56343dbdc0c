/*
 * Offers completions for the granularity argument, keeping the options that begin with what has
 * been typed; the export type provider reuses the same matching helper with its own options.
 */
package dev.solrarix.command_profiler.common.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.concurrent.CompletableFuture;

/**
 * Suggests the granularity settings that start with what has been typed so far.
 */
public class GranularitySuggestionProvider<S> implements SuggestionProvider<S> {

  @Override
  public CompletableFuture<Suggestions> getSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
    return suggestMatching(builder, "function", "command");
  }

  /**
   * The typed text is lower-cased before matching and the options are lower-case, so typing "COM"
   * still offers command, while an empty remainder offers every option.
   */
  static CompletableFuture<Suggestions> suggestMatching(SuggestionsBuilder builder, String... options) {
    String typed = builder.getRemainingLowerCase();
    for(String option : options) {
      if(option.startsWith(typed)) {
        builder.suggest(option);
      }
    }
    return builder.buildFuture();
  }
}
