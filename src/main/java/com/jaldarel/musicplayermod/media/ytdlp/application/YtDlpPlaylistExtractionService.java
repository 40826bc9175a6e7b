/*
 * Exposes playlist extraction on its own, passing provider, playlist URI and result limit
 * unchanged to the YtDlpExtractor and returning its asynchronous result.
 */
package com.jaldarel.musicplayermod.media.ytdlp.application;

import com.jaldarel.musicplayermod.media.domain.MediaProviderId;
import com.jaldarel.musicplayermod.media.ytdlp.domain.MediaPlaylistResolution;

import java.net.URI;
import java.util.Objects;
import java.util.concurrent.CompletionStage;

/**
 * Service for extracting playlist entries through the yt-dlp extractor.
 */
public final class YtDlpPlaylistExtractionService {

    private final YtDlpExtractor extractor;

    /**
     * The factory gives this the extractor shared with the yt-dlp providers.
     */
    public YtDlpPlaylistExtractionService(final YtDlpExtractor extractor) {
        this.extractor = Objects.requireNonNull(extractor, "extractor");
    }

    public CompletionStage<MediaPlaylistResolution> extract(
            final MediaProviderId provider,
            final URI playlistUri,
            final int resultLimit) {

        return extractor.extractPlaylist(provider, playlistUri, resultLimit);
    }
}
