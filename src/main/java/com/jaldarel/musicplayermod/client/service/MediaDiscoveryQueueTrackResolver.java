/*
 * Turns a queued track into one ready to play. It asks the media discovery service for a fresh
 * stream when the track comes from a hosted service, or when it is a direct stream that records a
 * canonical page. Other tracks pass through unchanged as already-completed stages. The same test
 * decides whether automatic retry after a playback failure is offered.
 */
package com.jaldarel.musicplayermod.client.service;

import com.jaldarel.musicplayermod.core.domain.MediaTrack;
import com.jaldarel.musicplayermod.media.application.MediaDiscoveryService;
import com.jaldarel.musicplayermod.media.domain.MediaResolution;
import com.jaldarel.musicplayermod.playlist.spi.QueueTrackResolver;

import java.net.URI;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

public final class MediaDiscoveryQueueTrackResolver implements QueueTrackResolver {
    private final MediaDiscoveryService mediaDiscoveryService;

    public MediaDiscoveryQueueTrackResolver(MediaDiscoveryService mediaDiscoveryService) {
        this.mediaDiscoveryService = Objects.requireNonNull(mediaDiscoveryService, "mediaDiscoveryService");
    }

    @Override
    public CompletionStage<MediaTrack> resolveForPlayback(MediaTrack queuedTrack) {
        MediaTrack track = Objects.requireNonNull(queuedTrack, "queuedTrack");
        if (!requiresFreshStream(track)) {
            return CompletableFuture.completedFuture(track);
        }
        // Fresh tracks are looked up by page URI rather than by their stored stream, and the track
        // of the returned MediaResolution replaces the queued one.
        return mediaDiscoveryService.resolveFresh(canonicalPageUri(track)).thenApply(MediaResolution::track);
    }

    @Override
    public CompletionStage<MediaTrack> resolveAfterPlaybackFailure(MediaTrack queuedTrack) {
        MediaTrack track = Objects.requireNonNull(queuedTrack, "queuedTrack");
        if (!requiresFreshStream(track)) {
            return CompletableFuture.completedFuture(track);
        }
        // Same lookup, but through the discovery service's failure path, for when an earlier
        // resolved stream failed to play.
        return mediaDiscoveryService.resolveAfterPlaybackFailure(canonicalPageUri(track))
                .thenApply(MediaResolution::track);
    }

    @Override
    public boolean supportsAutomaticRetry(MediaTrack queuedTrack) {
        return requiresFreshStream(Objects.requireNonNull(queuedTrack, "queuedTrack"));
    }

    private static boolean requiresFreshStream(MediaTrack track) {
        // Hosted services always need a fresh stream; a direct stream needs one only when its
        // metadata has canonical_uri. Game resources, local files, plain HTTP URLs and playlists
        // are played as stored.
        return switch (track.source().type()) {
            case YOUTUBE, SOUNDCLOUD, BANDCAMP, VIMEO, TWITCH -> true;
            case DIRECT_STREAM -> track.metadata().containsKey("canonical_uri");
            case GAME_RESOURCE, LOCAL_FILE, HTTP_URL, PLAYLIST -> false;
        };
    }

    private static URI canonicalPageUri(MediaTrack track) {
        String canonicalUri = track.metadata().get("canonical_uri");
        // A missing or blank canonical_uri falls back to the track's source URI.
        if (canonicalUri == null || canonicalUri.isBlank()) {
            return track.source().uri();
        }
        try {
            return URI.create(canonicalUri);
        } catch (IllegalArgumentException invalidUri) {
            throw new IllegalArgumentException("Track has an invalid canonical_uri metadata value", invalidUri);
        }
    }
}
