package com.jaldarel.musicplayermod.media.ytdlp.application;

import com.jaldarel.musicplayermod.audio.ffmpeg.FfmpegExecutableResolver;
import com.jaldarel.musicplayermod.audio.ffmpeg.FfmpegJavaSoundAudioBackendFactory;
import com.jaldarel.musicplayermod.core.application.AudioBackendRegistry;
import com.jaldarel.musicplayermod.core.application.DefaultAudioEngine;
import com.jaldarel.musicplayermod.core.application.PlayerService;
import com.jaldarel.musicplayermod.core.application.RoutingAudioBackend;
import com.jaldarel.musicplayermod.core.domain.MediaSourceType;
import com.jaldarel.musicplayermod.core.domain.MediaTrack;
import com.jaldarel.musicplayermod.core.domain.PlaybackState;
import com.jaldarel.musicplayermod.media.application.MediaDiscoveryService;
import com.jaldarel.musicplayermod.media.domain.MediaProviderId;
import com.jaldarel.musicplayermod.media.domain.MediaResolution;
import com.jaldarel.musicplayermod.media.domain.MediaSearchQuery;
import com.jaldarel.musicplayermod.media.exception.UnsupportedMediaInputException;
import com.jaldarel.musicplayermod.media.ytdlp.domain.MediaPlaylistResolution;
import com.jaldarel.musicplayermod.media.ytdlp.exception.YtDlpProcessException;
import com.jaldarel.musicplayermod.media.ytdlp.process.YtDlpExecutableResolver;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The jobs of the discovery service that YtDlpMediaIntegrationFactory builds, with the yt-dlp stand-in. */
class YtDlpMediaIntegrationTest {
    @TempDir
    static Path folder;
    static Path music;
    static String baseUrl;
    static HttpServer server;

    private YtDlpMediaIntegration integration;
    private MediaDiscoveryService discovery;

