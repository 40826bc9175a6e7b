/*
 * Builds, hands out and tears down the client's music-player services as one set of static
 * singletons guarded by the class lock. initialize wires the audio engine, the settings and
 * adaptive-audio services, the overlay, the persistent storage and the queue, and starts restoring
 * the saved queue. onClientTick runs each game tick: it copies the services it needs under the
 * lock, then drives world-exit handling, adaptive audio, the environmental DSP profile, volume,
 * pause handling and the overlay outside the lock. shutdown detaches every service at once and
 * returns a stage that finishes the asynchronous teardown in a fixed order, ending with the
 * player.
 */
package com.jaldarel.musicplayermod.client.service;

import com.jaldarel.musicplayermod.JaldaRel;
import com.jaldarel.musicplayermod.audio.ffmpeg.FfmpegExecutableResolver;
import com.jaldarel.musicplayermod.audio.ffmpeg.FfmpegJavaSoundAudioBackendFactory;
import com.jaldarel.musicplayermod.client.adaptiveaudio.AdaptiveAudioController;
import com.jaldarel.musicplayermod.client.adaptiveaudio.AdaptiveAudioSettingsService;
import com.jaldarel.musicplayermod.client.adaptiveaudio.AdaptiveAudioSettingsStore;
import com.jaldarel.musicplayermod.client.adaptiveaudio.AdaptiveEnvironmentTracker;
import com.jaldarel.musicplayermod.client.audio.AudioSettingsService;
import com.jaldarel.musicplayermod.client.audio.AudioSettingsStore;
import com.jaldarel.musicplayermod.client.audio.GameResourceAudioInputResolver;
import com.jaldarel.musicplayermod.client.audio.JavaSoundAudioBackendFactory;
import com.jaldarel.musicplayermod.client.audio.PlaybackLifecycleCoordinator;
import com.jaldarel.musicplayermod.client.audio.PlayerServiceLifecyclePlaybackController;
import com.jaldarel.musicplayermod.client.audio.VanillaMusicSuppressionService;
import com.jaldarel.musicplayermod.client.library.LocalMusicFolderService;
import com.jaldarel.musicplayermod.client.miniplayer.MiniPlayerConfigService;
import com.jaldarel.musicplayermod.client.miniplayer.MiniPlayerConfigStore;
import com.jaldarel.musicplayermod.client.overlay.NowPlayingOverlayController;
import com.jaldarel.musicplayermod.client.overlay.OverlayConfigService;
import com.jaldarel.musicplayermod.client.overlay.OverlayConfigStore;
import com.jaldarel.musicplayermod.client.thumbnail.ThumbnailService;
import com.jaldarel.musicplayermod.core.application.AudioBackendRegistry;
import com.jaldarel.musicplayermod.core.application.DefaultAudioEngine;
import com.jaldarel.musicplayermod.core.application.PlayerService;
import com.jaldarel.musicplayermod.core.application.RoutingAudioBackend;
import com.jaldarel.musicplayermod.core.domain.AudioDspProfile;
import com.jaldarel.musicplayermod.core.domain.PlaybackState;
import com.jaldarel.musicplayermod.core.spi.AudioBackend;
import com.jaldarel.musicplayermod.media.application.MediaDiscoveryService;
import com.jaldarel.musicplayermod.media.ytdlp.application.YtDlpMediaIntegration;
import com.jaldarel.musicplayermod.media.ytdlp.application.YtDlpMediaIntegrationFactory;
import com.jaldarel.musicplayermod.media.ytdlp.application.YtDlpPlaylistExtractionService;
import com.jaldarel.musicplayermod.playlist.application.PlaylistService;
import com.jaldarel.musicplayermod.playlist.application.QueuePlaybackService;
import com.jaldarel.musicplayermod.storage.sqlite.SqliteStorage;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import net.minecraft.client.Minecraft;

