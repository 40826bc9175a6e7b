// Stand-in for NeoForge (net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent): adds key mappings to the options.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.neoforged.bus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    private final Options options;

    public RegisterKeyMappingsEvent(Options options) {
        this.options = options;
    }

    /**
     * Adds the key to a list, whereas NeoForge appends it to the options' key mapping array.
     */
    public void register(KeyMapping key) {
        options.keyMappings.add(key);
    }
}
