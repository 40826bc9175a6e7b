/*
 * Loads album-art thumbnails into client textures without blocking the caller, holding at most a
 * bounded number of them. request returns a texture that is already uploaded; otherwise it starts
 * one background load per key on the virtual-thread executor. That load reads bytes from a local
 * file or over HTTP, decodes and size-limits them into a NativeImage, and posts the image to the
 * client thread. The client thread registers and uploads it. The concurrent maps textures,
 * lastAccess, failedUntil and loading are shared by both threads. Failed keys are blocked for a
 * retry delay, and close releases every texture on the client thread.
 */
package com.jaldarel.musicplayermod.client.thumbnail;

import com.jaldarel.musicplayermod.JaldaRel;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Lazy, bounded album-art cache. All network and local file reads happen on a virtual thread; the
 * client thread only uploads a decoded native image and releases textures.
 */
public final class ThumbnailTextureCache implements AutoCloseable {
    /**
     * The remote limit is checked only after the whole body has been buffered, because
     * BodyHandlers.ofByteArray reads the entire response first.
     */
    private static final int MAX_REMOTE_BYTES = 4 * 1024 * 1024;
    private static final int MAX_LOCAL_BYTES = 12 * 1024 * 1024;
    /**
     * An image larger than this on either side is scaled down on the ImageIO path and rejected on
     * the NativeImage fallback path.
     */
    private static final int MAX_IMAGE_DIMENSION = 2_048;
    /**
     * When this many textures are held, one least recently used texture is evicted before the next
     * one is added.
     */
    private static final int MAX_TEXTURES = 96;
    /**
     * A key that fails is not requested again until this delay has passed.
     */
    private static final Duration FAILURE_RETRY_DELAY = Duration.ofSeconds(30);

    /**
     * Each load gets its own virtual thread, and the HttpClient also runs its work on this
     * executor, so close shuts both down together.
     */
    private final ExecutorService ioExecutor = Executors.newVirtualThreadPerTaskExecutor();
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .executor(ioExecutor)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /**
     * Uploaded textures keyed by cacheKey; entries are added and evicted only inside client-thread
     * tasks.
     */
    private final ConcurrentHashMap<String, ThumbnailTexture> textures = new ConcurrentHashMap<>();
    /**
     * Holds System.nanoTime of each key's last use, which is compared to choose the eviction
     * victim.
     */
    private final ConcurrentHashMap<String, Long> lastAccess = new ConcurrentHashMap<>();
    /**
     * Holds the earliest instant at which a failed key may be tried again.
     */
    private final ConcurrentHashMap<String, Instant> failedUntil = new ConcurrentHashMap<>();
    /**
     * Keys with a load in flight, from the start of the request until the client task finishes or
     * a failure is recorded.
     */
    private final Set<String> loading = ConcurrentHashMap.newKeySet();
    private final AtomicBoolean closed = new AtomicBoolean(false);

    /**
     * Never blocks: it returns empty while a load is pending or the key is in backoff, so a later
     * call picks up the finished texture.
     */
    public Optional<ThumbnailTexture> request(ThumbnailReference reference) {
        if (closed.get()) {
            return Optional.empty();
        }
        String key = reference.cacheKey();
        ThumbnailTexture ready = textures.get(key);
        if (ready != null) {
            lastAccess.put(key, System.nanoTime());
            return Optional.of(ready);
        }
        Instant retryAt = failedUntil.get(key);
        if (retryAt != null) {
            if (retryAt.isAfter(Instant.now())) {
                return Optional.empty();
            }
            // The two-argument remove deletes the entry only if it still holds this instant, so a
            // newer failure recorded concurrently is kept.
            failedUntil.remove(key, retryAt);
        }
        // add returns false when a load for the key is already in flight, so repeated calls start
        // only one load.
        if (loading.add(key)) {
            CompletableFuture.runAsync(() -> load(reference, key), ioExecutor)
                    .exceptionally(failure -> {
                        markFailure(key, failure);
                        loading.remove(key);
                        return null;
                    });
        }
        return Optional.empty();
    }

