// Stand-in for Mojang's brigadier (com.mojang.brigadier.arguments.ArgumentType): parses one word of a command line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    /** Parses the word that starts at cursor in input. */
    T parse(String word, String input, int cursor) throws CommandSyntaxException;
}
