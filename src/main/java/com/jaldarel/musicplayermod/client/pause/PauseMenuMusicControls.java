/*
 * Adds a volume slider and a music-player shortcut to the top-right corner of the pause menu.
 * Unless the audio settings pause music with the game, it also adds a centered row of five
 * transport buttons below them. onScreenInit builds the widgets and resets per-screen state. While
 * the pause screen is open, onClientTick keeps button availability, the play/pause icon and the
 * shuffle and repeat toggles in step with the services, and onScreenRenderPost draws the playback
 * dock on top. Asynchronous service results are handed back through Minecraft.execute before they
 * touch any button or field.
 */
package com.jaldarel.musicplayermod.client.pause;

import com.jaldarel.musicplayermod.JaldaRel;
import com.jaldarel.musicplayermod.client.gui.MusicPlayerScreen;
import com.jaldarel.musicplayermod.client.gui.component.MusicPlayerVolumeSlider;
import com.jaldarel.musicplayermod.client.gui.component.VanillaIconButton;
import com.jaldarel.musicplayermod.client.overlay.NowPlayingOverlayRenderer;
import com.jaldarel.musicplayermod.client.service.MusicPlayerClientServices;
import com.jaldarel.musicplayermod.core.domain.PlaybackState;
import com.jaldarel.musicplayermod.playlist.domain.QueueSnapshot;
import com.jaldarel.musicplayermod.playlist.domain.RepeatMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ScreenEvent;

/** Adds quick music settings and, when playback may continue while the game is paused, transport controls to the pause menu. */
public final class PauseMenuMusicControls {
    /**
     * Sizes, gaps and margins are in GUI-scaled pixels, the same unit as the getGuiScaledWidth
     * values they are combined with.
     */
    private static final int TRANSPORT_BUTTON_SIZE = 16;
    private static final int TRANSPORT_BUTTON_GAP = 3;
    private static final int QUICK_VOLUME_WIDTH = 94;
    private static final int QUICK_CONTROL_HEIGHT = 14;
    private static final int QUICK_GEAR_SIZE = 14;
    private static final int QUICK_MARGIN = 5;
    /**
     * Number of ticks skipped between queue snapshot requests; the countdown in onClientTick turns
     * this into one request every fifth tick.
     */
    private static final int QUEUE_STATE_REFRESH_INTERVAL_TICKS = 4;

    private final NowPlayingOverlayRenderer overlayRenderer;
    /**
     * Holds only the five transport buttons, so updateTransportAvailability can show, hide, enable
     * or disable them together; the quick-settings slider and gear are never added to this list.
     */
    private final List<VanillaIconButton> transportButtons = new ArrayList<>(5);
    /**
     * These references stay null when transport controls were not built, and every use of them
     * checks for null first.
     */
    private VanillaIconButton shuffleButton;
    private VanillaIconButton repeatButton;
    private VanillaIconButton pauseResumeButton;
    /**
     * True while a snapshot request is in flight, so at most one refresh request is outstanding;
     * the cooldown counts the ticks left before the next request.
     */
    private boolean queueStateRefreshPending;
    private int queueStateRefreshCooldown;

    public PauseMenuMusicControls(NowPlayingOverlayRenderer overlayRenderer) {
        this.overlayRenderer = Objects.requireNonNull(overlayRenderer, "overlayRenderer");
    }

    /**
     * Fires for every screen, so non-pause screens are ignored. Each init builds new widgets, so
     * button references and refresh state from an earlier init are cleared before the new ones are
     * created.
     */
    public void onScreenInit(ScreenEvent.Init.Post event) {
        Objects.requireNonNull(event, "event");
        if (!(event.getScreen() instanceof PauseScreen pauseScreen)) return;

        transportButtons.clear();
        shuffleButton = null;
        repeatButton = null;
        pauseResumeButton = null;
        queueStateRefreshPending = false;
        queueStateRefreshCooldown = 0;

        addQuickSettings(event, pauseScreen);
        // With pauseWhenGamePaused on, only the slider and gear are added, and the transport
        // fields stay null.
        if (!MusicPlayerClientServices.audioSettingsService().settings().pauseWhenGamePaused()) addTransportControls(event);
        // Availability and queue state are applied immediately instead of waiting for the first
        // tick.
        updateTransportAvailability();
        requestQueueStateRefresh();
    }

