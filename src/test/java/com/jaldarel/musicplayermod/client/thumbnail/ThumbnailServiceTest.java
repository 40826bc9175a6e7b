/*
 * Checks how thumbnails are chosen and turned into textures. The service seeds default images and
 * gives a local track one of them, and the resolver ranks YouTube art over a metadata thumbnail
 * over the local pool. The texture cache loads remote images over HTTP and holds off retrying one
 * that failed. Texture uploads and releases take effect as game main-thread tasks run, so tests
 * that make textures build a Minecraft on the temporary folder and run those tasks while they
 * wait.
 */
package com.jaldarel.musicplayermod.client.thumbnail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldarel.musicplayermod.core.domain.MediaSource;
import com.jaldarel.musicplayermod.core.domain.MediaTrack;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Supplier;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Thumbnails as the HUD and screens ask for them: which image a track gets, and its texture. */
class ThumbnailServiceTest {
    @TempDir
    Path dir;

    @Test
    void aLocalTrackGetsASeededDefaultImageAsATexture() throws Exception {
        Minecraft minecraft = new Minecraft(dir.toFile());
        ThumbnailService service = new ThumbnailService(dir.resolve("thumbnails"));
        service.initialize();
        MediaTrack track = MediaTrack.builder(MediaSource.localFile(dir.resolve("song.mp3"))).title("Song").build();

        // A track with only a local source and a title gets a seeded default image. Its size
        // matches template 1.jpg, which initialize wrote under thumbnails.
        ThumbnailTexture texture = await(() -> service.requestTexture(track));

        BufferedImage seeded = ImageIO.read(dir.resolve("thumbnails/template 1.jpg").toFile());
        assertEquals(seeded.getWidth(), texture.width());
        assertEquals(seeded.getHeight(), texture.height());
        service.close();
        // Running the main-thread tasks after close lets the release take effect before the
        // texture manager is checked.
        minecraft.runAllTasks();
        assertNull(minecraft.getTextureManager().getPixels(texture.location()), "released on close");
    }

    @Test
    void theResolverPrefersYoutubeArtThenTheMetadataThumbnailThenThePool() {
        LocalThumbnailPoolService pool = new LocalThumbnailPoolService(dir);
        pool.initialize().toCompletableFuture().join();
        ThumbnailReferenceResolver resolver = new ThumbnailReferenceResolver(pool);
        MediaSource link = MediaSource.http(URI.create("https://example.com/song.mp3"));

        // A youtu.be link with the id abc_DEF-12 becomes the i.ytimg.com hqdefault URL, which wins
        // over the thumbnail_uri given alongside it.
        assertEquals(Optional.of(new ThumbnailReference.RemoteUri(URI.create("https://i.ytimg.com/vi/abc_DEF-12/hqdefault.jpg"))),
                resolver.referenceFor(MediaTrack.builder(link).title("a").metadata("webpage_url", "https://youtu.be/abc_DEF-12")
                        .metadata("thumbnail_uri", "https://img.example.com/a.png").build()));
        // With "short" as the id no YouTube art is produced, so the metadata thumbnail_uri is used
        // instead.
        assertEquals(Optional.of(new ThumbnailReference.RemoteUri(URI.create("https://img.example.com/a.png"))),
                resolver.referenceFor(MediaTrack.builder(link).title("a").metadata("webpage_url", "https://youtu.be/short")
                        .metadata("thumbnail_uri", "https://img.example.com/a.png").build()));
        // A file: thumbnail_uri is not taken; the reference falls back to a local file from the
        // pool under the test folder.
        Optional<ThumbnailReference> pooled = resolver.referenceFor(
                MediaTrack.builder(link).title("a").metadata("thumbnail_uri", "file:/etc/passwd").build());
        assertTrue(pooled.orElseThrow() instanceof ThumbnailReference.LocalFile local && local.path().startsWith(dir));
    }

    @Test
    void theCacheLoadsRemoteImagesAndWaitsAfterAFailure() throws Exception {
        Minecraft minecraft = new Minecraft(dir.toFile());
        // A 3 by 2 image whose top-left pixel is ARGB 0xFF112233, served below as PNG bytes.
        BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, 0xFF112233);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // Port 0 lets the system pick a free port, which getAddress reports for the URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/art.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        ThumbnailTextureCache cache = new ThumbnailTextureCache();
        try {
            ThumbnailTexture texture = await(() -> cache.request(new ThumbnailReference.RemoteUri(
                    URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/art.png"))));
            assertEquals(3, texture.width());
            // The texture reports the pixel as 0xFF332211: red and blue are swapped against the
            // ARGB value written, because the texture's pixel order differs.
            assertEquals(0xFF332211, minecraft.getTextureManager().getPixels(texture.location()).getPixelRGBA(0, 0));

            ThumbnailReference late = new ThumbnailReference.RemoteUri(URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/late.png"));
            // Nothing serves late.png yet, so this request returns empty; the 300 ms sleep gives
            // that load time to fail.
            assertEquals(Optional.empty(), cache.request(late));
            Thread.sleep(300);
            // Once late.png is served, ten more requests spread over about 300 ms, with
            // main-thread tasks run between them, still return empty. The cache therefore waits
            // longer than that before trying a failed image again.
            server.createContext("/late.png", exchange -> {
                exchange.sendResponseHeaders(200, png.size());
                exchange.getResponseBody().write(png.toByteArray());
                exchange.close();
            });
            for (int i = 0; i < 10; i++) {
                minecraft.runAllTasks();
                assertEquals(Optional.empty(), cache.request(late), "a failed image is not asked for again at once");
                Thread.sleep(30);
            }
        } finally {
            cache.close();
            server.stop(0);
        }
    }

    /** Polls for up to 10 seconds, running the game's main-thread tasks (texture uploads) between requests. */
    private static ThumbnailTexture await(Supplier<Optional<ThumbnailTexture>> request) {
        // Ten seconds in nanoseconds; once that passes with no texture, orElseThrow fails the test
        // with NoSuchElementException.
        long deadline = System.nanoTime() + 10_000_000_000L;
        // Asking once before the loop lets a texture that is already cached return without
        // waiting.
        Optional<ThumbnailTexture> texture = request.get();
        while (texture.isEmpty() && System.nanoTime() < deadline) {
            Minecraft.getInstance().runAllTasks();
            Thread.onSpinWait();
            texture = request.get();
        }
        return texture.orElseThrow();
    }
}
