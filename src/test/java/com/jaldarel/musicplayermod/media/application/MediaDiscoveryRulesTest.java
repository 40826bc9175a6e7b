/*
 * Tests how MediaDiscoveryService classifies raw input and routes it to a provider, and how it
 * caches descriptions and searches. The first test builds the real yt-dlp integration with its
 * executable property aimed at a missing file and checks provider choice and canonical URIs for a
 * local path, a scheme-less host and hosts that only look like known ones. The second test wires
 * the service over a registry of three FakeProviders with different search behaviour. Each fake
 * counts its describe and search calls, so the test can prove when the service answered from its
 * cache instead of calling the provider.
 */
package com.jaldarel.musicplayermod.media.application;

import com.jaldarel.musicplayermod.core.domain.MediaSource;
import com.jaldarel.musicplayermod.core.domain.MediaSourceType;
import com.jaldarel.musicplayermod.core.domain.MediaTrack;
import com.jaldarel.musicplayermod.media.domain.MediaProviderId;
import com.jaldarel.musicplayermod.media.domain.MediaResolution;
import com.jaldarel.musicplayermod.media.domain.MediaSearchQuery;
import com.jaldarel.musicplayermod.media.domain.MediaSearchResponse;
import com.jaldarel.musicplayermod.media.domain.ProviderCapabilities;
import com.jaldarel.musicplayermod.media.domain.ProviderFailure;
import com.jaldarel.musicplayermod.media.domain.ProviderStatus;
import com.jaldarel.musicplayermod.media.exception.MediaProviderException;
import com.jaldarel.musicplayermod.media.spi.MediaProvider;
import com.jaldarel.musicplayermod.media.ytdlp.application.YtDlpMediaIntegration;
import com.jaldarel.musicplayermod.media.ytdlp.application.YtDlpMediaIntegrationFactory;
import com.jaldarel.musicplayermod.media.ytdlp.process.YtDlpExecutableResolver;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** How input is classified and routed to a provider, and the description and search caches. */
class MediaDiscoveryRulesTest {

    @Test
    void inputIsClassifiedAndHostsMatchOnlyOnLabelBoundaries(@TempDir Path folder) throws Exception {
        Path file = Files.createFile(folder.resolve("song.wav"));
        // Points yt-dlp at a file that does not exist; every resolution below still succeeds, so
        // classification here needs no executable.
        System.setProperty(YtDlpExecutableResolver.SYSTEM_PROPERTY, folder.resolve("no-yt-dlp").toString());
        YtDlpMediaIntegration integration = YtDlpMediaIntegrationFactory.create();
        try {
            MediaDiscoveryService discovery = integration.discoveryService();

            // The "sub/../" segment is removed, even though "sub" does not exist, to give the
            // created file's own URI.
            assertEquals(file.toUri(), await(discovery.resolve(folder + "/sub/../song.wav")).canonicalUri());
            // No scheme is given, so https is added; the host ends in ".bandcamp.com" on a label
            // boundary, so Bandcamp is chosen.
            MediaResolution bandcamp = await(discovery.resolve("www.ada.bandcamp.com/track/night-drive"));
            assertEquals(MediaProviderId.BANDCAMP, bandcamp.provider());
            assertEquals(URI.create("https://www.ada.bandcamp.com/track/night-drive"), bandcamp.canonicalUri());
            // "bandcamp.com" appears only as leading labels of another domain, so the generic HTTP
            // provider takes it; scheme and host are lower-cased and dot segments dropped while
            // path case is kept.
            MediaResolution lookalike = await(discovery.resolve("HTTPS://Bandcamp.com.Example.org/a/./b/../Song_One.mp3"));
            assertEquals(MediaProviderId.HTTP, lookalike.provider());
            assertEquals(URI.create("https://bandcamp.com.example.org/a/Song_One.mp3"), lookalike.canonicalUri());
            // The title comes from the file name: "Song_One.mp3" loses its extension and its
            // underscore becomes a space.
            assertEquals("Song One", lookalike.track().title());
            // "notyoutube.com" merely ends with the text "youtube.com", not on a label boundary,
            // so it is not routed to YouTube.
            assertEquals(MediaProviderId.HTTP, await(discovery.resolve("https://notyoutube.com/watch?v=a")).provider());
        } finally {
            // Cleared in finally, before close, so a failed assertion cannot leave the property
            // for other tests.
            System.clearProperty(YtDlpExecutableResolver.SYSTEM_PROPERTY);
            integration.close();
        }
    }

