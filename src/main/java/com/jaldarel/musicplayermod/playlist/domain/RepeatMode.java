package com.jaldarel.musicplayermod.playlist.domain;

/**
 * How the queue continues after its last entry. The names are stored in SQLite, so they must not
 * be renamed.
 */
public enum RepeatMode {
    OFF,
    ALL,
    ONE
}
