/*
 * Supplies Java Sound backends that share one input resolver and one fixed capability set, with
 * game resources as the only source type. Each create call returns a separate backend with its own
 * worker thread, clip and state.
 */
package com.jaldarel.musicplayermod.client.audio;

import com.jaldarel.musicplayermod.core.domain.AudioCapabilities;
import com.jaldarel.musicplayermod.core.domain.MediaSourceType;
import com.jaldarel.musicplayermod.core.spi.AudioBackend;
import com.jaldarel.musicplayermod.core.spi.AudioBackendFactory;

import java.util.Objects;
import java.util.Set;

/**
 * Creates independent Java Sound playback devices and advertises their capabilities.
 */
public final class JavaSoundAudioBackendFactory implements AudioBackendFactory {
    public static final String BACKEND_ID = "java-sound";

    /**
     * The backend's load checks each track source against this object's supports method before
     * opening anything.
     */
    private static final AudioCapabilities CAPABILITIES = new AudioCapabilities(
            true,
            true,
            true,
            false,
            Set.of(MediaSourceType.GAME_RESOURCE));

    private final AudioInputResolver inputResolver;

    public JavaSoundAudioBackendFactory(AudioInputResolver inputResolver) {
        this.inputResolver = Objects.requireNonNull(inputResolver, "inputResolver");
    }

    @Override
    public String backendId() {
        return BACKEND_ID;
    }

    @Override
    public AudioCapabilities capabilities() {
        return CAPABILITIES;
    }

    @Override
    public AudioBackend create() {
        // Every backend gets the same resolver and capability instance; only the worker and the
        // playback state are new.
        return new JavaSoundAudioBackend(inputResolver, CAPABILITIES);
    }
}
