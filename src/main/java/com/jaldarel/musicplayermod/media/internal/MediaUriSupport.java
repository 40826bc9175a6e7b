/*
 * Static helpers that turn HTTP(S) URIs into one canonical form and derive display titles from
 * URIs and local paths. canonicalHttpUri is the base step, and normalizedHost relies on it;
 * fallbackTitle calls normalizedHost whenever it falls back to the host. Any non-HTTP(S),
 * host-less or credential-bearing URI reaching those paths throws UnsupportedMediaInputException.
 * hostMatches compares a host with a root domain only on whole-label boundaries.
 */
package com.jaldarel.musicplayermod.media.internal;

import com.jaldarel.musicplayermod.media.exception.UnsupportedMediaInputException;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Objects;

/**
 * URI canonicalization and conservative provider host matching against caller-supplied host roots.
 */
public final class MediaUriSupport {
    private MediaUriSupport() {
    }

    /**
     * Returns a canonical HTTP(S) URI: lower-cased scheme and host, no credentials, non-empty path.
     */
    public static URI canonicalHttpUri(URI uri) {
        Objects.requireNonNull(uri, "uri");
        final var scheme = uri.getScheme();
        if (scheme == null || (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))) {
            throw new UnsupportedMediaInputException("Only HTTP and HTTPS URLs are supported: " + uri);
        }
        // getHost returns null when the authority does not parse as a server name, so such URIs
        // are rejected here instead of producing a URI without a host.
        if (uri.getHost() == null || uri.getHost().isBlank()) {
            throw new UnsupportedMediaInputException("Media URL must include a host: " + uri);
        }
        if (uri.getUserInfo() != null) {
            throw new UnsupportedMediaInputException("Media URLs must not contain embedded credentials");
        }

        final var host = uri.getHost().toLowerCase(Locale.ROOT);
        final var authority = host + (uri.getPort() < 0 ? "" : ":" + uri.getPort());
        // Raw, still percent-encoded path and query are reused so rebuilding the string does not
        // decode and re-encode them. An empty path becomes "/", and the fragment is not carried
        // over, so "#t=30" is dropped.
        final var rawPath = normalizedPath(uri.getRawPath());
        final var rawQuery = uri.getRawQuery();

        try {
            // normalize() removes dot segments, e.g. /a/./b/../c becomes /a/c.
            return URI.create(scheme.toLowerCase(Locale.ROOT) + "://" + authority + rawPath
                    + (rawQuery == null ? "" : "?" + rawQuery)).normalize();
        } catch (IllegalArgumentException exception) {
            throw new UnsupportedMediaInputException("Unable to normalize media URL: " + uri);
        }
    }

    public static String normalizedHost(URI uri) {
        final var normalized = canonicalHttpUri(uri);
        final var host = normalized.getHost().toLowerCase(Locale.ROOT);
        return host.startsWith("www.") ? host.substring(4) : host;
    }

    public static String fallbackTitle(URI uri) {
        final var rawPath = uri.getRawPath();
        if (rawPath == null || rawPath.isBlank() || rawPath.equals("/")) {
            return normalizedHost(uri);
        }
        final var segment = rawPath.substring(rawPath.lastIndexOf('/') + 1);
        if (segment.isBlank()) {
            return normalizedHost(uri);
        }
        final var decoded = URLDecoder.decode(segment, StandardCharsets.UTF_8)
                .replace('-', ' ')
                .replace('_', ' ')
                .trim();
        final var extensionStart = decoded.lastIndexOf('.');
        // Requiring extensionStart > 0 keeps a name that starts with its only dot, so ".mp3" stays
        // ".mp3" instead of becoming empty.
        final var title = extensionStart > 0 ? decoded.substring(0, extensionStart) : decoded;
        // The title can still be empty, e.g. a segment "-" turns into a space and trims to "", so
        // the host is used.
        return title.isEmpty() ? normalizedHost(uri) : title;
    }

    public static String localTitle(Path path) {
        final var fileName = Objects.requireNonNull(path, "path").getFileName();
        if (fileName == null) {
            throw new UnsupportedMediaInputException("Local media path must name a file: " + path);
        }
        final var name = fileName.toString().trim();
        final var extensionStart = name.lastIndexOf('.');
        final var title = extensionStart > 0 ? name.substring(0, extensionStart) : name;
        if (title.isBlank()) {
            throw new UnsupportedMediaInputException("Local media filename must not be blank: " + path);
        }
        return title;
    }

    /**
     * "music.example.com" matches root "example.com", but "otherexample.com" does not, because a
     * suffix must follow a dot.
     */
    public static boolean hostMatches(String host, String root) {
        final var normalizedHost = Objects.requireNonNull(host, "host").toLowerCase(Locale.ROOT);
        final var normalizedRoot = Objects.requireNonNull(root, "root").toLowerCase(Locale.ROOT);
        return normalizedHost.equals(normalizedRoot) || normalizedHost.endsWith("." + normalizedRoot);
    }

    private static String normalizedPath(String rawPath) {
        return rawPath == null || rawPath.isEmpty() ? "/" : rawPath;
    }
}
