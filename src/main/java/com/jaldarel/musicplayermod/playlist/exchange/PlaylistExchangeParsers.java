/*
 * Reads a playlist file into an ImportedPlaylistDocument. parse normalizes the path, chooses the
 * format from the extension, reads the whole file as UTF-8, drops a leading byte order mark and
 * trims every line, then hands the lines to the M3U or PLS reader. The M3U reader keeps each
 * non-comment line as an entry and may take a name from a #PLAYLIST: directive. The PLS reader
 * orders entries by the number in their FileN key. The suggested name otherwise falls back to the
 * file name without its extension.
 */
package com.jaldarel.musicplayermod.playlist.exchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads M3U/M3U8 (extended or plain) and PLS files. Files are read as UTF-8 and any line ending is
 * accepted.
 */
public final class PlaylistExchangeParsers {
    /**
     * Matches the whole key in any case. The nine-digit cap keeps Integer.parseInt below int
     * overflow. File1 and FILE12 match; Title1 and File0x do not.
     */
    private static final Pattern PLS_KEY = Pattern.compile("file(\\d{1,9})", Pattern.CASE_INSENSITIVE);

    private PlaylistExchangeParsers() {
    }

    public static ImportedPlaylistDocument parse(Path file) {
        Path sourceFile = Objects.requireNonNull(file, "file").toAbsolutePath().normalize();
        // The format is resolved before reading, so an unsupported extension throws
        // IllegalArgumentException without opening the file.
        PlaylistExchangeFormat format = PlaylistExchangeFormat.fromPath(sourceFile);
        String text;
        try {
            // Bytes that are not valid UTF-8 make readString throw an IOException, so they also
            // surface as PlaylistExchangeException.
            text = Files.readString(sourceFile, StandardCharsets.UTF_8);
        } catch (IOException failure) {
            throw new PlaylistExchangeException("Unable to read playlist file: " + sourceFile.getFileName(), failure);
        }
        // A byte order mark would otherwise become part of the first line.
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        List<String> lines = text.lines().map(String::trim).toList();
        return format == PlaylistExchangeFormat.PLS ? parsePls(sourceFile, lines) : parseM3u(sourceFile, lines);
    }

    private static ImportedPlaylistDocument parseM3u(Path sourceFile, List<String> lines) {
        String name = fileStem(sourceFile);
        List<ImportedPlaylistEntry> entries = new ArrayList<>();
        for (String line : lines) {
            if (line.isEmpty()) continue;
            // The directive is compared case-insensitively over its 10 characters. A later
            // #PLAYLIST: line overrides an earlier one, an empty one keeps the current name, and
            // #EXTM3U or #EXTINF lines fall through as comments.
            if (line.regionMatches(true, 0, "#PLAYLIST:", 0, 10)) {
                if (!line.substring(10).isBlank()) name = line.substring(10).trim();
            } else if (!line.startsWith("#")) {
                entries.add(new ImportedPlaylistEntry(line));
            }
        }
        return new ImportedPlaylistDocument(sourceFile, name, entries);
    }

    private static ImportedPlaylistDocument parsePls(Path sourceFile, List<String> lines) {
        // Entries follow the N of FileN, not line order.
        Map<Integer, String> numbered = new TreeMap<>();
        for (String line : lines) {
            int equals = line.indexOf('=');
            Matcher key = PLS_KEY.matcher(equals < 0 ? "" : line.substring(0, equals).trim());
            if (key.matches()) {
                // A repeated number keeps the last value, and File01 and File1 both land on 1. A
                // key with nothing after '=' still adds an empty entry.
                numbered.put(Integer.parseInt(key.group(1)), line.substring(equals + 1).trim());
            }
        }
        List<ImportedPlaylistEntry> entries = numbered.values().stream().map(ImportedPlaylistEntry::new).toList();
        return new ImportedPlaylistDocument(sourceFile, fileStem(sourceFile), entries);
    }

    /**
     * "mix.m3u" gives "mix"; a file named ".pls" gives an empty stem.
     */
    private static String fileStem(Path file) {
        String name = file.getFileName().toString();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }
}
