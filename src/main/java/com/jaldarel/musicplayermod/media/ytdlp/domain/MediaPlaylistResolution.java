/*
 * Immutable result of a playlist expansion: provider, canonical URI, optional title, resolved
 * entries and extraction time, each required non-null by the compact constructor.
 */
package com.jaldarel.musicplayermod.media.ytdlp.domain;

import com.jaldarel.musicplayermod.media.domain.MediaProviderId;
import com.jaldarel.musicplayermod.media.domain.MediaResolution;

import java.net.URI;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Normalized result of a provider playlist expansion.
 */
public record MediaPlaylistResolution(
        MediaProviderId provider,
        URI canonicalUri,
        Optional<String> title,
        List<MediaResolution> entries,
        Instant extractedAt) {

    public MediaPlaylistResolution {
        provider = Objects.requireNonNull(provider, "provider");
        canonicalUri = Objects.requireNonNull(canonicalUri, "canonicalUri");
        // A present title is trimmed and must keep some text, so "  Mix  " becomes "Mix" while "
        // " throws; an empty Optional passes through.
        title = Objects.requireNonNull(title, "title").map(value -> {
            String normalized = value.trim();
            if (normalized.isEmpty()) {
                throw new IllegalArgumentException("title must not be blank when present");
            }
            return normalized;
        });
        // List.copyOf makes an unmodifiable copy and rejects null elements, so later changes to
        // the caller's list do not reach the record.
        entries = List.copyOf(Objects.requireNonNull(entries, "entries"));
        extractedAt = Objects.requireNonNull(extractedAt, "extractedAt");
    }
}
