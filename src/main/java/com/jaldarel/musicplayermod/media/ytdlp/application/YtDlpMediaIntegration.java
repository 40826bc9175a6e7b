package com.jaldarel.musicplayermod.media.ytdlp.application;

import com.jaldarel.musicplayermod.media.application.MediaDiscoveryService;

import java.util.Objects;
import java.util.concurrent.CompletionStage;

/**
 * A composed media discovery graph including yt-dlp backed website providers.
 *
 * <p>Callers should invoke {@link #shutdown()} when the integration is no longer needed so asynchronous
 * resolution work and the external extractor are stopped.
 */
public final class YtDlpMediaIntegration implements AutoCloseable {

    private final MediaDiscoveryService discoveryService;
    private final YtDlpPlaylistExtractionService playlistExtractionService;

    public YtDlpMediaIntegration(
            final MediaDiscoveryService discoveryService,
            final YtDlpPlaylistExtractionService playlistExtractionService) {
        this.discoveryService = Objects.requireNonNull(discoveryService, "discoveryService");
        this.playlistExtractionService = Objects.requireNonNull(
                playlistExtractionService,
                "playlistExtractionService");
    }

    public MediaDiscoveryService discoveryService() {
        return discoveryService;
    }

    public YtDlpPlaylistExtractionService playlistExtractionService() {
        return playlistExtractionService;
    }

    /**
     * Delegates entirely to the discovery service and returns its completion stage. The playlist
     * service is not stopped separately here, so stopping anything it shares has to happen through
     * the discovery service.
     */
    public CompletionStage<Void> shutdown() {
        return discoveryService.shutdown();
    }

    /**
     * Synchronous counterpart of shutdown(), which also goes only to the discovery service.
     */
    @Override
    public void close() {
        discoveryService.close();
    }
}
