/*
 * Accepts any http or https URI and resolves it at once with no network access. It canonicalizes
 * the URI, titles the track from the last path segment or the host, records the provider key and
 * canonical URI as metadata, and returns an already completed future. Through the registry it
 * ranks last, so findOwner picks it only when no higher-priority provider supports the URI.
 */
package com.jaldarel.musicplayermod.media.provider;

import com.jaldarel.musicplayermod.core.domain.MediaSource;
import com.jaldarel.musicplayermod.core.domain.MediaTrack;
import com.jaldarel.musicplayermod.media.domain.MediaProviderId;
import com.jaldarel.musicplayermod.media.domain.MediaResolution;
import com.jaldarel.musicplayermod.media.domain.ProviderCapabilities;
import com.jaldarel.musicplayermod.media.domain.ProviderStatus;
import com.jaldarel.musicplayermod.media.internal.MediaUriSupport;
import com.jaldarel.musicplayermod.media.spi.MediaProvider;

import java.net.URI;
import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * Resolves a direct HTTP(S) media URI without fetching the remote document.
 */
public final class DirectHttpMediaProvider implements MediaProvider {
    @Override
    public MediaProviderId id() {
        return MediaProviderId.HTTP;
    }

    @Override
    public ProviderCapabilities capabilities() {
        return ProviderCapabilities.URL_RESOLUTION_ONLY;
    }

    @Override
    public ProviderStatus status() {
        return ProviderStatus.available(id());
    }

    @Override
    public boolean supports(URI uri) {
        // Only the scheme is checked here, so a host-less or credential-bearing URI is accepted.
        // It then fails in resolve, where canonicalHttpUri throws directly instead of returning a
        // failed future.
        if (uri == null) {
            return false;
        }
        final var scheme = uri.getScheme();
        return scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
    }

    @Override
    public CompletionStage<MediaResolution> resolve(URI uri) {
        final var canonical = MediaUriSupport.canonicalHttpUri(uri);
        final var track = MediaTrack.builder(MediaSource.http(canonical))
                .title(MediaUriSupport.fallbackTitle(canonical))
                .metadata("provider", id().key())
                .metadata("canonical_uri", canonical.toString())
                .build();
        // The result is built synchronously, so callers chaining on the stage run at once on their
        // own thread.
        return CompletableFuture.completedFuture(new MediaResolution(
                track,
                id(),
                canonical,
                Optional.empty(),
                Instant.now()
        ));
    }
}
