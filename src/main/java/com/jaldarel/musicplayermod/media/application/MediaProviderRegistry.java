/*
 * Keeps registered media providers in two views, both guarded by the instance lock: an enum-keyed
 * map for lookup by id, and a list sorted by a fixed priority for deciding which provider owns a
 * URI. register rejects duplicate ids and re-sorts after each addition. findOwner therefore
 * returns the first supporting provider in priority order, so the local file provider is tried
 * first and the plain HTTP provider last.
 */
package com.jaldarel.musicplayermod.media.application;

import com.jaldarel.musicplayermod.media.domain.MediaProviderId;
import com.jaldarel.musicplayermod.media.exception.MediaProviderException;
import com.jaldarel.musicplayermod.media.spi.MediaProvider;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Synchronized provider registry, ordered by provider priority, safe to access from multiple threads.
 */
public final class MediaProviderRegistry {
    private final Map<MediaProviderId, MediaProvider> byId = new EnumMap<>(MediaProviderId.class);
    private final List<MediaProvider> ordered = new ArrayList<>();

    public synchronized void register(MediaProvider provider) {
        Objects.requireNonNull(provider, "provider");
        // putIfAbsent both detects a duplicate id and inserts in one step, so a rejected provider
        // never reaches the ordered list.
        if (byId.putIfAbsent(provider.id(), provider) != null) {
            throw new IllegalArgumentException("Media provider already registered: " + provider.id());
        }
        ordered.add(provider);
        // List.sort is stable, so providers with equal priority keep their registration order,
        // e.g. YOUTUBE registered before VIMEO stays ahead of it.
        ordered.sort(Comparator.comparingInt(MediaProviderRegistry::priority));
    }

    public synchronized MediaProvider require(MediaProviderId id) {
        final var provider = byId.get(Objects.requireNonNull(id, "id"));
        if (provider == null) {
            throw new MediaProviderException("No media provider registered for " + id);
        }
        return provider;
    }

    public synchronized Optional<MediaProvider> findOwner(URI uri) {
        Objects.requireNonNull(uri, "uri");
        return ordered.stream().filter(provider -> provider.supports(uri)).findFirst();
    }

    public synchronized List<MediaProvider> all() {
        return List.copyOf(ordered);
    }

    public synchronized List<MediaProvider> select(Collection<MediaProviderId> ids) {
        Objects.requireNonNull(ids, "ids");
        // Keeps the caller's order and any duplicates; the first unknown id throws
        // MediaProviderException from require.
        return ids.stream().map(this::require).toList();
    }

    private static int priority(MediaProvider provider) {
        // Lower numbers sort first: LOCAL_FILE at 0, the site providers at 10, HTTP at 100.
        return switch (provider.id()) {
            case LOCAL_FILE -> 0;
            case YOUTUBE, SOUNDCLOUD, VIMEO, BANDCAMP, TWITCH -> 10;
            case HTTP -> 100;
        };
    }
}
