package com.jaldarel.musicplayermod.media.transport;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.CompletionStage;

/**
 * Asynchronous HTTP GET for provider metadata calls. A transport failure fails the stage.
 */
public interface ProviderHttpClient {
    CompletionStage<ProviderHttpResponse> get(URI uri, Map<String, String> headers);
}
