/*
 * Keeps one process-wide flag saying whether the game's own music should be held off. The flag is
 * on while the enabled supplier returns true and the player service's current session is PLAYING.
 * The constructor registers the service as a playback listener and then recomputes the flag; it is
 * recomputed again on each playback event. When the flag turns on, the music manager is stopped on
 * the client thread. After close, refresh does nothing and the flag is cleared.
 */
package com.jaldarel.musicplayermod.client.audio;

import com.jaldarel.musicplayermod.core.application.PlayerService;
import com.jaldarel.musicplayermod.core.domain.PlaybackState;
import com.jaldarel.musicplayermod.core.event.PlaybackEvent;
import com.jaldarel.musicplayermod.core.event.PlaybackListener;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;

public final class VanillaMusicSuppressionService implements PlaybackListener, AutoCloseable {
    /**
     * Static, so every instance and isSuppressionActive share one flag, and the last instance to
     * write it wins.
     */
    private static final AtomicBoolean SUPPRESSION_ACTIVE = new AtomicBoolean(false);

    private final Minecraft minecraft;
    private final PlayerService playerService;
    private final BooleanSupplier suppressionEnabled;
    private final AtomicBoolean closed = new AtomicBoolean(false);

    public VanillaMusicSuppressionService(
            Minecraft minecraft,
            PlayerService playerService,
            BooleanSupplier suppressionEnabled) {
        this.minecraft = Objects.requireNonNull(minecraft, "minecraft");
        this.playerService = Objects.requireNonNull(playerService, "playerService");
        this.suppressionEnabled = Objects.requireNonNull(suppressionEnabled, "suppressionEnabled");

        this.playerService.addPlaybackListener(this);
        // Sets the flag from the state at construction, so suppression applies without waiting for
        // the first playback event.
        refresh();
    }

    public static boolean isSuppressionActive() {
        return SUPPRESSION_ACTIVE.get();
    }

    @Override
    public void onPlaybackEvent(PlaybackEvent event) {
        Objects.requireNonNull(event, "event");
        refresh();
    }

    public void refresh() {
        if (closed.get()) {
            return;
        }

        // False when suppression is disabled, when there is no current session, or when the
        // session is in any state but PLAYING; the supplier is read on each refresh, so a setting
        // change takes effect on the next event.
        boolean shouldSuppress = suppressionEnabled.getAsBoolean()
                && playerService.currentSession()
                .map(session -> session.state() == PlaybackState.PLAYING)
                .orElse(false);
        setSuppressionActive(shouldSuppress);
    }

    /**
     * Clears the flag even after close and keeps the listener registered, so a later playback
     * event can turn it on again.
     */
    public void releaseImmediately() {
        setSuppressionActive(false);
    }

    public void restoreVanillaMusicAfterWorldExit() {
        setSuppressionActive(false);
        // Queued on the client thread and skipped if suppression was switched back on before the
        // task runs.
        minecraft.execute(() -> {
            if (!SUPPRESSION_ACTIVE.get()) {
                minecraft.getMusicManager().stopPlaying();
            }
        });
    }

    @Override
    public void close() {
        // compareAndSet lets only the first call unregister; later calls return at once.
        if (!closed.compareAndSet(false, true)) {
            return;
        }

        playerService.removePlaybackListener(this);
        setSuppressionActive(false);
    }

    private void setSuppressionActive(boolean active) {
        // getAndSet returns the old value, so changed is true only on a real transition, for
        // example false to true.
        boolean changed = SUPPRESSION_ACTIVE.getAndSet(active) != active;
        // Only a false-to-true change queues a stop; repeated true values and any switch to false
        // queue nothing, and the task rechecks the flag since it may have been cleared before the
        // client thread runs it.
        if (active && changed) {
            minecraft.execute(() -> {
                if (SUPPRESSION_ACTIVE.get()) {
                    minecraft.getMusicManager().stopPlaying();
                }
            });
        }
    }
}
