/*
 * Routes each track to the first delegate backend whose capabilities support its source type, then
 * forwards transport calls to the delegate that loaded last. load stops a different previously
 * active delegate, pushes the stored DSP profile, loads, and only then marks the new delegate
 * active, so play, pause, stop, seek, setVolume and position throw until one load has completed.
 * Delegate listeners are wrapped so that only the active delegate's events reach the listener
 * given to setListener.
 */
package com.jaldarel.musicplayermod.core.application;

import com.jaldarel.musicplayermod.core.domain.AudioCapabilities;
import com.jaldarel.musicplayermod.core.domain.AudioDspProfile;
import com.jaldarel.musicplayermod.core.domain.MediaSourceType;
import com.jaldarel.musicplayermod.core.domain.MediaTrack;
import com.jaldarel.musicplayermod.core.exception.AudioBackendException;
import com.jaldarel.musicplayermod.core.spi.AudioBackend;
import com.jaldarel.musicplayermod.core.spi.AudioBackendListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/** Selects the registered backend that supports the track's source type. */
public final class RoutingAudioBackend implements AudioBackend {
    public static final String BACKEND_ID = "auto";

    private final List<AudioBackend> backends;
    private final AudioCapabilities capabilities;

    private volatile AudioBackendListener listener = AudioBackendListener.NO_OP;
    /**
     * Null until the first load completes. Volatile so the assignment made in load's completion
     * callback is visible to other threads and to the delegate listeners.
     */
    private volatile AudioBackend activeBackend;
    /**
     * Kept so that a delegate picked by a later load receives the current profile before its track
     * loads, even if the profile was set while no delegate was active.
     */
    private volatile AudioDspProfile dspProfile = AudioDspProfile.NEUTRAL;

    public RoutingAudioBackend(List<? extends AudioBackend> backends) {
        Objects.requireNonNull(backends, "backends");
        if (backends.isEmpty()) {
            throw new IllegalArgumentException("backends must not be empty");
        }
        // select takes the first supporting delegate in this order, so an earlier delegate wins a
        // source type that several delegates support.
        this.backends = List.copyOf(backends);
        this.backends.forEach(backend -> Objects.requireNonNull(backend, "backend"));
        this.capabilities = mergeCapabilities(this.backends);
        this.backends.forEach(this::attachDelegateListener);
    }

    @Override
    public String backendId() {
        return BACKEND_ID;
    }

    @Override
    public AudioCapabilities capabilities() {
        return capabilities;
    }

    @Override
    public void setListener(AudioBackendListener listener) {
        this.listener = Objects.requireNonNull(listener, "listener");
    }

    @Override
    public CompletionStage<Void> load(MediaTrack track) {
        Objects.requireNonNull(track, "track");
        // Selection runs before any stage exists, so an unsupported source type throws from load
        // itself instead of failing the returned stage.
        AudioBackend target = select(track);
        AudioBackend previous = activeBackend;
        // Stopping is skipped when nothing has loaded yet or when the same delegate handles the
        // new track.
        CompletionStage<Void> stopPrevious = previous == null || previous == target
                ? CompletableFuture.completedFuture(null)
                : previous.stop();
        // If stopping, the profile push or the load fails, the returned stage fails and
        // activeBackend keeps its old value.
        return stopPrevious
                .thenCompose(ignored -> target.setDspProfile(dspProfile))
                .thenCompose(ignored -> target.load(track))
                .thenRun(() -> activeBackend = target);
    }

    @Override
    public CompletionStage<Void> play() {
        return requireActiveBackend().play();
    }

    @Override
    public CompletionStage<Void> pause() {
        return requireActiveBackend().pause();
    }

    @Override
    public CompletionStage<Void> stop() {
        return requireActiveBackend().stop();
    }

    @Override
    public CompletionStage<Void> seek(Duration position) {
        return requireActiveBackend().seek(position);
    }

    @Override
    public CompletionStage<Void> setVolume(float volume) {
        return requireActiveBackend().setVolume(volume);
    }

    @Override
    public CompletionStage<Duration> position() {
        return requireActiveBackend().position();
    }

    @Override
    public CompletionStage<Void> setDspProfile(AudioDspProfile profile) {
        this.dspProfile = Objects.requireNonNull(profile, "profile");
        AudioBackend current = activeBackend;
        return current == null
                ? CompletableFuture.completedFuture(null)
                : current.setDspProfile(this.dspProfile);
    }

    @Override
    public CompletionStage<Void> release() {
        List<CompletableFuture<Void>> releases = new ArrayList<>(backends.size());
        for (AudioBackend backend : backends) {
            releases.add(backend.release().toCompletableFuture());
        }
        // Every delegate is released, not only the active one; the combined stage completes once
        // all have finished, and completes exceptionally if any of them failed.
        return CompletableFuture.allOf(releases.toArray(CompletableFuture[]::new));
    }

    private AudioBackend select(MediaTrack track) {
        return backends.stream()
                .filter(backend -> backend.capabilities().supports(track.source()))
                .findFirst()
                .orElseThrow(() -> new AudioBackendException(
                        "No registered backend supports source type " + track.source().type()));
    }

    private AudioBackend requireActiveBackend() {
        AudioBackend current = activeBackend;
        if (current == null) {
            throw new AudioBackendException("No audio backend has loaded a track");
        }
        return current;
    }

    private void attachDelegateListener(AudioBackend backend) {
        backend.setListener(new AudioBackendListener() {
            @Override
            public void onPlaybackCompleted() {
                // Events from a delegate that a later load replaced are dropped; the check reads
                // activeBackend when the event arrives, so the wrappers never need re-attaching.
                if (activeBackend == backend) {
                    listener.onPlaybackCompleted();
                }
            }

            @Override
            public void onPlaybackFailure(Throwable failure) {
                if (activeBackend == backend) {
                    listener.onPlaybackFailure(failure);
                }
            }
        });
    }

    /**
     * Source types are unioned; pause, seek and volume stay true only if every delegate supports
     * them, and streaming is true if any delegate does. For example, one seekable and one
     * non-seekable delegate merge to supportsSeek false. Each delegate's source set is non-empty
     * by AudioCapabilities' own check, so the union passes that check too.
     */
    private static AudioCapabilities mergeCapabilities(List<AudioBackend> backends) {
        var sourceTypes = EnumSet.noneOf(MediaSourceType.class);
        boolean pause = true;
        boolean seek = true;
        boolean volume = true;
        boolean streaming = false;
        for (AudioBackend backend : backends) {
            AudioCapabilities current = backend.capabilities();
            sourceTypes.addAll(current.supportedSourceTypes());
            pause &= current.supportsPause();
            seek &= current.supportsSeek();
            volume &= current.supportsVolume();
            streaming |= current.supportsStreaming();
        }
        return new AudioCapabilities(pause, seek, volume, streaming, sourceTypes);
    }
}
