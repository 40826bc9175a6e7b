// Stand-in for Minecraft 1.21.1 (net.minecraft.client.resources.sounds.SimpleSoundInstance): one sound to play.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SimpleSoundInstance {
    private final ResourceLocation location;

    public SimpleSoundInstance(ResourceLocation location) {
        this.location = location;
    }

    public static SimpleSoundInstance forUI(SoundEvent sound, float pitch) {
        return new SimpleSoundInstance(sound.location());
    }

    public ResourceLocation getLocation() {
        return location;
    }
}