/** Owns the client runtime service graph for playback features. */
public final class MusicPlayerClientServices {
	private static PlayerService playerService;
	private static PlaylistService playlistService;
	private static QueuePlaybackService queuePlaybackService;
	private static SqliteStorage sqliteStorage;
	private static MediaDiscoveryService mediaDiscoveryService;
	private static YtDlpMediaIntegration mediaIntegration;
	private static LocalMusicFolderService localMusicFolderService;
	private static AudioSettingsService audioSettingsService;
	private static AdaptiveAudioController adaptiveAudioController;
	private static AdaptiveEnvironmentTracker adaptiveEnvironmentTracker;
	private static PlaybackLifecycleCoordinator playbackLifecycleCoordinator;
	private static VanillaMusicSuppressionService vanillaMusicSuppressionService;
	private static NowPlayingOverlayController nowPlayingOverlayController;
	private static OverlayConfigService overlayConfigService;
	private static MiniPlayerConfigService miniPlayerConfigService;
	private static InGameMusicControls inGameMusicControls;
	private static ThumbnailService thumbnailService;
	/**
	 * True once a tick has seen a loaded level. observeWorldBoundary uses it to report a world
	 * exit once, on the first tick without a level. shutdown clears it.
	 */
	private static boolean worldWasLoaded;
	/**
	 * The DSP profile last sent to the player, so a profile is only re-sent when it changes. Reset
	 * to NEUTRAL on shutdown and after a failed apply.
	 */
	private static AudioDspProfile lastAppliedDspProfile = AudioDspProfile.NEUTRAL;

	private MusicPlayerClientServices() {
	}

	/**
	 * Checks only the player and the adaptive controller. Accessors use requireInitialized, which
	 * checks the player, playlist and queue services instead.
	 */
	public static synchronized boolean isInitialized() {
		return playerService != null && adaptiveAudioController != null;
	}

	public static synchronized void initialize() {
		// Makes repeated calls no-ops while services exist. A call after shutdown builds a
		// completely new graph.
		if (playerService != null) {
			return;
		}
		AudioBackendRegistry registry = new AudioBackendRegistry();
		registry.register(new JavaSoundAudioBackendFactory(new GameResourceAudioInputResolver()));
		registry.register(new FfmpegJavaSoundAudioBackendFactory(FfmpegExecutableResolver.systemDefault()));
		// Each backend is created from its factory by ID, so both factories must be registered
		// before these two create calls.
		AudioBackend resourceBackend = registry.create(JavaSoundAudioBackendFactory.BACKEND_ID);
		AudioBackend ffmpegBackend = registry.create(FfmpegJavaSoundAudioBackendFactory.BACKEND_ID);
		// The routing backend gets the resource backend first and the ffmpeg backend second.
		DefaultAudioEngine audioEngine = new DefaultAudioEngine(new RoutingAudioBackend(List.of(resourceBackend, ffmpegBackend)));
		playerService = new PlayerService(audioEngine);
		// Built before the audio settings service, which reads its outputMultiplier through a
		// method reference.
		adaptiveAudioController = new AdaptiveAudioController(new AdaptiveAudioSettingsService(
				new AdaptiveAudioSettingsStore(adaptiveAudioSettingsPath())));
		adaptiveEnvironmentTracker = new AdaptiveEnvironmentTracker();
		audioSettingsService = new AudioSettingsService(
				playerService,
				new AudioSettingsStore(audioSettingsPath()),
				adaptiveAudioController::outputMultiplier);
		playbackLifecycleCoordinator = new PlaybackLifecycleCoordinator(
				new PlayerServiceLifecyclePlaybackController(playerService),
				audioSettingsService::settings);
		vanillaMusicSuppressionService = new VanillaMusicSuppressionService(
				Minecraft.getInstance(),
				playerService,
				() -> audioSettingsService.settings().suppressVanillaMusicWhilePlaying());
		// Registered so that any settings change makes suppression re-evaluate at once instead of
		// waiting for a tick.
		audioSettingsService.addListener(vanillaMusicSuppressionService::refresh);
		// Runs only after the listener above is attached and the suppression service exists.
		audioSettingsService.initializeRuntimeVolume(Minecraft.getInstance());
		overlayConfigService = new OverlayConfigService(new OverlayConfigStore(overlaySettingsPath()));
		miniPlayerConfigService = new MiniPlayerConfigService(new MiniPlayerConfigStore(miniPlayerSettingsPath()));
		nowPlayingOverlayController = new NowPlayingOverlayController(
				playerService,
				() -> overlayConfigService.config().animationsEnabled());
		mediaIntegration = YtDlpMediaIntegrationFactory.create();
		mediaDiscoveryService = mediaIntegration.discoveryService();
		// Opens the database before the playlist and queue services, which take its playlist and
		// queue-state stores.
		sqliteStorage = SqliteStorage.open(databasePath());
		localMusicFolderService = new LocalMusicFolderService(localMusicFolderPath());
		thumbnailService = new ThumbnailService(localThumbnailDirectory());
		// Called once here, before the service is handed to any caller.
		thumbnailService.initialize();
		playlistService = new PlaylistService(sqliteStorage.playlists());
		// The queue service and the in-game controls each get their own resolver, both wrapping
		// the same discovery service.
		queuePlaybackService = new QueuePlaybackService(playerService, sqliteStorage.queueState(),
				new MediaDiscoveryQueueTrackResolver(mediaDiscoveryService));
		inGameMusicControls = new InGameMusicControls(
				playerService,
				queuePlaybackService,
				new MediaDiscoveryQueueTrackResolver(mediaDiscoveryService));
		// Restoration is asynchronous, so initialize returns before the queue is restored. A
		// failure is only logged as a warning and leaves the services usable.
		queuePlaybackService.restoreFromPersistence()
				.exceptionally(failure -> {
					JaldaRel.LOGGER.warn("Unable to restore Minecraft Music Player persistent state", failure);
					return null;
				});
	}

