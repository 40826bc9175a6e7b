/*
 * Runs short shell commands through YtDlpProcessExecutor to pin down its timeout and its failure
 * messages. Also checks how YtDlpExecutableResolver chooses the command to run. Each test uses a
 * shared executor with a one-second timeout and 1024-byte limits, closed after every test.
 * Failures are read as the cause of the future's ExecutionException.
 */
package com.jaldarel.musicplayermod.media.ytdlp.process;

import com.jaldarel.musicplayermod.media.ytdlp.exception.YtDlpProcessException;
import com.jaldarel.musicplayermod.media.ytdlp.exception.YtDlpUnavailableException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The bounded process run behind every yt-dlp call, and where the executable comes from. */
class YtDlpProcessExecutorTest {
    /**
     * The one-second timeout keeps the timeout test fast; a 1024-byte limit is the figure the
     * oversized-output message reports.
     */
    private final YtDlpProcessExecutor executor = new YtDlpProcessExecutor(Duration.ofSeconds(1), 1024, 1024,
            Executors.newVirtualThreadPerTaskExecutor(), Executors.newVirtualThreadPerTaskExecutor());

    @AfterEach
    void close() {
        executor.close();
    }

    @Test
    void aRunThatOutlivesTheTimeoutIsKilledAndFails() {
        long start = System.nanoTime();
        Throwable failure = failureOf(List.of("sh", "-c", "sleep 30"));

        assertInstanceOf(YtDlpProcessException.class, failure);
        assertEquals("yt-dlp timed out after 1 seconds", failure.getMessage());
        // The command asks for 30 seconds, so failing within 10 shows the run was stopped at the
        // timeout rather than waited out.
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(10));
    }

    @Test
    void exitCodesEmptyOutputAndOversizedOutputFail() throws Exception {
        assertEquals("{}", executor.execute(List.of("sh", "-c", "printf '{}'")).get(10, TimeUnit.SECONDS).stdout());
        // The stderr lines follow the exit code joined by a space; with no stderr only the code
        // appears, as the next assertion shows.
        assertEquals("yt-dlp exited with code 3: ERROR: first line second line",
                failureOf(List.of("sh", "-c", "printf 'ERROR: first line\\nsecond line\\n' >&2; exit 3")).getMessage());
        assertEquals("yt-dlp exited with code 2", failureOf(List.of("sh", "-c", "exit 2")).getMessage());
        // echo prints only a newline, which counts as no JSON.
        assertEquals("yt-dlp returned no JSON metadata", failureOf(List.of("sh", "-c", "echo")).getMessage());
        // 4096 zero bytes are four times the limit.
        assertEquals("yt-dlp stdout exceeded 1024 bytes",
                failureOf(List.of("sh", "-c", "head -c 4096 /dev/zero")).getMessage());
    }

    @Test
    void aMissingProgramIsUnavailable(@TempDir Path folder) {
        // The path lies inside an empty temp folder, so the program does not exist.
        assertInstanceOf(YtDlpUnavailableException.class,
                failureOf(List.of(folder.resolve("yt-dlp").toString())));

        // The blank first value is passed over; the second names a missing file and is rejected
        // with its path rather than falling back to the third.
        YtDlpExecutableResolver configured = new YtDlpExecutableResolver(" ", folder.resolve("yt-dlp").toString(), "yt-dlp");
        YtDlpUnavailableException missing = assertThrows(YtDlpUnavailableException.class, configured::resolveCommand);
        assertEquals("Configured yt-dlp executable does not exist: " + folder.resolve("yt-dlp"), missing.getMessage());
        // With the first two values null or empty, the third value is used alone as the command.
        assertEquals(List.of("yt-dlp"), new YtDlpExecutableResolver(null, "", "yt-dlp").resolveCommand());
    }

    private Throwable failureOf(List<String> command) {
        // The ten-second bound keeps a hung run from blocking the suite; the returned value is the
        // real failure, not its wrapper.
        return assertThrows(ExecutionException.class,
                () -> executor.execute(command).get(10, TimeUnit.SECONDS)).getCause();
    }
}
