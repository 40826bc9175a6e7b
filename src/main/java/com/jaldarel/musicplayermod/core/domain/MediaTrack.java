/*
 * Holds one track's immutable data; the compact constructor trims text, rejects negative durations
 * and copies metadata. The Builder gathers values without checking them and leaves all validation
 * to that constructor when build is called.
 */
package com.jaldarel.musicplayermod.core.domain;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** One playable media item.  The source may or may not have a known duration. */
public record MediaTrack(
        UUID id,
        String title,
        String artist,
        MediaSource source,
        Optional<Duration> duration,
        Map<String, String> metadata
) {
    public MediaTrack {
        id = Objects.requireNonNull(id, "id");
        title = requireText(title, "title");
        // Unlike title, artist is only trimmed, so a blank artist is allowed and becomes an empty
        // string.
        artist = Objects.requireNonNull(artist, "artist").trim();
        source = Objects.requireNonNull(source, "source");
        duration = Objects.requireNonNull(duration, "duration");
        // Zero is accepted; only negative durations are rejected.
        duration.ifPresent(value -> {
            if (value.isNegative()) {
                throw new IllegalArgumentException("duration must not be negative");
            }
        });
        metadata = immutableMetadata(metadata);
    }

    public static Builder builder(MediaSource source) {
        return new Builder(source);
    }

    private static String requireText(String value, String fieldName) {
        String normalized = Objects.requireNonNull(value, fieldName).trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException(fieldName + " must not be blank");
        }
        return normalized;
    }

    private static Map<String, String> immutableMetadata(Map<String, String> source) {
        Objects.requireNonNull(source, "metadata");
        Map<String, String> copy = new LinkedHashMap<>();
        // Keys that collide after trimming keep the last value visited.
        source.forEach((key, value) -> {
            String normalizedKey = requireText(key, "metadata key");
            String normalizedValue = requireText(value, "metadata value");
            copy.put(normalizedKey, normalizedValue);
        });
        return Map.copyOf(copy);
    }

    public static final class Builder {
        /**
         * Drawn once per builder, so repeated build calls on one builder yield tracks sharing this
         * id unless id() is called again.
         */
        private UUID id = UUID.randomUUID();
        /**
         * Stays null until title() is called, in which case build throws from requireText.
         */
        private String title;
        private String artist = "";
        private final MediaSource source;
        /**
         * Null means unknown and becomes Optional.empty in build.
         */
        private Duration duration;
        /**
         * Mutable and unchecked until build; the record makes its own copy, so later builder
         * changes do not affect tracks already built.
         */
        private final Map<String, String> metadata = new LinkedHashMap<>();

        private Builder(MediaSource source) {
            this.source = Objects.requireNonNull(source, "source");
        }

        public Builder id(UUID id) {
            this.id = Objects.requireNonNull(id, "id");
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder artist(String artist) {
            // Null is accepted here but makes build throw.
            this.artist = artist;
            return this;
        }

        public Builder duration(Duration duration) {
            this.duration = duration;
            return this;
        }

        public Builder metadata(String key, String value) {
            metadata.put(key, value);
            return this;
        }

        public MediaTrack build() {
            return new MediaTrack(
                    id,
                    title,
                    artist,
                    source,
                    Optional.ofNullable(duration),
                    metadata);
        }
    }
}
