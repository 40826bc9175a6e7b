/*
 * Joins the local pool, the reference resolver and the texture cache behind one entry point. The
 * resolver shares this class's pool, so a refresh triggered here changes which images the resolver
 * can pick.
 */
package com.jaldarel.musicplayermod.client.thumbnail;

import com.jaldarel.musicplayermod.core.domain.MediaTrack;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

/**
 * Resolves a track's thumbnail reference and requests its texture from the cache.
 * Directory scans of the local pool run on the pool's own executor.
 */
public final class ThumbnailService implements AutoCloseable {
    private final LocalThumbnailPoolService localPool;
    private final ThumbnailReferenceResolver referenceResolver;
    private final ThumbnailTextureCache textureCache;

    public ThumbnailService(Path localThumbnailDirectory) {
        this(new LocalThumbnailPoolService(localThumbnailDirectory), new ThumbnailTextureCache());
    }

    ThumbnailService(LocalThumbnailPoolService localPool, ThumbnailTextureCache textureCache) {
        this.localPool = Objects.requireNonNull(localPool, "localPool");
        this.referenceResolver = new ThumbnailReferenceResolver(localPool);
        this.textureCache = Objects.requireNonNull(textureCache, "textureCache");
    }

    public void initialize() {
        // The returned stage is not awaited, so lookups that fall back to the pool return empty
        // until the first scan finishes.
        localPool.initialize();
    }

    public Path localThumbnailDirectory() {
        return localPool.directory();
    }

    public Optional<ThumbnailTexture> requestTexture(MediaTrack track) {
        Objects.requireNonNull(track, "track");
        // Each request may start a background rescan, which the pool debounces, so images added to
        // the directory are picked up without blocking the caller.
        localPool.refreshIfDue();
        return referenceResolver.referenceFor(track).flatMap(textureCache::request);
    }

    @Override
    public void close() {
        textureCache.close();
        localPool.close();
    }
}
