package com.jaldarel.musicplayermod.playlist.exchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads M3U/M3U8 (extended or plain) and PLS files. Files are read as UTF-8 and any line ending is
 * accepted.
 */
public final class PlaylistExchangeParsers {
    private static final Pattern PLS_KEY = Pattern.compile("(file|title|length)(\\d{1,9})", Pattern.CASE_INSENSITIVE);

    private PlaylistExchangeParsers() {
    }

    public static ImportedPlaylistDocument parse(Path file) {
        Path sourceFile = Objects.requireNonNull(file, "file").toAbsolutePath().normalize();
        PlaylistExchangeFormat format = PlaylistExchangeFormat.fromPath(sourceFile);
        String text;
        try {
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
        // #EXTINF describes the location line that follows it.
        Optional<String> title = Optional.empty();
        Optional<Duration> duration = Optional.empty();
        for (String line : lines) {
            if (line.isEmpty()) continue;
            if (line.regionMatches(true, 0, "#PLAYLIST:", 0, 10)) {
                if (!line.substring(10).isBlank()) name = line.substring(10).trim();
            } else if (line.regionMatches(true, 0, "#EXTINF:", 0, 8)) {
                // "#EXTINF:<seconds>,<title>"; -1 seconds means unknown.
                String info = line.substring(8);
                int comma = info.indexOf(',');
                duration = seconds(comma < 0 ? info : info.substring(0, comma));
                title = comma < 0 ? Optional.empty() : text(info.substring(comma + 1));
            } else if (!line.startsWith("#")) {
                entries.add(new ImportedPlaylistEntry(line, title, duration));
                title = Optional.empty();
                duration = Optional.empty();
            }
        }
        return new ImportedPlaylistDocument(sourceFile, name, entries);
    }

    private static ImportedPlaylistDocument parsePls(Path sourceFile, List<String> lines) {
        // FileN, TitleN and LengthN are joined by N; entries follow N, not line order.
        Map<Integer, Map<String, String>> numbered = new TreeMap<>();
        for (String line : lines) {
            int equals = line.indexOf('=');
            Matcher key = PLS_KEY.matcher(equals < 0 ? "" : line.substring(0, equals).trim());
            if (key.matches()) {
                numbered.computeIfAbsent(Integer.parseInt(key.group(2)), ignored -> new HashMap<>())
                        .put(key.group(1).toLowerCase(Locale.ROOT), line.substring(equals + 1).trim());
            }
        }
        List<ImportedPlaylistEntry> entries = numbered.values().stream()
                .filter(fields -> fields.containsKey("file"))
                .map(fields -> new ImportedPlaylistEntry(fields.get("file"),
                        text(fields.getOrDefault("title", "")), seconds(fields.getOrDefault("length", ""))))
                .toList();
        return new ImportedPlaylistDocument(sourceFile, fileStem(sourceFile), entries);
    }

    private static Optional<Duration> seconds(String value) {
        try {
            long seconds = Long.parseLong(value.trim());
            return seconds < 0 ? Optional.empty() : Optional.of(Duration.ofSeconds(seconds));
        } catch (NumberFormatException ignored) {
            return Optional.empty();
        }
    }

    private static Optional<String> text(String value) {
        return value.isBlank() ? Optional.empty() : Optional.of(value.trim());
    }

    private static String fileStem(Path file) {
        String name = file.getFileName().toString();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }
}
