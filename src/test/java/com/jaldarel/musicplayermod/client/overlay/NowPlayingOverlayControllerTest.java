/*
 * Drives the now-playing overlay controller with hand-built playback events and explicit
 * nanosecond clock values, and checks its slide transition state and vinyl animation state at
 * fixed points. Each test builds a real PlayerService on the ffmpeg Java Sound backend only to
 * hand it to the controller, then shuts it down afterwards. The controller's second argument turns
 * transitions on or off. A later test shows the controller following the newest session and
 * ignoring events from an older one.
 */
package com.jaldarel.musicplayermod.client.overlay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldarel.musicplayermod.audio.ffmpeg.FfmpegExecutableResolver;
import com.jaldarel.musicplayermod.audio.ffmpeg.FfmpegJavaSoundAudioBackendFactory;
import com.jaldarel.musicplayermod.core.application.AudioBackendRegistry;
import com.jaldarel.musicplayermod.core.application.DefaultAudioEngine;
import com.jaldarel.musicplayermod.core.application.PlayerService;
import com.jaldarel.musicplayermod.core.domain.MediaSource;
import com.jaldarel.musicplayermod.core.domain.MediaTrack;
import com.jaldarel.musicplayermod.core.domain.PlaybackSessionSnapshot;
import com.jaldarel.musicplayermod.core.domain.PlaybackState;
import com.jaldarel.musicplayermod.core.event.PlaybackEvent;
import com.jaldarel.musicplayermod.core.event.PlaybackEventType;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The HUD's visibility and transitions, fed the player's events as the player sends them. */
class NowPlayingOverlayControllerTest {
    /**
     * Nanoseconds per millisecond, so 300 * MS is 300 ms on the System.nanoTime scale that
     * snapshots and ticks take.
     */
    private static final long MS = 1_000_000L;

    private final PlayerService player;
    private final UUID session = UUID.randomUUID();
    private final Instant created = Instant.now();

    /**
     * JUnit builds a new instance for each test, so each test gets its own player, which the
     * AfterEach method shuts down.
     */
    NowPlayingOverlayControllerTest() {
        AudioBackendRegistry registry = new AudioBackendRegistry();
        registry.register(new FfmpegJavaSoundAudioBackendFactory(FfmpegExecutableResolver.systemDefault()));
        player = new PlayerService(new DefaultAudioEngine(registry.create("ffmpeg-java-sound")));
    }

    @AfterEach
    void shutdown() {
        player.shutdown().toCompletableFuture().join();
    }

    @Test
    void startSlidesInPlaysAfterTheReadySequenceAndStopSlidesOut() {
        NowPlayingOverlayController controller = new NowPlayingOverlayController(player, () -> true);
        controller.onPlaybackEvent(event(PlaybackEventType.PLAYBACK_STARTED, session, created));
        long start = System.nanoTime();
        NowPlayingOverlaySnapshot entering = controller.snapshot(start);
        assertEquals(VinylAnimationState.PREPARING, entering.animationState());
        assertEquals(OverlayTransitionState.ENTERING, entering.transitionState());

        // At 300 ms the slide-in is over but the vinyl is still preparing; by 900 ms the ready
        // sequence has ended and the vinyl is playing.
        controller.onClientTick(start + 300 * MS);
        assertEquals(OverlayTransitionState.VISIBLE, controller.snapshot(start + 300 * MS).transitionState());
        assertEquals(VinylAnimationState.PREPARING, controller.snapshot(start + 300 * MS).animationState());
        controller.onClientTick(start + 900 * MS);
        assertEquals(VinylAnimationState.PLAYING, controller.snapshot(start + 900 * MS).animationState());

        controller.onPlaybackEvent(event(PlaybackEventType.PLAYBACK_STOPPED, session, created));
        // The stop times count from a clock read after the stop event. At 500 ms the vinyl is
        // stopping, at 800 ms the panel is sliding out, and at 1100 ms it is gone.
        long stop = System.nanoTime();
        controller.onClientTick(stop + 500 * MS);
        assertEquals(VinylAnimationState.STOPPING, controller.snapshot(stop + 500 * MS).animationState());
        controller.onClientTick(stop + 800 * MS);
        assertEquals(OverlayTransitionState.EXITING, controller.snapshot(stop + 800 * MS).transitionState());
        controller.onClientTick(stop + 1_100 * MS);
        assertFalse(controller.snapshot(stop + 1_100 * MS).visible());
    }

    @Test
    void withTransitionsOffThePanelNeitherSlidesInNorOut() {
        NowPlayingOverlayController controller = new NowPlayingOverlayController(player, () -> false);
        controller.onPlaybackEvent(event(PlaybackEventType.PLAYBACK_STARTED, session, created));
        // With transitions off, the panel is visible at once and never enters the entering state.
        assertEquals(OverlayTransitionState.VISIBLE, controller.snapshot(System.nanoTime()).transitionState());

        controller.onPlaybackEvent(event(PlaybackEventType.PLAYBACK_STOPPED, session, created));
        // A single tick 800 ms later is enough to hide the panel after the stop.
        controller.onClientTick(System.nanoTime() + 800 * MS);
        assertFalse(controller.snapshot(System.nanoTime()).visible());
    }

    @Test
    void hiddenUntilNextPlaybackAndOlderSessionsStayOff() {
        NowPlayingOverlayController controller = new NowPlayingOverlayController(player, () -> true);
        controller.onPlaybackEvent(event(PlaybackEventType.PLAYBACK_STARTED, session, created));
        // Hiding lasts through further events of the same session, here a pause.
        controller.hideImmediatelyUntilNextPlayback();
        controller.onPlaybackEvent(event(PlaybackEventType.PLAYBACK_PAUSED, session, created));
        assertFalse(controller.snapshot(System.nanoTime()).visible());

        UUID next = UUID.randomUUID();
        // A start for a new session, created a second later, shows the panel again. The pause from
        // the old session that follows does not take the panel back, and the new session starts in
        // the preparing state.
        controller.onPlaybackEvent(event(PlaybackEventType.PLAYBACK_STARTED, next, created.plusSeconds(1)));
        controller.onPlaybackEvent(event(PlaybackEventType.PLAYBACK_PAUSED, session, created));
        NowPlayingOverlaySnapshot shown = controller.snapshot(System.nanoTime());
        assertTrue(shown.visible());
        assertEquals(next, shown.sessionId());
        assertEquals(VinylAnimationState.PREPARING, shown.animationState());
    }

    /**
     * Builds an event whose snapshot carries a three-minute local track and a state that matches
     * the event type, with stopped for any type other than started and paused. Position is zero,
     * the optional field is empty, and the given instant fills both time fields.
     */
    private static PlaybackEvent event(PlaybackEventType type, UUID id, Instant created) {
        MediaTrack track = MediaTrack.builder(MediaSource.localFile(Path.of("song.mp3"))).title("Song")
                .duration(Duration.ofMinutes(3)).build();
        PlaybackState state = switch (type) {
            case PLAYBACK_STARTED -> PlaybackState.PLAYING;
            case PLAYBACK_PAUSED -> PlaybackState.PAUSED;
            default -> PlaybackState.STOPPED;
        };
        return new PlaybackEvent(type, new PlaybackSessionSnapshot(id, track, state, Duration.ZERO, Optional.empty(), created, created));
    }
}
