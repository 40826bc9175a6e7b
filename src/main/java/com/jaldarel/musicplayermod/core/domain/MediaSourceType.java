/*
 * Categories that AudioCapabilities sets hold and that routing matches against a track's source.
 */
package com.jaldarel.musicplayermod.core.domain;

/**
 * Source categories for playable media.
 */
public enum MediaSourceType {
    GAME_RESOURCE,
    LOCAL_FILE,
    HTTP_URL,
    DIRECT_STREAM,
    YOUTUBE,
    SOUNDCLOUD,
    BANDCAMP,
    VIMEO,
    TWITCH,
    PLAYLIST
}
