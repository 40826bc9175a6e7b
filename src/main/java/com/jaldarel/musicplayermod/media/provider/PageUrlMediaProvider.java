/*
 * Treats URLs on a fixed set of host roots as playable page tracks, without any network request.
 * supports normalizes the host and matches it against each root through MediaUriSupport, and it
 * returns false for null or unparsable URIs instead of throwing. resolve first canonicalizes the
 * URI, then checks support again on the canonical form. It then builds a track whose title is
 * derived from the URL alone and returns a future that is already complete. Only URL resolution is
 * offered, and the status is always available.
 */
package com.jaldarel.musicplayermod.media.provider;

import com.jaldarel.musicplayermod.core.domain.MediaSource;
import com.jaldarel.musicplayermod.core.domain.MediaSourceType;
import com.jaldarel.musicplayermod.core.domain.MediaTrack;
import com.jaldarel.musicplayermod.media.domain.MediaProviderId;
import com.jaldarel.musicplayermod.media.domain.MediaResolution;
import com.jaldarel.musicplayermod.media.domain.ProviderCapabilities;
import com.jaldarel.musicplayermod.media.domain.ProviderStatus;
import com.jaldarel.musicplayermod.media.exception.MediaProviderException;
import com.jaldarel.musicplayermod.media.internal.MediaUriSupport;
import com.jaldarel.musicplayermod.media.spi.MediaProvider;

import java.net.URI;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * Resolves a page URL of a site without oEmbed to a page track, without fetching the page. Host
 * roots are an explicit allowlist, as in OEmbedMediaProvider.
 */
public final class PageUrlMediaProvider implements MediaProvider {
    private final MediaProviderId id;
    private final MediaSourceType sourceType;
    private final Set<String> hostRoots;

    public PageUrlMediaProvider(MediaProviderId id, MediaSourceType sourceType, Set<String> hostRoots) {
        this.id = Objects.requireNonNull(id, "id");
        this.sourceType = Objects.requireNonNull(sourceType, "sourceType");
        // Set.copyOf takes an immutable snapshot, so later changes to the caller's set have no
        // effect; a null element fails here.
        this.hostRoots = Set.copyOf(Objects.requireNonNull(hostRoots, "hostRoots"));
        // An empty allowlist would match nothing, so it is rejected at construction rather than
        // left to fail on every lookup.
        if (this.hostRoots.isEmpty()) {
            throw new IllegalArgumentException("hostRoots must not be empty");
        }
    }

    @Override
    public MediaProviderId id() {
        return id;
    }

    @Override
    public ProviderCapabilities capabilities() {
        return ProviderCapabilities.URL_RESOLUTION_ONLY;
    }

    @Override
    public ProviderStatus status() {
        return ProviderStatus.available(id);
    }

    @Override
    public boolean supports(URI uri) {
        if (uri == null) {
            return false;
        }
        // Any runtime failure while reading the host, such as a URI without one, means "not
        // supported" rather than an error.
        try {
            final var host = MediaUriSupport.normalizedHost(uri);
            return hostRoots.stream().anyMatch(root -> MediaUriSupport.hostMatches(host, root));
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    @Override
    public CompletionStage<MediaResolution> resolve(URI uri) {
        final var canonical = MediaUriSupport.canonicalHttpUri(uri);
        // The check runs on the canonical URI, so the host that is matched is the one stored in
        // the track.
        if (!supports(canonical)) {
            // Unsupported input is reported through a failed future, not thrown, so callers handle
            // it like any other resolution failure.
            return CompletableFuture.failedFuture(new MediaProviderException(
                    id.displayName() + " does not support URI: " + uri
            ));
        }
        // The track's source uses the canonical URI and the configured source type; the "provider"
        // and "canonical_uri" metadata record where it came from.
        final var track = MediaTrack.builder(new MediaSource(canonical, sourceType))
                .title(MediaUriSupport.fallbackTitle(canonical))
                .metadata("provider", id.key())
                .metadata("canonical_uri", canonical.toString())
                .build();
        // The future is already complete because nothing is fetched; the resolution time is taken
        // now.
        return CompletableFuture.completedFuture(new MediaResolution(
                track,
                id,
                canonical,
                Optional.empty(),
                Instant.now()
        ));
    }
}
