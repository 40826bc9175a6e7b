// Stand-in for Minecraft 1.21.1 (net.minecraft.network.chat.Component): a piece of chat/UI text.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key);
    }

    static MutableComponent empty() {
        return new MutableComponent("", null);
    }
}
