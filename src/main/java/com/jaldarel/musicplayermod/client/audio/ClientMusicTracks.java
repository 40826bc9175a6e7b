package com.jaldarel.musicplayermod.client.audio;

import com.jaldarel.musicplayermod.core.domain.MediaSource;
import com.jaldarel.musicplayermod.core.domain.MediaTrack;

/**
 * Client-side canonical track fixtures used by development diagnostics.
 */
public final class ClientMusicTracks {
    private ClientMusicTracks() {
    }

    /**
     * Returns the bundled WAVE asset used to validate the playback backend.
     */
    public static MediaTrack bundledTestTrack() {
        // The source names namespace "jaldarel" and path "sounds/test.wav", so that
        // file must exist in the client resources under that namespace.
        return MediaTrack.builder(
                        MediaSource.gameResource("jaldarel", "sounds/test.wav"))
                .title("Phase 1 Test Audio")
                .artist("Minecraft Music Player")
                .build();
    }
}
