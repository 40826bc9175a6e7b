/*
 * Tests playback through PlayerService on an engine wired from an AudioBackendRegistry holding the
 * ffmpeg Java Sound backend factory, wrapped in a RoutingAudioBackend and a DefaultAudioEngine.
 * Each test makes real sine-tone WAV files with the ffmpeg command found on the PATH, writing them
 * into a fresh temporary folder. A listener added at build time records the type of every playback
 * event, so tests can check order or presence. Helpers wait at most ten seconds for each command's
 * stage and unwrap a failed stage's cause, and after each test the ffmpeg path property is cleared
 * and the player is shut down.
 */
package com.jaldarel.musicplayermod.core.application;

import com.jaldarel.musicplayermod.audio.ffmpeg.FfmpegExecutableResolver;
import com.jaldarel.musicplayermod.audio.ffmpeg.FfmpegJavaSoundAudioBackendFactory;
import com.jaldarel.musicplayermod.core.domain.AudioDspProfile;
import com.jaldarel.musicplayermod.core.domain.MediaSource;
import com.jaldarel.musicplayermod.core.domain.MediaSourceType;
import com.jaldarel.musicplayermod.core.domain.MediaTrack;
import com.jaldarel.musicplayermod.core.domain.PlaybackState;
import com.jaldarel.musicplayermod.core.event.PlaybackEventType;
import com.jaldarel.musicplayermod.core.exception.AudioBackendException;
import com.jaldarel.musicplayermod.core.exception.AudioEngineClosedException;
import com.jaldarel.musicplayermod.core.exception.InvalidPlaybackStateException;
import com.jaldarel.musicplayermod.core.exception.UnsupportedAudioCapabilityException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Playback through PlayerService, built as MusicPlayerClientServices builds the ffmpeg engine. */
class PlayerServicePlaybackTest {
    @TempDir
    Path folder;

    /**
     * A concurrent list, so adds from whatever thread delivers events do not clash with the test
     * reading or comparing the list.
     */
    private final List<PlaybackEventType> events = new CopyOnWriteArrayList<>();
    private PlayerService player;

    @BeforeEach
    void buildEngine() {
        AudioBackendRegistry registry = new AudioBackendRegistry();
        // The factory is registered here and then created by the name "ffmpeg-java-sound"; the
        // missing-ffmpeg test relies on the system-default resolver reading its setting when a
        // track is played, not when the engine is built.
        registry.register(new FfmpegJavaSoundAudioBackendFactory(FfmpegExecutableResolver.systemDefault()));
        DefaultAudioEngine engine = new DefaultAudioEngine(
                new RoutingAudioBackend(List.of(registry.create("ffmpeg-java-sound"))));
        player = new PlayerService(engine);
        player.addPlaybackListener(event -> events.add(event.type()));
    }

    @AfterEach
    void shutdown() throws Exception {
        // Cleared before the shutdown so a failing or slow shutdown cannot leave the property set
        // for the next test.
        System.clearProperty("jaldarel.ffmpeg.path");
        // This also runs after a test that already shut the player down, so a second shutdown must
        // complete within ten seconds without failing.
        player.shutdown().toCompletableFuture().get(10, TimeUnit.SECONDS);
    }

    @Test
    void playsALocalFileToCompletionWithItsEventsInOrder() throws Exception {
        // The await covers only the start of playback; the one-second tone then ends on its own.
        await(player.play(track(tone("tone.wav", 1))));

        // Up to 15 seconds for natural completion, longer than the ten-second command limit.
        waitForState(PlaybackState.COMPLETED, 15);
        // Exact equality, so any extra event type during a plain play-to-end, or a change of
        // order, fails the test.
        assertEquals(List.of(PlaybackEventType.SESSION_PREPARING, PlaybackEventType.SESSION_READY,
                PlaybackEventType.PLAYBACK_STARTED, PlaybackEventType.PLAYBACK_COMPLETED), events);
    }

