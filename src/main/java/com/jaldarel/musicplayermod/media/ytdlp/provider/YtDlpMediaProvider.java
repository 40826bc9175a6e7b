/*
 * Resolves, describes and searches media through a yt-dlp extractor for URIs whose host falls
 * under one of a fixed set of host roots. Each resolve-style method canonicalizes the URI and
 * returns a failed stage if the host does not match. Otherwise it asks the extractor, and only a
 * YtDlpUnavailableException sends the same canonical URI to the matching method on the fallback
 * provider. Any other failure is passed on unwrapped. Text search goes to the extractor only when
 * it was enabled at construction; otherwise the interface default handles it.
 */
package com.jaldarel.musicplayermod.media.ytdlp.provider;

import com.jaldarel.musicplayermod.media.domain.MediaProviderId;
import com.jaldarel.musicplayermod.media.domain.MediaResolution;
import com.jaldarel.musicplayermod.media.domain.MediaSearchQuery;
import com.jaldarel.musicplayermod.media.domain.ProviderCapabilities;
import com.jaldarel.musicplayermod.media.domain.ProviderStatus;
import com.jaldarel.musicplayermod.media.exception.MediaProviderException;
import com.jaldarel.musicplayermod.media.internal.MediaUriSupport;
import com.jaldarel.musicplayermod.media.spi.MediaProvider;
import com.jaldarel.musicplayermod.media.ytdlp.application.YtDlpExtractor;
import com.jaldarel.musicplayermod.media.ytdlp.exception.YtDlpUnavailableException;

import java.net.URI;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;

/** yt-dlp-backed provider with an embedded fallback for identical resolution paths. */
public final class YtDlpMediaProvider implements MediaProvider {

  private final MediaProviderId id;
  /**
   * Immutable copy of the host roots, never empty because the constructor checks it.
   */
  private final Set<String> hostRoots;
  private final boolean supportsTextSearch;
  /**
   * Provider used when yt-dlp is unavailable; it must report this provider's id, so callers see
   * one identity whichever path answers.
   */
  private final MediaProvider fallback;
  private final YtDlpExtractor extractor;

  public YtDlpMediaProvider(final MediaProviderId id, final Set<String> hostRoots,
      final boolean supportsTextSearch, final MediaProvider fallback, final YtDlpExtractor extractor) {
    this.id = Objects.requireNonNull(id, "id");
    // Copied so later changes to the caller's set have no effect; Set.copyOf also throws on null
    // elements.
    this.hostRoots = Set.copyOf(Objects.requireNonNull(hostRoots, "hostRoots"));
    if (this.hostRoots.isEmpty()) {
      throw new IllegalArgumentException("hostRoots must not be empty");
    }
    this.supportsTextSearch = supportsTextSearch;
    this.fallback = Objects.requireNonNull(fallback, "fallback");
    this.extractor = Objects.requireNonNull(extractor, "extractor");
    // Compared with != rather than equals, so the fallback must return the identical id instance.
    if (fallback.id() != id) {
      throw new IllegalArgumentException("Fallback provider id must match yt-dlp provider id");
    }
  }

  @Override
  public MediaProviderId id() {
    return id;
  }

  @Override
  public ProviderCapabilities capabilities() {
    return supportsTextSearch
        ? ProviderCapabilities.URL_RESOLUTION_AND_SEARCH
        : ProviderCapabilities.URL_RESOLUTION_ONLY;
  }

  @Override
  public ProviderStatus status() {
    // Reports available whether or not the extractor can run; extractor unavailability shows up
    // only per call, as a fallback.
    return ProviderStatus.available(id);
  }

  @Override
  public boolean supports(final URI uri) {
    if (uri == null) {
      return false;
    }
    // Any runtime failure while normalizing or matching the host counts as unsupported instead of
    // propagating.
    try {
      final String host = MediaUriSupport.normalizedHost(uri);
      return hostRoots.stream().anyMatch(root -> MediaUriSupport.hostMatches(host, root));
    } catch (RuntimeException ignored) {
      return false;
    }
  }

