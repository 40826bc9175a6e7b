// Stand-in for Minecraft 1.21.1 (net.minecraft.client.Options): the game options.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.sounds.SoundSource;

public class Options {
    public boolean hideGui;
    public final List<KeyMapping> keyMappings = new ArrayList<>();
    private final Map<SoundSource, Float> soundSourceVolumes = new EnumMap<>(SoundSource.class);

    public float getSoundSourceVolume(SoundSource source) {
        // Always 1.0 here, because nothing fills this map; the game returns the volume the player
        // set.
        return soundSourceVolumes.getOrDefault(source, 1.0F);
    }
}
