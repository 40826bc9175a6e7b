/*
 * Resolves page URLs on a configured set of host roots by asking one fixed oEmbed endpoint for
 * JSON metadata. supports accepts a URI only when its canonical host equals a root or is a
 * subdomain of one, and resolve requests nothing for other hosts. The page URL is sent as an
 * encoded query parameter, the response must have a 2xx status, and its string fields become a
 * track. The title, author as artist, selected metadata and an optional thumbnail are taken from
 * the response. Several providers share this class, distinguished by the id and source type passed
 * in.
 */
package com.jaldarel.musicplayermod.media.provider;

import com.jaldarel.musicplayermod.core.domain.MediaSource;
import com.jaldarel.musicplayermod.core.domain.MediaSourceType;
import com.jaldarel.musicplayermod.core.domain.MediaTrack;
import com.jaldarel.musicplayermod.media.domain.MediaProviderId;
import com.jaldarel.musicplayermod.media.domain.MediaResolution;
import com.jaldarel.musicplayermod.media.domain.ProviderCapabilities;
import com.jaldarel.musicplayermod.media.domain.ProviderStatus;
import com.jaldarel.musicplayermod.media.exception.MediaProviderException;
import com.jaldarel.musicplayermod.media.internal.JsonObjectStringFields;
import com.jaldarel.musicplayermod.media.internal.MediaUriSupport;
import com.jaldarel.musicplayermod.media.spi.MediaProvider;
import com.jaldarel.musicplayermod.media.transport.ProviderHttpClient;
import com.jaldarel.musicplayermod.media.transport.ProviderHttpResponse;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * Shared oEmbed metadata resolver for supported providers. Host roots are explicit allowlist roots,
 * so URL resolution cannot be abused to make arbitrary outbound HTTP requests.
 */
public final class OEmbedMediaProvider implements MediaProvider {
    /**
     * Inclusive bounds of accepted status codes, so 204 passes and 304 fails.
     */
    private static final int SUCCESS_MIN = 200;
    private static final int SUCCESS_MAX = 299;

    private final MediaProviderId id;
    private final MediaSourceType sourceType;
    private final Set<String> hostRoots;
    private final URI endpoint;
    private final ProviderHttpClient httpClient;

    public OEmbedMediaProvider(
            MediaProviderId id,
            MediaSourceType sourceType,
            Set<String> hostRoots,
            URI endpoint,
            ProviderHttpClient httpClient
    ) {
        this.id = Objects.requireNonNull(id, "id");
        this.sourceType = Objects.requireNonNull(sourceType, "sourceType");
        // Set.copyOf takes a snapshot of the roots and throws on null elements; hostMatches
        // lower-cases both sides, so roots may use any case.
        this.hostRoots = Set.copyOf(Objects.requireNonNull(hostRoots, "hostRoots"));
        if (this.hostRoots.isEmpty()) {
            throw new IllegalArgumentException("hostRoots must not be empty");
        }
        // The endpoint is canonicalized once here, so a non-HTTP(S) endpoint fails at
        // construction; oEmbedRequestUri later reads its raw query to choose a separator.
        this.endpoint = MediaUriSupport.canonicalHttpUri(endpoint);
        this.httpClient = Objects.requireNonNull(httpClient, "httpClient");
    }

    @Override
    public MediaProviderId id() {
        return id;
    }

    @Override
    public ProviderCapabilities capabilities() {
        return ProviderCapabilities.URL_RESOLUTION_ONLY;
    }

    @Override
    public ProviderStatus status() {
        return ProviderStatus.available(id);
    }

