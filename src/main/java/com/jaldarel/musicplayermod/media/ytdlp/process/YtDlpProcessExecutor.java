/*
 * Runs one yt-dlp argument list as a child process and returns its stdout, stderr and exit code
 * through a CompletableFuture. execute validates the command and hands run to the command
 * executor; run starts the process, drains both streams on the I/O executor under byte caps and
 * waits up to the timeout. Timeouts, interruptions, non-zero exits and empty stdout become
 * YtDlpProcessException. An AtomicReference shares the process with a completion callback that
 * kills it on cancellation, failure or shutdown; after shutdown, execute returns failed futures.
 */
package com.jaldarel.musicplayermod.media.ytdlp.process;

import com.jaldarel.musicplayermod.media.ytdlp.exception.YtDlpProcessException;
import com.jaldarel.musicplayermod.media.ytdlp.exception.YtDlpUnavailableException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs a single extractor command with bounded I/O and hard cancellation.
 *
 * <p>Executors can be supplied by the caller; the no-argument constructor
 * creates virtual-thread executors. Commands are represented as argument
 * vectors, so no shell interprets them.</p>
 */
public final class YtDlpProcessExecutor implements AutoCloseable {
    public static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(45);
    /**
     * 8 * 1024 * 1024 is 8,388,608 bytes for stdout and 32 * 1024 is 32,768 bytes for stderr;
     * output past either cap fails the read.
     */
    public static final int DEFAULT_STDOUT_LIMIT_BYTES = 8 * 1024 * 1024;
    public static final int DEFAULT_STDERR_LIMIT_BYTES = 32 * 1024;

    /**
     * How long terminate waits after a normal destroy before it kills the process forcibly.
     */
    private static final Duration FORCE_KILL_GRACE = Duration.ofSeconds(2);

    private final Duration timeout;
    private final int stdoutLimitBytes;
    private final int stderrLimitBytes;
    private final ExecutorService commandExecutor;
    private final ExecutorService ioExecutor;
    private final AtomicBoolean closed = new AtomicBoolean(false);

    public YtDlpProcessExecutor() {
        this(
            DEFAULT_TIMEOUT,
            DEFAULT_STDOUT_LIMIT_BYTES,
            DEFAULT_STDERR_LIMIT_BYTES,
            Executors.newVirtualThreadPerTaskExecutor(),
            Executors.newVirtualThreadPerTaskExecutor());
    }

    public YtDlpProcessExecutor(
            Duration timeout,
            int stdoutLimitBytes,
            int stderrLimitBytes,
            ExecutorService commandExecutor,
            ExecutorService ioExecutor) {
        this.timeout = positiveDuration(timeout, "timeout");
        this.stdoutLimitBytes = positiveLimit(stdoutLimitBytes, "stdoutLimitBytes");
        this.stderrLimitBytes = positiveLimit(stderrLimitBytes, "stderrLimitBytes");
        this.commandExecutor = Objects.requireNonNull(commandExecutor, "commandExecutor");
        this.ioExecutor = Objects.requireNonNull(ioExecutor, "ioExecutor");
    }

    public CompletableFuture<YtDlpProcessOutput> execute(List<String> command) {
        List<String> validated = validateCommand(command);
        // The command is checked before the closed flag, so an invalid command throws at once even
        // after shutdown, while a valid one gets a failed future.
        if (closed.get()) {
            return CompletableFuture.failedFuture(
                new YtDlpProcessException("yt-dlp process executor is closed"));
        }

        AtomicReference<Process> processReference = new AtomicReference<>();
        CompletableFuture<YtDlpProcessOutput> future = CompletableFuture.supplyAsync(
            () -> run(validated, processReference),
            commandExecutor);

        // Cancelling a CompletableFuture does not interrupt its supplier, so this callback stops
        // the child; if the process has not started yet the reference is null and terminate does
        // nothing.
        future.whenComplete((ignored, failure) -> {
            if (future.isCancelled() || failure != null || closed.get()) {
                terminate(processReference.get());
            }
        });
        return future;
    }

    public CompletableFuture<Void> shutdown() {
        if (!closed.compareAndSet(false, true)) {
            return CompletableFuture.completedFuture(null);
        }
        // shutdownNow tries to interrupt running tasks; an interrupted run leaves waitFor through
        // InterruptedException and terminates its child.
        commandExecutor.shutdownNow();
        ioExecutor.shutdownNow();
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void close() {
        shutdown().join();
    }

    private YtDlpProcessOutput run(
            List<String> command,
            AtomicReference<Process> processReference) {
        Process process;
        try {
            // ProcessBuilder passes each list entry as a separate argument with no shell parsing;
            // a missing executable shows up here as an IOException.
            process = new ProcessBuilder(command).start();
        } catch (IOException failure) {
            throw new YtDlpUnavailableException(
                "Unable to start yt-dlp. Install yt-dlp on PATH or configure its executable path.",
                failure);
        }
        // Set before any waiting so the completion callback in execute can reach the process.
        processReference.set(process);

        // Both pipes are drained on their own tasks while waitFor runs, so a child writing more
        // than a pipe buffer holds does not stall on a full pipe.
        Future<String> stdout = ioExecutor.submit(
            () -> readBounded(process.getInputStream(), stdoutLimitBytes, "stdout"));
        Future<String> stderr = ioExecutor.submit(
            () -> readBounded(process.getErrorStream(), stderrLimitBytes, "stderr"));

        try {
            // The exit is awaited before the readers, so a stream that passes its cap is reported
            // only after the process ends, and a timeout wins if it comes first. toSeconds
            // truncates, so a 1500 ms timeout reads as 1 second.
            if (!process.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS)) {
                terminate(process);
                throw new YtDlpProcessException(
                    "yt-dlp timed out after " + timeout.toSeconds() + " seconds");
            }

            String stdoutText = await(stdout, "stdout");
            String stderrText = await(stderr, "stderr");
            // waitFor returned true, so exitValue does not throw here.
            int exitCode = process.exitValue();
            if (exitCode != 0) {
                throw new YtDlpProcessException(failureMessage(exitCode, stderrText));
            }
            if (stdoutText.isBlank()) {
                throw new YtDlpProcessException("yt-dlp returned no JSON metadata");
            }
            return new YtDlpProcessOutput(stdoutText, stderrText, exitCode);
        } catch (InterruptedException failure) {
            Thread.currentThread().interrupt();
            terminate(process);
            throw new YtDlpProcessException("yt-dlp extraction was interrupted", failure);
        } finally {
            if (process.isAlive()) {
                terminate(process);
            }
            stdout.cancel(true);
            stderr.cancel(true);
        }
    }

