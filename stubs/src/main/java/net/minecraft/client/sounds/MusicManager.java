// Stand-in for Minecraft 1.21.1 (net.minecraft.client.sounds.MusicManager): the game's own background music.
package net.minecraft.client.sounds;

import com.mojang.logging.LogUtils;

import org.slf4j.Logger;

public class MusicManager {
    private static final Logger LOGGER = LogUtils.getLogger();

    private volatile String currentMusic;

    public void startPlaying(String music) {
        currentMusic = music;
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
