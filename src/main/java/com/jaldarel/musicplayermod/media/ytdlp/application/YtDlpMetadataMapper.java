/*
 * Turns yt-dlp metadata maps into MediaResolution values of two shapes: a direct stream, whose
 * source is the extracted media URL with its request headers, and a page entry, whose source is
 * the public page and is flagged for later stream extraction. Playlist mapping runs pageEntry over
 * each raw entry up to a limit. Both shapes share helpers for title, artist, duration, thumbnail
 * and a common block of string metadata. URI strings read from the metadata go through
 * MediaUriSupport.canonicalHttpUri, and values that fail to parse count as absent.
 */
package com.jaldarel.musicplayermod.media.ytdlp.application;

import com.jaldarel.musicplayermod.core.domain.MediaSource;
import com.jaldarel.musicplayermod.core.domain.MediaSourceType;
import com.jaldarel.musicplayermod.core.domain.MediaTrack;
import com.jaldarel.musicplayermod.media.domain.MediaProviderId;
import com.jaldarel.musicplayermod.media.domain.MediaResolution;
import com.jaldarel.musicplayermod.media.exception.MediaProviderException;
import com.jaldarel.musicplayermod.media.internal.MediaUriSupport;
import com.jaldarel.musicplayermod.media.ytdlp.internal.YtDlpMetadataAccess;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Converts already-validated yt-dlp JSON fragments into immutable media models.
 */
final class YtDlpMetadataMapper {

    /**
     * Throws MediaProviderException when neither "url" nor "manifest_url" gives an HTTP URI; the
     * fallback title comes from the canonical public page, not from the stream.
     */
    MediaResolution directStream(
            final Map<String, Object> metadata,
            final MediaProviderId provider,
            final URI publicPageUri) {

        Objects.requireNonNull(metadata, "metadata");
        Objects.requireNonNull(provider, "provider");
        URI canonicalPage = MediaUriSupport.canonicalHttpUri(Objects.requireNonNull(publicPageUri, "publicPageUri"));
        // Each key is parsed in turn, so a "url" that is no HTTP URI still lets "manifest_url" in.
        URI streamUri = optionalHttpUri(firstText(metadata, "url")).orElseGet(() -> requiredHttpUri(
                firstText(metadata, "manifest_url"),
                "yt-dlp did not return an audio stream URL"));

        // The headers yt-dlp reports go into the MediaSource, so the stream is requested with
        // them.
        Map<String, String> requestHeaders = YtDlpMetadataAccess.stringMap(metadata, "http_headers");
        Map<String, String> trackMetadata = commonMetadata(metadata, provider, canonicalPage);
        // The LinkedHashMap puts these two keys after the common ones; "source_type" is the text
        // "yt-dlp" here, while the MediaSource itself is typed DIRECT_STREAM.
        trackMetadata.put("direct_stream_uri", streamUri.toString());
        trackMetadata.put("source_type", "yt-dlp");

        MediaTrack.Builder track = MediaTrack.builder(new MediaSource(
                        streamUri,
                        MediaSourceType.DIRECT_STREAM,
                        requestHeaders))
                .title(title(metadata, canonicalPage))
                .artist(artist(metadata));
        // Duration is set only when one is present and not negative.
        optionalDuration(metadata).ifPresent(track::duration);
        trackMetadata.forEach(track::metadata);
        Optional<URI> thumbnail = thumbnailUri(metadata);
        // The thumbnail is stored as a string in the track metadata and is also passed on its own
        // to MediaResolution.
        thumbnail.ifPresent(uri -> track.metadata("thumbnail_uri", uri.toString()));

        return new MediaResolution(
                track.build(),
                provider,
                canonicalPage,
                thumbnail,
                Instant.now());
    }

