package com.jaldarel.musicplayermod.media.provider;

import com.jaldarel.musicplayermod.core.domain.MediaSource;
import com.jaldarel.musicplayermod.core.domain.MediaSourceType;
import com.jaldarel.musicplayermod.media.domain.MediaProviderId;
import com.jaldarel.musicplayermod.media.domain.MediaResolution;
import com.jaldarel.musicplayermod.media.exception.MediaProviderException;
import com.jaldarel.musicplayermod.media.transport.JdkProviderHttpClient;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** The oEmbed provider against an oEmbed endpoint on this machine. */
class OEmbedMediaProviderTest {

    @Test
    void anOEmbedAnswerGivesTitleAuthorAndThumbnailAndOtherAnswersFailOrFallBack() throws Exception {
        List<String> queries = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/oembed", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            queries.add(query);
            byte[] body = (query.contains("blank")
                    ? "{\"title\": \"  \", \"width\": 480, \"html\": {\"nested\": true}}"
                    : "{\"title\": \"Night \\\"Drive\\\"\", \"author_name\": \" Ada \", \"provider_name\": \"YouTube\","
                    + " \"type\": \"video\", \"thumbnail_url\": \"https://i.example/abc.jpg\", \"height\": 113}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(query.contains("gone") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        URI endpoint = URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/oembed?maxwidth=200");
        try (JdkProviderHttpClient http = new JdkProviderHttpClient()) {
            OEmbedMediaProvider provider = new OEmbedMediaProvider(MediaProviderId.YOUTUBE, MediaSourceType.YOUTUBE,
                    Set.of("youtube.com", "youtu.be"), endpoint, http);

            MediaResolution resolution = await(provider.resolve(URI.create("https://YouTu.be/abc")));
            assertEquals("maxwidth=200&url=https%3A%2F%2Fyoutu.be%2Fabc&format=json", queries.getFirst());
            assertEquals(new MediaSource(URI.create("https://youtu.be/abc"), MediaSourceType.YOUTUBE),
                    resolution.track().source());
            assertEquals("Night \"Drive\"", resolution.track().title());
            assertEquals("Ada", resolution.track().artist());
            assertEquals("video", resolution.track().metadata().get("type"));
            assertEquals(Optional.of(URI.create("https://i.example/abc.jpg")), resolution.thumbnailUri());

            assertEquals("blank", await(provider.resolve(URI.create("https://www.youtube.com/blank"))).track().title());
            Throwable gone = failureOf(provider.resolve(URI.create("https://www.youtube.com/gone")));
            assertInstanceOf(MediaProviderException.class, gone);
            assertEquals("YouTube metadata request failed with HTTP 404", gone.getMessage());
            assertEquals("YouTube does not support URI: https://vimeo.com/1",
                    failureOf(provider.resolve(URI.create("https://vimeo.com/1"))).getMessage());
        } finally {
            server.stop(0);
        }
    }

    private static <T> T await(CompletionStage<T> stage) throws Exception {
        return stage.toCompletableFuture().get(10, TimeUnit.SECONDS);
    }

    private static Throwable failureOf(CompletionStage<?> stage) {
        return assertThrows(ExecutionException.class,
                () -> stage.toCompletableFuture().get(10, TimeUnit.SECONDS)).getCause();
    }
}
