package com.jaldarel.musicplayermod.media.spi;

import com.jaldarel.musicplayermod.media.domain.MediaProviderId;
import com.jaldarel.musicplayermod.media.domain.MediaResolution;
import com.jaldarel.musicplayermod.media.domain.MediaSearchQuery;
import com.jaldarel.musicplayermod.media.domain.ProviderCapabilities;
import com.jaldarel.musicplayermod.media.domain.ProviderStatus;
import com.jaldarel.musicplayermod.media.exception.MediaProviderException;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * URL resolution and text search by one media provider.
 */
public interface MediaProvider {
    MediaProviderId id();

    ProviderCapabilities capabilities();

    ProviderStatus status();

    boolean supports(URI uri);

    CompletionStage<MediaResolution> resolve(URI uri);

    /**
     * Providers without a cache resolve as usual.
     */
    default CompletionStage<MediaResolution> resolveFresh(URI uri) {
        return resolve(uri);
    }

    default CompletionStage<MediaResolution> resolveAfterPlaybackFailure(URI uri) {
        return resolveFresh(uri);
    }

    /**
     * Metadata for display; providers that need no stream lookup describe by resolving.
     */
    default CompletionStage<MediaResolution> describe(URI uri) {
        return resolve(uri);
    }

    /**
     * The answer of a provider without text search.
     */
    default CompletionStage<List<MediaResolution>> search(MediaSearchQuery query) {
        return CompletableFuture.failedFuture(
                new MediaProviderException(id().displayName() + " does not support text search"));
    }

    default CompletionStage<Void> shutdown() {
        return CompletableFuture.completedFuture(null);
    }
}
