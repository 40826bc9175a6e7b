/*
 * Keeps MediaResolution values keyed by URI in an access-ordered LinkedHashMap, so every read
 * moves its entry to the tail and the head is the least recently used. Each entry records when it
 * was cached and when it expires. Expiry is checked only when a key is read, so expired entries
 * otherwise stay until they are evicted, invalidated or cleared.
 */
package com.jaldarel.musicplayermod.media.ytdlp.application;

import com.jaldarel.musicplayermod.media.domain.MediaResolution;

import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Small temporary resolution cache for provider-resolved stream URLs.
 *
 * <p>Entries expire after the configured TTL, and the least recently used entry is evicted once the
 * maximum size is exceeded. Callers may also request an entry only if it is newer than a given age.
 * All operations are synchronized.</p>
 */
final class YtDlpResolutionCache {

    /**
     * Sixty seconds, package-visible; the no-argument constructor uses it.
     */
    static final Duration DEFAULT_TTL = Duration.ofSeconds(60);

    private static final int DEFAULT_MAX_ENTRIES = 128;

    private final Duration ttl;
    private final int maximumEntries;
    private final Map<URI, CacheEntry> entries;

    YtDlpResolutionCache() {
        this(DEFAULT_TTL, DEFAULT_MAX_ENTRIES);
    }

    YtDlpResolutionCache(final Duration ttl, final int maximumEntries) {
        this.ttl = positiveDuration(ttl, "ttl");
        if (maximumEntries < 1) {
            throw new IllegalArgumentException("maximumEntries must be positive");
        }
        this.maximumEntries = maximumEntries;
        // The third argument true selects access order; the map calls removeEldestEntry after each
        // put. With a maximum of 2, putting A and B, reading A, then putting C evicts B.
        this.entries = new LinkedHashMap<>(16, 0.75F, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<URI, CacheEntry> eldest) {
                // The check is "exceeds", so the map holds up to maximumEntries entries.
                return size() > YtDlpResolutionCache.this.maximumEntries;
            }
        };
    }

    /**
     * Even a read changes the map, by reordering it or removing an expired entry, which is why
     * reads are synchronized too.
     */
    synchronized Optional<MediaResolution> get(final URI key) {
        return liveEntry(Objects.requireNonNull(key, "key"), Instant.now())
                .map(CacheEntry::resolution);
    }

    synchronized Optional<MediaResolution> getIfNewerThan(
            final URI key,
            final Duration maximumAge) {

        // An age longer than the TTL changes nothing, since liveEntry already drops expired
        // entries.
        Duration normalizedAge = positiveDuration(maximumAge, "maximumAge");
        Instant now = Instant.now();
        // The entry is kept while cachedAt plus the age is not before now: cached at t with an age
        // of 30 s, it is returned at t+30 s and filtered at t+31 s, though it stays in the map.
        return liveEntry(Objects.requireNonNull(key, "key"), now)
                .filter(entry -> !entry.cachedAt().plus(normalizedAge).isBefore(now))
                .map(CacheEntry::resolution);
    }

    synchronized void put(final URI key, final MediaResolution resolution) {
        // Putting an existing key replaces its entry and restarts both timestamps from now.
        Instant now = Instant.now();
        entries.put(
                Objects.requireNonNull(key, "key"),
                new CacheEntry(Objects.requireNonNull(resolution, "resolution"), now, now.plus(ttl)));
    }

    synchronized void invalidate(final URI key) {
        entries.remove(Objects.requireNonNull(key, "key"));
    }

    synchronized void clear() {
        entries.clear();
    }

    private static Duration positiveDuration(final Duration value, final String fieldName) {
        Objects.requireNonNull(value, fieldName);
        if (value.isNegative() || value.isZero()) {
            throw new IllegalArgumentException(fieldName + " must be positive");
        }
        return value;
    }

    private Optional<CacheEntry> liveEntry(final URI key, final Instant now) {
        CacheEntry entry = entries.get(key);
        if (entry == null) {
            return Optional.empty();
        }
        // isAfter keeps an entry live at exactly its expiresAt instant.
        if (now.isAfter(entry.expiresAt())) {
            entries.remove(key);
            return Optional.empty();
        }
        return Optional.of(entry);
    }

    private record CacheEntry(MediaResolution resolution, Instant cachedAt, Instant expiresAt) {

        /**
         * The compact constructor rejects nulls for all three components.
         */
        private CacheEntry {
            resolution = Objects.requireNonNull(resolution, "resolution");
            cachedAt = Objects.requireNonNull(cachedAt, "cachedAt");
            expiresAt = Objects.requireNonNull(expiresAt, "expiresAt");
        }
    }
}
