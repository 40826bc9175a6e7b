/*
 * Defines the playback contract a backend implements: loading a track, transport controls, volume,
 * DSP and listener management. Each control call returns a CompletionStage, so callers chain on
 * completion instead of waiting. setDspProfile is the only method with a default body.
 */
package com.jaldarel.musicplayermod.core.application;

import com.jaldarel.musicplayermod.core.domain.AudioCapabilities;
import com.jaldarel.musicplayermod.core.domain.AudioDspProfile;
import com.jaldarel.musicplayermod.core.domain.MediaTrack;
import com.jaldarel.musicplayermod.core.domain.PlaybackSession;
import com.jaldarel.musicplayermod.core.domain.PlaybackSessionSnapshot;
import com.jaldarel.musicplayermod.core.event.PlaybackListener;

import java.time.Duration;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

public interface AudioEngine {
    String backendId();

    AudioCapabilities capabilities();

    CompletionStage<PlaybackSession> load(MediaTrack track);

    CompletionStage<Void> play();

    CompletionStage<Void> pause();

    CompletionStage<Void> stop();

    CompletionStage<Void> seek(Duration position);

    CompletionStage<Void> setVolume(float volume);

    /**
     * Applies the DSP profile. Engines without a DSP chain can retain the inert default.
     */
    default CompletionStage<Void> setDspProfile(AudioDspProfile profile) {
        // A null profile is still rejected even though the default does nothing else.
        Objects.requireNonNull(profile, "profile");
        // Completes at once with no effect on playback.
        return CompletableFuture.completedFuture(null);
    }

    Optional<PlaybackSessionSnapshot> currentSession();

    void addListener(PlaybackListener listener);

    void removeListener(PlaybackListener listener);

    CompletionStage<Void> shutdown();
}
