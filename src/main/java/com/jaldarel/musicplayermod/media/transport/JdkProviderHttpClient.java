/*
 * Sends provider HTTP GET requests through one shared java.net.http client and returns each status
 * code and body as a ProviderHttpResponse. Every request has fixed timeouts and default User-Agent
 * and Accept headers, which caller headers can override. close stops the client, and any request
 * still running is cancelled.
 */
package com.jaldarel.musicplayermod.media.transport;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletionStage;

/**
 * java.net.http client shared by the metadata providers and closed with the discovery service.
 */
public final class JdkProviderHttpClient implements ProviderHttpClient, AutoCloseable {
    /**
     * Separate limits: up to 8 s to connect, and 12 s for the whole request to get a response.
     */
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(8);
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(12);

    /**
     * NORMAL redirects follow every redirect except one from HTTPS to HTTP.
     */
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(CONNECT_TIMEOUT)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    @Override
    public CompletionStage<ProviderHttpResponse> get(URI uri, Map<String, String> headers) {
        HttpRequest.Builder request = HttpRequest.newBuilder(Objects.requireNonNull(uri, "uri"))
                .timeout(REQUEST_TIMEOUT)
                .header("User-Agent", "JaldaRel/1.21.1")
                .header("Accept", "application/json")
                .GET();
        // setHeader replaces the defaults set above, so a caller passing Accept: text/html gets
        // that instead of JSON.
        Objects.requireNonNull(headers, "headers").forEach(request::setHeader);
        // The body is read fully as a string, and any status code, including errors, is passed
        // through for the caller to check.
        return httpClient.sendAsync(request.build(), HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> new ProviderHttpResponse(response.statusCode(), response.body()));
    }

    /**
     * Requests still running are cancelled rather than awaited.
     */
    @Override
    public void close() {
        httpClient.shutdownNow();
    }
}
