/*
 * Turns user text or URIs into media resolutions and search results by routing each request to the
 * provider the registry says owns the input, or to several providers for a search. Raw strings are
 * first classified on the command executor into a file URI or absolute URI, then follow the URI
 * path. Descriptions and searches pass through caches with time limits and size caps, plus maps of
 * in-flight futures so identical concurrent requests share one provider call. Shutdown flips a
 * one-way closed flag, shuts providers and the executor, clears all four maps and then runs the
 * extra shutdown hook.
 */
package com.jaldarel.musicplayermod.media.application;

import com.jaldarel.musicplayermod.media.domain.MediaProviderId;
import com.jaldarel.musicplayermod.media.domain.MediaResolution;
import com.jaldarel.musicplayermod.media.domain.MediaSearchQuery;
import com.jaldarel.musicplayermod.media.domain.MediaSearchResponse;
import com.jaldarel.musicplayermod.media.domain.ProviderFailure;
import com.jaldarel.musicplayermod.media.domain.ProviderStatus;
import com.jaldarel.musicplayermod.media.exception.MediaProviderException;
import com.jaldarel.musicplayermod.media.exception.UnsupportedMediaInputException;
import com.jaldarel.musicplayermod.media.spi.MediaProvider;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Facade that classifies raw input and centralizes provider execution policy.
 */
public final class MediaDiscoveryService implements AutoCloseable {

    /**
     * Search entries up to two minutes old are returned as they are; from two to fifteen minutes
     * they are still served while a refresh runs; older ones are dropped.
     */
    private static final Duration SEARCH_CACHE_TTL = Duration.ofMinutes(2);
    private static final Duration SEARCH_STALE_SERVE_TTL = Duration.ofMinutes(15);
    /**
     * Description entries have no stale window: after ten minutes the provider is asked again.
     */
    private static final Duration METADATA_CACHE_TTL = Duration.ofMinutes(10);
    /**
     * Enforced before each insert by evicting the entries with the oldest cachedAt until the size
     * is below the cap, so one writer leaves at most this many entries.
     */
    private static final int MAX_SEARCH_CACHE_ENTRIES = 100;
    private static final int MAX_METADATA_CACHE_ENTRIES = 256;

    private final MediaProviderRegistry registry;
    private final ExecutorService commandExecutor;
    /**
     * Checked at the start of the URI-based methods and of search; once true it never returns to
     * false.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);
    private final Runnable additionalShutdown;
    private final ConcurrentHashMap<SearchCacheKey, CachedSearchResponse> searchCache =
            new ConcurrentHashMap<>();
    /**
     * Maps each search key to its running future so a second identical query joins the first;
     * entries remove themselves on completion.
     */
    private final ConcurrentHashMap<SearchCacheKey, CompletableFuture<MediaSearchResponse>> inFlightSearches =
            new ConcurrentHashMap<>();
    private final ConcurrentHashMap<URI, CachedMetadataResolution> metadataCache =
            new ConcurrentHashMap<>();
    /**
     * Same sharing for descriptions, keyed by the canonical URI rather than the raw input.
     */
    private final ConcurrentHashMap<URI, CompletableFuture<MediaResolution>> inFlightDescriptions =
            new ConcurrentHashMap<>();

    public MediaDiscoveryService(MediaProviderRegistry registry) {
        this(registry, Executors.newVirtualThreadPerTaskExecutor(), () -> {});
    }

    public MediaDiscoveryService(MediaProviderRegistry registry, ExecutorService commandExecutor) {
        this(registry, commandExecutor, () -> {});
    }

    public MediaDiscoveryService(
            MediaProviderRegistry registry,
            ExecutorService commandExecutor,
            Runnable additionalShutdown
    ) {
        this.registry = Objects.requireNonNull(registry, "registry");
        this.commandExecutor = Objects.requireNonNull(commandExecutor, "commandExecutor");
        this.additionalShutdown = Objects.requireNonNull(additionalShutdown, "additionalShutdown");
    }

    /** Classifies and resolves user input. Runs on an off-main-thread executor. */
    public CompletionStage<MediaResolution> resolve(String rawInput) {
        // Classification may touch the file system, so it runs on the command executor; blank or
        // unparseable input fails the returned stage instead of throwing to the caller.
        return CompletableFuture.supplyAsync(() -> classify(rawInput), commandExecutor)
                .thenCompose(this::resolve);
    }

