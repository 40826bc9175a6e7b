/*
 * Probes local media durations asynchronously, sharing one future per file. probe() normalizes the
 * path and stores a future in the cache that runs probeSynchronously on the executor. The FFmpeg
 * step starts a process, reads its merged output on a separate virtual thread and parses the first
 * Duration line. The Java Sound step runs only when that yields nothing. close() shuts the
 * executor down and empties the cache.
 */
package com.jaldarel.musicplayermod.client.library;

import com.jaldarel.musicplayermod.audio.ffmpeg.FfmpegExecutableResolver;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Reads total duration from local media.
 *
 * <p>FFmpeg is tried first; if it reports no duration, Java Sound is used as a
 * fallback for files the JVM can read. Results are cached per normalized path.</p>
 */
public final class FfmpegLocalDurationProbe implements AutoCloseable {
    private static final System.Logger LOGGER = System.getLogger(FfmpegLocalDurationProbe.class.getName());
    /**
     * Matches a line such as "Duration: 00:03:25.48". Hours must be exactly two digits, and the
     * fractional seconds are optional.
     */
    private static final Pattern DURATION_PATTERN = Pattern.compile(
        "Duration:\\s*(\\d{2}):(\\d{2}):(\\d{2}(?:\\.\\d+)?)",
        Pattern.CASE_INSENSITIVE
    );
    /**
     * How long waitFor allows FFmpeg to run before the process is killed and the probe gives no
     * duration.
     */
    private static final long PROBE_TIMEOUT_SECONDS = 12;

    private final FfmpegExecutableResolver executableResolver;
    private final ExecutorService executor;
    /**
     * Holds futures rather than results, so concurrent calls for one file share a single probe. An
     * empty result also stays cached until close().
     */
    private final ConcurrentHashMap<Path, CompletionStage<Optional<Duration>>> cache = new ConcurrentHashMap<>();

    /**
     * The default pool runs at most four probes at once, on virtual threads named
     * jaldarel-duration-probe-0, -1 and so on.
     */
    public FfmpegLocalDurationProbe() {
        this(
            FfmpegExecutableResolver.systemDefault(),
            Executors.newFixedThreadPool(
                4,
                Thread.ofVirtual().name("jaldarel-duration-probe-", 0).factory()
            )
        );
    }

    /**
     * The probe owns the given executor and shuts it down in close().
     */
    FfmpegLocalDurationProbe(FfmpegExecutableResolver executableResolver, ExecutorService executor) {
        this.executableResolver = Objects.requireNonNull(executableResolver, "executableResolver");
        this.executor = Objects.requireNonNull(executor, "executor");
    }

    /**
     * A relative path resolves against the working directory, and ".." segments are removed. This
     * gives "dir/../a.mp3" and "a.mp3" the same cache entry.
     */
    public CompletionStage<Optional<Duration>> probe(Path file) {
        Path normalized = Objects.requireNonNull(file, "file").toAbsolutePath().normalize();
        return cache.computeIfAbsent(
            normalized,
            path -> CompletableFuture.supplyAsync(() -> probeSynchronously(path), executor)
        );
    }

    private Optional<Duration> probeSynchronously(Path file) {
        Optional<Duration> ffmpegDuration = probeWithFfmpeg(file);
        return ffmpegDuration.isPresent() ? ffmpegDuration : probeWithJavaSound(file);
    }

    private Optional<Duration> probeWithFfmpeg(Path file) {
        // The validated command is copied into an ArrayList so the arguments can be appended.
        // FFmpeg gets only an input and no output, and its exit status is never checked; only the
        // printed Duration line matters.
        List<String> command = new ArrayList<>(FfmpegExecutableResolver.validateCommand(executableResolver.resolveCommand()));
        command.add("-hide_banner");
        command.add("-i");
        command.add(file.toString());

        Process process = null;
        try {
            // Stderr is merged into stdout because FFmpeg prints the stream information there.
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // The pipe is read on its own thread, so an FFmpeg that stalls without closing it
            // still meets the timeout below.
            InputStream stdout = process.getInputStream();
            CompletableFuture<byte[]> bytes = CompletableFuture.supplyAsync(() -> {
                try {
                    return stdout.readAllBytes();
                } catch (IOException failure) {
                    throw new UncheckedIOException(failure);
                }
            }, Thread::startVirtualThread);
            if (!process.waitFor(PROBE_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return Optional.empty();
            }
            // The process has already exited, so the reader has the full output. A read failure
            // arrives as an ExecutionException.
            String output = new String(bytes.get(), StandardCharsets.UTF_8);
            Matcher matcher = DURATION_PATTERN.matcher(output);
            if (!matcher.find()) {
                return Optional.empty();
            }
            long hours = Long.parseLong(matcher.group(1));
            long minutes = Long.parseLong(matcher.group(2));
            double seconds = Double.parseDouble(matcher.group(3));
            // For example, 00:03:25.48 gives (0 × 3600 + 3 × 60 + 25.48) × 1000, which is 205480
            // ms.
            long millis = Math.round((hours * 3_600.0 + minutes * 60.0 + seconds) * 1_000.0);
            // A zero duration counts as missing, so Java Sound is tried next.
            return millis > 0 ? Optional.of(Duration.ofMillis(millis)) : Optional.empty();
        } catch (IOException | InterruptedException | ExecutionException | NumberFormatException failure) {
            // Restores the interrupt flag so the executor thread still sees the interruption.
            if (failure instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            LOGGER.log(
                System.Logger.Level.DEBUG,
                "Unable to probe local media duration with FFmpeg: " + file,
                failure
            );
            return Optional.empty();
        } finally {
            // Covers the early returns and exceptions, so no FFmpeg process outlives the probe.
            if (process != null && process.isAlive()) {
                process.destroyForcibly();
            }
        }
    }

    /**
     * Duration is frames divided by frame rate. For example, 441000 frames at 44100 Hz gives 10000
     * ms. An unknown length (a negative frame count), a bad rate, or any exception such as an
     * unsupported format gives empty.
     */
    private static Optional<Duration> probeWithJavaSound(Path file) {
        try (AudioInputStream stream = AudioSystem.getAudioInputStream(file.toFile())) {
            AudioFormat format = stream.getFormat();
            long frames = stream.getFrameLength();
            float frameRate = format.getFrameRate();
            if (frames <= 0 || frameRate <= 0.0f || Float.isInfinite(frameRate) || Float.isNaN(frameRate)) {
                return Optional.empty();
            }
            long millis = Math.round(((double) frames / (double) frameRate) * 1_000.0);
            return millis > 0 ? Optional.of(Duration.ofMillis(millis)) : Optional.empty();
        } catch (Exception ignored) {
            return Optional.empty();
        }
    }

    @Override
    public void close() {
        // shutdownNow interrupts running probes, and clearing the cache means later calls start
        // fresh probes.
        executor.shutdownNow();
        cache.clear();
    }
}