    private void load(ThumbnailReference reference, String key) {
        NativeImage image = null;
        try {
            image = readImage(reference);
            // An effectively final copy is needed for the lambda, while image stays reassignable
            // to track ownership.
            NativeImage decoded = image;
            // If the cache closed during the read, the image is freed here instead of being posted
            // to the client thread.
            if (closed.get()) {
                decoded.close();
                loading.remove(key);
                return;
            }
            // Texture registration runs on the client thread; the key stays in loading until this
            // task ends, so no second load starts in between.
            Minecraft.getInstance().execute(() -> {
                try {
                    registerAndUpload(key, decoded);
                    failedUntil.remove(key);
                } catch (RuntimeException failure) {
                    markFailure(key, failure);
                } finally {
                    loading.remove(key);
                }
            });
            // Ownership has moved to the posted task, so the catch below must not close the image.
            image = null;
        } catch (Exception failure) {
            markFailure(key, failure);
            loading.remove(key);
            if (image != null) {
                image.close();
            }
        }
    }

    /**
     * A reference that is not a LocalFile is cast to RemoteUri; a failing cast surfaces as an
     * exception that load records as a failure.
     */
    private NativeImage readImage(ThumbnailReference reference) throws IOException, InterruptedException {
        if (reference instanceof ThumbnailReference.LocalFile local) {
            Path file = local.path();
            long size = Files.size(file);
            // An empty file or one over 12 MiB is rejected before any bytes are read.
            if (size <= 0 || size > MAX_LOCAL_BYTES) {
                throw new IOException("Local thumbnail exceeds safe size limit: " + file);
            }
            return decodeImage(Files.readAllBytes(file));
        }
        URI uri = ((ThumbnailReference.RemoteUri) reference).uri();
        HttpRequest request = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofSeconds(12))
                .header("User-Agent", "JaldaRel/1.21.1")
                .header("Accept", "image/jpeg,image/png;q=0.9,*/*;q=0.1")
                .GET()
                .build();
        HttpResponse<byte[]> response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
        // A non-2xx status, an empty body or a body over 4 MiB all fail; the message reports only
        // the status code.
        if (response.statusCode() < 200 || response.statusCode() >= 300 || response.body().length == 0
                || response.body().length > MAX_REMOTE_BYTES) {
            throw new IOException("Thumbnail request failed: HTTP " + response.statusCode());
        }
        return decodeImage(response.body());
    }

    /**
     * ImageIO is tried first, and its result is scaled into bounds; if it returns null or throws,
     * NativeImage's decoder gets the same bytes but only rejects oversized images.
     */
    private static NativeImage decodeImage(byte[] encoded) throws IOException {
        try (InputStream input = new ByteArrayInputStream(encoded)) {
            BufferedImage buffered = ImageIO.read(input);
            if (buffered != null) {
                return toNativeImage(scaleToSafeBounds(buffered));
            }
        } catch (IOException | RuntimeException ignored) {
            // Fall back to NativeImage's own decoder below.
        }

        try (InputStream input = new ByteArrayInputStream(encoded)) {
            NativeImage nativeImage = NativeImage.read(input);
            // The fallback path cannot scale, so any side over 2048 is rejected, and the image is
            // closed first so its native memory is freed.
            if (nativeImage.getWidth() > MAX_IMAGE_DIMENSION
                    || nativeImage.getHeight() > MAX_IMAGE_DIMENSION) {
                nativeImage.close();
                throw new IOException("Thumbnail dimensions exceed safe limit");
            }
            return nativeImage;
        }
    }

    /**
     * Example: 4096x1024 gives scale min(0.5, 2.0) = 0.5, which yields 2048x512, so the aspect
     * ratio is kept with the longer side at the limit.
     */
    private static BufferedImage scaleToSafeBounds(BufferedImage source) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        if (sourceWidth < 1 || sourceHeight < 1) {
            throw new IllegalArgumentException("Thumbnail has invalid dimensions");
        }
        if (sourceWidth <= MAX_IMAGE_DIMENSION && sourceHeight <= MAX_IMAGE_DIMENSION) {
            return source;
        }

        double scale = Math.min(MAX_IMAGE_DIMENSION / (double) sourceWidth,
                MAX_IMAGE_DIMENSION / (double) sourceHeight);
        // The floor of 1 stops extreme ratios from rounding to zero; for example, 100000x1 scales
        // the height to round(0.02048) = 0, which becomes 1.
        int width = Math.max(1, (int) Math.round(sourceWidth * scale));
        int height = Math.max(1, (int) Math.round(sourceHeight * scale));
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = scaled.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.drawImage(source, 0, 0, width, height, null);
        } finally {
            graphics.dispose();
        }
        return scaled;
    }

    private static NativeImage toNativeImage(BufferedImage source) {
        // BufferedImage#getRGB returns ARGB, while NativeImage#setPixelRGBA expects ABGR,
        // so the red and blue channels are swapped.
        int width = source.getWidth();
        int height = source.getHeight();
        NativeImage result = new NativeImage(width, height, true);
        try {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int argb = source.getRGB(x, y);
                    // Example: ARGB 0x80112233 keeps alpha 0x80 and green 0x22, while red 0x11 and
                    // blue 0x33 trade places, giving 0x80332211.
                    int abgr = (argb & 0xFF00_0000)
                            | ((argb & 0x0000_00FF) << 16)
                            | (argb & 0x0000_FF00)
                            | ((argb & 0x00FF_0000) >>> 16);
                    result.setPixelRGBA(x, y, abgr);
                }
            }
            return result;
        } catch (RuntimeException failure) {
            result.close();
            throw failure;
        }
    }

    /**
     * Runs only on the client thread, through the task that load posts.
     */
    private void registerAndUpload(String key, NativeImage image) {
        // The cache may have closed after the task was posted, so the image is freed and nothing
        // is registered.
        if (closed.get()) {
            image.close();
            return;
        }
        if (textures.size() >= MAX_TEXTURES) {
            evictLeastRecentlyUsed();
        }

        // The resource path always uses the same 32 lowercase hex characters for a key, whatever
        // characters the key itself contains.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("jaldarel",
                "dynamic_thumbnail/" + stableResourceHash(key));
        int width = image.getWidth();
        int height = image.getHeight();
        // From here the texture holds the image, so the failure path closes the texture rather
        // than the raw image.
        DynamicTexture dynamicTexture = new DynamicTexture(image);
        boolean registered = false;
        try {
            Minecraft.getInstance().getTextureManager().register(id, dynamicTexture);
            registered = true;
            dynamicTexture.upload();
            textures.put(key, new ThumbnailTexture(id, width, height));
            lastAccess.put(key, System.nanoTime());
            JaldaRel.LOGGER.debug("Registered thumbnail texture {} ({}x{})", id, width, height);
        } catch (RuntimeException failure) {
            // After registration the texture belongs to the manager, so it is released there;
            // before that it is closed directly.
            if (registered) {
                Minecraft.getInstance().getTextureManager().release(id);
            } else {
                dynamicTexture.close();
            }
            throw failure;
        }
    }

    private void markFailure(String key, Throwable failure) {
        // Any failure, whether I/O, decode or upload, blocks the key for the full retry delay.
        failedUntil.put(key, Instant.now().plus(FAILURE_RETRY_DELAY));
        JaldaRel.LOGGER.debug("Unable to load thumbnail {}", key, failure);
    }

    /**
     * Keeps the first 16 of the 32 SHA-256 bytes, which gives 32 hex characters; %02x on a
     * negative byte still prints two digits, so the length is fixed.
     */
    private static String stableResourceHash(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(32);
            for (int index = 0; index < 16; index++) {
                hex.append(String.format("%02x", digest[index]));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 unavailable", exception);
        }
    }

    /**
     * A linear scan over at most the cap's worth of stamps picks the smallest nanoTime; if there
     * are no entries, nothing is evicted.
     */
    private void evictLeastRecentlyUsed() {
        String eldest = lastAccess.entrySet().stream()
                .min(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey)
                .orElse(null);
        if (eldest == null) {
            return;
        }
        ThumbnailTexture texture = textures.remove(eldest);
        lastAccess.remove(eldest);
        if (texture != null) {
            Minecraft.getInstance().getTextureManager().release(texture.location());
        }
    }

    @Override
    public void close() {
        // compareAndSet lets only the first call proceed, so a repeated close does nothing.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        // shutdown does not interrupt running loads; they see closed and free their images in load
        // or in registerAndUpload.
        ioExecutor.shutdown();
        Minecraft minecraft = Minecraft.getInstance();
        // The values are copied before clearing because the release must run later on the client
        // thread.
        List<ThumbnailTexture> toRelease = List.copyOf(textures.values());
        textures.clear();
        lastAccess.clear();
        failedUntil.clear();
        loading.clear();
        minecraft.execute(() -> toRelease.forEach(texture ->
                minecraft.getTextureManager().release(texture.location())));
    }
}
