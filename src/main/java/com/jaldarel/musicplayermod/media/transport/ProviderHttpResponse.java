package com.jaldarel.musicplayermod.media.transport;

import java.util.Objects;

/**
 * Status code and text body of a provider HTTP response.
 */
public record ProviderHttpResponse(int statusCode, String body) {
    public ProviderHttpResponse {
        body = Objects.requireNonNull(body, "body");
    }
}
