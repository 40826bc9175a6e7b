package com.jaldarel.musicplayermod.playlist.exchange;

import java.time.Duration;
import java.util.Objects;
import java.util.Optional;

/**
 * One entry of a playlist file: its raw location (path, relative path or URL) and the title and
 * duration the file gives for it, if any.
 */
public record ImportedPlaylistEntry(
        String location,
        Optional<String> title,
        Optional<Duration> duration
) {
    public ImportedPlaylistEntry {
        location = Objects.requireNonNull(location, "location");
        title = Objects.requireNonNull(title, "title");
        duration = Objects.requireNonNull(duration, "duration");
    }
}
