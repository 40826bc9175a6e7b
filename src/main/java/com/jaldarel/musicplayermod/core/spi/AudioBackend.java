package com.jaldarel.musicplayermod.core.spi;

import com.jaldarel.musicplayermod.core.domain.AudioCapabilities;
import com.jaldarel.musicplayermod.core.domain.AudioDspProfile;
import com.jaldarel.musicplayermod.core.domain.MediaTrack;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * Backend SPI for any platform or library that supports the shared playback model.
 *
 * <p>Implementations must not throw from any completion stage. Failures belong
 * to the returned stage. Callback events may be delivered from backend worker
 * threads, so implementations must not require an external synchronization
 * context.</p>
 */
public interface AudioBackend {

    String backendId();

    AudioCapabilities capabilities();

    /**
     * Callbacks may arrive on backend worker threads, not the caller's thread.
     */
    void setListener(AudioBackendListener listener);

    CompletionStage<Void> load(MediaTrack track);

    CompletionStage<Void> play();

    CompletionStage<Void> pause();

    CompletionStage<Void> stop();

    CompletionStage<Void> seek(Duration position);

    CompletionStage<Void> setVolume(float normalizedVolume);

    /**
     * The default accepts any non-null profile and does nothing. A null profile throws
     * NullPointerException directly rather than failing the returned stage.
     */
    default CompletionStage<Void> setDspProfile(AudioDspProfile profile) {
        Objects.requireNonNull(profile, "profile");
        return CompletableFuture.completedFuture(null);
    }

    CompletionStage<Duration> position();

    CompletionStage<Void> release();
}
