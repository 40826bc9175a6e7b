/*
 * Picks one thumbnail source for a track by trying options in a fixed order. Local-file tracks use
 * only a pool image chosen by their URI. Other tracks first try a YouTube still derived from the
 * source or from page URLs in the metadata, then an explicit thumbnail_uri, and last a pool image
 * keyed by id and URI. Malformed input at any step gives an empty result instead of throwing, so
 * the next option is tried.
 */
package com.jaldarel.musicplayermod.client.thumbnail;

import com.jaldarel.musicplayermod.core.domain.MediaSourceType;
import com.jaldarel.musicplayermod.core.domain.MediaTrack;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/** Resolves a track to one displayable thumbnail reference. */
final class ThumbnailReferenceResolver {
    private final LocalThumbnailPoolService localPool;

    ThumbnailReferenceResolver(LocalThumbnailPoolService localPool) {
        this.localPool = Objects.requireNonNull(localPool, "localPool");
    }

    Optional<ThumbnailReference> referenceFor(MediaTrack track) {
        var mediaTrack = Objects.requireNonNull(track, "track");
        if (mediaTrack.source().type() == MediaSourceType.LOCAL_FILE) {
            return localPool.selectFor(mediaTrack.source().uri().toString())
                    .<ThumbnailReference>map(ThumbnailReference.LocalFile::new);
        }
        var stableYoutubeThumbnail = stableYoutubeThumbnail(mediaTrack);
        if (stableYoutubeThumbnail.isPresent()) {
            return stableYoutubeThumbnail.map(ThumbnailReference.RemoteUri::new);
        }
        // Fall back to an explicit thumbnail URI from the track metadata.
        var remoteThumbnail = remoteThumbnail(mediaTrack.metadata().get("thumbnail_uri"));
        if (remoteThumbnail.isPresent()) {
            return remoteThumbnail;
        }
        return localPool.selectFor(mediaTrack.id() + "|" + mediaTrack.source().uri())
                .<ThumbnailReference>map(ThumbnailReference.LocalFile::new);
    }

    private static Optional<URI> stableYoutubeThumbnail(MediaTrack track) {
        if (track.source().type() == MediaSourceType.YOUTUBE) {
            return youtubeFallback(track.source().uri());
        }
        // Page URLs are tried in this order, and the first one that yields a valid video id wins.
        // A URL that parses but is not a YouTube page falls through to the next key.
        for (var metadataKey : List.of("canonical_uri", "webpage_url", "original_url")) {
            var pageUri = parseHttpUri(track.metadata().get(metadataKey));
            if (pageUri.isPresent()) {
                var derived = youtubeFallback(pageUri.get());
                if (derived.isPresent()) {
                    return derived;
                }
            }
        }
        return Optional.empty();
    }

    private static Optional<URI> parseHttpUri(String rawUri) {
        if (rawUri == null || rawUri.isBlank()) {
            return Optional.empty();
        }
        try {
            var uri = URI.create(rawUri.trim());
            var scheme = uri.getScheme();
            return scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))
                    ? Optional.of(uri) : Optional.empty();
        } catch (RuntimeException ignored) {
            return Optional.empty();
        }
    }

    private static Optional<ThumbnailReference> remoteThumbnail(String rawThumbnail) {
        if (rawThumbnail == null || rawThumbnail.isBlank()) {
            return Optional.empty();
        }
        try {
            return Optional.of(new ThumbnailReference.RemoteUri(URI.create(rawThumbnail.trim())));
        } catch (RuntimeException ignored) {
            return Optional.empty();
        }
    }

    private static Optional<URI> youtubeFallback(URI pageUri) {
        try {
            Objects.requireNonNull(pageUri, "pageUri");
            var host = Optional.ofNullable(pageUri.getHost()).orElse("").toLowerCase(Locale.ROOT);
            String videoId = null;
            if (host.equals("youtu.be") || host.endsWith(".youtu.be")) {
                var path = pageUri.getPath();
                if (path != null && path.length() > 1) {
                    // For youtu.be/ID/extra, the first path segment after the leading slash is the
                    // id.
                    videoId = path.substring(1).split("/", 2)[0];
                }
            } else if (host.equals("youtube.com") || host.endsWith(".youtube.com")) {
                var path = Optional.ofNullable(pageUri.getPath()).orElse("");
                if (path.equals("/watch")) {
                    var query = pageUri.getQuery();
                    if (query != null) {
                        for (var pair : query.split("&")) {
                            var pieces = pair.split("=", 2);
                            // Only the first v parameter is used: watch?v=abc123XYZ&t=5 gives
                            // abc123XYZ.
                            if (pieces.length == 2 && pieces[0].equals("v")) {
                                videoId = URLDecoder.decode(pieces[1], StandardCharsets.UTF_8);
                                break;
                            }
                        }
                    }
                } else if (path.startsWith("/shorts/") || path.startsWith("/embed/")) {
                    // Splitting /shorts/ID gives an empty first segment, so the id sits at index
                    // 2.
                    var segments = path.split("/");
                    if (segments.length >= 3) {
                        videoId = segments[2];
                    }
                }
            }
            // The id must be 6 to 64 letters, digits, underscores or hyphens. This also rejects
            // ids holding characters that would break the built URL.
            if (videoId == null || !videoId.matches("[A-Za-z0-9_-]{6,64}")) {
                return Optional.empty();
            }
            return Optional.of(URI.create("https://i.ytimg.com/vi/" + videoId + "/hqdefault.jpg"));
        } catch (RuntimeException ignored) {
            return Optional.empty();
        }
    }
}
