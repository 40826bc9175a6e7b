/*
 * Exposes an AudioEngine's playback commands to callers, mostly by passing each call straight
 * through. play joins loading and starting into one stage, and togglePause picks pause or resume
 * from the current session state. All ordering and state rules stay in the engine.
 */
package com.jaldarel.musicplayermod.core.application;

import com.jaldarel.musicplayermod.core.domain.AudioDspProfile;
import com.jaldarel.musicplayermod.core.domain.MediaTrack;
import com.jaldarel.musicplayermod.core.domain.PlaybackSession;
import com.jaldarel.musicplayermod.core.domain.PlaybackSessionSnapshot;
import com.jaldarel.musicplayermod.core.event.PlaybackListener;
import com.jaldarel.musicplayermod.core.exception.InvalidPlaybackStateException;

import java.time.Duration;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

public final class PlayerService {
    private final AudioEngine audioEngine;

    public PlayerService(AudioEngine audioEngine) {
        this.audioEngine = Objects.requireNonNull(audioEngine, "audioEngine");
    }

    public CompletionStage<PlaybackSession> play(MediaTrack track) {
        // Load and play are two separate engine commands, so a command from another caller can run
        // between them. If load fails, play is never called; on success the stage yields the
        // loaded session once playback has started.
        return audioEngine.load(track).thenCompose(session -> audioEngine.play().thenApply(ignored -> session));
    }

    public CompletionStage<Void> resume() {
        return audioEngine.play();
    }

    public CompletionStage<Void> pause() {
        return audioEngine.pause();
    }

    public CompletionStage<Void> togglePause() {
        // The snapshot is read outside the engine's queue, so the chosen command may meet a
        // different state when it runs and fail there.
        Optional<PlaybackSessionSnapshot> snapshot = audioEngine.currentSession();
        if (snapshot.isEmpty()) {
            return CompletableFuture.failedFuture(new InvalidPlaybackStateException("No media track has been loaded"));
        }
        return switch (snapshot.get().state()) {
            case PLAYING -> pause();
            // These are the states the engine's play accepts. Others, such as NEW, PREPARING or
            // FAILED, fail here without calling the engine.
            case PAUSED, READY, STOPPED, COMPLETED -> resume();
            default -> CompletableFuture.failedFuture(new InvalidPlaybackStateException(
                    "Cannot toggle pause while state is " + snapshot.get().state()));
        };
    }

    public CompletionStage<Void> stop() {
        return audioEngine.stop();
    }

    public CompletionStage<Void> seek(Duration position) {
        return audioEngine.seek(position);
    }

    public CompletionStage<Void> setVolume(float volume) {
        return audioEngine.setVolume(volume);
    }

    public CompletionStage<Void> setDspProfile(AudioDspProfile profile) {
        // A null profile throws here, before the engine is called.
        return audioEngine.setDspProfile(Objects.requireNonNull(profile, "profile"));
    }

    public Optional<PlaybackSessionSnapshot> currentSession() {
        return audioEngine.currentSession();
    }

    public void addPlaybackListener(PlaybackListener listener) {
        audioEngine.addListener(listener);
    }

    public void removePlaybackListener(PlaybackListener listener) {
        audioEngine.removeListener(listener);
    }

    public CompletionStage<Void> shutdown() {
        return audioEngine.shutdown();
    }
}