    public void onClientTick() {
        if (!(Minecraft.getInstance().screen instanceof PauseScreen)) return;
        updateTransportAvailability();
        // The icon is re-read on every tick so it follows playback state changes made outside this
        // menu.
        if (pauseResumeButton != null) pauseResumeButton.setIcon(playbackIcon());
        // Post-decrement trace: with the cooldown at 0 the test fails, the counter is reset to 4
        // and a refresh is requested. The next four ticks count 4, 3, 2, 1 down and return, so a
        // snapshot is requested every fifth tick.
        if (queueStateRefreshCooldown-- > 0) return;
        queueStateRefreshCooldown = QUEUE_STATE_REFRESH_INTERVAL_TICKS;
        requestQueueStateRefresh();
    }

    /** Draws the paused playback dock after the pause screen has rendered. */
    public void onScreenRenderPost(ScreenEvent.Render.Post event) {
        Objects.requireNonNull(event, "event");
        if (event.getScreen() instanceof PauseScreen) overlayRenderer.renderPauseMenu(event.getGuiGraphics());
    }

    /**
     * Right-aligns the gear to the window edge with the slider just left of it. At a scaled width
     * of 320 the gear sits at x 301, and the slider spans x 204 to 298, leaving a 3-pixel gap;
     * both are at y 5.
     */
    private void addQuickSettings(ScreenEvent.Init.Post event, PauseScreen pauseScreen) {
        Minecraft minecraft = Minecraft.getInstance();
        int screenWidth = minecraft.getWindow().getGuiScaledWidth();
        int gearX = screenWidth - QUICK_MARGIN - QUICK_GEAR_SIZE;
        int sliderX = gearX - TRANSPORT_BUTTON_GAP - QUICK_VOLUME_WIDTH;
        int y = QUICK_MARGIN;

        // The slider starts at the stored mod volume and passes every change straight to the audio
        // settings service.
        float currentVolume = MusicPlayerClientServices.audioSettingsService().settings().modVolume();
        event.addListener(new MusicPlayerVolumeSlider(
                sliderX,
                y,
                QUICK_VOLUME_WIDTH,
                QUICK_CONTROL_HEIGHT,
                currentVolume,
                MusicPlayerClientServices.audioSettingsService()::setModVolume,
                true));

        // The gear replaces the current screen with the music player screen, passing the pause
        // screen as its argument.
        VanillaIconButton openMusicPlayerButton = VanillaIconButton.iconOnly(
                gearX,
                y,
                QUICK_GEAR_SIZE,
                VanillaIconButton.Icon.SETTINGS,
                Component.literal("Open Music Player"),
                ignored -> minecraft.setScreen(new MusicPlayerScreen(pauseScreen)));
        openMusicPlayerButton.clearTooltip();
        event.addListener(openMusicPlayerButton);
    }