    public CompletionStage<MediaResolution> describe(String rawInput) {
        return CompletableFuture.supplyAsync(() -> classify(rawInput), commandExecutor)
                .thenCompose(this::describe);
    }

    /**
     * A closed service yields a failed stage, but an input with no owning provider throws from
     * this call; reached through resolve(String), that throw becomes a failure of the returned
     * stage.
     */
    public CompletionStage<MediaResolution> resolve(URI uri) {
        if (closed.get()) {
            return CompletableFuture.failedFuture(new MediaProviderException("Media discovery service is closed"));
        }
        MediaProvider provider = registry.findOwner(Objects.requireNonNull(uri, "uri"))
                .orElseThrow(() -> new UnsupportedMediaInputException("No provider supports media input: " + uri));
        return provider.resolve(uri);
    }

    public CompletionStage<MediaResolution> describe(URI uri) {
        if (closed.get()) {
            return CompletableFuture.failedFuture(new MediaProviderException("Media discovery service is closed"));
        }
        URI input = Objects.requireNonNull(uri, "uri");
        MediaProvider provider = registry.findOwner(input)
                .orElseThrow(() -> new UnsupportedMediaInputException("No provider supports media input: " + input));
        // The provider is still called with the original input, but the cache key drops the
        // fragment, so two links that differ only after '#' share one entry.
        URI key = canonicalMetadataKey(input);
        CachedMetadataResolution cached = metadataCache.get(key);
        if (cached != null && cached.isFresh()) {
            return CompletableFuture.completedFuture(cached.resolution());
        }
        // Removes the expired entry only if it is still the same object, so an entry written
        // concurrently by another caller survives.
        if (cached != null) {
            metadataCache.remove(key, cached);
        }
        // At most one provider call runs per key; later callers get the same future until it
        // completes and is removed.
        CompletableFuture<MediaResolution> stage = inFlightDescriptions.computeIfAbsent(
                key,
                ignored -> startDescription(provider, input, key)
        );
        // Registered after computeIfAbsent, which forbids changing the map from inside it: a stage
        // that is already complete removes itself at once. Removes only this stage.
        stage.whenComplete((resolution, failure) -> inFlightDescriptions.remove(key, stage));
        return stage;
    }

    /**
     * Goes straight to the owning provider's resolveFresh; neither cache is read or written here.
     */
    public CompletionStage<MediaResolution> resolveFresh(URI uri) {
        if (closed.get()) {
            return CompletableFuture.failedFuture(new MediaProviderException("Media discovery service is closed"));
        }
        MediaProvider provider = registry.findOwner(Objects.requireNonNull(uri, "uri"))
                .orElseThrow(() -> new UnsupportedMediaInputException("No provider supports media input: " + uri));
        return provider.resolveFresh(uri);
    }

    /**
     * Attempts to locate a replacement for a media input that has already been
     * accepted by the provider layer but could not be decoded or streamed.
     */
    public CompletionStage<MediaResolution> resolveAfterPlaybackFailure(URI uri) {
        if (closed.get()) {
            return CompletableFuture.failedFuture(new MediaProviderException("Media discovery service is closed"));
        }
        MediaProvider provider = registry.findOwner(Objects.requireNonNull(uri, "uri"))
                .orElseThrow(() -> new UnsupportedMediaInputException("No provider supports media input: " + uri));
        return provider.resolveAfterPlaybackFailure(uri);
    }

    /** Classifies raw input and asks the provider whether a streamable replacement exists. */
    public CompletionStage<MediaResolution> resolveAfterPlaybackFailure(String rawInput) {
        return CompletableFuture.supplyAsync(() -> classify(rawInput), commandExecutor)
                .thenCompose(this::resolveAfterPlaybackFailure);
    }

    public CompletionStage<MediaSearchResponse> search(MediaSearchQuery query) {
        // Discards the refresh handle, but a stale hit still starts a refresh that fills the cache
        // when it finishes.
        return searchWithBackgroundRefresh(query).immediate();
    }