  @Override
  public CompletionStage<MediaResolution> resolve(final URI uri) {
    // Matching uses the canonical form, but the error message quotes the URI as given.
    final URI canonical = MediaUriSupport.canonicalHttpUri(uri);
    if (!supports(canonical)) {
      return CompletableFuture.failedFuture(
          new MediaProviderException(id.displayName() + " does not support URI: " + uri));
    }

    // handle sees both outcomes and returns a stage instead of a value, so the fallback call can
    // itself be asynchronous; thenCompose then flattens the nested stage into one result.
    return extractor.resolveDirectStream(id, canonical)
        .handle((resolution, failure) -> {
          if (failure == null) {
            return CompletableFuture.completedFuture(resolution);
          }
          // Failures from dependent stages usually arrive wrapped in CompletionException, so the
          // cause is unwrapped before the type check.
          final Throwable cause = unwrap(failure);
          if (cause instanceof YtDlpUnavailableException) {
            // Fall back to the plain provider when yt-dlp is unavailable.
            return fallback.resolve(canonical).toCompletableFuture();
          }
          // Other errors fail the returned stage with the unwrapped cause, not the wrapper.
          return CompletableFuture.<MediaResolution>failedFuture(cause);
        })
        .thenCompose(stage -> stage);
  }

  @Override
  public CompletionStage<MediaResolution> resolveFresh(final URI uri) {
    final URI canonical = MediaUriSupport.canonicalHttpUri(uri);
    if (!supports(canonical)) {
      return CompletableFuture.failedFuture(
          new MediaProviderException(id.displayName() + " does not support URI: " + uri));
    }

    // Same flow as resolve, using the extractor's fresh path and, on fallback, the fallback's
    // resolveFresh.
    return extractor.resolveDirectStreamFresh(id, canonical)
        .handle((resolution, failure) -> {
          if (failure == null) {
            return CompletableFuture.completedFuture(resolution);
          }
          final Throwable cause = unwrap(failure);
          if (cause instanceof YtDlpUnavailableException) {
            return fallback.resolveFresh(canonical).toCompletableFuture();
          }
          return CompletableFuture.<MediaResolution>failedFuture(cause);
        })
        .thenCompose(stage -> stage);
  }

  @Override
  public CompletionStage<MediaResolution> resolveAfterPlaybackFailure(final URI uri) {
    final URI canonical = MediaUriSupport.canonicalHttpUri(uri);
    if (!supports(canonical)) {
      return CompletableFuture.failedFuture(
          new MediaProviderException(id.displayName() + " does not support URI: " + uri));
    }

    // Same flow again, tied to the after-playback-failure entry points on both extractor and
    // fallback.
    return extractor.resolveDirectStreamAfterPlaybackFailure(id, canonical)
        .handle((resolution, failure) -> {
          if (failure == null) {
            return CompletableFuture.completedFuture(resolution);
          }
          final Throwable cause = unwrap(failure);
          if (cause instanceof YtDlpUnavailableException) {
            return fallback.resolveAfterPlaybackFailure(canonical).toCompletableFuture();
          }
          return CompletableFuture.<MediaResolution>failedFuture(cause);
        })
        .thenCompose(stage -> stage);
  }

  @Override
  public CompletionStage<MediaResolution> describe(final URI uri) {
    final URI canonical = MediaUriSupport.canonicalHttpUri(uri);
    if (!supports(canonical)) {
      return CompletableFuture.failedFuture(
          new MediaProviderException(id.displayName() + " does not support URI: " + uri));
    }

    // Describes the page rather than resolving a stream; on fallback it calls describe on the
    // fallback provider.
    return extractor.describePage(id, canonical)
        .handle((resolution, failure) -> {
          if (failure == null) {
            return CompletableFuture.completedFuture(resolution);
          }
          final Throwable cause = unwrap(failure);
          if (cause instanceof YtDlpUnavailableException) {
            return fallback.describe(canonical).toCompletableFuture();
          }
          return CompletableFuture.<MediaResolution>failedFuture(cause);
        })
        .thenCompose(stage -> stage);
  }

  @Override
  public CompletionStage<List<MediaResolution>> search(final MediaSearchQuery query) {
    Objects.requireNonNull(query, "query");
    if (!supportsTextSearch) {
      return MediaProvider.super.search(query);
    }
    // Passes the query text and result limit straight through; no fallback is attempted for
    // search.
    return extractor.searchYouTube(query.text(), query.resultLimit());
  }

  /**
   * Strips one CompletionException layer when it has a cause. For example,
   * CompletionException(YtDlpUnavailableException) becomes the inner exception, while a bare
   * exception or a cause-less CompletionException is returned as is.
   */
  private static Throwable unwrap(final Throwable failure) {
    return failure instanceof CompletionException completion && completion.getCause() != null
        ? completion.getCause()
        : failure;
  }
}
