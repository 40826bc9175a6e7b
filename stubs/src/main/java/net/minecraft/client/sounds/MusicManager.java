// Stand-in for Minecraft 1.21.1 (net.minecraft.client.sounds.MusicManager): the game's own background music.
package net.minecraft.client.sounds;

import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

import org.slf4j.Logger;

public class MusicManager {
    private static final Logger LOGGER = LogUtils.getLogger();

    private volatile String currentMusic;

    /** Plays the music through the sound manager; when a listener keeps it from playing, no music plays. */
    public void startPlaying(String music) {
        boolean played = Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(ResourceLocation.parse(music), SoundSource.MUSIC));
        currentMusic = played ? music : null;
        if (played) {
            LOGGER.info("Started game music {}", music);
        }
    }

    public void stopPlaying() {
        if (currentMusic != null) {
            LOGGER.info("Stopped game music {}", currentMusic);
        }
        currentMusic = null;
    }

    /** The game music playing now, or null. */
    public String currentMusic() {
        return currentMusic;
    }
}
