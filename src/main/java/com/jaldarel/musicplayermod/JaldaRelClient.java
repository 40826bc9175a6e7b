/*
 * Wires the client side of the mod into the loader. The constructor registers a configuration
 * screen factory and subscribes listeners on the mod bus and the game bus. Setup work queued on
 * the main thread initializes the shared services, then builds the overlay renderer and pause-menu
 * controls, and registers a one-time JVM shutdown hook. Those two objects sit in volatile fields
 * that stay null until setup runs, so the render, screen and tick handlers each read the field
 * once into a local and skip work while it is null. The tick handler runs two one-time keybind
 * migrations, then drains queued key presses.
 */
package com.jaldarel.musicplayermod;

import com.jaldarel.musicplayermod.client.adaptiveaudio.GameplaySoundDuckingClassifier;
import com.jaldarel.musicplayermod.client.audio.VanillaMusicSuppressionService;
import com.jaldarel.musicplayermod.client.command.MusicPlayerOverlayCommand;
import com.jaldarel.musicplayermod.client.gui.MiniPlayerScreen;
import com.jaldarel.musicplayermod.client.gui.MusicPlayerScreen;
import com.jaldarel.musicplayermod.client.keybind.KeybindManager;
import com.jaldarel.musicplayermod.client.overlay.NowPlayingOverlayRenderer;
import com.jaldarel.musicplayermod.client.pause.PauseMenuMusicControls;
import com.jaldarel.musicplayermod.client.service.MusicPlayerClientServices;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Registers all client-only mod-bus and game-bus entry points and keeps tick/render concerns small.
 */
@Mod(value = JaldaRel.MODID, dist = Dist.CLIENT)
public final class JaldaRelClient {
    /**
     * Upper bound the shutdown hook waits on the services' shutdown future before it logs a
     * warning and lets the JVM continue exiting.
     */
    private static final long SHUTDOWN_TIMEOUT_SECONDS = 5L;

    /**
     * compareAndSet flips this exactly once, so repeated setup work can never add a second
     * shutdown hook.
     */
    private final AtomicBoolean shutdownHookRegistered = new AtomicBoolean(false);

    /**
     * Flipped before the migration call, so the migration is attempted at most once for this
     * instance; if it throws, later ticks do not retry it.
     */
    private final AtomicBoolean legacyKeybindMigrationAttempted = new AtomicBoolean(false);

    /**
     * Same once-only guard as the legacy migration flag, for the transport key order rollback.
     */
    private final AtomicBoolean transportKeybindOrderRollbackAttempted = new AtomicBoolean(false);

    /**
     * Maps sound event names to optional ducking triggers for onPlaySound.
     */
    private final GameplaySoundDuckingClassifier gameplaySoundDuckingClassifier = new GameplaySoundDuckingClassifier();

    /**
     * Null until the queued setup work assigns it; volatile makes that assignment visible to any
     * thread that later reads the field.
     */
    private volatile NowPlayingOverlayRenderer nowPlayingOverlayRenderer;

    /**
     * Also null until setup; it is built from the overlay renderer, so it never exists without
     * one.
     */
    private volatile PauseMenuMusicControls pauseMenuMusicControls;

    /**
     * Registers mod-bus listeners, the configuration screen extension point, and game-bus listeners.
     *
     * @param modEventBus setup and key-mapping event bus for this mod
     * @param container mod container supplied by the loader for extension registration
     */
    public JaldaRelClient(IEventBus modEventBus, ModContainer container) {
        // Lets the loader open NeoForge's generic configuration screen for this mod's config
        // entries.
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
        // Setup and key-mapping events arrive on the mod bus, while tick, sound, HUD, command and
        // screen events come from NeoForge.EVENT_BUS.
        modEventBus.addListener(this::onClientSetup);
        modEventBus.addListener(this::registerKeyBindings);
        NeoForge.EVENT_BUS.addListener(this::onClientTick);
        NeoForge.EVENT_BUS.addListener(this::onPlaySound);
        NeoForge.EVENT_BUS.addListener(this::onRenderGui);
        NeoForge.EVENT_BUS.addListener(this::onRegisterClientCommands);
        NeoForge.EVENT_BUS.addListener(this::onScreenInit);
        NeoForge.EVENT_BUS.addListener(this::onScreenRenderPost);
    }

