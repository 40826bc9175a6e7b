// Stand-in for Mojang's brigadier (com.mojang.brigadier.exceptions.CommandSyntaxException): a command line that can't run.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.input = input;
        this.cursor = cursor;
    }

    /** The message with the part of the input read up to the error, as brigadier prints it. */
    @Override
    public String getMessage() {
        return super.getMessage() + " at position " + cursor + ": "
                + input.substring(Math.max(0, cursor - 10), cursor) + "<--[HERE]";
    }
}