    @Test
    void pausesResumesSeeksChangesVolumeAndDspAndStops() throws Exception {
        // Twenty seconds is long enough that the track is still playing through every step up to
        // the stop.
        await(player.play(track(tone("long.wav", 20))));
        await(player.pause());
        assertEquals(PlaybackState.PAUSED, state());
        await(player.togglePause());
        assertEquals(PlaybackState.PLAYING, state());
        await(player.seek(Duration.ofSeconds(10)));
        // At least, not equal: playback keeps advancing between the seek and the read.
        assertTrue(player.currentSession().orElseThrow().position().compareTo(Duration.ofSeconds(10)) >= 0);
        await(player.setVolume(0.25F));
        await(player.setDspProfile(new AudioDspProfile(0.8F, 1_200.0F, 0.4F, 60, 0.5F)));
        assertEquals(PlaybackState.PLAYING, state());
        await(player.stop());

        assertEquals(PlaybackState.STOPPED, state());
        // Stopping keeps the session but resets its position to zero.
        assertEquals(Duration.ZERO, player.currentSession().orElseThrow().position());
        // Checks presence only; neither order nor count of these events is asserted.
        assertTrue(events.containsAll(List.of(PlaybackEventType.PLAYBACK_PAUSED,
                PlaybackEventType.POSITION_UPDATED, PlaybackEventType.VOLUME_CHANGED,
                PlaybackEventType.PLAYBACK_STOPPED)));
    }

    @Test
    void aMissingFfmpegFailsWithTheSettingToMend() throws Exception {
        // The tone is made before the property points at a missing file, so only playback sees the
        // bad path.
        MediaTrack track = track(tone("tone.wav", 1));
        System.setProperty("jaldarel.ffmpeg.path", folder.resolve("no-such-ffmpeg").toString());

        Throwable failure = failureOf(player.play(track));

        assertInstanceOf(AudioBackendException.class, failure);
        // The message must name the system property setting a user can pass to fix the path.
        assertTrue(failure.getMessage().contains("-Djaldarel.ffmpeg.path="), failure.getMessage());
        assertEquals(PlaybackState.FAILED, state());
    }

    @Test
    void aSourceTypeNoBackendPlaysIsRefused() throws Exception {
        // A YouTube source while the only routed backend is the ffmpeg one.
        MediaTrack video = MediaTrack.builder(new MediaSource(
                URI.create("https://www.youtube.com/watch?v=abc"), MediaSourceType.YOUTUBE)).title("Video").build();

        Throwable failure = failureOf(player.play(video));

        assertInstanceOf(UnsupportedAudioCapabilityException.class, failure);
        assertTrue(failure.getMessage().contains("does not support source type YOUTUBE"), failure.getMessage());
    }

    @Test
    void commandsOutsideTheirStatesAreRejected() throws Exception {
        // No session has played yet, so toggling and pausing are both refused.
        assertInstanceOf(InvalidPlaybackStateException.class, failureOf(player.togglePause()));
        assertInstanceOf(InvalidPlaybackStateException.class, failureOf(player.pause()));

        await(player.play(track(tone("long.wav", 20))));
        // Resume is refused while already playing, and a volume of 1.5 is out of the accepted
        // range.
        assertInstanceOf(InvalidPlaybackStateException.class, failureOf(player.resume()));
        assertInstanceOf(IllegalArgumentException.class, failureOf(player.setVolume(1.5F)));

        await(player.shutdown());
        // After shutdown the session reads STOPPED and further commands fail with the
        // closed-engine exception.
        assertEquals(PlaybackState.STOPPED, state());
        assertInstanceOf(AudioEngineClosedException.class, failureOf(player.resume()));
    }

    private Path tone(String name, int seconds) throws Exception {
        Path file = folder.resolve(name);
        // No -y flag, so ffmpeg will not overwrite; each test uses a fresh folder and makes each
        // name once, and the exit code must be zero.
        Process process = new ProcessBuilder("ffmpeg", "-nostdin", "-loglevel", "error", "-f", "lavfi",
                "-i", "sine=frequency=440:duration=" + seconds, file.toString()).inheritIO().start();
        assertEquals(0, process.waitFor());
        return file;
    }

    private static MediaTrack track(Path file) {
        // The track's title is the file name, such as "tone.wav".
        return MediaTrack.builder(MediaSource.localFile(file)).title(file.getFileName().toString()).build();
    }

    private PlaybackState state() {
        // Fails with NoSuchElementException when no session exists yet.
        return player.currentSession().orElseThrow().state();
    }

    private void waitForState(PlaybackState expected, int seconds) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        // Polls every 50 ms; the assertion after the loop reports the actual state if the deadline
        // passed.
        while (state() != expected && System.nanoTime() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(expected, state());
    }

    private static <T> T await(java.util.concurrent.CompletionStage<T> stage) throws Exception {
        return stage.toCompletableFuture().get(10, TimeUnit.SECONDS);
    }

    private static Throwable failureOf(java.util.concurrent.CompletionStage<?> stage)
            throws InterruptedException, TimeoutException {
        ExecutionException failure = assertThrows(ExecutionException.class,
                () -> stage.toCompletableFuture().get(10, TimeUnit.SECONDS));
        // Unwraps the ExecutionException so callers check the exception the stage itself failed
        // with.
        return failure.getCause();
    }
}
