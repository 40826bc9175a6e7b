package com.jaldarel.musicplayermod.media.domain;

/**
 * Identifies the provider that resolved or searched a media input.
 */
public enum MediaProviderId {
    YOUTUBE("youtube", "YouTube"),
    SOUNDCLOUD("soundcloud", "SoundCloud"),
    BANDCAMP("bandcamp", "Bandcamp"),
    VIMEO("vimeo", "Vimeo"),
    TWITCH("twitch", "Twitch"),
    HTTP("http", "Direct link"),
    LOCAL_FILE("local_file", "Local file");

    private final String key;
    private final String displayName;

    MediaProviderId(String key, String displayName) {
        this.key = key;
        this.displayName = displayName;
    }

    /**
     * Stable lower-case identifier, stored as track metadata "provider".
     */
    public String key() {
        return key;
    }

    public String displayName() {
        return displayName;
    }
}
