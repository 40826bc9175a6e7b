/*
 * Turns a file path into a name-based (MD5, version 3) UUID built from the namespace plus the
 * normalized file URI, so the same file always gets the same id.
 */
package com.jaldarel.musicplayermod.client.library;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Objects;
import java.util.UUID;

/** Creates deterministic track identities without exposing local file paths. */
public final class LocalTrackIdentity {
    private static final String NAMESPACE = "jaldarel:local:";

    private LocalTrackIdentity() {
    }

    public static UUID forPath(Path path) {
        Path normalized = Objects.requireNonNull(path, "path").toAbsolutePath().normalize();
        // A relative path resolves against the working directory first, so the same relative path
        // under different working directories gives different ids.
        String key = NAMESPACE + normalized.toUri().normalize().toASCIIString();
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
    }
}
