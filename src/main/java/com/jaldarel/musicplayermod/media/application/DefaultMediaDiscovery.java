/*
 * Builds a ready-to-use MediaDiscoveryService holding a fixed set of providers: local files, three
 * hosts resolved through oEmbed endpoints, two hosts handled by page URL, and direct HTTP. The
 * file provider gets its own virtual-thread executor, and the oEmbed providers share one HTTP
 * client. Both are released only through the shutdown hook handed to the service, so the caller
 * owns them by owning the service. A second virtual-thread executor is given to the service for
 * its own commands.
 */
package com.jaldarel.musicplayermod.media.application;

import com.jaldarel.musicplayermod.core.domain.MediaSourceType;
import com.jaldarel.musicplayermod.media.domain.MediaProviderId;
import com.jaldarel.musicplayermod.media.provider.DirectHttpMediaProvider;
import com.jaldarel.musicplayermod.media.provider.LocalFileMediaProvider;
import com.jaldarel.musicplayermod.media.provider.OEmbedMediaProvider;
import com.jaldarel.musicplayermod.media.provider.PageUrlMediaProvider;
import com.jaldarel.musicplayermod.media.transport.JdkProviderHttpClient;

import java.net.URI;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Constructs the production discovery service and owns its shared networking resources. */
public final class DefaultMediaDiscovery {
  private DefaultMediaDiscovery() {}

  public static MediaDiscoveryService create() {
    ExecutorService fileExecutor = Executors.newVirtualThreadPerTaskExecutor();
    // One client is shared by all three oEmbed providers, so closing it once in the hook covers
    // every one of them.
    JdkProviderHttpClient httpClient = new JdkProviderHttpClient();
    MediaProviderRegistry registry = new MediaProviderRegistry();
    registry.register(new LocalFileMediaProvider(fileExecutor));
    registry.register(
        new OEmbedMediaProvider(
            MediaProviderId.YOUTUBE,
            MediaSourceType.YOUTUBE,
            Set.of("youtube.com", "youtu.be"),
            URI.create("https://www.youtube.com/oembed"),
            httpClient));
    registry.register(
        new OEmbedMediaProvider(
            MediaProviderId.SOUNDCLOUD,
            MediaSourceType.SOUNDCLOUD,
            Set.of("soundcloud.com", "on.soundcloud.com"),
            URI.create("https://soundcloud.com/oembed"),
            httpClient));
    registry.register(
        new OEmbedMediaProvider(
            MediaProviderId.VIMEO,
            MediaSourceType.VIMEO,
            Set.of("vimeo.com"),
            URI.create("https://vimeo.com/api/oembed.json"),
            httpClient));
    registry.register(
        new PageUrlMediaProvider(
            MediaProviderId.BANDCAMP, MediaSourceType.BANDCAMP, Set.of("bandcamp.com")));
    registry.register(
        new PageUrlMediaProvider(
            MediaProviderId.TWITCH, MediaSourceType.TWITCH, Set.of("twitch.tv")));
    registry.register(new DirectHttpMediaProvider());
    // The service runs this hook after its providers' shutdown stages complete, even if one fails;
    // the command executor passed here is shut by the service itself, not by the hook.
    return new MediaDiscoveryService(
        registry,
        Executors.newVirtualThreadPerTaskExecutor(),
        () -> {
          fileExecutor.shutdown();
          httpClient.close();
        });
  }
}
