// Stand-in for NeoForge (net.neoforged.neoforge.client.event.sound.PlaySoundEvent): posted when the sound engine plays a sound.
package net.neoforged.neoforge.client.event.sound;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.neoforged.bus.api.Event;

public class PlaySoundEvent extends Event {
    private final SimpleSoundInstance sound;

    public PlaySoundEvent(SimpleSoundInstance sound) {
        this.sound = sound;
    }

    /** The sound event's path, e.g. "entity.generic.explode". */
    public String getName() {
        return sound.getLocation().getPath();
    }
}
