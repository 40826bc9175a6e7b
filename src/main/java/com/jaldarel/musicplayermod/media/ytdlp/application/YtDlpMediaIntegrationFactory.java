/*
 * Builds the whole media discovery graph in one call. One file executor, one HTTP client and one
 * YtDlpExtractor are created first and shared by a registry of seven providers, which a
 * MediaDiscoveryService then wraps together with a shutdown hook that releases those shared
 * resources. The same extractor is also given to the playlist service, so shutting down the
 * discovery service stops the extractor that playlist extraction uses too.
 */
package com.jaldarel.musicplayermod.media.ytdlp.application;

import com.jaldarel.musicplayermod.core.domain.MediaSourceType;
import com.jaldarel.musicplayermod.media.application.MediaDiscoveryService;
import com.jaldarel.musicplayermod.media.application.MediaProviderRegistry;
import com.jaldarel.musicplayermod.media.domain.MediaProviderId;
import com.jaldarel.musicplayermod.media.provider.DirectHttpMediaProvider;
import com.jaldarel.musicplayermod.media.provider.LocalFileMediaProvider;
import com.jaldarel.musicplayermod.media.provider.OEmbedMediaProvider;
import com.jaldarel.musicplayermod.media.provider.PageUrlMediaProvider;
import com.jaldarel.musicplayermod.media.transport.JdkProviderHttpClient;
import com.jaldarel.musicplayermod.media.ytdlp.provider.YtDlpMediaProvider;

import java.net.URI;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Composition-root helper that wires local-file, API-cheap, yt-dlp, and direct-HTTP providers.
 */
public final class YtDlpMediaIntegrationFactory {

    /**
     * Not instantiable; the class only carries the static create method.
     */
    private YtDlpMediaIntegrationFactory() {
    }

    /**
     * Each call builds fresh executors, a fresh client and a fresh extractor, so two calls give
     * two independent graphs that must each be shut down.
     */
    public static YtDlpMediaIntegration create() {
        ExecutorService blockingFileExecutor = Executors.newVirtualThreadPerTaskExecutor();
        JdkProviderHttpClient httpClient = new JdkProviderHttpClient();
        YtDlpExtractor extractor = new YtDlpExtractor();

        MediaProviderRegistry registry = new MediaProviderRegistry();
        // File lookups run on a virtual-thread-per-task executor, so blocking file work does not
        // tie up platform threads.
        registry.register(new LocalFileMediaProvider(blockingFileExecutor));

        Set<String> youtubeHosts = Set.of("youtube.com", "youtu.be");
        // YouTube, SoundCloud and Vimeo each pair a yt-dlp provider with an oEmbed provider for
        // their own endpoint, and each passes the same host set to both, so outer and inner
        // providers match the same hosts; YouTube alone passes true as the third argument.
        registry.register(new YtDlpMediaProvider(
                MediaProviderId.YOUTUBE,
                youtubeHosts,
                true,
                new OEmbedMediaProvider(
                        MediaProviderId.YOUTUBE,
                        MediaSourceType.YOUTUBE,
                        youtubeHosts,
                        URI.create("https://www.youtube.com/oembed"),
                        httpClient),
                extractor));

        Set<String> soundCloudHosts = Set.of("soundcloud.com", "on.soundcloud.com");
        registry.register(new YtDlpMediaProvider(
                MediaProviderId.SOUNDCLOUD,
                soundCloudHosts,
                false,
                new OEmbedMediaProvider(
                        MediaProviderId.SOUNDCLOUD,
                        MediaSourceType.SOUNDCLOUD,
                        soundCloudHosts,
                        URI.create("https://soundcloud.com/oembed"),
                        httpClient),
                extractor));

        Set<String> vimeoHosts = Set.of("vimeo.com");
        registry.register(new YtDlpMediaProvider(
                MediaProviderId.VIMEO,
                vimeoHosts,
                false,
                new OEmbedMediaProvider(
                        MediaProviderId.VIMEO,
                        MediaSourceType.VIMEO,
                        vimeoHosts,
                        URI.create("https://vimeo.com/api/oembed.json"),
                        httpClient),
                extractor));

        // Bandcamp and Twitch get no oEmbed endpoint here and wrap a PageUrlMediaProvider instead.
        Set<String> bandcampHosts = Set.of("bandcamp.com");
        registry.register(new YtDlpMediaProvider(
                MediaProviderId.BANDCAMP,
                bandcampHosts,
                false,
                new PageUrlMediaProvider(MediaProviderId.BANDCAMP, MediaSourceType.BANDCAMP, bandcampHosts),
                extractor));

        Set<String> twitchHosts = Set.of("twitch.tv");
        registry.register(new YtDlpMediaProvider(
                MediaProviderId.TWITCH,
                twitchHosts,
                false,
                new PageUrlMediaProvider(MediaProviderId.TWITCH, MediaSourceType.TWITCH, twitchHosts),
                extractor));

        // Takes none of the shared resources, so the shutdown hook below has nothing of its own to
        // release.
        registry.register(new DirectHttpMediaProvider());

        // This second virtual-thread executor goes straight into the service; the hook below does
        // not shut it down.
        MediaDiscoveryService discoveryService = new MediaDiscoveryService(
                registry,
                Executors.newVirtualThreadPerTaskExecutor(),
                () -> {
                    // The hook stops exactly the three shared resources created at the top of
                    // create.
                    blockingFileExecutor.shutdown();
                    httpClient.close();
                    extractor.shutdown();
                });

        // The playlist service receives the same extractor instance as the yt-dlp providers.
        return new YtDlpMediaIntegration(
                discoveryService,
                new YtDlpPlaylistExtractionService(extractor));
    }
}