    /**
     * A missing page URL never fails here, because pageUri falls back to fallbackUri; it throws
     * only for null arguments or failures inside the helpers.
     */
    MediaResolution pageEntry(
            final Map<String, Object> metadata,
            final MediaProviderId provider,
            final URI fallbackUri) {

        Objects.requireNonNull(metadata, "metadata");
        Objects.requireNonNull(provider, "provider");
        URI canonicalPage = pageUri(
                metadata,
                provider,
                Objects.requireNonNull(fallbackUri, "fallbackUri"));
        MediaSourceType sourceType = sourceTypeFor(provider);
        Map<String, String> trackMetadata = commonMetadata(metadata, provider, canonicalPage);
        // Marks the source as a page URI that still needs stream extraction before it can be
        // played.
        trackMetadata.put("requires_stream_extraction", "true");

        MediaTrack.Builder track = MediaTrack.builder(new MediaSource(canonicalPage, sourceType))
                .title(title(metadata, canonicalPage))
                .artist(artist(metadata));
        optionalDuration(metadata).ifPresent(track::duration);
        trackMetadata.forEach(track::metadata);
        Optional<URI> thumbnail = thumbnailUri(metadata);
        thumbnail.ifPresent(uri -> track.metadata("thumbnail_uri", uri.toString()));

        return new MediaResolution(
                track.build(),
                provider,
                canonicalPage,
                thumbnail,
                Instant.now());
    }

    List<MediaResolution> playlistEntries(
            final Map<String, Object> metadata,
            final MediaProviderId provider,
            final URI playlistUri,
            final int limit) {

        List<Map<String, Object>> rawEntries = YtDlpMetadataAccess.objectList(metadata, "entries");
        List<MediaResolution> result = new ArrayList<>();
        for (Map<String, Object> rawEntry : rawEntries) {
            // The limit is checked before each mapping, so it caps successful results only. With
            // limit 2 and entries [bad, ok, ok, ok], the results come from the second and third
            // entries.
            if (result.size() >= limit) {
                break;
            }
            try {
                // An entry with no usable URL of its own takes the playlist URI as its page.
                result.add(pageEntry(rawEntry, provider, playlistUri));
            } catch (RuntimeException ignored) {
                // Skip playlist entries that cannot be mapped.
            }
        }
        // Throws only when there were raw entries and every one of them threw while being mapped;
        // an empty "entries" gives an empty list.
        if (result.isEmpty() && !rawEntries.isEmpty()) {
            throw new MediaProviderException("yt-dlp returned playlist entries but none had a usable public URL");
        }
        return List.copyOf(result);
    }

    /**
     * "title" wins over "playlist_title"; the result is empty when neither is present.
     */
    Optional<String> playlistTitle(final Map<String, Object> metadata) {
        return firstText(metadata, "title", "playlist_title");
    }

    /**
     * "provider" and "canonical_uri" are always set; each other key is copied only when text is
     * present, with "id" stored as "media_id". The insertion order is the order in which the
     * builder later receives them.
     */
    private static Map<String, String> commonMetadata(
            final Map<String, Object> metadata,
            final MediaProviderId provider,
            final URI canonicalPage) {

        Map<String, String> result = new LinkedHashMap<>();
        result.put("provider", provider.key());
        result.put("canonical_uri", canonicalPage.toString());
        copyText(metadata, result, "id", "media_id");
        copyText(metadata, result, "extractor", "extractor");
        copyText(metadata, result, "extractor_key", "extractor_key");
        copyText(metadata, result, "webpage_url", "webpage_url");
        copyText(metadata, result, "live_status", "live_status");
        copyText(metadata, result, "upload_date", "upload_date");
        copyText(metadata, result, "channel", "channel");
        copyText(metadata, result, "uploader", "uploader");
        return result;
    }

    private static void copyText(
            final Map<String, Object> source,
            final Map<String, String> destination,
            final String sourceKey,
            final String destinationKey) {

        YtDlpMetadataAccess.text(source, sourceKey)
                .ifPresent(value -> destination.put(destinationKey, value));
    }

    /**
     * Tries "title", then "fulltitle", then "playlist_title", and only then derives a title from
     * the fallback URI.
     */
    private static String title(final Map<String, Object> metadata, final URI fallback) {
        return firstText(metadata, "title", "fulltitle", "playlist_title")
                .orElseGet(() -> MediaUriSupport.fallbackTitle(fallback));
    }

    private static String artist(final Map<String, Object> metadata) {
        // Gives an empty string rather than an absent value when no name key is present.
        return firstText(metadata, "artist", "uploader", "channel", "creator").orElse("");
    }

    private static Optional<Duration> optionalDuration(final Map<String, Object> metadata) {
        return YtDlpMetadataAccess.decimal(metadata, "duration")
                .filter(value -> value.signum() >= 0)
                .flatMap(YtDlpMetadataMapper::toDuration);
    }

