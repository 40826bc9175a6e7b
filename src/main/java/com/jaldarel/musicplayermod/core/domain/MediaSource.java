/*
 * Builds immutable media locations, with factories for packaged resources, local files and http(s)
 * URLs that each fix the source type. Every instance passes the compact constructor, which
 * requires uri and type and copies the headers through immutableStringMap.
 */
package com.jaldarel.musicplayermod.core.domain;

import java.net.URI;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Media location: a URI, its source type, and optional request headers.
 */
public record MediaSource(
        URI uri,
        MediaSourceType type,
        Map<String, String> requestHeaders
) {
    public MediaSource(URI uri, MediaSourceType type) {
        this(uri, type, Map.of());
    }

    public MediaSource {
        uri = Objects.requireNonNull(uri, "uri");
        type = Objects.requireNonNull(type, "type");
        requestHeaders = immutableStringMap(requestHeaders, "requestHeaders");
    }

    public static MediaSource gameResource(String namespace, String path) {
        String normalizedNamespace = requireSegment(namespace, "namespace");
        String normalizedPath = requirePath(path, "path");
        return new MediaSource(
                URI.create("resource://" + normalizedNamespace + "/" + normalizedPath),
                MediaSourceType.GAME_RESOURCE);
    }

    public static MediaSource localFile(Path path) {
        // Relative paths resolve against the working directory before normalize removes . and ..
        // segments, so a/../b.ogg and b.ogg yield one URI.
        Path normalized = Objects.requireNonNull(path, "path").toAbsolutePath().normalize();
        return new MediaSource(normalized.toUri(), MediaSourceType.LOCAL_FILE);
    }

    public static MediaSource http(URI uri) {
        Objects.requireNonNull(uri, "uri");
        String scheme = uri.getScheme();
        // Scheme matching ignores case, and a URI with no scheme, such as a relative reference, is
        // rejected.
        if (scheme == null || (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme))) {
            throw new IllegalArgumentException("HTTP media source must use http or https");
        }
        return new MediaSource(uri, MediaSourceType.HTTP_URL);
    }

    private static Map<String, String> immutableStringMap(Map<String, String> source, String fieldName) {
        Objects.requireNonNull(source, fieldName);
        Map<String, String> copy = new LinkedHashMap<>();
        // Keys and values are trimmed and must be non-blank; keys that collide after trimming,
        // such as " Accept" and "Accept", keep whichever value is visited last.
        source.forEach((key, value) -> {
            String normalizedKey = requireSegment(key, fieldName + " key");
            String normalizedValue = Objects.requireNonNull(value, fieldName + " value").trim();
            if (normalizedValue.isEmpty()) {
                throw new IllegalArgumentException(fieldName + " values must not be blank");
            }
            copy.put(normalizedKey, normalizedValue);
        });
        return Map.copyOf(copy);
    }

    private static String requireSegment(String value, String fieldName) {
        String normalized = Objects.requireNonNull(value, fieldName).trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException(fieldName + " must not be blank");
        }
        return normalized;
    }

    private static String requirePath(String value, String fieldName) {
        String normalized = requireSegment(value, fieldName).replace('\\', '/');
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        // The check is on the substring, so names like a..b.ogg are refused too; leading slashes
        // are stripped first so the result stays relative.
        if (normalized.isEmpty() || normalized.contains("..")) {
            throw new IllegalArgumentException(fieldName + " must be a relative path without traversal segments");
        }
        return normalized;
    }
}
