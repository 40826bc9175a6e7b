package com.jaldarel.musicplayermod.media.ytdlp.process;

import java.util.Objects;

/** Bounded, raw process streams produced by one extractor invocation. */
public record YtDlpProcessOutput(String stdout, String stderr, int exitCode) {
    /**
     * Both streams are required: no output is an empty string, never null.
     */
    public YtDlpProcessOutput {
        stdout = Objects.requireNonNull(stdout, "stdout");
        stderr = Objects.requireNonNull(stderr, "stderr");
    }
}