    @Override
    public boolean supports(URI uri) {
        if (uri == null) {
            return false;
        }
        // normalizedHost throws for non-HTTP(S), host-less or credential-bearing URIs; the catch
        // turns these into false, so a file URI is simply unsupported.
        try {
            final var host = MediaUriSupport.normalizedHost(uri);
            return hostRoots.stream().anyMatch(root -> MediaUriSupport.hostMatches(host, root));
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    @Override
    public CompletionStage<MediaResolution> resolve(URI uri) {
        final var canonical = MediaUriSupport.canonicalHttpUri(uri);
        // A non-HTTP(S) URI has already thrown synchronously above; an unsupported host returns a
        // failed future without sending any request.
        if (!supports(canonical)) {
            return CompletableFuture.failedFuture(new MediaProviderException(
                    id.displayName() + " does not support URI: " + uri
            ));
        }
        final var requestUri = oEmbedRequestUri(canonical);
        // No extra headers are sent. Exceptions thrown in toResolution complete the returned stage
        // exceptionally instead of escaping.
        return httpClient.get(requestUri, Map.of())
                .thenApply(response -> toResolution(canonical, response));
    }

    private MediaResolution toResolution(URI canonical, ProviderHttpResponse response) {
        if (response.statusCode() < SUCCESS_MIN || response.statusCode() > SUCCESS_MAX) {
            throw new MediaProviderException(
                    id.displayName() + " metadata request failed with HTTP " + response.statusCode()
            );
        }

        final var responseFields = JsonObjectStringFields.parse(response.body());
        // getOrDefault covers only a missing key; a title present but blank, such as "  ", is
        // replaced by the fallback below.
        String title = responseFields.getOrDefault("title", MediaUriSupport.fallbackTitle(canonical)).trim();
        if (title.isEmpty()) {
            title = MediaUriSupport.fallbackTitle(canonical);
        }
        // A missing author gives an empty artist string rather than null.
        String artist = responseFields.getOrDefault("author_name", "").trim();

        // Insertion order is kept, so provider and canonical_uri reach the builder first, followed
        // by any copied response fields.
        final var metadata = new LinkedHashMap<String, String>();
        metadata.put("provider", id.key());
        metadata.put("canonical_uri", canonical.toString());
        copyIfPresent(responseFields, metadata, "provider_name");
        copyIfPresent(responseFields, metadata, "type");
        copyIfPresent(responseFields, metadata, "author_url");

        // A thumbnail that is not a usable HTTP(S) URI is dropped rather than failing the
        // resolution, so MediaResolution's scheme check never throws for it.
        final var thumbnail = optionalHttpUri(responseFields.get("thumbnail_url"));
        thumbnail.ifPresent(value -> metadata.put("thumbnail_uri", value.toString()));

        final var builder = MediaTrack.builder(new MediaSource(canonical, sourceType))
                .title(title)
                .artist(artist);
        metadata.forEach(builder::metadata);
        return new MediaResolution(builder.build(), id, canonical, thumbnail, Instant.now());
    }

    private URI oEmbedRequestUri(URI canonical) {
        final var query = "url=" + URLEncoder.encode(canonical.toString(), StandardCharsets.UTF_8)
                + "&format=json";
        // An endpoint that already has a query, such as /oembed?maxwidth=1, gets "&" so its
        // existing parameters are kept.
        final var separator = endpoint.getRawQuery() == null ? "?" : "&";
        return URI.create(endpoint.toString() + separator + query);
    }

    private static void copyIfPresent(
            Map<String, String> source,
            Map<String, String> target,
            String key
    ) {
        final var value = source.get(key);
        // Blank values are skipped and kept ones are stored trimmed, so the metadata never holds
        // empty strings.
        if (value != null && !value.isBlank()) {
            target.put(key, value.trim());
        }
    }

    private static Optional<URI> optionalHttpUri(String rawValue) {
        if (rawValue == null || rawValue.isBlank()) {
            return Optional.empty();
        }
        try {
            // URI.create throws IllegalArgumentException on bad syntax, and canonicalHttpUri
            // throws for non-HTTP(S) schemes; both are RuntimeExceptions caught below.
            return Optional.of(MediaUriSupport.canonicalHttpUri(URI.create(rawValue)));
        } catch (RuntimeException ignored) {
            return Optional.empty();
        }
    }
}