	/**
	 * Copies the service references under the lock, then calls them without holding it, so a slow
	 * service never blocks accessors. If settings or the lifecycle coordinator is null, nothing
	 * runs; that covers the time before initialize and after shutdown.
	 */
	public static void onClientTick(Minecraft minecraft) {
		Objects.requireNonNull(minecraft, "minecraft");
		final AudioSettingsService settings;
		final AdaptiveAudioController adaptiveAudio;
		final PlaybackLifecycleCoordinator lifecycle;
		final NowPlayingOverlayController overlayController;
		final AdaptiveEnvironmentTracker environmentTracker;
		synchronized (MusicPlayerClientServices.class) {
			settings = audioSettingsService;
			adaptiveAudio = adaptiveAudioController;
			lifecycle = playbackLifecycleCoordinator;
			overlayController = nowPlayingOverlayController;
			environmentTracker = adaptiveEnvironmentTracker;
		}
		if (settings == null || lifecycle == null) {
			return;
		}
		// Checked before the adaptive and lifecycle ticks, so the stop, resets and overlay hiding
		// from a world exit happen first in that tick.
		boolean leftWorld = observeWorldBoundary(minecraft);
		if (leftWorld) {
			stopForWorldExit();
		}
		// The tracker feeds the current environment into the controller before the controller
		// advances its own state.
		if (adaptiveAudio != null && environmentTracker != null) {
			environmentTracker.onClientTick(minecraft, adaptiveAudio);
		}
		if (adaptiveAudio != null) {
			adaptiveAudio.onClientTick();
			// Runs after the controller's tick, so the profile sent to the player reflects this
			// tick's environment.
			synchronizeEnvironmentDsp(adaptiveAudio);
		}
		settings.onClientTick(minecraft);
		// True only with a loaded level, an integrated server and the game paused. A paused menu
		// in multiplayer, where the world keeps running, leaves it false.
		boolean trueSingleplayerPause = minecraft.level != null && minecraft.hasSingleplayerServer() && minecraft.isPaused();
		lifecycle.onClientTick(minecraft.isWindowActive(), trueSingleplayerPause);
		if (overlayController != null) {
			overlayController.onClientTick();
		}
	}

