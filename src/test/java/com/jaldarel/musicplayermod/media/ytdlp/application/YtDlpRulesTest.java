/*
 * Checks how yt-dlp JSON becomes playable tracks, how resolved streams are cached, and how the
 * extractor reacts to output that is not a JSON object. The mapping tests feed hand-written JSON
 * through the extractor's own parser, so escapes and number types arrive as they would in a real
 * run. The cache test measures real elapsed time against a 500 ms lifetime. The extractor test
 * points a system property at a shell script and clears the property after each run.
 */
package com.jaldarel.musicplayermod.media.ytdlp.application;

import com.jaldarel.musicplayermod.core.domain.MediaSource;
import com.jaldarel.musicplayermod.core.domain.MediaSourceType;
import com.jaldarel.musicplayermod.core.domain.MediaTrack;
import com.jaldarel.musicplayermod.media.domain.MediaProviderId;
import com.jaldarel.musicplayermod.media.domain.MediaResolution;
import com.jaldarel.musicplayermod.media.exception.MediaProviderException;
import com.jaldarel.musicplayermod.media.ytdlp.exception.YtDlpJsonException;
import com.jaldarel.musicplayermod.media.ytdlp.process.YtDlpExecutableResolver;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Mapping of yt-dlp JSON, the stream cache, and the JSON step of the extractor. */
class YtDlpRulesTest {
    /**
     * Page URI passed to every mapper call; its video id matches the "abc" used in the JSON below.
     */
    private static final URI PAGE = URI.create("https://www.youtube.com/watch?v=abc");
    private final YtDlpMetadataMapper mapper = new YtDlpMetadataMapper();

    @Test
    void aResolvedVideoBecomesADirectStreamWithHeadersDurationAndThumbnail() {
        Map<String, Object> video = json("""
                {"id": "abc", "title": "  Caf\\u00e9 \\"Night\\" ", "uploader": "Ada", "duration": 12.3456,
                 "webpage_url": "https://www.youtube.com/watch?v=abc", "url": "https://rr1.example/play?id=1",
                 "http_headers": {"User-Agent": "Mozilla/5.0", "X-Empty": "", "X-Number": 3},
                 "thumbnails": [{"url": "https://i.example/small.jpg"}, {"url": "not a url"}, {"id": "x"}],
                 "is_live": false, "tags": ["a", null]}""");

        MediaResolution resolution = mapper.directStream(video, MediaProviderId.YOUTUBE, PAGE);
        MediaTrack track = resolution.track();

        // Only the User-Agent header is expected to survive; the empty-string value and the
        // numeric value are dropped.
        assertEquals(new MediaSource(URI.create("https://rr1.example/play?id=1"), MediaSourceType.DIRECT_STREAM,
                Map.of("User-Agent", "Mozilla/5.0")), track.source());
        assertEquals("Café \"Night\"", track.title());
        assertEquals("Ada", track.artist());
        // 12.3456 seconds is 12345.6 ms, which the expected value rounds up to 12346 ms.
        assertEquals(Optional.of(Duration.ofMillis(12_346)), track.duration());
        assertEquals("abc", track.metadata().get("media_id"));
        assertEquals("youtube", track.metadata().get("provider"));
        // The first thumbnail carries a valid URL and is the one expected; the malformed entry and
        // the entry without a URL come after it.
        assertEquals(Optional.of(URI.create("https://i.example/small.jpg")), resolution.thumbnailUri());

        // A relative path with no scheme or host is not accepted as a stream URL, so mapping fails
        // with this message instead of producing a track.
        MediaProviderException noStream = assertThrows(MediaProviderException.class, () -> mapper.directStream(
                json("{\"id\": \"abc\", \"url\": \"/music/abc.wav\"}"), MediaProviderId.YOUTUBE, PAGE));
        assertEquals("yt-dlp did not return an audio stream URL", noStream.getMessage());
    }

