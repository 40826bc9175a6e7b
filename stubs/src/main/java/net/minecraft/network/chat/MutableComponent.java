// Stand-in for Minecraft 1.21.1 (net.minecraft.network.chat.MutableComponent): literal or translated text.
package net.minecraft.network.chat;

import net.minecraft.locale.Language;

/**
 * One text only; Minecraft's also carries siblings and styles.
 */
public class MutableComponent implements Component {
    private final String literal;
    private final String translationKey;

    MutableComponent(String literal, String translationKey) {
        this.literal = literal;
        this.translationKey = translationKey;
    }

    @Override
    public String getString() {
        return literal != null ? literal : Language.getInstance().getOrDefault(translationKey);
    }
}
