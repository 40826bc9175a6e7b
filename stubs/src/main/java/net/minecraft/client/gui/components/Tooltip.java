// Stand-in for Minecraft 1.21.1 (net.minecraft.client.gui.components.Tooltip): a widget's hover text.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/**
 * Keeps only the message; Minecraft's Tooltip also holds narration text, which create sets to the
 * message.
 */
public final class Tooltip {
    private final Component message;

    private Tooltip(Component message) {
        this.message = message;
    }

    public static Tooltip create(Component message) {
        return new Tooltip(message);
    }

    public Component message() {
        return message;
    }
}
