// Stand-in for NeoForge (net.neoforged.neoforge.client.event.ClientTickEvent): posted around each client tick.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    protected ClientTickEvent() {
    }

    public static class Post extends ClientTickEvent {
        public Post() {
        }
    }
}