    /**
     * Returns fresh or stale cached search results immediately while optionally
     * starting an out-of-band refresh; cache misses wait only for the live search.
     */
    public SearchDispatch searchWithBackgroundRefresh(MediaSearchQuery query) {
        Objects.requireNonNull(query, "query");
        if (closed.get()) {
            CompletableFuture<MediaSearchResponse> failed =
                    CompletableFuture.failedFuture(new MediaProviderException("Media discovery service is closed"));
            return new SearchDispatch(failed, Optional.empty(), false);
        }

        // Text is trimmed and lower-cased, so " Rock " and "rock" with the same limit and scope
        // share one entry.
        SearchCacheKey key = SearchCacheKey.from(query);
        CachedSearchResponse cached = searchCache.get(key);
        // A fresh hit starts no provider work at all.
        if (cached != null && cached.isFresh()) {
            return new SearchDispatch(
                    CompletableFuture.completedFuture(cached.response()),
                    Optional.empty(),
                    true
            );
        }

        // Reached on a miss or a stale hit: joins the search already running for this key or
        // starts one, whose completion caches the merged response.
        CompletableFuture<MediaSearchResponse> refresh = inFlightSearches.computeIfAbsent(
                key,
                ignored -> startSearch(query, key)
        );
        // Registered outside computeIfAbsent, like a description's. Removes only this stage, so a
        // newer in-flight search under the same key survives.
        refresh.whenComplete((response, failure) -> inFlightSearches.remove(key, refresh));

        // For example, a response cached five minutes ago fails isFresh (over two) but passes
        // isServeableStale (under fifteen): it is returned at once and the refresh is exposed as
        // backgroundRefresh.
        if (cached != null && cached.isServeableStale()) {
            return new SearchDispatch(
                    CompletableFuture.completedFuture(cached.response()),
                    Optional.of(refresh),
                    true
            );
        }
        // Older than fifteen minutes: the entry is dropped if unchanged and the caller waits on
        // the live search.
        if (cached != null) {
            searchCache.remove(key, cached);
        }
        return new SearchDispatch(refresh, Optional.empty(), false);
    }

    private CompletableFuture<MediaSearchResponse> startSearch(
            MediaSearchQuery query,
            SearchCacheKey key
    ) {
        // A query naming a provider searches only that one through registry.require; otherwise
        // every registered provider is a candidate.
        List<MediaProvider> candidates = query.provider()
                .map(id -> List.of(registry.require(id)))
                .orElseGet(registry::all);
        // This empty response is returned directly, so it is never cached.
        if (candidates.isEmpty()) {
            return CompletableFuture.completedFuture(
                    new MediaSearchResponse(List.of(), List.of(), Instant.now())
            );
        }
        // searchProvider turns each failed provider stage into a failure outcome, so one failing
        // provider does not fail the whole search.
        List<CompletableFuture<SearchOutcome>> futures = candidates.stream()
                .map(provider -> searchProvider(provider, query).toCompletableFuture())
                .toList();
        // allOf waits for every provider; merging then moves onto the command executor instead of
        // the thread that finished the last provider.
        return CompletableFuture.allOf(
                        futures.toArray(CompletableFuture[]::new)
                )
                .thenApplyAsync(ignored -> mergeOutcomes(futures, query.resultLimit()), commandExecutor)
                .thenApply(response -> {
                    // Caching lives inside the shared future, so the response is stored once
                    // however many callers joined this key.
                    cacheSearchResponse(key, response);
                    return response;
                });
    }

    public List<ProviderStatus> providerStatuses() {
        return registry.all().stream().map(MediaProvider::status).toList();
    }

    public CompletionStage<Void> shutdown() {
        // Only the first call does the work; later calls get a completed stage at once, without
        // waiting for the first shutdown to finish.
        if (!closed.compareAndSet(false, true)) {
            return CompletableFuture.completedFuture(null);
        }
        // Provider shutdowns start before the executor stops and the maps are cleared; the hook
        // runs after all of them complete, including when one fails.
        List<CompletableFuture<Void>> shutdowns = registry.all().stream()
                .map(provider -> provider.shutdown().toCompletableFuture())
                .toList();
        commandExecutor.shutdown();
        searchCache.clear();
        // Clearing only forgets the futures: searches already started keep running, and their
        // removal handlers then find nothing to remove.
        inFlightSearches.clear();
        metadataCache.clear();
        inFlightDescriptions.clear();
        return CompletableFuture.allOf(shutdowns.toArray(CompletableFuture[]::new))
                .whenComplete((ignored, failure) -> additionalShutdown.run());
    }

    @Override
    public void close() {
        // Blocks until providers and the hook are done; a provider shutdown failure surfaces here
        // as a CompletionException.
        shutdown().toCompletableFuture().join();
    }

