/*
 * Resolves file URIs to local tracks. resolve hands all work to the injected executor, which turns
 * the URI into an absolute normalized path and checks that it is an existing, readable regular
 * file. The track is titled from the file name without its extension. Every failure, including an
 * unsupported URI, surfaces as an exceptionally completed stage, and the canonical URI is rebuilt
 * from the normalized path.
 */
package com.jaldarel.musicplayermod.media.provider;

import com.jaldarel.musicplayermod.core.domain.MediaSource;
import com.jaldarel.musicplayermod.core.domain.MediaTrack;
import com.jaldarel.musicplayermod.media.domain.MediaProviderId;
import com.jaldarel.musicplayermod.media.domain.MediaResolution;
import com.jaldarel.musicplayermod.media.domain.ProviderCapabilities;
import com.jaldarel.musicplayermod.media.domain.ProviderStatus;
import com.jaldarel.musicplayermod.media.exception.UnsupportedMediaInputException;
import com.jaldarel.musicplayermod.media.internal.MediaUriSupport;
import com.jaldarel.musicplayermod.media.spi.MediaProvider;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;

/**
 * Resolves local files after validating them on the injected I/O executor.
 */
public final class LocalFileMediaProvider implements MediaProvider {
    /**
     * Runs the blocking file-system checks so they stay off the caller's thread.
     */
    private final Executor ioExecutor;

    public LocalFileMediaProvider(Executor ioExecutor) {
        this.ioExecutor = Objects.requireNonNull(ioExecutor, "ioExecutor");
    }

    @Override
    public MediaProviderId id() {
        return MediaProviderId.LOCAL_FILE;
    }

    @Override
    public ProviderCapabilities capabilities() {
        return ProviderCapabilities.URL_RESOLUTION_ONLY;
    }

    @Override
    public ProviderStatus status() {
        return ProviderStatus.available(id());
    }

    @Override
    public boolean supports(URI uri) {
        return uri != null && "file".equalsIgnoreCase(uri.getScheme());
    }

    @Override
    public CompletionStage<MediaResolution> resolve(URI uri) {
        // The whole body runs inside supplyAsync, so exceptions from resolveSynchronously complete
        // the stage exceptionally, wrapped in a CompletionException.
        return CompletableFuture.supplyAsync(() -> resolveSynchronously(uri), ioExecutor);
    }

    private MediaResolution resolveSynchronously(URI uri) {
        // resolve schedules work without checking support first, so a non-file URI is rejected
        // here.
        if (!supports(uri)) {
            throw new UnsupportedMediaInputException("Local file provider requires a file URI: " + uri);
        }
        // Path.of(URI) throws IllegalArgumentException for file URIs it cannot map, such as one
        // with a query; normalize then removes "." and ".." segments.
        final var path = Path.of(uri).toAbsolutePath().normalize();
        // isRegularFile is false for directories and missing files alike, so both give the same
        // error.
        if (!Files.isRegularFile(path)) {
            throw new UnsupportedMediaInputException("Media file does not exist or is not a regular file: " + path);
        }
        if (!Files.isReadable(path)) {
            throw new UnsupportedMediaInputException("Media file is not readable: " + path);
        }
        final var track = MediaTrack.builder(MediaSource.localFile(path))
                .title(MediaUriSupport.localTitle(path))
                .metadata("provider", id().key())
                .metadata("file_name", path.getFileName().toString())
                .build();
        // path.toUri() makes the canonical URI absolute and consistently formatted, whatever
        // spelling the input URI used.
        return new MediaResolution(track, id(), path.toUri(), Optional.empty(), Instant.now());
    }
}