    private static String await(Future<String> future, String streamName) {
        try {
            return future.get();
        } catch (InterruptedException failure) {
            Thread.currentThread().interrupt();
            throw new YtDlpProcessException("Interrupted while reading yt-dlp " + streamName, failure);
        } catch (ExecutionException failure) {
            // Unwraps the reader's exception so a cap overflow from readBounded reaches the caller
            // as itself; other causes, such as IOException, are wrapped with the stream name.
            Throwable cause = failure.getCause() == null ? failure : failure.getCause();
            if (cause instanceof YtDlpProcessException processException) {
                throw processException;
            }
            throw new YtDlpProcessException("Unable to read yt-dlp " + streamName, cause);
        }
    }

    private static String readBounded(
            InputStream stream,
            int maxBytes,
            String streamName) throws IOException {
        try (InputStream input = stream;
             ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(maxBytes, 16 * 1024))) {
            byte[] buffer = new byte[8192];
            int total = 0;
            int read;
            while ((read = input.read(buffer)) >= 0) {
                if (read == 0) {
                    continue;
                }
                // Written as total > maxBytes - read so the sum cannot overflow an int; with a
                // 1024 cap, total 1000 and read 100 give 1000 > 924 and fail, while reaching the
                // cap exactly is allowed.
                if (total > maxBytes - read) {
                    throw new YtDlpProcessException(
                        "yt-dlp " + streamName + " exceeded " + maxBytes + " bytes");
                }
                output.write(buffer, 0, read);
                total += read;
            }
            // Decoding once at the end keeps multi-byte UTF-8 characters whole even when they
            // straddle two 8192-byte reads.
            return output.toString(StandardCharsets.UTF_8);
        }
    }

    private static void terminate(Process process) {
        if (process == null || !process.isAlive()) {
            return;
        }
        // destroy asks the process to end; if it is still alive after the two-second grace,
        // destroyForcibly kills it, and an interrupt during the wait skips straight to the forced
        // kill.
        process.destroy();
        try {
            if (!process.waitFor(FORCE_KILL_GRACE.toMillis(), TimeUnit.MILLISECONDS)) {
                process.destroyForcibly();
            }
        } catch (InterruptedException failure) {
            Thread.currentThread().interrupt();
            process.destroyForcibly();
        }
    }

    private static List<String> validateCommand(List<String> command) {
        Objects.requireNonNull(command, "command");
        if (command.isEmpty()) {
            throw new IllegalArgumentException("command must not be empty");
        }
        // Every argument is trimmed, so surrounding spaces are dropped, and null or blank
        // arguments are rejected.
        return List.copyOf(command.stream()
                .map(value -> Objects.requireNonNull(value, "command argument").trim())
                .map(value -> {
                    if (value.isEmpty()) {
                        throw new IllegalArgumentException("command arguments must not be blank");
                    }
                    return value;
                })
                .toList());
    }

    private static Duration positiveDuration(Duration value, String fieldName) {
        Objects.requireNonNull(value, fieldName);
        if (value.isZero() || value.isNegative()) {
            throw new IllegalArgumentException(fieldName + " must be positive");
        }
        return value;
    }

    private static int positiveLimit(int value, String fieldName) {
        if (value < 1024) {
            throw new IllegalArgumentException(fieldName + " must be at least 1024 bytes");
        }
        return value;
    }

    private static String failureMessage(int exitCode, String stderr) {
        // Runs of CR, LF and tab collapse to one space, and text longer than 512 characters is cut
        // to 512 plus an ellipsis; e.g. exit 1 with stderr "ERROR: x\n" gives "yt-dlp exited with
        // code 1: ERROR: x", and empty stderr gives only the code.
        String normalized = stderr == null ? "" : stderr.replaceAll("[\\r\\n\\t]+", " ").trim();
        if (normalized.length() > 512) {
            normalized = normalized.substring(0, 512) + "…";
        }
        return normalized.isEmpty()
            ? "yt-dlp exited with code " + exitCode
            : "yt-dlp exited with code " + exitCode + ": " + normalized;
    }
}
