/*
 * Checks that a local duration probe still reports the right length when the ffmpeg it is given
 * never answers. The probe runs on virtual threads, gives up on the stalled process and gets the
 * duration through Java Sound.
 */
package com.jaldarel.musicplayermod.client.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldarel.musicplayermod.audio.ffmpeg.FfmpegExecutableResolver;
import com.jaldarel.musicplayermod.client.gui.ScreenDriver;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FfmpegLocalDurationProbeTest {

    @Test
    void anFfmpegThatStallsTimesOutAndJavaSoundGivesTheDuration(@TempDir Path dir) throws Exception {
        Path stalled = dir.resolve("ffmpeg");
        // The script prints nothing and sleeps for 60 seconds, so the probe has to give up on it
        // before the 30-second wait below ends.
        Files.writeString(stalled, "#!/bin/sh\nexec sleep 60\n");
        assertTrue(stalled.toFile().setExecutable(true));
        try (FfmpegLocalDurationProbe probe = new FfmpegLocalDurationProbe(
                FfmpegExecutableResolver.fixed(stalled.toString()), Executors.newVirtualThreadPerTaskExecutor())) {
            // The tone comes from the ffmpeg on the PATH, not from the sleeping script: a 2-second
            // WAV at 8000 Hz.
            Path tone = ScreenDriver.tone(dir.resolve("tone.wav"), 2);
            assertEquals(Optional.of(Duration.ofSeconds(2)),
                    probe.probe(tone).toCompletableFuture().get(30, TimeUnit.SECONDS));
        }
    }
}