    /**
     * For 212.3456 seconds, moving the point gives 212345.6, and HALF_UP rounding gives 212346 ms.
     */
    private static Optional<Duration> toDuration(final BigDecimal seconds) {
        try {
            BigDecimal milliseconds = seconds.movePointRight(3)
                    .setScale(0, RoundingMode.HALF_UP);
            // Values above Long.MAX_VALUE milliseconds give no duration instead of overflowing;
            // any ArithmeticException does the same.
            if (milliseconds.compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) > 0) {
                return Optional.empty();
            }
            return Optional.of(Duration.ofMillis(milliseconds.longValueExact()));
        } catch (ArithmeticException exception) {
            return Optional.empty();
        }
    }

    private static URI pageUri(
            final Map<String, Object> metadata,
            final MediaProviderId provider,
            final URI fallbackUri) {

        // "webpage_url" is preferred, then "original_url", then "url"; a present but unparseable
        // value falls through to the next key.
        for (String key : List.of("webpage_url", "original_url", "url")) {
            Optional<String> candidate = YtDlpMetadataAccess.text(metadata, key);
            if (candidate.isPresent()) {
                Optional<URI> parsed = optionalHttpUri(candidate);
                if (parsed.isPresent()) {
                    return parsed.get();
                }
            }
        }

        Optional<String> id = YtDlpMetadataAccess.text(metadata, "id");
        if (id.isPresent() && provider == MediaProviderId.YOUTUBE) {
            return URI.create("https://www.youtube.com/watch?v=" + id.get());
        }
        return MediaUriSupport.canonicalHttpUri(fallbackUri);
    }

    private static Optional<URI> thumbnailUri(final Map<String, Object> metadata) {
        Optional<URI> direct = optionalHttpUri(firstText(metadata, "thumbnail"));
        if (direct.isPresent()) {
            return direct;
        }

        List<Map<String, Object>> candidates = YtDlpMetadataAccess.objectList(metadata, "thumbnails");
        // The "thumbnails" list is scanned from last to first, and the first entry with a usable
        // HTTP "url" is returned.
        for (int index = candidates.size() - 1; index >= 0; index--) {
            Optional<URI> candidate = optionalHttpUri(YtDlpMetadataAccess.text(candidates.get(index), "url"));
            if (candidate.isPresent()) {
                return candidate;
            }
        }
        return Optional.empty();
    }

    /**
     * Returns the first key for which YtDlpMetadataAccess.text yields a value and ignores the
     * later keys.
     */
    private static Optional<String> firstText(
            final Map<String, Object> metadata,
            final String... keys) {

        for (String key : keys) {
            Optional<String> value = YtDlpMetadataAccess.text(metadata, key);
            if (value.isPresent()) {
                return value;
            }
        }
        return Optional.empty();
    }

    private static URI requiredHttpUri(final Optional<String> value, final String message) {
        return optionalHttpUri(value).orElseThrow(() -> new MediaProviderException(message));
    }

    private static Optional<URI> optionalHttpUri(final Optional<String> value) {
        return value.flatMap(YtDlpMetadataMapper::optionalHttpUri);
    }

    private static Optional<URI> optionalHttpUri(final String rawValue) {
        // A null or blank value counts as absent without trying to parse it.
        if (rawValue == null || rawValue.isBlank()) {
            return Optional.empty();
        }
        try {
            // Any RuntimeException from parsing or canonicalization turns into an empty result, so
            // malformed values read as missing.
            return Optional.of(MediaUriSupport.canonicalHttpUri(URI.create(rawValue)));
        } catch (RuntimeException ignored) {
            return Optional.empty();
        }
    }

    private static MediaSourceType sourceTypeFor(final MediaProviderId provider) {
        // Because the switch has no default, adding a MediaProviderId constant without a case here
        // is a compile error.
        return switch (provider) {
            case YOUTUBE -> MediaSourceType.YOUTUBE;
            case SOUNDCLOUD -> MediaSourceType.SOUNDCLOUD;
            case BANDCAMP -> MediaSourceType.BANDCAMP;
            case VIMEO -> MediaSourceType.VIMEO;
            case TWITCH -> MediaSourceType.TWITCH;
            case HTTP -> MediaSourceType.HTTP_URL;
            case LOCAL_FILE -> MediaSourceType.LOCAL_FILE;
        };
    }
}