	/**
	 * Each accessor holds the class lock and throws IllegalStateException if the core services are
	 * missing, for example after shutdown.
	 */
	public static synchronized PlayerService playerService() {
		requireInitialized();
		return playerService;
	}

	public static synchronized PlaylistService playlistService() {
		requireInitialized();
		return playlistService;
	}

	public static synchronized QueuePlaybackService queuePlaybackService() {
		requireInitialized();
		return queuePlaybackService;
	}

	public static synchronized ThumbnailService thumbnailService() {
		requireInitialized();
		if (thumbnailService == null) {
			throw new IllegalStateException("Thumbnail service has not been initialized");
		}
		return thumbnailService;
	}

	public static synchronized AudioSettingsService audioSettingsService() {
		requireInitialized();
		if (audioSettingsService == null) {
			throw new IllegalStateException("Audio settings service has not been initialized");
		}
		return audioSettingsService;
	}

	public static synchronized AdaptiveAudioController adaptiveAudioController() {
		requireInitialized();
		if (adaptiveAudioController == null) {
			throw new IllegalStateException("Adaptive audio controller has not been initialized");
		}
		return adaptiveAudioController;
	}

	public static synchronized NowPlayingOverlayController nowPlayingOverlayController() {
		requireInitialized();
		if (nowPlayingOverlayController == null) {
			throw new IllegalStateException("Now Playing overlay controller has not been initialized");
		}
		return nowPlayingOverlayController;
	}

	public static synchronized OverlayConfigService overlayConfigService() {
		requireInitialized();
		if (overlayConfigService == null) {
			throw new IllegalStateException("Overlay config service has not been initialized");
		}
		return overlayConfigService;
	}

	public static synchronized MiniPlayerConfigService miniPlayerConfigService() {
		requireInitialized();
		if (miniPlayerConfigService == null) {
			throw new IllegalStateException("Mini Player config service has not been initialized");
		}
		return miniPlayerConfigService;
	}

	public static synchronized InGameMusicControls inGameMusicControls() {
		requireInitialized();
		if (inGameMusicControls == null) {
			throw new IllegalStateException("In-game Music Player controls have not been initialized");
		}
		return inGameMusicControls;
	}

	public static synchronized MediaDiscoveryService mediaDiscoveryService() {
		requireInitialized();
		if (mediaDiscoveryService == null) {
			throw new IllegalStateException("Media discovery service has not been initialized");
		}
		return mediaDiscoveryService;
	}

	public static synchronized LocalMusicFolderService localMusicFolderService() {
		requireInitialized();
		if (localMusicFolderService == null) {
			throw new IllegalStateException("Local music folder service has not been initialized");
		}
		return localMusicFolderService;
	}

	/**
	 * Not cached. Each call asks the current media integration for its extraction service.
	 */
	public static synchronized YtDlpPlaylistExtractionService playlistExtractionService() {
		requireInitialized();
		if (mediaIntegration == null) {
			throw new IllegalStateException("yt-dlp media integration has not been initialized");
		}
		return mediaIntegration.playlistExtractionService();
	}