    /**
     * Five 16-pixel buttons with four 3-pixel gaps make a 92-pixel row. At width 320 the row
     * starts at x 114, with buttons at 114, 133, 152, 171 and 190, all at y 21 just below the
     * quick controls.
     */
    private void addTransportControls(ScreenEvent.Init.Post event) {
        int totalWidth = TRANSPORT_BUTTON_SIZE * 5 + TRANSPORT_BUTTON_GAP * 4;
        int startX = (Minecraft.getInstance().getWindow().getGuiScaledWidth() - totalWidth) / 2;
        int y = QUICK_MARGIN + QUICK_CONTROL_HEIGHT + 2;

        shuffleButton = VanillaIconButton.iconOnly(startX, y, TRANSPORT_BUTTON_SIZE,
                VanillaIconButton.Icon.SHUFFLE,
                Component.literal("Shuffle"), ignored -> toggleShuffle());
        addTransportButton(event, shuffleButton);
        addTransportButton(event, VanillaIconButton.iconOnly(startX + TRANSPORT_BUTTON_SIZE + TRANSPORT_BUTTON_GAP,
                y, TRANSPORT_BUTTON_SIZE,
                VanillaIconButton.Icon.PREVIOUS, Component.literal("Previous track"), ignored -> skipPrevious()));
        // The initial icon reflects the current session; onClientTick keeps it current afterwards.
        pauseResumeButton = VanillaIconButton.iconOnly(
                startX + (TRANSPORT_BUTTON_SIZE + TRANSPORT_BUTTON_GAP) * 2,
                y,
                TRANSPORT_BUTTON_SIZE,
                playbackIcon(),
                Component.literal("Pause / Resume"),
                ignored -> togglePauseResume());
        addTransportButton(event, pauseResumeButton);
        addTransportButton(event, VanillaIconButton.iconOnly(
                startX + (TRANSPORT_BUTTON_SIZE + TRANSPORT_BUTTON_GAP) * 3,
                y,
                TRANSPORT_BUTTON_SIZE,
                VanillaIconButton.Icon.NEXT, Component.literal("Next track"), ignored -> skipNext()));
        repeatButton = VanillaIconButton.iconOnly(
                startX + (TRANSPORT_BUTTON_SIZE + TRANSPORT_BUTTON_GAP) * 4,
                y, TRANSPORT_BUTTON_SIZE, VanillaIconButton.Icon.REPEAT,
                Component.literal("Repeat mode"), ignored -> cycleRepeatMode());
        addTransportButton(event, repeatButton);
    }

    /**
     * Registers the button both with the screen and with transportButtons, so availability updates
     * reach it.
     */
    private void addTransportButton(ScreenEvent.Init.Post event, VanillaIconButton button) {
        button.clearTooltip();
        transportButtons.add(button);
        event.addListener(button);
    }

    /**
     * Re-checked on every tick. A setting change while paused hides the row, and buttons stay
     * visible but inactive while the overlay reports no visible playback.
     */
    private void updateTransportAvailability() {
        boolean policyAllowsControls = !MusicPlayerClientServices.audioSettingsService()
                .settings().pauseWhenGamePaused();
        boolean playbackAvailable = policyAllowsControls
                && overlayRenderer.hasVisiblePlayback();
        for (VanillaIconButton button : transportButtons) {
            button.visible = policyAllowsControls;
            button.active = playbackAvailable;
        }
    }

    private void requestQueueStateRefresh() {
        // Skips when a request is still pending, or when neither toggle button exists because
        // transport controls were not built.
        if (queueStateRefreshPending || shuffleButton == null && repeatButton == null) return;
        queueStateRefreshPending = true;
        MusicPlayerClientServices.queuePlaybackService().snapshot()
                .whenComplete((snapshot, failure) -> Minecraft.getInstance().execute(() -> {
                    queueStateRefreshPending = false;
                    if (failure != null) {
                        // Failures are only logged at debug level; the next interval issues a new
                        // request anyway.
                        JaldaRel.LOGGER.debug("Unable to refresh pause-menu queue mode state", failure);
                        return;
                    }
                    applyQueueModeState(snapshot);
                }));
    }

    /**
     * The shuffle toggle mirrors the enabled flag. Repeat shows as toggled for ALL or ONE, and
     * only ONE gets its own icon.
     */
    private void applyQueueModeState(QueueSnapshot snapshot) {
        if (shuffleButton != null) shuffleButton.setToggled(snapshot.shuffleEnabled());
        if (repeatButton != null) {
            repeatButton.setToggled(snapshot.repeatMode() != RepeatMode.OFF);
            repeatButton.setIcon(repeatIcon(snapshot.repeatMode()));
        }
    }

    /**
     * Returns PAUSE while a session is PLAYING, and PLAY for any other state or when there is no
     * session.
     */
    private static VanillaIconButton.Icon playbackIcon() {
        return MusicPlayerClientServices.playerService().currentSession()
                .map(snapshot -> snapshot.state() == PlaybackState.PLAYING
                        ? VanillaIconButton.Icon.PAUSE
                        : VanillaIconButton.Icon.PLAY)
                .orElse(VanillaIconButton.Icon.PLAY);
    }

