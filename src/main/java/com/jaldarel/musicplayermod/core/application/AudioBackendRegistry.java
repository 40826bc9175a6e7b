/*
 * Maps backend ids, trimmed and lowercased, to factories in registration order and creates
 * backends on demand. Every method is synchronized on the registry, so registration, lookup and
 * listing do not interleave.
 */
package com.jaldarel.musicplayermod.core.application;

import com.jaldarel.musicplayermod.core.exception.AudioException;
import com.jaldarel.musicplayermod.core.spi.AudioBackend;
import com.jaldarel.musicplayermod.core.spi.AudioBackendFactory;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/** Small in-process SPI registry of audio backend factories. */
public final class AudioBackendRegistry {
    private final Map<String, AudioBackendFactory> factories = new LinkedHashMap<>();

    /**
     * Ids are compared after normalizing, so " MP3" and "mp3" collide and the second registration
     * throws.
     */
    public synchronized void register(AudioBackendFactory factory) {
        Objects.requireNonNull(factory, "factory");
        String id = normalize(factory.backendId());
        if (factories.putIfAbsent(id, factory) != null) {
            throw new AudioException("An audio backend factory is already registered with id: " + id);
        }
    }

    /**
     * Looks up the normalized id, but the error message quotes the id as the caller gave it;
     * factory.create runs while the lock is held.
     */
    public synchronized AudioBackend create(String backendId) {
        AudioBackendFactory factory = factories.get(normalize(backendId));
        if (factory == null) {
            throw new AudioException("No audio backend is registered with id: " + backendId);
        }
        return factory.create();
    }

    public synchronized Collection<AudioBackendFactory> factories() {
        // Returns a snapshot in registration order, so later registrations do not appear in it.
        return List.copyOf(factories.values());
    }

    private static String normalize(String backendId) {
        // Locale.ROOT keeps lowercasing the same under every default locale; a null, empty or
        // whitespace-only id throws.
        String normalized = Objects.requireNonNull(backendId, "backendId").trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("backendId must not be blank");
        }
        return normalized;
    }
}
