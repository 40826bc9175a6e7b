/*
 * Picks one of three playlist file formats from a path's extension. PlaylistExchangeParsers.parse
 * uses fromPath to choose between its M3U and PLS readers.
 */
package com.jaldarel.musicplayermod.playlist.exchange;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Objects;

/**
 * Playlist file formats, known by their file extension.
 */
public enum PlaylistExchangeFormat {
    M3U("m3u"),
    M3U8("m3u8"),
    PLS("pls");

    private final String extension;

    PlaylistExchangeFormat(String extension) {
        this.extension = extension;
    }

    /** Lower-case extension without the dot. */
    public String extension() {
        return extension;
    }

    /**
     * The text after the last dot is lower-cased with the root locale, so "Mix.M3U8" gives M3U8
     * and "mix.tar.pls" gives PLS. A name with no dot, or a path with no file name, has an empty
     * extension and throws IllegalArgumentException.
     */
    public static PlaylistExchangeFormat fromPath(Path file) {
        Path fileName = Objects.requireNonNull(file, "file").getFileName();
        String name = fileName == null ? "" : fileName.toString();
        int dot = name.lastIndexOf('.');
        String extension = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        for (PlaylistExchangeFormat format : values()) {
            if (format.extension.equals(extension)) {
                return format;
            }
        }
        throw new IllegalArgumentException("Unsupported playlist file type: " + name);
    }
}
