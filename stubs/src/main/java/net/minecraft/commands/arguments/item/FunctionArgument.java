// Stand-in for Minecraft's FunctionArgument (the game is not served here): a function id or #tag argument.
package net.minecraft.commands.arguments.item;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.datafixers.util.Either;
import com.mojang.datafixers.util.Pair;

import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.functions.CommandFunction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.ServerFunctionManager;

public class FunctionArgument implements ArgumentType<FunctionArgument.Result> {
    public record Result(Identifier id, boolean tag) {
    }

    public static FunctionArgument functions() { return new FunctionArgument(); }

    @Override
    public Result parse(StringReader reader) throws CommandSyntaxException {
        boolean tag = reader.canRead() && reader.peek() == '#';
        if (tag) {
            reader.skip();
        }
        return new Result(Identifier.read(reader), tag);
    }

    public static Collection<CommandFunction<CommandSourceStack>> getFunctions(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        return getFunctionOrTag(context, name).getSecond().map(List::of, tag -> tag);
    }

    public static Pair<Identifier, Either<CommandFunction<CommandSourceStack>, Collection<CommandFunction<CommandSourceStack>>>> getFunctionOrTag(
            CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        Result result = context.getArgument(name, Result.class);
        ServerFunctionManager manager = context.getSource().getServer().getFunctions();
        Identifier id = result.id();
        if (result.tag()) {
            if (!manager.getTagNames().contains(id)) {
                throw new CommandSyntaxException("Unknown function tag '" + id + "'", null, -1);
            }
            return Pair.of(id, Either.right(manager.getTag(id)));
        }
        CommandFunction<CommandSourceStack> function = manager.get(id)
                .orElseThrow(() -> new CommandSyntaxException("Unknown function " + id, null, -1));
        return Pair.of(id, Either.left(function));
    }
}
