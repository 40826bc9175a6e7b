// Stand-in for NeoForge (net.neoforged.neoforge.client.event.sound.PlaySoundEvent): posted when the sound engine plays a sound;
// a listener may replace the sound, and null plays nothing.
package net.neoforged.neoforge.client.event.sound;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.neoforged.bus.api.Event;

public class PlaySoundEvent extends Event {
    private final SimpleSoundInstance originalSound;
    private SimpleSoundInstance sound;

    public PlaySoundEvent(SimpleSoundInstance sound) {
        this.originalSound = sound;
        this.sound = sound;
    }

    /** The sound event's path, e.g. "entity.generic.explode". */
    public String getName() {
        return originalSound.getLocation().getPath();
    }

    /** The sound that will play, or null. */
    public SimpleSoundInstance getSound() {
        return sound;
    }

    public void setSound(SimpleSoundInstance sound) {
        this.sound = sound;
    }
}