    @Test
    void pageEntriesFallBackToTheVideoIdAndPlaylistsSkipUnusableEntriesUpToTheLimit() {
        // An entry with only an id gets a watch-page source of type YOUTUBE built from that id,
        // and the negative duration gives no duration at all.
        MediaResolution entry = mapper.pageEntry(json("{\"id\": \"xyz\", \"duration\": -3}"), MediaProviderId.YOUTUBE, PAGE);
        assertEquals(new MediaSource(URI.create("https://www.youtube.com/watch?v=xyz"), MediaSourceType.YOUTUBE),
                entry.track().source());
        assertEquals(Optional.empty(), entry.track().duration());
        // The flag is stored in the metadata as the string "true".
        assertEquals("true", entry.track().metadata().get("requires_stream_extraction"));

        Map<String, Object> playlist = json("""
                {"title": " Mix ", "entries": [{"id": "has space"}, {"id": "a", "title": "A"}, 7,
                 {"id": "b", "title": "B"}, {"id": "c", "title": "C"}]}""");
        // With a limit of 2, the id containing a space and the bare number 7 are skipped as
        // unusable, A and B fill the limit, and C is never reached.
        List<MediaResolution> entries = mapper.playlistEntries(playlist, MediaProviderId.YOUTUBE, PAGE, 2);
        assertEquals(List.of("A", "B"), entries.stream().map(value -> value.track().title()).toList());
        assertEquals(Optional.of("Mix"), mapper.playlistTitle(playlist));
        // An empty entries list yields an empty result, but a list whose only entry is unusable
        // throws; the two cases are handled differently.
        assertEquals(List.of(), mapper.playlistEntries(json("{\"entries\": []}"), MediaProviderId.YOUTUBE, PAGE, 2));
        assertThrows(MediaProviderException.class, () -> mapper.playlistEntries(
                json("{\"entries\": [{\"id\": \"has space\"}]}"), MediaProviderId.YOUTUBE, PAGE, 2));
    }

    @Test
    void theStreamCacheExpiresEvictsTheLeastRecentlyUsedAndAnswersFreshOnlyWhenYoung() throws Exception {
        // Entries live 500 ms, and at most two are kept.
        YtDlpResolutionCache cache = new YtDlpResolutionCache(Duration.ofMillis(500), 2);
        URI a = URI.create("https://www.youtube.com/watch?v=a");
        URI b = URI.create("https://www.youtube.com/watch?v=b");
        URI c = URI.create("https://www.youtube.com/watch?v=c");
        cache.put(a, resolution(a));
        cache.put(b, resolution(b));
        // Reading a here marks it as recently used, so the put of c below evicts b; without this
        // read, a would be evicted instead.
        assertTrue(cache.get(a).isPresent());
        cache.put(c, resolution(c));

        assertEquals(Optional.empty(), cache.get(b));
        Thread.sleep(20);
        // After the 20 ms sleep, a's entry is older than 10 ms, so the age-bounded lookup misses
        // even though the cache still holds it; a one-second bound still finds it.
        assertEquals(Optional.empty(), cache.getIfNewerThan(a, Duration.ofMillis(10)));
        assertTrue(cache.getIfNewerThan(a, Duration.ofSeconds(1)).isPresent());
        cache.invalidate(c);
        assertEquals(Optional.empty(), cache.get(c));
        // Together with the earlier 20 ms, this sleep passes the 500 ms lifetime, so a has
        // expired.
        Thread.sleep(550);
        assertEquals(Optional.empty(), cache.get(a));
    }

    @Test
    void outputThatIsNotAJsonObjectFailsTheStage(@TempDir Path folder) throws Exception {
        // Three bad outputs: an unclosed object, a trailing comma, and a top-level array that is
        // valid JSON but not an object.
        for (String output : List.of("{\"title\": \"x\"", "{\"a\": 1,}", "[]")) {
            Path program = folder.resolve("yt-dlp");
            // The script prints the output verbatim; single quotes pass it through the shell
            // unchanged because none of the outputs contains a single quote.
            Files.writeString(program, "#!/bin/sh\nprintf '%s' '" + output + "'\n");
            assertTrue(program.toFile().setExecutable(true));
            // A system property is JVM-wide, so the finally block clears it and shuts the
            // extractor down even when the assertion fails.
            System.setProperty(YtDlpExecutableResolver.SYSTEM_PROPERTY, program.toString());
            YtDlpExtractor extractor = new YtDlpExtractor();
            try {
                ExecutionException failure = assertThrows(ExecutionException.class, () -> extractor
                        .describePage(MediaProviderId.YOUTUBE, PAGE).toCompletableFuture().get(10, TimeUnit.SECONDS));
                // The future fails with ExecutionException, and the JSON error is its cause.
                assertInstanceOf(YtDlpJsonException.class, failure.getCause());
            } finally {
                System.clearProperty(YtDlpExecutableResolver.SYSTEM_PROPERTY);
                extractor.shutdown();
            }
        }
    }

    private static Map<String, Object> json(String text) {
        return YtDlpExtractor.parseObject(text);
    }

    /**
     * Minimal resolution stamped with the current instant; the cache test checks only whether it
     * is present or absent.
     */
    private static MediaResolution resolution(URI page) {
        MediaTrack track = MediaTrack.builder(new MediaSource(page, MediaSourceType.YOUTUBE)).title("t").build();
        return new MediaResolution(track, MediaProviderId.YOUTUBE, page, Optional.empty(), Instant.now());
    }
}
