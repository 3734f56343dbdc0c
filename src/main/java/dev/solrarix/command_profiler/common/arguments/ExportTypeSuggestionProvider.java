package dev.solrarix.command_profiler.common.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.concurrent.CompletableFuture;

/**
 * Suggests the export types that start with what has been typed so far.
 */
public class ExportTypeSuggestionProvider<S> implements SuggestionProvider<S> {

  @Override
  public CompletableFuture<Suggestions> getSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
    // Reuses the shared prefix matching, so typed text is compared in lower case against these two
    // fixed names.
    return GranularitySuggestionProvider.suggestMatching(builder, "bytes", "json");
  }
}