	/**
	 * Copies every service into locals and nulls all the fields within one synchronized call. From
	 * then on accessors throw and the tick does nothing. After that, the tick-driven parts are
	 * closed synchronously and the asynchronous shutdowns are chained.
	 */
	public static synchronized CompletionStage<Void> shutdown() {
		if (playerService == null) {
			return CompletableFuture.completedFuture(null);
		}
		PlayerService activePlayerService = playerService;
		PlaylistService activePlaylistService = playlistService;
		QueuePlaybackService activeQueuePlaybackService = queuePlaybackService;
		SqliteStorage activeSqliteStorage = sqliteStorage;
		MediaDiscoveryService activeMediaDiscoveryService = mediaDiscoveryService;
		YtDlpMediaIntegration activeMediaIntegration = mediaIntegration;
		LocalMusicFolderService activeLocalMusicFolderService = localMusicFolderService;
		AudioSettingsService activeAudioSettingsService = audioSettingsService;
		AdaptiveAudioController activeAdaptiveAudioController = adaptiveAudioController;
		AdaptiveEnvironmentTracker activeAdaptiveEnvironmentTracker = adaptiveEnvironmentTracker;
		PlaybackLifecycleCoordinator activePlaybackLifecycleCoordinator = playbackLifecycleCoordinator;
		VanillaMusicSuppressionService activeVanillaMusicSuppressionService = vanillaMusicSuppressionService;
		NowPlayingOverlayController activeNowPlayingOverlayController = nowPlayingOverlayController;
		OverlayConfigService activeOverlayConfigService = overlayConfigService;
		MiniPlayerConfigService activeMiniPlayerConfigService = miniPlayerConfigService;
		InGameMusicControls activeInGameMusicControls = inGameMusicControls;
		ThumbnailService activeThumbnailService = thumbnailService;
		playerService = null;
		playlistService = null;
		queuePlaybackService = null;
		sqliteStorage = null;
		mediaDiscoveryService = null;
		mediaIntegration = null;
		localMusicFolderService = null;
		audioSettingsService = null;
		adaptiveAudioController = null;
		adaptiveEnvironmentTracker = null;
		playbackLifecycleCoordinator = null;
		vanillaMusicSuppressionService = null;
		nowPlayingOverlayController = null;
		overlayConfigService = null;
		miniPlayerConfigService = null;
		inGameMusicControls = null;
		thumbnailService = null;
		// Also resets the tick and DSP state, so a later initialize starts as if no world had been
		// loaded.
		worldWasLoaded = false;
		lastAppliedDspProfile = AudioDspProfile.NEUTRAL;
		// These closes run on the calling thread before any asynchronous stage, so tick-driven
		// components stop before persistence shuts down.
		if (activeInGameMusicControls != null) {
			activeInGameMusicControls.clearTransientRoute();
		}
		if (activeAdaptiveEnvironmentTracker != null) {
			activeAdaptiveEnvironmentTracker.reset();
		}
		if (activePlaybackLifecycleCoordinator != null) {
			activePlaybackLifecycleCoordinator.close();
		}
		if (activeVanillaMusicSuppressionService != null) {
			activeVanillaMusicSuppressionService.close();
		}
		if (activeNowPlayingOverlayController != null) {
			activeNowPlayingOverlayController.close();
		}
		// The four settings saves start right away and may run at the same time. A failed save is
		// logged and turned into a normal completion, so it never blocks later steps.
		CompletionStage<Void> overlayShutdown = activeOverlayConfigService == null
				? CompletableFuture.completedFuture(null)
				: activeOverlayConfigService.shutdown().exceptionally(failure -> {
					JaldaRel.LOGGER.warn("Unable to persist Minecraft Music Player overlay settings", failure);
					return null;
				});
		CompletionStage<Void> miniPlayerShutdown = activeMiniPlayerConfigService == null
				? CompletableFuture.completedFuture(null)
				: activeMiniPlayerConfigService.shutdown().exceptionally(failure -> {
					JaldaRel.LOGGER.warn("Unable to persist Minecraft Music Player Mini Player settings", failure);
					return null;
				});
		CompletionStage<Void> settingsShutdown = activeAudioSettingsService == null
				? CompletableFuture.completedFuture(null)
				: activeAudioSettingsService.shutdown().exceptionally(failure -> {
					JaldaRel.LOGGER.warn("Unable to persist Minecraft Music Player audio settings", failure);
					return null;
				});
		CompletionStage<Void> adaptiveAudioShutdown = activeAdaptiveAudioController == null
				? CompletableFuture.completedFuture(null)
				: activeAdaptiveAudioController.shutdown().exceptionally(failure -> {
					JaldaRel.LOGGER.warn("Unable to persist Minecraft Music Player adaptive audio settings", failure);
					return null;
				});
		// Shutting down the integration is preferred. The discovery service is shut down directly
		// only when no integration was captured.
		CompletionStage<Void> discoveryShutdown = activeMediaIntegration != null
				? activeMediaIntegration.shutdown()
				: activeMediaDiscoveryService == null
						? CompletableFuture.completedFuture(null)
						: activeMediaDiscoveryService.shutdown();
		CompletionStage<Void> localFolderShutdown = activeLocalMusicFolderService == null
				? CompletableFuture.completedFuture(null)
				: activeLocalMusicFolderService.shutdown();
		// Runs close on the common fork-join pool, so the thumbnail close starts now and runs in
		// parallel with the stages above.
		CompletionStage<Void> thumbnailShutdown = CompletableFuture.runAsync(() -> {
			if (activeThumbnailService != null) {
				activeThumbnailService.close();
			}
		});
		// The chain waits for each stage in turn. The queue, playlist, storage and player
		// shutdowns are called only inside their thenCompose steps, so storage closes after the
		// queue and playlists are done, and the player closes last. An exceptional completion of
		// an earlier stage skips the remaining steps, and the returned stage then completes
		// exceptionally.
		return overlayShutdown
				.thenCompose(ignored -> miniPlayerShutdown)
				.thenCompose(ignored -> settingsShutdown)
				.thenCompose(ignored -> adaptiveAudioShutdown)
				.thenCompose(ignored -> discoveryShutdown)
				.thenCompose(ignored -> localFolderShutdown)
				.thenCompose(ignored -> thumbnailShutdown)
				.thenCompose(ignored -> Objects.requireNonNull(activeQueuePlaybackService).shutdown())
				.thenCompose(ignored -> Objects.requireNonNull(activePlaylistService).shutdown())
				.thenCompose(ignored -> activeSqliteStorage == null
						? CompletableFuture.completedFuture(null)
						: activeSqliteStorage.shutdown())
				.thenCompose(ignored -> Objects.requireNonNull(activePlayerService).shutdown());
	}