    private void togglePauseResume() {
        MusicPlayerClientServices.inGameMusicControls().togglePauseResume()
                .whenComplete((ignored, failure) -> Minecraft.getInstance().execute(() -> {
                    if (failure != null) {
                        JaldaRel.LOGGER.warn("Unable to toggle pause-menu playback", failure);
                        return;
                    }
                    // Refreshes the icon as soon as the toggle completes, without waiting for the
                    // next tick.
                    if (pauseResumeButton != null) pauseResumeButton.setIcon(playbackIcon());
                }));
    }

    private static void skipPrevious() {
        MusicPlayerClientServices.inGameMusicControls().previous()
                .exceptionally(failure -> {
                    if (!(unwrap(failure) instanceof CancellationException)) {
                        JaldaRel.LOGGER.warn("Unable to skip to previous track from pause menu", failure);
                    }
                    return null;
                });
    }

    private static void skipNext() {
        MusicPlayerClientServices.inGameMusicControls().next()
                .exceptionally(failure -> {
                    if (!(unwrap(failure) instanceof CancellationException)) {
                        JaldaRel.LOGGER.warn("Unable to skip to next track from pause menu", failure);
                    }
                    return null;
                });
    }

    private void toggleShuffle() {
        // Flips the toggle at once for immediate feedback. The request itself inverts the flag
        // read from a fresh snapshot, not the button, and applyQueueModeState then sets the button
        // from the returned snapshot.
        boolean optimisticValue = shuffleButton != null && !shuffleButton.isToggled();
        if (shuffleButton != null) shuffleButton.setToggled(optimisticValue);
        MusicPlayerClientServices.queuePlaybackService().snapshot()
                .thenCompose(snapshot -> MusicPlayerClientServices.queuePlaybackService()
                        .setShuffleEnabled(!snapshot.shuffleEnabled()))
                .whenComplete((snapshot, failure) -> Minecraft.getInstance().execute(() -> {
                    if (failure != null) {
                        // On failure the optimistic flip is undone.
                        if (shuffleButton != null) shuffleButton.setToggled(!optimisticValue);
                        JaldaRel.LOGGER.warn("Unable to change shuffle mode from pause menu", failure);
                        return;
                    }
                    applyQueueModeState(snapshot);
                }));
    }

    private void cycleRepeatMode() {
        // Reads the current mode and sets the next one in the cycle OFF to ALL to ONE to OFF. The
        // button changes only from the returned snapshot, with no optimistic update.
        MusicPlayerClientServices.queuePlaybackService().snapshot()
                .thenCompose(snapshot -> MusicPlayerClientServices.queuePlaybackService()
                        .setRepeatMode(nextRepeatMode(snapshot.repeatMode())))
                .whenComplete((snapshot, failure) -> Minecraft.getInstance().execute(() -> {
                    if (failure != null) {
                        JaldaRel.LOGGER.warn("Unable to change repeat mode from pause menu", failure);
                        return;
                    }
                    applyQueueModeState(snapshot);
                }));
    }

    private static RepeatMode nextRepeatMode(RepeatMode mode) {
        return switch (mode) {
            case OFF -> RepeatMode.ALL;
            case ALL -> RepeatMode.ONE;
            case ONE -> RepeatMode.OFF;
        };
    }

    private static VanillaIconButton.Icon repeatIcon(RepeatMode mode) {
        return mode == RepeatMode.ONE
                ? VanillaIconButton.Icon.REPEAT_ONE
                : VanillaIconButton.Icon.REPEAT;
    }

    /**
     * Removes a single CompletionException layer so that a wrapped cancellation is still
     * recognised.
     */
    private static Throwable unwrap(Throwable failure) {
        return failure instanceof CompletionException && failure.getCause() != null
                ? failure.getCause()
                : failure;
    }
}