    /** Initializes shared client services on Minecraft's main thread. */
    private void onClientSetup(FMLClientSetupEvent event) {
        // Order matters here: services must exist before the renderer pulls its controller, config
        // and thumbnail services, the pause controls need the renderer, and the hook is added last
        // so it only ever shuts down initialized services.
        event.enqueueWork(() -> {
            MusicPlayerClientServices.initialize();
            nowPlayingOverlayRenderer = new NowPlayingOverlayRenderer(
                MusicPlayerClientServices.nowPlayingOverlayController(),
                MusicPlayerClientServices.overlayConfigService(),
                MusicPlayerClientServices.thumbnailService()
            );
            pauseMenuMusicControls = new PauseMenuMusicControls(nowPlayingOverlayRenderer);
            registerShutdownHook();
        });
    }

    /** Registers process shutdown cleanup once. */
    private void registerShutdownHook() {
        if (!shutdownHookRegistered.compareAndSet(false, true)) {
            return;
        }
        // The hook runs on its own thread during JVM exit and blocks for at most
        // SHUTDOWN_TIMEOUT_SECONDS on the shutdown future.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                MusicPlayerClientServices.shutdown()
                    .toCompletableFuture()
                    .get(SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag that get cleared, so the exiting thread still
                // reports the interruption.
                Thread.currentThread().interrupt();
            } catch (TimeoutException timeout) {
                JaldaRel.LOGGER.warn(
                    "Timed out while shutting down Minecraft Music Player services after {} seconds",
                    SHUTDOWN_TIMEOUT_SECONDS,
                    timeout
                );
            } catch (ExecutionException failure) {
                // Logs the underlying cause instead of the ExecutionException wrapper.
                JaldaRel.LOGGER.warn("Unable to shut down Minecraft Music Player services", failure.getCause());
            }
        }, "JaldaRel-Shutdown"));
    }

    /** Renders persistent HUD elements once the overlay renderer exists. */
    private void onRenderGui(RenderGuiEvent.Post event) {
        // Reading the volatile field once keeps the null check and the call on the same reference.
        NowPlayingOverlayRenderer renderer = nowPlayingOverlayRenderer;
        if (renderer != null) {
            renderer.render(event.getGuiGraphics());
        }
    }

    /** Injects pause-menu controls once they have been created. */
    private void onScreenInit(ScreenEvent.Init.Post event) {
        PauseMenuMusicControls controls = pauseMenuMusicControls;
        if (controls != null) {
            controls.onScreenInit(event);
        }
    }

    /**
     * Runs after the screen has drawn, so anything drawn here appears on top of it. The two
     * instanceof checks are independent: each screen type gets its extra layer only while it is
     * the current screen.
     */
    private void onScreenRenderPost(ScreenEvent.Render.Post event) {
        PauseMenuMusicControls controls = pauseMenuMusicControls;
        if (controls != null) {
            controls.onScreenRenderPost(event);
        }
        if (event.getScreen() instanceof MiniPlayerScreen miniPlayerScreen) {
            miniPlayerScreen.renderForeground(
                event.getGuiGraphics(),
                event.getMouseX(),
                event.getMouseY(),
                event.getPartialTick()
            );
        }
        if (event.getScreen() instanceof MusicPlayerScreen musicPlayerScreen) {
            musicPlayerScreen.renderPlaylistTargetPopupForeground(
                event.getGuiGraphics(),
                event.getMouseX(),
                event.getMouseY(),
                event.getPartialTick()
            );
        }
    }

    /** Registers client-only overlay commands with the client command dispatcher. */
    private void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        MusicPlayerOverlayCommand.register(event);
    }

    /**
     * Adds all mod key bindings through the key-mapping registry.
     *
     * @param event event used to register extra key bindings during startup
     */
    private void registerKeyBindings(RegisterKeyMappingsEvent event) {
        event.register(KeybindManager.OPEN_PLAYER_GUI);
        event.register(KeybindManager.OPEN_MINI_PLAYER);
        event.register(KeybindManager.TOGGLE_PLAY_PAUSE);
        event.register(KeybindManager.PREVIOUS_TRACK);
        event.register(KeybindManager.NEXT_TRACK);
        event.register(KeybindManager.STOP_PLAYBACK);
        event.register(KeybindManager.TOGGLE_HUD);
    }

    /**
     * Sounds can play before setup finishes, so nothing here touches the services until they
     * report initialized.
     */
    private void onPlaySound(PlaySoundEvent event) {
        if (!MusicPlayerClientServices.isInitialized()) {
            return;
        }
        // While suppression is active, the game's own music is kept from starting: a null sound plays nothing.
        if (VanillaMusicSuppressionService.isSuppressionActive()
                && event.getSound() != null && event.getSound().getSource() == SoundSource.MUSIC) {
            event.setSound(null);
            return;
        }
        // The classifier returns a trigger only for recognized gameplay sounds. The runtime volume
        // is refreshed only when the controller reports that the ducking request actually changed
        // the output.
        gameplaySoundDuckingClassifier.classify(event.getName()).ifPresent(trigger -> {
            boolean outputChanged = MusicPlayerClientServices.adaptiveAudioController()
                .requestGameplayDucking(trigger.targetMultiplier(), trigger.holdMillis());
            if (outputChanged) {
                MusicPlayerClientServices.audioSettingsService().refreshRuntimeVolume();
            }
        });
    }

    /**
     * Advances client-side ticks and consumes registered key presses after old-keybind migration.
     *
     * @param event post-tick event supplied by the client tick bus
     */
    private void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Services tick first on every client tick, including ticks with no world loaded or with a
        // screen open.
        MusicPlayerClientServices.onClientTick(minecraft);
        if (legacyKeybindMigrationAttempted.compareAndSet(false, true)) {
            KeybindManager.migrateLegacyDefaultsOnce(MusicPlayerClientServices.miniPlayerConfigService());
        }
        if (transportKeybindOrderRollbackAttempted.compareAndSet(false, true)) {
            KeybindManager.rollbackTransportKeyOrderOnce(MusicPlayerClientServices.miniPlayerConfigService());
        }
        PauseMenuMusicControls controls = pauseMenuMusicControls;
        if (controls != null) {
            controls.onClientTick();
        }
        // The loop drains every queued click this tick. Only the first click can open the screen,
        // because after that minecraft.screen is non-null; extra clicks are consumed and dropped.
        while (KeybindManager.OPEN_PLAYER_GUI.consumeClick()) {
            if (minecraft.level != null && minecraft.screen == null) {
                minecraft.setScreen(new MusicPlayerScreen());
            }
        }
        while (KeybindManager.OPEN_MINI_PLAYER.consumeClick()) {
            if (minecraft.level != null && minecraft.screen == null) {
                minecraft.setScreen(new MiniPlayerScreen());
            }
        }

        // Out of a world or behind any screen, the method returns before the transport and HUD
        // loops, so those keys are not consumed on that tick.
        boolean inGame = minecraft.level != null && minecraft.screen == null;
        if (!inGame) {
            return;
        }

        while (KeybindManager.TOGGLE_PLAY_PAUSE.consumeClick()) {
            // exceptionally swallows a failed command by mapping it to null, so a failed future
            // does not end exceptionally with nothing attached to it.
            MusicPlayerClientServices.inGameMusicControls().togglePauseResume().exceptionally(failure -> null);
        }
        while (KeybindManager.PREVIOUS_TRACK.consumeClick()) {
            MusicPlayerClientServices.inGameMusicControls().previous().exceptionally(failure -> null);
        }
        while (KeybindManager.NEXT_TRACK.consumeClick()) {
            MusicPlayerClientServices.inGameMusicControls().next().exceptionally(failure -> null);
        }
        while (KeybindManager.STOP_PLAYBACK.consumeClick()) {
            MusicPlayerClientServices.inGameMusicControls().stop().exceptionally(failure -> null);
        }
        while (KeybindManager.TOGGLE_HUD.consumeClick()) {
            // The toggle reads the current flag and writes its inverse, so two presses drained in
            // the same tick cancel each other.
            boolean vinylVisible = MusicPlayerClientServices.overlayConfigService().config().vinylVisible();
            MusicPlayerClientServices.overlayConfigService().setVinylVisible(!vinylVisible);
        }
    }
}