    @BeforeAll
    static void filesServerAndStandIn() throws Exception {
        music = Files.createDirectories(folder.resolve("music"));
        for (String name : List.of("rain-song", "rain-storm", "calm_piano")) {
            tone(music.resolve(name + ".wav"));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            Path file = music.resolve(exchange.getRequestURI().getPath().substring(1));
            if (!Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = Files.readAllBytes(file);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The stand-in reads its folder and address from the environment, so a wrapper sets them.
        Path wrapper = folder.resolve("yt-dlp");
        Files.writeString(wrapper, "#!/bin/sh\nexport JALDAREL_YTDLP_STANDIN_DIR='" + music
                + "'\nexport JALDAREL_YTDLP_STANDIN_URL='" + baseUrl + "'\nexec '"
                + Path.of("stubs/yt-dlp").toAbsolutePath() + "' \"$@\"\n");
        assertTrue(wrapper.toFile().setExecutable(true));
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @AfterEach
    void shutdown() throws Exception {
        System.clearProperty(YtDlpExecutableResolver.SYSTEM_PROPERTY);
        if (integration != null) {
            integration.shutdown().toCompletableFuture().get(10, TimeUnit.SECONDS);
        }
    }

    private void create(Path ytDlp) {
        System.setProperty(YtDlpExecutableResolver.SYSTEM_PROPERTY, ytDlp.toString());
        integration = YtDlpMediaIntegrationFactory.create();
        discovery = integration.discoveryService();
    }

    @Test
    void localPathsFileUrisAndHttpLinksResolveAndPlay() throws Exception {
        create(folder.resolve("yt-dlp"));
        Path file = music.resolve("rain-song.wav");
        List<String> inputs = List.of(file.toString(), file.toUri().toString(), baseUrl + "rain-song.wav");
        List<MediaProviderId> providers = List.of(MediaProviderId.LOCAL_FILE, MediaProviderId.LOCAL_FILE,
                MediaProviderId.HTTP);

        for (int index = 0; index < inputs.size(); index++) {
            MediaResolution resolution = await(discovery.resolve(inputs.get(index)));
            assertEquals(providers.get(index), resolution.provider());
            playToCompletion(resolution.track());
        }
    }

    @Test
    void aYouTubeLinkResolvesThroughYtDlpToAStreamThatPlaysAndDescribesWithoutOne() throws Exception {
        create(folder.resolve("yt-dlp"));

        MediaResolution resolved = await(discovery.resolve("https://www.youtube.com/watch?v=calm_piano"));
        assertEquals(MediaSourceType.DIRECT_STREAM, resolved.track().source().type());
        assertEquals(URI.create(baseUrl + "calm_piano.wav"), resolved.track().source().uri());
        assertEquals(URI.create("https://www.youtube.com/watch?v=calm_piano"), resolved.canonicalUri());
        playToCompletion(resolved.track());

        MediaResolution described = await(discovery.describe("https://youtu.be/calm_piano"));
        assertEquals(MediaSourceType.YOUTUBE, described.track().source().type());
        assertEquals("calm_piano", described.track().title());
        assertEquals(Optional.of(Duration.ofSeconds(1)), described.track().duration());
    }

    @Test
    void aSearchReturnsTheMatchingTracksUpToTheLimitAndNoneForUnknownWords() throws Exception {
        create(folder.resolve("yt-dlp"));

        assertEquals(List.of("rain-song", "rain-storm"), titles(search("Rain", 5)));
        assertEquals(List.of("rain-song"), titles(search("rain", 1)));
        assertEquals(List.of(), search("thunder", 5));
    }

    @Test
    void aPlaylistUrlGivesItsEntries() throws Exception {
        create(folder.resolve("yt-dlp"));

        MediaPlaylistResolution playlist = await(integration.playlistExtractionService().extract(
                MediaProviderId.YOUTUBE, URI.create("https://www.youtube.com/playlist?list=PLmix"), 2));

        assertEquals(Optional.of("music"), playlist.title());
        assertEquals(List.of("calm_piano", "rain-song"), titles(playlist.entries()));
        assertEquals(URI.create("https://www.youtube.com/watch?v=rain-song"), playlist.entries().get(1).canonicalUri());
    }

    @Test
    void harmlessMistakesGiveTheirOwnMessages() throws Exception {
        create(folder.resolve("yt-dlp"));
        Path missing = music.resolve("missing.wav");

        assertMistake(" ", "Media input must not be blank");
        assertMistake("song", "Media input is neither a readable file nor an absolute URL: song");
        assertMistake("ftp://example.com/a.mp3", "No provider supports media input: ftp://example.com/a.mp3");
        assertMistake("https://user:secret@example.com/a.mp3", "Media URLs must not contain embedded credentials");
        assertMistake(missing.toUri().toString(), "Media file does not exist or is not a regular file: " + missing);
    }

    @Test
    void withoutYtDlpVideoLinksFallBackToOEmbedAndBandcampToItsPageProvider() throws Exception {
        create(folder.resolve("no-such-yt-dlp"));

        // The fixed oEmbed hosts can't be reached, so the fallback ends in its network failure.
        assertInstanceOf(IOException.class, failureOf(discovery.resolve("https://www.youtube.com/watch?v=calm_piano")));
        assertInstanceOf(IOException.class, failureOf(discovery.resolve("https://soundcloud.com/ada/night-drive")));

        MediaResolution bandcamp = await(discovery.resolve("https://ada.bandcamp.com/track/night-drive"));
        assertEquals(MediaProviderId.BANDCAMP, bandcamp.provider());
        assertEquals(MediaSourceType.BANDCAMP, bandcamp.track().source().type());
        assertEquals("night drive", bandcamp.track().title());
    }

    @Test
    void aCachedStreamIsReusedUntilPlaybackFailsThenYtDlpIsAskedAgain() throws Exception {
        create(folder.resolve("yt-dlp"));
        Path vanishing = tone(music.resolve("vanishing.wav"));
        URI page = URI.create("https://www.youtube.com/watch?v=vanishing");
        MediaResolution first = await(discovery.resolveFresh(page));
        Files.delete(vanishing);

        assertSame(first, await(discovery.resolve(page)));
        assertSame(first, await(discovery.resolveFresh(page)));
        Throwable failure = failureOf(discovery.resolveAfterPlaybackFailure(page));
        assertInstanceOf(YtDlpProcessException.class, failure);
        assertEquals("yt-dlp exited with code 1: ERROR: [youtube] vanishing: Video unavailable. "
                + "This video is not available", failure.getMessage());
        // The failed stream was dropped from the cache.
        assertInstanceOf(YtDlpProcessException.class, failureOf(discovery.resolve(page)));
    }

    private List<MediaResolution> search(String text, int limit) throws Exception {
        return await(discovery.search(new MediaSearchQuery(text, limit, Optional.of(MediaProviderId.YOUTUBE))))
                .results();
    }

    private void assertMistake(String input, String message) throws Exception {
        Throwable failure = failureOf(discovery.resolve(input));
        assertInstanceOf(UnsupportedMediaInputException.class, failure);
        assertEquals(message, failure.getMessage());
    }

    private static void playToCompletion(MediaTrack track) throws Exception {
        AudioBackendRegistry registry = new AudioBackendRegistry();
        registry.register(new FfmpegJavaSoundAudioBackendFactory(FfmpegExecutableResolver.systemDefault()));
        PlayerService player = new PlayerService(new DefaultAudioEngine(
                new RoutingAudioBackend(List.of(registry.create("ffmpeg-java-sound")))));
        try {
            await(player.play(track));
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
            while (player.currentSession().orElseThrow().state() == PlaybackState.PLAYING
                    && System.nanoTime() < deadline) {
                Thread.sleep(50);
            }
            assertEquals(PlaybackState.COMPLETED, player.currentSession().orElseThrow().state());
        } finally {
            player.shutdown().toCompletableFuture().get(10, TimeUnit.SECONDS);
        }
    }

    private static List<String> titles(List<MediaResolution> resolutions) {
        return resolutions.stream().map(resolution -> resolution.track().title()).toList();
    }

    private static Path tone(Path file) throws Exception {
        Process process = new ProcessBuilder("ffmpeg", "-nostdin", "-loglevel", "error", "-y", "-f", "lavfi",
                "-i", "sine=frequency=440:duration=1", file.toString()).inheritIO().start();
        assertEquals(0, process.waitFor());
        return file;
    }

    private static <T> T await(CompletionStage<T> stage) throws Exception {
        return stage.toCompletableFuture().get(20, TimeUnit.SECONDS);
    }

    private static Throwable failureOf(CompletionStage<?> stage) {
        return assertThrows(ExecutionException.class,
                () -> stage.toCompletableFuture().get(20, TimeUnit.SECONDS)).getCause();
    }
}
