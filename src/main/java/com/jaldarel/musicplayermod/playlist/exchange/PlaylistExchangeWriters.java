/*
 * Serializes a Playlist as text, one record per entry in playlist order. M3U and M3U8 share one
 * extended layout; PLS writes numbered File, Title and Length keys, followed by the entry count
 * and the version. The private helpers supply the location, display title and length in seconds
 * that both layouts use. Every line ends with \n.
 */
package com.jaldarel.musicplayermod.playlist.exchange;

import com.jaldarel.musicplayermod.core.domain.MediaTrack;
import com.jaldarel.musicplayermod.playlist.domain.Playlist;
import com.jaldarel.musicplayermod.playlist.domain.PlaylistEntry;

import java.net.URI;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Objects;

/**
 * Writes a playlist's tracks, in order, as extended M3U or PLS text. Local files are written as
 * absolute paths, everything else as its source URI.
 */
public final class PlaylistExchangeWriters {
    private PlaylistExchangeWriters() {
    }

    public static String write(Playlist playlist, PlaylistExchangeFormat format) {
        Objects.requireNonNull(playlist, "playlist");
        List<PlaylistEntry> entries = playlist.entries();
        StringBuilder text = new StringBuilder();
        switch (Objects.requireNonNull(format, "format")) {
            case M3U, M3U8 -> {
                // The name goes in a #PLAYLIST: line, which PlaylistExchangeParsers reads back as
                // the suggested name.
                text.append("#EXTM3U\n#PLAYLIST:").append(playlist.name()).append('\n');
                for (PlaylistEntry entry : entries) {
                    MediaTrack track = entry.track();
                    // A 185-second track titled Alpha by Tone writes "#EXTINF:185,Tone - Alpha",
                    // followed by its location on the next line.
                    text.append("#EXTINF:").append(seconds(track)).append(',').append(displayTitle(track)).append('\n')
                            .append(location(track)).append('\n');
                }
            }
            case PLS -> {
                text.append("[playlist]\n");
                for (int index = 0; index < entries.size(); index++) {
                    MediaTrack track = entries.get(index).track();
                    // Numbering starts at 1, so the third entry writes File3, Title3 and Length3,
                    // and the parser orders entries back by that number.
                    int number = index + 1;
                    text.append("File").append(number).append('=').append(location(track)).append('\n')
                            .append("Title").append(number).append('=').append(displayTitle(track)).append('\n')
                            .append("Length").append(number).append('=').append(seconds(track)).append('\n');
                }
                text.append("NumberOfEntries=").append(entries.size()).append("\nVersion=2\n");
            }
        }
        return text.toString();
    }

    private static String location(MediaTrack track) {
        URI uri = track.source().uri();
        return "file".equalsIgnoreCase(uri.getScheme()) ? Path.of(uri).toString() : uri.toString();
    }

    private static String displayTitle(MediaTrack track) {
        // With no artist only the title is written, without the " - " separator.
        return track.artist().isEmpty() ? track.title() : track.artist() + " - " + track.title();
    }

    /** Whole seconds, or -1 when the duration is unknown, as both formats expect. */
    private static long seconds(MediaTrack track) {
        // Duration.toSeconds truncates, so 2.9 seconds is written as 2.
        return track.duration().map(Duration::toSeconds).orElse(-1L);
    }
}
