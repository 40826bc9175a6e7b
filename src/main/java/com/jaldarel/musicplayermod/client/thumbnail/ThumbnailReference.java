/*
 * Describes where a thumbnail comes from, either a local file or an HTTP or HTTPS address, and
 * gives each source a string key for the texture cache.
 */
package com.jaldarel.musicplayermod.client.thumbnail;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

/** Closed thumbnail source contract for local pool files and HTTP(S) remote artwork URIs. */
public sealed interface ThumbnailReference permits ThumbnailReference.LocalFile, ThumbnailReference.RemoteUri {
    String cacheKey();

    record LocalFile(Path path) implements ThumbnailReference {
        public LocalFile {
            path = Objects.requireNonNull(path, "path").toAbsolutePath().normalize();
        }

        @Override
        public String cacheKey() {
            try {
                // The last-modified time and the size are part of the key, so replacing a pool
                // file gives a new key instead of reusing the old texture.
                return "local:" + path + ':' + Files.getLastModifiedTime(path).toMillis() + ':' + Files.size(path);
            } catch (IOException ignored) {
                return "local:" + path + ":unavailable";
            }
        }
    }

    record RemoteUri(URI uri) implements ThumbnailReference {
        public RemoteUri {
            uri = Objects.requireNonNull(uri, "uri");
            var scheme = uri.getScheme();
            if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
                throw new IllegalArgumentException("Remote thumbnail must use HTTP or HTTPS");
            }
        }

        @Override
        public String cacheKey() {
            // Normalizing removes dot segments, so equivalent spellings of one address share a
            // key.
            return "remote:" + uri.normalize();
        }
    }
}
