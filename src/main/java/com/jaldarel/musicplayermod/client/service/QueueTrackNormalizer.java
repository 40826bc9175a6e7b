/*
 * Turns a resolved track into the form stored in the queue. If the resolution came from a page
 * provider that sourceTypeFor maps and the track points at a direct stream, forPersistence
 * rebuilds the track around the resolution's canonical URI with that provider's source type and
 * flags it for stream extraction. Any other input passes through unchanged.
 */
package com.jaldarel.musicplayermod.client.service;

import com.jaldarel.musicplayermod.core.domain.MediaSource;
import com.jaldarel.musicplayermod.core.domain.MediaSourceType;
import com.jaldarel.musicplayermod.core.domain.MediaTrack;
import com.jaldarel.musicplayermod.media.domain.MediaProviderId;
import com.jaldarel.musicplayermod.media.domain.MediaResolution;

import java.util.Objects;

/**
 * Rewrites a direct-stream resolution from a known page provider so the persisted track keeps the
 * canonical page URI and is marked as requiring stream extraction. Other tracks are returned unchanged.
 */
public final class QueueTrackNormalizer {
    private QueueTrackNormalizer() {
    }

    public static MediaTrack forPersistence(MediaResolution resolution) {
        var mediaResolution = Objects.requireNonNull(resolution, "resolution");
        var track = mediaResolution.track();
        var canonicalSourceType = sourceTypeFor(mediaResolution.provider());
        // A null type means LOCAL_FILE or HTTP. A track whose source is already something other
        // than a direct stream is also left as it is.
        if (canonicalSourceType == null || track.source().type() != MediaSourceType.DIRECT_STREAM) {
            return track;
        }
        var builder = MediaTrack.builder(new MediaSource(mediaResolution.canonicalUri(), canonicalSourceType))
                .id(track.id())
                .title(track.title())
                .artist(track.artist())
                .metadata("canonical_uri", mediaResolution.canonicalUri().toString())
                .metadata("requires_stream_extraction", "true");
        track.duration().ifPresent(builder::duration);
        // The remaining metadata is copied, but the two reserved keys are skipped so the old
        // track's values for them are not carried over onto the ones set just above.
        track.metadata().forEach((key, value) -> {
            if (!"canonical_uri".equals(key) && !"requires_stream_extraction".equals(key)) {
                builder.metadata(key, value);
            }
        });
        return builder.build();
    }

    private static MediaSourceType sourceTypeFor(MediaProviderId provider) {
        return switch (Objects.requireNonNull(provider, "provider")) {
            case YOUTUBE -> MediaSourceType.YOUTUBE;
            case SOUNDCLOUD -> MediaSourceType.SOUNDCLOUD;
            case BANDCAMP -> MediaSourceType.BANDCAMP;
            case VIMEO -> MediaSourceType.VIMEO;
            case TWITCH -> MediaSourceType.TWITCH;
            // LOCAL_FILE/HTTP are never canonicalized.
            case LOCAL_FILE, HTTP -> null;
        };
    }
}
