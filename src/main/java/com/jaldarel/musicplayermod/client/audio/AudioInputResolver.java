/*
 * Functional contract that opens an input stream for a media source, allowed to fail with
 * IOException.
 */
package com.jaldarel.musicplayermod.client.audio;

import com.jaldarel.musicplayermod.core.domain.MediaSource;

import java.io.IOException;
import java.io.InputStream;

@FunctionalInterface
public interface AudioInputResolver {
    InputStream open(MediaSource source) throws IOException;
}
