/*
 * Turns a game-resource media source into a buffered stream read from the client's resource
 * manager. open checks the source type first, then the URI's scheme, host and path. It builds a
 * namespace/path resource location from the URI and fetches the manager again on each call rather
 * than caching it. Every failed check and every missing resource raises an AudioBackendException,
 * so the caller never receives a null stream.
 */
package com.jaldarel.musicplayermod.client.audio;

import com.jaldarel.musicplayermod.core.domain.MediaSource;
import com.jaldarel.musicplayermod.core.domain.MediaSourceType;
import com.jaldarel.musicplayermod.core.exception.AudioBackendException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

/**
 * Resolves {@code resource://namespace/path} to a current asset manager stream on each open request.
 */
public final class GameResourceAudioInputResolver implements AudioInputResolver {
    @Override
    public InputStream open(MediaSource source) throws IOException {
        if (source.type() != MediaSourceType.GAME_RESOURCE) {
            throw new AudioBackendException("Game resource resolver only supports GAME_RESOURCE sources");
        }
        URI uri = source.uri();
        if (!"resource".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getPath() == null) {
            throw new AudioBackendException("Invalid game resource URI: " + uri);
        }
        String namespace = uri.getHost();
        String path = uri.getPath().startsWith("/") ? uri.getPath().substring(1) : uri.getPath();
        if (path.isBlank()) {
            throw new AudioBackendException("Game resource URI must contain a path: " + uri);
        }
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath(namespace, path);
        Resource resource = Minecraft.getInstance().getResourceManager()
                .getResource(location)
                .orElseThrow(() -> new AudioBackendException("Audio resource was not found: " + location));
        // The caller owns the returned stream; JavaSoundAudioBackend keeps it as its raw input and
        // closes it in closeCurrentClip.
        return new BufferedInputStream(resource.open());
    }
}
