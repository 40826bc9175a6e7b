package com.jaldarel.musicplayermod.media.domain;

/**
 * Availability state that can be surfaced without exposing provider implementation details.
 */
public enum ProviderAvailability {
    AVAILABLE,
    /**
     * configurationRequired always pairs this state with a non-blank detail.
     */
    CONFIGURATION_REQUIRED,
    UNAVAILABLE
}
