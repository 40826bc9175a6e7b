package com.jaldarel.musicplayermod.playlist.exchange;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

/**
 * The parsed contents of an M3U, M3U8 or PLS file, entries in file order.
 */
public record ImportedPlaylistDocument(
        Path sourceFile,
        String suggestedName,
        List<ImportedPlaylistEntry> entries
) {
    public ImportedPlaylistDocument {
        sourceFile = Objects.requireNonNull(sourceFile, "sourceFile");
        suggestedName = Objects.requireNonNull(suggestedName, "suggestedName");
        entries = List.copyOf(Objects.requireNonNull(entries, "entries"));
    }
}
