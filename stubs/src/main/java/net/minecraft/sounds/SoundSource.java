// Stand-in for Minecraft 1.21.1 (net.minecraft.sounds.SoundSource): the volume categories.
package net.minecraft.sounds;

public enum SoundSource {
    MASTER,
    MUSIC
}
