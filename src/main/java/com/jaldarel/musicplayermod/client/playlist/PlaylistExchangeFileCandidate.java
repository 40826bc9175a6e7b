/*
 * Holds one found playlist file: its path, its detected exchange format, its last-modified time
 * and its size. The three object components must be non-null; sizeBytes is stored as given.
 */
package com.jaldarel.musicplayermod.client.playlist;

import com.jaldarel.musicplayermod.playlist.exchange.PlaylistExchangeFormat;

import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Objects;

/**
 * One playlist file found directly inside the exchange import or export folder.
 */
public record PlaylistExchangeFileCandidate(
        Path file,
        PlaylistExchangeFormat format,
        FileTime lastModified,
        long sizeBytes
) {
    public PlaylistExchangeFileCandidate {
        file = Objects.requireNonNull(file, "file");
        format = Objects.requireNonNull(format, "format");
        lastModified = Objects.requireNonNull(lastModified, "lastModified");
    }

    /**
     * Name of the last path element, for example "mix.json" for a file at import/mix.json.
     */
    public String fileName() {
        return file.getFileName().toString();
    }
}
