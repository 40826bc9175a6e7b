// Stand-in for Minecraft 1.21.1 (net.minecraft.client.resources.sounds.SimpleSoundInstance): one sound to play.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public class SimpleSoundInstance {
    private final ResourceLocation location;
    private final SoundSource source;

    public SimpleSoundInstance(ResourceLocation location, SoundSource source) {
        this.location = location;
        this.source = source;
    }

    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch) {
        // Pitch is ignored here, unlike Minecraft, where it sets the sound's pitch.
        return new SimpleSoundInstance(sound.location(), SoundSource.MASTER);
    }

    public ResourceLocation getLocation() {
        return location;
    }

    /** The volume category it plays in. */
    public SoundSource getSource() {
        return source;
    }
}