	/**
	 * Reports a transition, not a state. For ticks with level present, present, null, null, it
	 * returns false, false, true, false. Before any world has loaded it stays false.
	 */
	private static synchronized boolean observeWorldBoundary(Minecraft minecraft) {
		boolean inWorld = minecraft.level != null;
		if (inWorld) {
			worldWasLoaded = true;
			return false;
		}
		if (!worldWasLoaded) {
			return false;
		}
		worldWasLoaded = false;
		return true;
	}

	/**
	 * Copies the references under the lock, then stops the lifecycle, resets adaptive audio and
	 * pushes its profile, resets the tracker, clears the transient route, hides the overlay and
	 * restores vanilla music, all outside the lock.
	 */
	private static void stopForWorldExit() {
		final PlayerService activePlayer;
		final PlaybackLifecycleCoordinator lifecycle;
		final VanillaMusicSuppressionService suppression;
		final NowPlayingOverlayController overlay;
		final InGameMusicControls controls;
		final AdaptiveAudioController adaptiveAudio;
		final AdaptiveEnvironmentTracker environmentTracker;
		synchronized (MusicPlayerClientServices.class) {
			activePlayer = playerService;
			lifecycle = playbackLifecycleCoordinator;
			suppression = vanillaMusicSuppressionService;
			overlay = nowPlayingOverlayController;
			controls = inGameMusicControls;
			adaptiveAudio = adaptiveAudioController;
			environmentTracker = adaptiveEnvironmentTracker;
		}
		if (lifecycle != null) {
			lifecycle.onWorldExit();
		}
		if (adaptiveAudio != null) {
			adaptiveAudio.resetTransientState();
			// Pushes the reset controller's profile right away instead of waiting for the next
			// tick.
			synchronizeEnvironmentDsp(adaptiveAudio);
		}
		if (environmentTracker != null) {
			environmentTracker.reset();
		}
		if (controls != null) {
			controls.clearTransientRoute();
		}
		if (overlay != null) {
			overlay.hideImmediatelyUntilNextPlayback();
		}
		if (suppression != null) {
			suppression.restoreVanillaMusicAfterWorldExit();
		}
		// Stops only a session that is still live. Sessions in NEW, STOPPED, COMPLETED or FAILED
		// are left alone. A failed stop is logged at debug level only.
		if (activePlayer != null) {
			activePlayer.currentSession().ifPresent(snapshot -> {
				if (snapshot.state() != PlaybackState.NEW
						&& snapshot.state() != PlaybackState.STOPPED
						&& snapshot.state() != PlaybackState.COMPLETED
						&& snapshot.state() != PlaybackState.FAILED) {
					activePlayer.stop().exceptionally(failure -> {
						JaldaRel.LOGGER.debug("Unable to stop Music Player audio while leaving world", failure);
						return null;
					});
				}
			});
		}
	}

