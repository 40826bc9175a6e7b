// Stand-in for Mojang's brigadier (com.mojang.brigadier.arguments.IntegerArgumentType): a bounded integer argument.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class IntegerArgumentType implements ArgumentType<Integer> {
    private final int minimum;
    private final int maximum;

    private IntegerArgumentType(int minimum, int maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static IntegerArgumentType integer(int min, int max) {
        return new IntegerArgumentType(min, max);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    @Override
    public Integer parse(String word, String input, int cursor) throws CommandSyntaxException {
        int value;
        try {
            // Integer.parseInt also accepts a leading '+', which brigadier's reader, allowing only
            // digits, '.' and '-', rejects.
            value = Integer.parseInt(word);
        } catch (NumberFormatException invalid) {
            throw new CommandSyntaxException("Invalid integer '" + word + "'", input, cursor);
        }
        if (value < minimum) {
            throw new CommandSyntaxException("Integer must not be less than " + minimum + ", found " + value, input, cursor);
        }
        if (value > maximum) {
            throw new CommandSyntaxException("Integer must not be more than " + maximum + ", found " + value, input, cursor);
        }
        return value;
    }
}