    private CompletionStage<SearchOutcome> searchProvider(
            MediaProvider provider,
            MediaSearchQuery query
    ) {
        // A provider without text search is not called; it appears among the failures with a hint
        // to paste a URL.
        if (!provider.capabilities().supportsTextSearch()) {
            return CompletableFuture.completedFuture(SearchOutcome.failure(
                    provider.id(),
                    provider.id().displayName()
                            + " does not support text search; paste a supported URL instead."
            ));
        }
        return provider.search(query).handle((results, failure) -> failure == null
                ? SearchOutcome.success(results)
                : SearchOutcome.failure(provider.id(), messageOf(failure)));
    }

    /**
     * Keeps candidate order, then truncates; e.g. providers returning 8 and 5 results with a limit
     * of 10 give the 8 followed by the first 2 of the 5. Failures are never truncated.
     */
    private static MediaSearchResponse mergeOutcomes(
            List<CompletableFuture<SearchOutcome>> futures,
            int requestedLimit
    ) {
        List<MediaResolution> results = new ArrayList<>();
        List<ProviderFailure> failures = new ArrayList<>();
        for (CompletableFuture<SearchOutcome> future : futures) {
            // Does not block, because allOf has already completed every future in the list.
            SearchOutcome outcome = future.join();
            results.addAll(outcome.results());
            outcome.failure().ifPresent(failures::add);
        }
        if (results.size() > requestedLimit) {
            results = List.copyOf(results.subList(0, requestedLimit));
        }
        return new MediaSearchResponse(results, failures, Instant.now());
    }

    private static URI classify(String rawInput) {
        String input = Objects.requireNonNull(rawInput, "rawInput").trim();
        if (input.isEmpty()) {
            throw new UnsupportedMediaInputException("Media input must not be blank");
        }

        // Checked before URI parsing, so a relative path that exists under the working directory
        // becomes an absolute file URI.
        Path localPath = existingFile(input);
        if (localPath != null) {
            return localPath.toUri();
        }

        if (input.startsWith("www.")) {
            input = "https://" + input;
        }

        try {
            URI uri = new URI(input);
            // A file URI is made absolute and normalized even when no such file exists; Path.of
            // throwing IllegalArgumentException on a malformed one is caught below.
            if ("file".equalsIgnoreCase(uri.getScheme())) {
                return Path.of(uri).toAbsolutePath().normalize().toUri();
            }
            // A bare word parses as a relative URI with no scheme and is rejected here.
            if (uri.getScheme() == null) {
                throw new UnsupportedMediaInputException(
                        "Media input is neither a readable file nor an absolute URL: " + rawInput
                );
            }
            return uri;
        } catch (URISyntaxException | IllegalArgumentException exception) {
            throw new UnsupportedMediaInputException("Invalid media input: " + rawInput);
        }
    }

    /**
     * Returns null instead of throwing when the text is not a valid path for the default file
     * system.
     */
    private static Path existingFile(String input) {
        try {
            Path candidate = Path.of(input).toAbsolutePath().normalize();
            return Files.isRegularFile(candidate) ? candidate : null;
        } catch (InvalidPathException ignored) {
            return null;
        }
    }

    /**
     * A null resolution fails the stage rather than being cached.
     */
    private CompletableFuture<MediaResolution> startDescription(
            MediaProvider provider,
            URI sourceUri,
            URI key
    ) {
        return provider.describe(sourceUri)
                .toCompletableFuture()
                .thenApply(resolution -> {
                    Objects.requireNonNull(resolution, "provider description");
                    cacheMetadataResolution(key, resolution);
                    return resolution;
                });
    }

    private void cacheSearchResponse(SearchCacheKey key, MediaSearchResponse response) {
        // Evicts before inserting, so the new entry is never the one chosen.
        trimOldestSearchEntries();
        searchCache.put(key, new CachedSearchResponse(response, Instant.now()));
    }

    private void cacheMetadataResolution(URI key, MediaResolution resolution) {
        trimOldestMetadataEntries();
        metadataCache.put(key, new CachedMetadataResolution(resolution, Instant.now()));
    }

