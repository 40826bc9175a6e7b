/*
 * Runs the yt-dlp executable to turn media page URIs into stream resolutions, page descriptions,
 * YouTube search results and playlists, each handed back as a CompletionStage. Every call that
 * needs yt-dlp goes through run, which resolves the executable command, lets a per-call function
 * build the full argument list, executes the process and parses its stdout into a JSON object map.
 * The mapper then turns that map into domain values. Direct-stream resolutions are kept in a
 * per-instance cache keyed by page URI, which the three resolveDirectStream variants read, filter
 * by age or invalidate; shutdown clears it and stops the process executor.
 */
package com.jaldarel.musicplayermod.media.ytdlp.application;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.ToNumberPolicy;
import com.jaldarel.musicplayermod.media.domain.MediaProviderId;
import com.jaldarel.musicplayermod.media.domain.MediaResolution;
import com.jaldarel.musicplayermod.media.internal.MediaUriSupport;
import com.jaldarel.musicplayermod.media.ytdlp.domain.MediaPlaylistResolution;
import com.jaldarel.musicplayermod.media.ytdlp.exception.YtDlpJsonException;
import com.jaldarel.musicplayermod.media.ytdlp.process.YtDlpCommandFactory;
import com.jaldarel.musicplayermod.media.ytdlp.process.YtDlpExecutableResolver;
import com.jaldarel.musicplayermod.media.ytdlp.process.YtDlpProcessExecutor;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;

/**
 * Facade over the yt-dlp command line: stream resolution, page descriptions, YouTube search and
 * playlist extraction. Every failure, an unavailable executable included, comes back as a failed
 * stage.
 */
public final class YtDlpExtractor {

    /**
     * A fresh resolution (just before playback) reuses a cached stream URL only while this young.
     */
    private static final Duration FRESH_MAXIMUM_AGE = Duration.ofSeconds(30);

    /**
     * After a YouTube stream failed to play, other player clients are asked for a new one.
     */
    private static final String RETRY_YOUTUBE_PLAYER_CLIENTS = "tv,web_safari,mweb";

