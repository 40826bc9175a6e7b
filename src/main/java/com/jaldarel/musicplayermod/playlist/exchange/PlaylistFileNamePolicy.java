package com.jaldarel.musicplayermod.playlist.exchange;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Names for imported playlists and stems for exported files.
 */
public final class PlaylistFileNamePolicy {
    /** Playlist names are at most 120 characters (see Playlist). */
    private static final int MAX_NAME_LENGTH = 120;
    private static final String DEFAULT_NAME = "Imported Playlist";

    private PlaylistFileNamePolicy() {
    }

    /**
     * The suggested name, or "Name (2)", "Name (3)" … when a playlist already has it (ignoring
     * case). A blank suggestion becomes "Imported Playlist".
     */
    public static String importedName(String suggestedName, List<String> existingPlaylistNames) {
        String base = Objects.requireNonNullElse(suggestedName, "").strip();
        if (base.isEmpty()) base = DEFAULT_NAME;
        Set<String> taken = existingPlaylistNames.stream()
                .map(name -> name.strip().toLowerCase(Locale.ROOT))
                .collect(Collectors.toSet());
        for (int number = 1; ; number++) {
            String suffix = number == 1 ? "" : " (" + number + ")";
            String stem = base.substring(0, Math.min(base.length(), MAX_NAME_LENGTH - suffix.length())).strip();
            String candidate = stem + suffix;
            if (!taken.contains(candidate.toLowerCase(Locale.ROOT))) return candidate;
        }
    }

    /**
     * The playlist name with characters that file systems reject (path separators, Windows
     * reserved characters, control characters) replaced by "_", and no leading or trailing dots or
     * spaces. A name with nothing left becomes "playlist".
     */
    public static String exportStem(String playlistName) {
        String stem = Objects.requireNonNull(playlistName, "playlistName")
                .replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_")
                .replaceAll("^[. ]+|[. ]+$", "");
        return stem.isEmpty() ? "playlist" : stem;
    }
}
