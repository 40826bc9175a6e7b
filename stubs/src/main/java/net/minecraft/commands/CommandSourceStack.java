// Stand-in for Minecraft 1.21.1 (net.minecraft.commands.CommandSourceStack): who runs a command; feedback goes to chat.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public class CommandSourceStack {
    private final Consumer<Component> chat;

    public CommandSourceStack(Consumer<Component> chat) {
        this.chat = chat;
    }

    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        chat.accept(message.get());
    }
}