    /**
     * Each pass scans every entry for the smallest cachedAt; the loop stops if another thread
     * removed the chosen key first.
     */
    private void trimOldestSearchEntries() {
        while (searchCache.size() >= MAX_SEARCH_CACHE_ENTRIES) {
            SearchCacheKey oldest = searchCache.entrySet().stream()
                    .min(Comparator.comparing(entry -> entry.getValue().cachedAt()))
                    .map(Map.Entry::getKey)
                    .orElse(null);
            if (oldest == null || searchCache.remove(oldest) == null) {
                return;
            }
        }
    }

    private void trimOldestMetadataEntries() {
        while (metadataCache.size() >= MAX_METADATA_CACHE_ENTRIES) {
            URI oldest = metadataCache.entrySet().stream()
                    .min(Comparator.comparing(entry -> entry.getValue().cachedAt()))
                    .map(Map.Entry::getKey)
                    .orElse(null);
            if (oldest == null || metadataCache.remove(oldest) == null) {
                return;
            }
        }
    }

    /**
     * Rebuilds the URI without its fragment and normalizes dot segments; if rebuilding fails, the
     * original is only normalized and keeps its fragment.
     */
    private static URI canonicalMetadataKey(URI uri) {
        try {
            return new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), uri.getQuery(), null)
                    .normalize();
        } catch (URISyntaxException ignored) {
            return uri.normalize();
        }
    }

    /**
     * backgroundRefresh is present only for a stale hit; servedFromSessionCache is true only when
     * immediate came from the search cache.
     */
    public record SearchDispatch(
            CompletionStage<MediaSearchResponse> immediate,
            Optional<CompletionStage<MediaSearchResponse>> backgroundRefresh,
            boolean servedFromSessionCache
    ) {
        public SearchDispatch {
            immediate = Objects.requireNonNull(immediate, "immediate");
            backgroundRefresh = Objects.requireNonNull(backgroundRefresh, "backgroundRefresh");
        }
    }

    /**
     * Result limit and provider scope are part of the key, so the same text searched with limits
     * 10 and 20 is cached twice; unscoped queries use "all".
     */
    private record SearchCacheKey(String text, int resultLimit, String providerKey) {
        private static SearchCacheKey from(MediaSearchQuery query) {
            Objects.requireNonNull(query, "query");
            String text = query.text().trim().toLowerCase(Locale.ROOT);
            String provider = query.provider().map(MediaProviderId::key).orElse("all");
            return new SearchCacheKey(text, query.resultLimit(), provider);
        }
    }

    private record CachedSearchResponse(MediaSearchResponse response, Instant cachedAt) {
        private CachedSearchResponse {
            response = Objects.requireNonNull(response, "response");
            cachedAt = Objects.requireNonNull(cachedAt, "cachedAt");
        }

        private boolean isFresh() {
            return !cachedAt.plus(SEARCH_CACHE_TTL).isBefore(Instant.now());
        }

        private boolean isServeableStale() {
            return !cachedAt.plus(SEARCH_STALE_SERVE_TTL).isBefore(Instant.now());
        }
    }

    private record CachedMetadataResolution(MediaResolution resolution, Instant cachedAt) {
        private CachedMetadataResolution {
            resolution = Objects.requireNonNull(resolution, "resolution");
            cachedAt = Objects.requireNonNull(cachedAt, "cachedAt");
        }

        private boolean isFresh() {
            return !cachedAt.plus(METADATA_CACHE_TTL).isBefore(Instant.now());
        }
    }

    /**
     * Unwraps one CompletionException layer and falls back to the simple class name, so a failure
     * message is never blank.
     */
    private static String messageOf(Throwable failure) {
        Throwable cause = failure instanceof CompletionException completion && completion.getCause() != null
                ? completion.getCause()
                : failure;
        String message = cause.getMessage();
        return message == null || message.isBlank() ? cause.getClass().getSimpleName() : message;
    }

    /**
     * results is copied, so later changes to a provider's list cannot alter a merged response.
     */
    private record SearchOutcome(List<MediaResolution> results, Optional<ProviderFailure> failure) {
        private SearchOutcome {
            results = List.copyOf(Objects.requireNonNull(results, "results"));
            failure = Objects.requireNonNull(failure, "failure");
        }

        private static SearchOutcome success(List<MediaResolution> results) {
            return new SearchOutcome(results, Optional.empty());
        }

        private static SearchOutcome failure(MediaProviderId provider, String message) {
            return new SearchOutcome(List.of(), Optional.of(new ProviderFailure(provider, message)));
        }
    }
}
