/*
 * Two flags telling whether a provider resolves URLs and whether it answers text searches, with
 * constants for resolution alone and for resolution plus search.
 */
package com.jaldarel.musicplayermod.media.domain;

/**
 * Capabilities implemented by a provider.
 */
public record ProviderCapabilities(boolean supportsUrlResolution, boolean supportsTextSearch) {
    public static final ProviderCapabilities URL_RESOLUTION_ONLY =
            new ProviderCapabilities(true, false);

    public static final ProviderCapabilities URL_RESOLUTION_AND_SEARCH =
            new ProviderCapabilities(true, true);
}