    /**
     * Objects in document order, lists, strings, BigDecimal numbers, Boolean and null: the tree
     * YtDlpMetadataAccess reads.
     */
    private static final Gson GSON = new GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.BIG_DECIMAL)
            .setNumberToNumberStrategy(ToNumberPolicy.BIG_DECIMAL)
            .create();

    /**
     * Each collaborator is created per instance, so two YtDlpExtractor instances share no cache
     * and no process executor.
     */
    private final YtDlpExecutableResolver executableResolver = YtDlpExecutableResolver.systemDefault();
    private final YtDlpCommandFactory commandFactory = new YtDlpCommandFactory();
    private final YtDlpProcessExecutor processExecutor = new YtDlpProcessExecutor();
    private final YtDlpMetadataMapper mapper = new YtDlpMetadataMapper();
    /**
     * Keyed by the page URI exactly as passed in and written only by resolveAndCache; page
     * descriptions, search results and playlists are never cached.
     */
    private final YtDlpResolutionCache cache = new YtDlpResolutionCache();

    /**
     * A cached resolution for the URI returns at once with no process, at whatever age the cache
     * still hands out. Otherwise the standard audio command runs and its result is cached. Nothing
     * tracks in-flight work, so two concurrent misses for one URI each start a process.
     */
    public CompletionStage<MediaResolution> resolveDirectStream(
            final MediaProviderId provider,
            final URI pageUri) {

        Optional<MediaResolution> cached = cache.get(pageUri);
        if (cached.isPresent()) {
            return CompletableFuture.completedFuture(cached.get());
        }
        return resolveAndCache(provider, pageUri,
                executable -> commandFactory.resolveAudio(executable, pageUri));
    }

    /**
     * Same path as resolveDirectStream, but a cached entry counts only while younger than 30
     * seconds: one cached 45 seconds ago is skipped, and a new yt-dlp run replaces it.
     */
    public CompletionStage<MediaResolution> resolveDirectStreamFresh(
            final MediaProviderId provider,
            final URI pageUri) {

        Optional<MediaResolution> cached = cache.getIfNewerThan(pageUri, FRESH_MAXIMUM_AGE);
        if (cached.isPresent()) {
            return CompletableFuture.completedFuture(cached.get());
        }
        return resolveAndCache(provider, pageUri,
                executable -> commandFactory.resolveAudio(executable, pageUri));
    }

    /**
     * The cached stream is the one that failed, so it is dropped and never reused here.
     */
    public CompletionStage<MediaResolution> resolveDirectStreamAfterPlaybackFailure(
            final MediaProviderId provider,
            final URI pageUri) {

        // Dropping the entry before the retry starts means a concurrent resolveDirectStream call
        // runs yt-dlp itself and does not get the stream that just failed.
        cache.invalidate(pageUri);
        // Only YouTube pages get the alternate player-client list; every other provider repeats
        // the standard audio command.
        return resolveAndCache(provider, pageUri, executable -> provider == MediaProviderId.YOUTUBE
                ? commandFactory.resolveAudioWithYoutubePlayerClients(
                        executable, pageUri, RETRY_YOUTUBE_PLAYER_CLIENTS)
                : commandFactory.resolveAudio(executable, pageUri));
    }

    /**
     * Title, artist and duration of a page, without a stream URL.
     */
    public CompletionStage<MediaResolution> describePage(
            final MediaProviderId provider,
            final URI pageUri) {

        // The description is mapped from the same JSON path as other calls but is never stored in
        // the cache.
        return run(executable -> commandFactory.describePage(executable, pageUri))
                .thenApply(metadata -> mapper.pageEntry(metadata, provider, pageUri));
    }

    public CompletionStage<List<MediaResolution>> searchYouTube(final String query, final int resultLimit) {
        // This URI is only the page handed to the mapper for the entries; yt-dlp receives the raw,
        // untrimmed query. The query is trimmed and URL-encoded, so " lofi beats " becomes
        // search_query=lofi+beats, and a null query becomes the text "null".
        URI searchPage = URI.create("https://www.youtube.com/results?search_query="
                + URLEncoder.encode(String.valueOf(query).trim(), StandardCharsets.UTF_8));
        return run(executable -> commandFactory.youtubeSearch(executable, query, resultLimit))
                .thenApply(metadata -> mapper.playlistEntries(
                        metadata, MediaProviderId.YOUTUBE, searchPage, resultLimit));
    }

    public CompletionStage<MediaPlaylistResolution> extractPlaylist(
            final MediaProviderId provider,
            final URI playlistUri,
            final int resultLimit) {

        // The playlist is identified by its canonical URI, while the entries are mapped against
        // the URI as given. The timestamp is taken when the output has been parsed, not when the
        // call started.
        return run(executable -> commandFactory.extractPlaylist(executable, playlistUri, resultLimit))
                .thenApply(metadata -> new MediaPlaylistResolution(
                        provider,
                        MediaUriSupport.canonicalHttpUri(playlistUri),
                        mapper.playlistTitle(metadata),
                        mapper.playlistEntries(metadata, provider, playlistUri, resultLimit),
                        Instant.now()));
    }

    /**
     * Stops running yt-dlp processes; later calls fail.
     */
    public CompletableFuture<Void> shutdown() {
        // Clearing first means nothing cached survives, even while running processes are still
        // being stopped.
        cache.clear();
        return processExecutor.shutdown();
    }

    /**
     * Only a successful mapping reaches the cache; a process, JSON or mapping failure fails the
     * stage and leaves any existing entry alone.
     */
    private CompletableFuture<MediaResolution> resolveAndCache(
            final MediaProviderId provider,
            final URI pageUri,
            final Function<List<String>, List<String>> command) {

        return run(command).thenApply(metadata -> {
            MediaResolution resolution = mapper.directStream(metadata, provider, pageUri);
            cache.put(pageUri, resolution);
            return resolution;
        });
    }

    /**
     * Resolving the executable and building the command can throw; both become a failed stage.
     */
    private CompletableFuture<Map<String, Object>> run(final Function<List<String>, List<String>> command) {
        try {
            // The command function gets the resolved executable command and returns the complete
            // argument list. Stdout is parsed only once the process stage completes, and a
            // YtDlpJsonException from parsing fails the returned stage.
            return processExecutor.execute(command.apply(executableResolver.resolveCommand()))
                    .thenApply(output -> parseObject(output.stdout()));
        } catch (RuntimeException failure) {
            // Only exceptions thrown synchronously while resolving or building are caught here;
            // failures inside the executor's stage pass through unchanged.
            return CompletableFuture.failedFuture(failure);
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> parseObject(final String json) {
        Object parsed;
        try {
            // Numbers come back as BigDecimal and objects as maps in document order, matching what
            // YtDlpMetadataAccess expects.
            parsed = GSON.fromJson(json, Object.class);
        } catch (JsonParseException failure) {
            throw new YtDlpJsonException("yt-dlp returned malformed JSON: " + failure.getMessage(), failure);
        }
        // Valid JSON whose top level is an array, string or number gets this far and is rejected
        // here, because every caller reads named fields.
        if (!(parsed instanceof Map<?, ?> object)) {
            throw new YtDlpJsonException("yt-dlp JSON output is not an object");
        }
        return (Map<String, Object>) object;
    }
}