	/**
	 * Compares and records the profile under the lock, but applies it outside.
	 * lastAppliedDspProfile is set before the asynchronous call, so later ticks with the same
	 * request do not resend it.
	 */
	private static void synchronizeEnvironmentDsp(AdaptiveAudioController adaptiveAudio) {
		AudioDspProfile requested = adaptiveAudio.dspProfile();
		final PlayerService activePlayer;
		synchronized (MusicPlayerClientServices.class) {
			if (requested.equals(lastAppliedDspProfile)) {
				return;
			}
			activePlayer = playerService;
			if (activePlayer == null) {
				return;
			}
			lastAppliedDspProfile = requested;
		}
		// If the apply fails and no newer profile has replaced it, the record falls back to
		// NEUTRAL. Example: a failed apply of profile A leaves NEUTRAL, so the next tick that
		// still requests A sees a difference and retries. A failed NEUTRAL apply leaves NEUTRAL
		// and is not retried.
		activePlayer.setDspProfile(requested).exceptionally(failure -> {
			JaldaRel.LOGGER.debug("Unable to apply Music Player environmental DSP profile", failure);
			synchronized (MusicPlayerClientServices.class) {
				if (lastAppliedDspProfile.equals(requested)) {
					lastAppliedDspProfile = AudioDspProfile.NEUTRAL;
				}
			}
			return null;
		});
	}

	/**
	 * All file locations sit under config/jaldarel in the game directory. They need
	 * the client instance to exist.
	 */
	private static Path localMusicFolderPath() {
		return Minecraft.getInstance().gameDirectory.toPath()
				.resolve("config")
				.resolve("jaldarel")
				.resolve("music");
	}

	/**
	 * Thumbnails go in a separate local subfolder under thumbnails.
	 */
	private static Path localThumbnailDirectory() {
		return Minecraft.getInstance().gameDirectory.toPath()
				.resolve("config")
				.resolve("jaldarel")
				.resolve("thumbnails")
				.resolve("local");
	}

	private static Path audioSettingsPath() {
		return Minecraft.getInstance().gameDirectory.toPath()
				.resolve("config")
				.resolve("jaldarel")
				.resolve("audio-settings.properties");
	}

	private static Path adaptiveAudioSettingsPath() {
		return Minecraft.getInstance().gameDirectory.toPath()
				.resolve("config")
				.resolve("jaldarel")
				.resolve("adaptive-audio-settings.properties");
	}

	private static Path overlaySettingsPath() {
		return Minecraft.getInstance().gameDirectory.toPath()
				.resolve("config")
				.resolve("jaldarel")
				.resolve("overlay-settings.properties");
	}

	private static Path miniPlayerSettingsPath() {
		return Minecraft.getInstance().gameDirectory.toPath()
				.resolve("config")
				.resolve("jaldarel")
				.resolve("mini-player-settings.properties");
	}

	/**
	 * The single database file that backs both the playlist store and the queue-state store.
	 */
	private static Path databasePath() {
		return Minecraft.getInstance().gameDirectory.toPath()
				.resolve("config")
				.resolve("jaldarel")
				.resolve("music-player.db");
	}

	/**
	 * Reads the fields without locking, so it relies on its callers, which are all synchronized
	 * accessors, already holding the class lock.
	 */
	private static void requireInitialized() {
		if (playerService == null || playlistService == null || queuePlaybackService == null) {
			throw new IllegalStateException("Music player client services have not been initialized");
		}
	}
}
