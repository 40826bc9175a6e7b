// Stand-in for Minecraft 1.21.1 (net.minecraft.client.sounds.SoundManager): the sound engine posts
// PlaySoundEvent for each sound it plays; nothing is heard.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;

public class SoundManager {
    /** Plays the sound the event's listeners leave; false when they set it to null and nothing plays. */
    public boolean play(SimpleSoundInstance sound) {
        return NeoForge.EVENT_BUS.post(new PlaySoundEvent(sound)).getSound() != null;
    }
}
