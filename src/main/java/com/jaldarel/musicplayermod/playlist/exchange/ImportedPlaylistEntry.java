package com.jaldarel.musicplayermod.playlist.exchange;

import java.util.Objects;

/**
 * One entry of a playlist file: its raw location (path, relative path or URL).
 */
public record ImportedPlaylistEntry(
        String location
) {
    public ImportedPlaylistEntry {
        location = Objects.requireNonNull(location, "location");
    }
}