    @Test
    void descriptionsAndSearchesAreCachedAndSearchesMergeProviderFailures() throws Exception {
        // YouTube searches successfully, Vimeo is searchable but every search fails, and
        // SoundCloud declares no search capability.
        FakeProvider youtube = new FakeProvider(MediaProviderId.YOUTUBE, true, null);
        FakeProvider vimeo = new FakeProvider(MediaProviderId.VIMEO, true, new MediaProviderException("Vimeo is down"));
        MediaProviderRegistry registry = new MediaProviderRegistry();
        registry.register(youtube);
        registry.register(new FakeProvider(MediaProviderId.SOUNDCLOUD, false, null));
        registry.register(vimeo);
        MediaDiscoveryService discovery = new MediaDiscoveryService(registry);

        // The fragment "#t=1" is dropped from the cache key: the fragment-free URI below returns
        // the same instance and the provider is described only once.
        MediaResolution described = await(discovery.describe("https://example.com/a#t=1"));
        assertSame(described, await(discovery.describe(URI.create("https://example.com/a"))));
        assertEquals(1, youtube.describes.get());
        // The provider's second description fails at once; that failure is not kept for the next describe.
        assertThrows(ExecutionException.class, () -> await(discovery.describe("https://example.com/b")));
        // The provider's call count reaches three here, past its single failing call, so this
        // describe succeeds.
        assertEquals("Page", await(discovery.describe("https://example.com/b")).track().title());

        // The fake returns three results but only two are kept, capped by the query's second
        // argument.
        MediaSearchResponse response = await(discovery.search(new MediaSearchQuery(" Lofi ", 2, Optional.empty())));
        assertEquals(List.of("Lofi 1", "Lofi 2"), response.results().stream().map(r -> r.track().title()).toList());
        // SoundCloud's failure is produced by the service from the capability, not by the fake;
        // Vimeo's carries the fake's own exception message.
        assertEquals(List.of(
                new ProviderFailure(MediaProviderId.SOUNDCLOUD,
                        "SoundCloud does not support text search; paste a supported URL instead."),
                new ProviderFailure(MediaProviderId.VIMEO, "Vimeo is down")), response.failures());
        // "lofi" differs from " Lofi " only in spacing and case, yet it is a session-cache hit
        // returning the same response, and YouTube is still searched only once.
        MediaDiscoveryService.SearchDispatch again =
                discovery.searchWithBackgroundRefresh(new MediaSearchQuery("lofi", 2, Optional.empty()));
        assertTrue(again.servedFromSessionCache());
        assertSame(response, await(again.immediate()));
        assertEquals(1, youtube.searches.get());

        discovery.close();
        // After close even a previously cached URI is refused, and the refusal arrives as a failed
        // stage rather than a thrown exception.
        assertEquals("Media discovery service is closed", assertThrows(ExecutionException.class,
                () -> discovery.describe(URI.create("https://example.com/a")).toCompletableFuture().get())
                .getCause().getMessage());
    }

    private static <T> T await(CompletionStage<T> stage) throws Exception {
        return stage.toCompletableFuture().get(10, TimeUnit.SECONDS);
    }

    /**
     * Counts every describe and search call, so the test can tell cache hits from provider calls.
     */
    private static final class FakeProvider implements MediaProvider {
        private final MediaProviderId id;
        private final boolean searchable;
        /**
         * Null means searches succeed; otherwise every search fails with this exception.
         */
        private final RuntimeException searchFailure;
        private final AtomicInteger describes = new AtomicInteger();
        private final AtomicInteger searches = new AtomicInteger();

        private FakeProvider(MediaProviderId id, boolean searchable, RuntimeException searchFailure) {
            this.id = id;
            this.searchable = searchable;
            this.searchFailure = searchFailure;
        }

        @Override
        public MediaProviderId id() {
            return id;
        }

        @Override
        public ProviderCapabilities capabilities() {
            return searchable ? ProviderCapabilities.URL_RESOLUTION_AND_SEARCH : ProviderCapabilities.URL_RESOLUTION_ONLY;
        }

        @Override
        public ProviderStatus status() {
            return ProviderStatus.available(id);
        }

        @Override
        public boolean supports(URI uri) {
            // Only the YouTube fake claims example.com URIs, so every describe in the test goes to
            // it.
            return id == MediaProviderId.YOUTUBE && "example.com".equals(uri.getHost());
        }

        @Override
        public CompletionStage<MediaResolution> resolve(URI uri) {
            return CompletableFuture.completedFuture(resolution(uri, "Page"));
        }

        @Override
        public CompletionStage<MediaResolution> describe(URI uri) {
            // The counter is raised before the check, so only the second call fails; the first and
            // every later call succeed.
            if (describes.incrementAndGet() == 2) {
                return CompletableFuture.failedFuture(new MediaProviderException("Describe failed"));
            }
            return resolve(uri);
        }

        @Override
        public CompletionStage<List<MediaResolution>> search(MediaSearchQuery query) {
            searches.incrementAndGet();
            if (searchFailure != null) {
                return CompletableFuture.failedFuture(searchFailure);
            }
            // Three results whatever the query text, so trimming of results to the requested count
            // shows in the test.
            return CompletableFuture.completedFuture(List.of(1, 2, 3).stream()
                    .map(n -> resolution(URI.create("https://example.com/" + n), "Lofi " + n)).toList());
        }

        private MediaResolution resolution(URI uri, String title) {
            MediaTrack track = MediaTrack.builder(new MediaSource(uri, MediaSourceType.YOUTUBE)).title(title).build();
            // Each resolution uses the provider's own id and stamps the current instant.
            return new MediaResolution(track, id, uri, Optional.empty(), Instant.now());
        }
    }
}
